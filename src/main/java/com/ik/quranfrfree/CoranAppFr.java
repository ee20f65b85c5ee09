/*
 * Configures the application at startup with the French content version, the start flag and the
 * AdMob advertising helper.
 */
package com.ik.quranfrfree;

import com.ik.quranlib.CoranApp;

public class CoranAppFr  extends CoranApp {

    @Override
    public void onCreate() {
        super.onCreate();
        setVersionContentHelper(VersionContentHelper.CORAN_FR);
        setStartApp(true);
        setAdvertiseHelper(new AdmobAdvertiseHelper());
    }
}
