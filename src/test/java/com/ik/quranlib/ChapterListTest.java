/*
 * Tests the main screen's chapter list against a four-chapter book. The cases are the loading
 * dialog and row contents, a scroll position kept from one start to the next, and word-by-word
 * search on phone and tablet. Further cases cover the favorites filter, whose toggle is enabled
 * only while something is starred, and a recreated activity that must end up with a single list
 * fragment and a single banner. Rows are built fresh from the adapter, so each check reads state
 * at the moment of the call.
 */
package com.ik.quranlib;

import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.ik.quranlib.content.ChapterObject;
import com.ik.quranlib.content.db.StorageHelper;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChapterListTest extends AppTestCase {

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static int visibility(View parent, int id) {
        return parent.findViewById(id).getVisibility();
    }

    /**
     * The list's items are ChapterObjects, so a position maps to the chapter number string, for
     * example position 1 to "2".
     */
    private static String numberAt(CoranFragmentActivity activity, int position) {
        return ((ChapterObject) chapters(activity).getItemAtPosition(position)).getNumber();
    }

    @Test
    public void listShowsEachChapterOfTheBookAfterAProgressDialog() {
        CoranFragmentActivity activity = Robolectric.buildActivity(CoranFragmentActivity.class).setup().get();
        // The progress dialog is the latest dialog right after setup, because it is shown while
        // the chapters load in the background.
        ProgressDialog loading = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.dialog_progress_loading), shadowOf(loading).getMessage().toString());
        waitUntil(() -> chapters(activity).getCount() == 4);
        // The dialog is dismissed once the four rows are in.
        assertFalse(loading.isShowing());

        View first = row(activity, 0);
        assertEquals("1", text(first, R.id.chapter_number));
        assertEquals("Al-Fatiha", text(first, R.id.chapter_title));
        assertEquals("L'Ouverture, 7 versets", text(first, R.id.chapter_subtitle));
        assertEquals("Juz' 1", text(first, R.id.header_title));
        // The juz header shows on the first row, and the next row of the same juz hides it, as the
        // check on row 1 shows.
        assertEquals(View.VISIBLE, visibility(first, R.id.header_title));
        assertFalse(((ToggleButton) first.findViewById(R.id.favorite)).isChecked());
        // The play button stays hidden until the expansion files are marked delivered. A row built
        // after the flag is set shows it, because the flag is read each time a row is bound.
        assertEquals(View.GONE, visibility(first, R.id.play_pause));
        assertEquals(View.GONE, visibility(row(activity, 1), R.id.header_title));

        CoranApp.setExpansionFilesDelivered(true);
        assertEquals(View.VISIBLE, visibility(row(activity, 1), R.id.play_pause));
    }

    @Test
    @Config(qualifiers = "w320dp-h320dp")
    public void scrollPositionIsKeptForTheNextStart() {
        ActivityController<CoranFragmentActivity> controller =
                Robolectric.buildActivity(CoranFragmentActivity.class).setup();
        waitUntil(() -> chapters(controller.get()).getCount() == 4);
        chapters(controller.get()).setSelection(2);
        waitUntil(() -> chapters(controller.get()).getFirstVisiblePosition() == 2);

        // The first activity is fully destroyed, so the position has to survive outside the
        // activity instance for the new one to restore it.
        controller.pause().stop().destroy();

        CoranFragmentActivity next = startMain();
        waitUntil(() -> chapters(next).getFirstVisiblePosition() == 2);
    }

    @Test
    public void searchNarrowsTheListWordByWordAndClosingItRestoresTheList() {
        CoranFragmentActivity activity = startMain();
        // The search toggle lives in the action view of the toolbar's actions item.
        ToggleButton search = (ToggleButton) actionView(activity, R.id.menu_item_actions).findViewById(R.id.search);
        EditText field = (EditText) activity.findViewById(R.id.search_field);

        search.performClick();
        // Opening search shows the search bar and hides the fake header.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchbar).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.fake_header).getVisibility());
        // "la" leaves two chapters. Adding a second word, "la va", narrows the list to chapter 2
        // alone.
        field.setText("la");
        waitUntil(() -> chapters(activity).getCount() == 2);
        field.setText("la va");
        waitUntil(() -> chapters(activity).getCount() == 1);
        assertEquals("2", numberAt(activity, 0));

        View clear = activity.findViewById(R.id.search_clear);
        // The clear button is enabled only while the field holds text. Clicking it empties the
        // field, disables itself and brings back all four chapters.
        assertTrue(clear.isEnabled());
        clear.performClick();
        assertEquals("", field.getText().toString());
        assertFalse(clear.isEnabled());
        waitUntil(() -> chapters(activity).getCount() == 4);

        field.setText("fa");
        // "fa" leaves only chapter 3, so Al-Fatiha is not a hit for it.
        waitUntil(() -> chapters(activity).getCount() == 1);
        assertEquals("3", numberAt(activity, 0));
        // Closing search hides the bar, shows the header again and restores the full list even
        // though the field still holds "fa".
        search.performClick();
        assertEquals(View.GONE, activity.findViewById(R.id.searchbar).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.fake_header).getVisibility());
        waitUntil(() -> chapters(activity).getCount() == 4);
    }

    @Test
    @Config(qualifiers = "large")
    public void tabletKeepsTheSearchBarOpen() {
        CoranFragmentActivity activity = startMain();
        // On a large screen the search bar is visible from the start, with no toggle needed.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.searchbar).getVisibility());
        ((EditText) activity.findViewById(R.id.search_field)).setText("an");
        // "an" leaves chapter 4 alone.
        waitUntil(() -> chapters(activity).getCount() == 1);
        assertEquals("4", numberAt(activity, 0));
    }

    @Test
    public void starredChaptersMakeTheFavoritesListUntilTheLastOneGoes() {
        CoranFragmentActivity activity = startMain();
        ToggleButton favorites = (ToggleButton) actionView(activity, R.id.menu_item_actions).findViewById(R.id.favorites);
        assertFalse(favorites.isEnabled());

        // Starring row 1 stores chapter "2" and enables the favorites filter.
        row(activity, 1).findViewById(R.id.favorite).performClick();
        assertTrue(StorageHelper.getInstance().getFavoritesTable().contains("2"));
        assertTrue(favorites.isEnabled());

        favorites.performClick();
        // With the filter on, the list shows only the starred chapter, and its star is checked.
        waitUntil(() -> chapters(activity).getCount() == 1);
        assertEquals("2", numberAt(activity, 0));
        ToggleButton star = (ToggleButton) row(activity, 0).findViewById(R.id.favorite);
        assertTrue(star.isChecked());

        // Unstarring the last favorite removes it from the table. The list then returns to all
        // four chapters, and the filter toggle ends unchecked and disabled.
        star.performClick();
        assertFalse(StorageHelper.getInstance().getFavoritesTable().contains("2"));
        waitUntil(() -> chapters(activity).getCount() == 4);
        assertFalse(favorites.isEnabled());
        assertFalse(favorites.isChecked());

        row(activity, 1).findViewById(R.id.favorite).performClick();
        favorites.performClick();
        waitUntil(() -> chapters(activity).getCount() == 1);
        ChapterObject starred = (ChapterObject) chapters(activity).getItemAtPosition(0);
        // A chapter starred again and read back from the favorites list keeps both page file
        // names, French first.
        assertEquals(List.of("002_fr.html", "002_ar.html"), starred.getHtmlFilesNames());
    }

    @Test
    public void aRecreatedMainScreenHasOneListAndOnlyItsOwnBanner() {
        ActivityController<CoranFragmentActivity> controller = Robolectric.buildActivity(CoranFragmentActivity.class).setup();
        waitUntil(() -> chapters(controller.get()).getCount() == 4);
        // recreate() rebuilds the activity from its saved state. The restored screen must hold
        // exactly one ChaptersFragment, not a restored one plus a new one.
        controller.recreate();
        CoranFragmentActivity activity = controller.get();
        waitUntil(() -> chapters(activity).getCount() == 4);
        assertEquals(1, activity.getSupportFragmentManager().getFragments().stream()
                .filter(fragment -> fragment instanceof ChaptersFragment).count());
        // The advertise helper's private banner list must hold only the new activity's banner, the
        // first child of its advertising container.
        List<View> banners = ReflectionHelpers.getField(CoranApp.getAdvertiseHelper(), "adViewList");
        assertEquals(List.of(((ViewGroup) activity.findViewById(R.id.base_advertising)).getChildAt(0)), banners);
    }
}
