package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob banner sizes: only the smart banner, which fills the width.
 */
public final class AdSize {
    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {
    }
}
