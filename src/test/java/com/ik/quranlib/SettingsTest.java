package com.ik.quranlib;

import android.support.v7.widget.SwitchCompat;

import com.ik.quranlib.view.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SettingsTest extends AppTestCase {

    @Test
    public void theLuminatiSwitchShowsAndChangesTheStoredSetting() {
        ApplicationSettings.setIntPreference(ApplicationSettings.LUMINATI_SDK, 1);
        SettingsActivity activity = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        assertEquals(app.getString(R.string.settings), activity.getTitle().toString());
        SwitchCompat luminati = (SwitchCompat) activity.findViewById(R.id.sw_luminati);
        assertTrue(luminati.isChecked());

        luminati.performClick();
        assertEquals(0, ApplicationSettings.getIntPreference(ApplicationSettings.LUMINATI_SDK));
        assertFalse(luminati.isChecked());
        luminati.performClick();
        assertEquals(1, ApplicationSettings.getIntPreference(ApplicationSettings.LUMINATI_SDK));
        assertTrue(ApplicationSettings.isLuminatiSdkEnable());
        assertTrue(luminati.isChecked());
    }
}
