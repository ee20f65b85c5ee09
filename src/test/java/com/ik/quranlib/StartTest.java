/*
 * Tests of what happens when the app starts. The app first sets its default language, edition, ad
 * helper and device ID. If audio files are missing, the launch shows an offer to download them
 * before opening the main screen. The offer is skipped when every file is present, when it was
 * declined for good, or when there is no active network.
 */
package com.ik.quranlib;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.CheckBox;

import com.ik.quranfrfree.AdmobAdvertiseHelper;
import com.ik.quranlib.content.ChapterObject;
import com.ik.quranlib.content.PlistParser;
import com.ik.quranlib.downloader.CloudFileManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.List;

import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends AppTestCase {

    @Test
    public void startSetsDefaultsAndOffersTheMissingAudioBeforeTheMainScreen() {
        assertEquals("fr", app.getLanguage());
        assertEquals("fr", ApplicationSettings.getStringPreference(ApplicationSettings.CURRENT_LANGUAGE));
        assertEquals(CoranApp.VersionContentHelper.CORAN_FR, app.getVersionContentHelper());
        assertTrue(CoranApp.getAdvertiseHelper() instanceof AdmobAdvertiseHelper);
        // The ID is "FF" followed by 36 hex digits and hyphens, the length of a UUID string.
        assertTrue(CoranApp.getDeviceID().matches("FF[0-9a-f-]{36}"));

        launch();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.start_dialog), shadowOf(offer).getMessage().toString());
        assertEquals(app.getString(R.string.download), offer.getButton(AlertDialog.BUTTON_POSITIVE).getText());
        // The neutral answer skips the download, still opens the main screen, and leaves the
        // expansion files marked as not delivered.
        offer.getButton(BUTTON_NEUTRAL).performClick();
        assertEquals(CoranFragmentActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
        assertFalse(CoranApp.isExpansionFilesDelivered());
    }

    @Test
    public void lastChapterReadComesBackOnTheNextStart() throws Exception {
        List<ChapterObject> chapters = PlistParser.parse(app.getAssets().open(ApplicationSettings.FILE_CHAPTERS));
        // Setting the chapter and running onCreate again acts as the next start, which restores
        // chapter 3 from the stored state.
        app.setCurrentChapter(chapters.get(2));

        app.onCreate();

        ChapterObject last = app.getCurrentChapter();
        assertEquals("3", last.getNumber());
        assertEquals("Al-Imran", last.getShortTitle());
        assertEquals("003", last.getTrackName());
        // The HTML name joins the track name and the given suffix with an underscore, so "003" and
        // "ar.html" give "003_ar.html".
        assertEquals("003_ar.html", last.getHtmlFileName("ar.html"));
    }

    @Test
    public void launcherGoesStraightToTheMainScreenOnceAllAudioIsThere() throws Exception {
        launch();
        // The first launch confirms that the offer appears while files are missing, which gives
        // the second launch a baseline to differ from.
        assertTrue(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        File mp3 = new File(app.getCacheDir(), "mp3");
        mp3.mkdirs();
        // Creates a -fr and an -ar file for each name in the download list, in the mp3 folder of
        // the cache directory.
        for (String name : CloudFileManager.getInstance().getFilenames()) {
            new File(mp3, name + "-fr.mp3").createNewFile();
            new File(mp3, name + "-ar.mp3").createNewFile();
        }

        launch();

        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        assertTrue(CoranApp.isExpansionFilesDelivered());
        assertEquals(CoranFragmentActivity.class.getName(), nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void noOfferOnceDeclinedForGoodOrWhileOffline() {
        launch();
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        ((CheckBox) shadowOf(offer).getView()).setChecked(true);
        offer.getButton(BUTTON_NEUTRAL).performClick();
        // Consumes the started main screen so that the later check reads only the intent from the
        // next launch.
        nextStartedActivity();

        launch();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        nextStartedActivity();

        // Wiping the preferences removes the stored decline, so only the missing network keeps the
        // offer from showing.
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit().clear().commit();
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(connectivity).setActiveNetworkInfo(null);
        launch();
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        Intent main = nextStartedActivity();
        assertEquals(CoranFragmentActivity.class.getName(), main.getComponent().getClassName());
    }
}
