/*
 * Tests the article side of the main screen, opening it by clicking a chapter in the list. On a
 * default screen the page replaces the list until Back is pressed; with the "large" qualifier both
 * panes show together. Other tests check the bookmark star, the zoom buttons reaching the WebView,
 * and a language switch that saves the choice, reloads the page and stops the player. Every test
 * starts from the state that AppTestCase resets, so favorites, preferences and the player begin
 * empty.
 */
package com.ik.quranlib;

import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewProvider;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ik.quranlib.content.db.StorageHelper;
import com.ik.quranlib.view.PlayerControl;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ArticleTest extends AppTestCase {

    /**
     * Reads the HTML from the WebView shadow's record of the last loadDataWithBaseURL call, so it
     * gives what was last loaded, not what is rendered.
     */
    private static String page(CoranFragmentActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.viewer)).getLastLoadDataWithBaseURL().data;
    }

    /**
     * Clicks with a null view and an id equal to the position, then idles so the posted fragment
     * transaction and page load run before the caller checks anything.
     */
    private static CoranFragmentActivity open(CoranFragmentActivity activity, int position) {
        chapters(activity).performItemClick(null, position, position);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void aTappedChapterReplacesTheListWithItsPageUntilBack() {
        CoranFragmentActivity activity = open(startMain(), 1);

        // On a phone layout the list fragment is replaced, so its ListView is no longer in the
        // hierarchy.
        assertNull(activity.findViewById(R.id.chapters_list));
        assertEquals("Al-Baqara", activity.getTitle().toString());
        String page = page(activity);
        // The head tag is followed directly by CSS_INSERT from its seventh character on, so the
        // page embeds that style text.
        assertTrue(page.startsWith("<html lang=\"fr\"><head>" + ApplicationSettings.CSS_INSERT.substring(6)));
        assertTrue(page.contains("<h1>Sourate 2 : Al-Baqara (La Vache)</h1>"));
        // The base URL points into the app's assets, so relative references in the page resolve
        // there.
        assertEquals("file:///android_asset/html/",
                shadowOf((WebView) activity.findViewById(R.id.viewer)).getLastLoadDataWithBaseURL().baseUrl);

        activity.onBackPressed();
        shadowOf(getMainLooper()).idle();
        // After Back the viewer is gone and the list is back with all four chapters.
        assertNull(activity.findViewById(R.id.viewer));
        assertEquals(4, chapters(activity).getCount());
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletShowsThePageBesideTheListWhichCollapses() {
        CoranFragmentActivity activity = startMain();
        // On a tablet the first chapter's page loads by itself beside the list, so the test waits
        // for it before opening chapter 3 at position 2.
        waitUntil(() -> page(activity).contains("Sourate 1 :"));

        open(activity, 2);
        assertTrue(page(activity).contains("<h1>Sourate 3 : Al-Imran (La Famille d'Imran)</h1>"));
        View list = activity.findViewById(R.id.fragment_chapters);
        assertEquals(View.VISIBLE, list.getVisibility());
        // The collapse toggle switches the list pane between GONE and VISIBLE on each click, while
        // the page stays open.
        ToggleButton collapse = (ToggleButton) activity.findViewById(R.id.collapse_chapters_toggle);
        collapse.performClick();
        assertEquals(View.GONE, list.getVisibility());
        collapse.performClick();
        assertEquals(View.VISIBLE, list.getVisibility());
    }

    @Test
    @Config(qualifiers = "large")
    public void theArticleStarStoresTheChapterAndMarksItsRow() {
        CoranFragmentActivity activity = open(startMain(), 3);
        ToggleButton favorites = (ToggleButton) activity.findViewById(R.id.favorites);
        // The toolbar's favorites filter stays disabled while nothing is starred.
        assertFalse(favorites.isEnabled());

        // Position 3 is chapter "4". The bookmark toggles the chapter in the favorites table,
        // which is keyed by the chapter number as a string.
        activity.findViewById(R.id.bookmark).performClick();
        assertTrue(StorageHelper.getInstance().getFavoritesTable().contains("4"));
        // row() asks the adapter for a fresh view, so the row's star shows the stored state at
        // this moment.
        assertTrue(((ToggleButton) row(activity, 3).findViewById(R.id.favorite)).isChecked());
        assertTrue(favorites.isEnabled());

        activity.findViewById(R.id.bookmark).performClick();
        assertFalse(StorageHelper.getInstance().getFavoritesTable().contains("4"));
        assertFalse(((ToggleButton) row(activity, 3).findViewById(R.id.favorite)).isChecked());
        assertFalse(favorites.isEnabled());
    }

    @Test
    public void zoomButtonsZoomThePage() {
        CoranFragmentActivity activity = open(startMain(), 0);
        View actions = actionView(activity, R.id.menu_item_actions_art);
        WebView viewer = (WebView) activity.findViewById(R.id.viewer);
        List<String> calls = new ArrayList<>();
        // The WebView's private provider is swapped for a dynamic proxy that records each method
        // name and forwards the call to the real provider. The page still behaves normally, and
        // the zoom calls become visible.
        Object provider = ReflectionHelpers.getField(viewer, "mProvider");
        ReflectionHelpers.setField(viewer, "mProvider", Proxy.newProxyInstance(WebViewProvider.class.getClassLoader(),
                new Class<?>[] {WebViewProvider.class}, (proxy, method, args) -> {
                    calls.add(method.getName());
                    return method.invoke(provider, args);
                }));

        actions.findViewById(R.id.zoom_in).performClick();
        actions.findViewById(R.id.zoom_out).performClick();
        // The real provider is restored before the assertion, so later calls on the viewer skip
        // the recorder.
        ReflectionHelpers.setField(viewer, "mProvider", provider);

        // An exact list is expected: the two clicks make exactly these two provider calls, in
        // order.
        assertEquals(List.of("zoomIn", "zoomOut"), calls);
    }

    @Test
    public void aLanguageChoiceIsSavedReloadsThePageAndStopsThePlayer() throws Exception {
        // Empty files for both languages of chapter 2 are put in the audio folder, so the player
        // finds a local file whichever language is chosen.
        File mp3 = new File(Helpers.getSaveFilePath(app));
        mp3.mkdirs();
        new File(mp3, "002-fr.mp3").createNewFile();
        File arabic = new File(mp3, "002-ar.mp3");
        arabic.createNewFile();
        // Every data source reports a duration of 60,000 ms and a preparation delay of 0, so
        // prepare completes at once and play starts.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        CoranFragmentActivity activity = open(startMain(), 1);
        activity.findViewById(R.id.play).performClick();
        // The PlayerControl's MediaPlayer is private, so it is read by reflection.
        MediaPlayer mediaPlayer = ReflectionHelpers.getField(activity.findViewById(R.id.player), "player");
        assertTrue(mediaPlayer.isPlaying());

        TextView language = (TextView) actionView(activity, R.id.menu_item_actions_art).findViewById(R.id.language);
        assertEquals(View.VISIBLE, language.getVisibility());
        assertEquals("fr", language.getText().toString());
        language.performClick();
        // The language label opens a drop-down dialog that lists display names, with French at
        // position 0 and Arabic at position 1.
        Dialog dropDown = ShadowDialog.getLatestDialog();
        ListView choices = (ListView) dropDown.findViewById(R.id.drop_list);
        assertEquals("Français", choices.getItemAtPosition(0));
        assertEquals("العربية", choices.getItemAtPosition(1));
        // Choosing Arabic updates the label, saves the preference, reloads the page with the
        // Arabic heading and stops the running player.
        choices.performItemClick(null, 1, 1);

        assertEquals("ar", language.getText().toString());
        assertEquals("ar", ApplicationSettings.getStringPreference(ApplicationSettings.CURRENT_LANGUAGE));
        assertTrue(page(activity).contains("<h1>سورة 2 : Al-Baqara</h1>"));
        assertFalse(mediaPlayer.isPlaying());
        activity.findViewById(R.id.play).performClick();
        // The next play takes the Arabic file for the same chapter.
        assertEquals(DataSource.toDataSource(arabic.getPath()), shadowOf(mediaPlayer).getDataSource());
        ((PlayerControl) activity.findViewById(R.id.player)).stop(true);
    }
}
