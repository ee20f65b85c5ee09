/*
 * Shows a settings screen with a toolbar that offers up navigation and one switch bound to a
 * stored application setting. The switch starts from the stored value. Toggling it hands the
 * request to the application object, which calls back through the listener interface so the switch
 * can be re-read from storage.
 */
package com.ik.quranlib.view;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.widget.CompoundButton;

import com.ik.quranlib.ApplicationSettings;
import com.ik.quranlib.CoranApp;
import com.ik.quranlib.R;

public class SettingsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.tool_bar);

        setSupportActionBar(toolbar);
        // The up arrow is only enabled when setSupportActionBar actually left an action bar to
        // configure.
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        toolbar.setNavigationIcon(R.drawable.actionbar_dark);

        setTitle(R.string.settings);

        final SwitchCompat swLuminati = (SwitchCompat) findViewById(R.id.sw_luminati);
        swLuminati.setChecked(ApplicationSettings.isLuminatiSdkEnable());
        swLuminati.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {
                // Only a real difference from the stored value starts a change. This also stops
                // the setChecked call in the callback from starting another change, because it
                // only restores the stored value.
                if (ApplicationSettings.isLuminatiSdkEnable() != isChecked) {
                    final CoranApp app = CoranApp.getInstance();
                    // The activity goes along as context, with a listener the application calls
                    // when it is done, so the switch can be reset if the stored value did not
                    // change.
                    app.onLuminatiSettingChanged(isChecked, SettingsActivity.this, new LuminatiSettingChangeListener() {
                        @Override
                        public void onSettingChange() {
                            // Re-sync the switch with the setting actually stored
                            swLuminati.setChecked(ApplicationSettings.isLuminatiSdkEnable());
                        }
                    });
                }
            }
        });

    }

    /**
     * Callback the application uses to report that a setting change request has been handled.
     */
    public interface LuminatiSettingChangeListener {
        void onSettingChange();
    }

}
