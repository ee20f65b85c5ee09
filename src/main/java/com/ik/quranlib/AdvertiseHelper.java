/*
 * Abstract contract the app uses for advertising: wrapping content, placing banners, showing and
 * loading the interstitial, and pausing, resuming and destroying ads.
 */
package com.ik.quranlib;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public abstract class AdvertiseHelper {

    /**
     * The default inflates the layout with no wrapper; subclasses may wrap it to add an ad holder.
     */
    public View createContentView(Activity activity, int contentID) {
        LayoutInflater inflater = activity.getLayoutInflater();
        View rootView = inflater.inflate(contentID, null);
        return rootView;
    }

    public abstract void inflateAd(ViewGroup parent);
    public abstract void displayInterstitial(Context context);
    public abstract ViewGroup findAdvertiseHolder(Activity activity);
    public abstract void pause();
    public abstract void resume();
    public abstract void destroy();
    public abstract void requestNewInterstitial();

}
