/*
 * Tests of the settings screen and of its entry in the chapter list. The Luminati switch reflects
 * and toggles the integer preference LUMINATI_SDK between 1 and 0. The settings button in the
 * chapter list's action view is visible only in the CORAN_ID edition and opens SettingsActivity.
 */
package com.ik.quranlib;

import android.content.Intent;
import android.support.v7.widget.SwitchCompat;
import android.view.View;

import com.ik.quranlib.view.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class SettingsTest extends AppTestCase {

    @Test
    public void theLuminatiSwitchShowsAndChangesTheStoredSetting() {
        // Storing 1 before the screen opens shows that the switch is initialised from the
        // preference.
        ApplicationSettings.setIntPreference(ApplicationSettings.LUMINATI_SDK, 1);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(app.getString(R.string.settings), activity.getTitle().toString());
        SwitchCompat luminati = (SwitchCompat) activity.findViewById(R.id.sw_luminati);
        assertTrue(luminati.isChecked());

        // Each click writes the new state at once as 0 or 1, and a stored 1 makes
        // isLuminatiSdkEnable report true.
        luminati.performClick();
        assertEquals(0, ApplicationSettings.getIntPreference(ApplicationSettings.LUMINATI_SDK));
        assertFalse(luminati.isChecked());
        luminati.performClick();
        assertEquals(1, ApplicationSettings.getIntPreference(ApplicationSettings.LUMINATI_SDK));
        assertTrue(ApplicationSettings.isLuminatiSdkEnable());
        assertTrue(luminati.isChecked());
    }

    @Test
    public void theChapterListOffersTheSettingsOnlyInTheIndonesianEdition() {
        CoranFragmentActivity french = startMain();
        // In the default French edition, the button is hidden with GONE rather than left out of
        // the action view.
        assertEquals(View.GONE, actionView(french, R.id.menu_item_actions).findViewById(R.id.settings).getVisibility());

        // Switching the edition helper before starting the main screen again makes the chapter
        // list show the button.
        app.setVersionContentHelper(CoranApp.VersionContentHelper.CORAN_ID);
        CoranFragmentActivity indonesian = startMain();
        View settings = actionView(indonesian, R.id.menu_item_actions).findViewById(R.id.settings);
        assertEquals(View.VISIBLE, settings.getVisibility());
        settings.performClick();
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingsActivity.class.getName(), started.getComponent().getClassName());
    }
}
