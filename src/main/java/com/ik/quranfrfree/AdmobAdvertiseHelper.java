/*
 * Supplies AdMob banners and an interstitial ad through the AdvertiseHelper contract. Screen
 * content is inflated inside a base layout whose base_advertising holder receives banners from
 * inflateAd. Each banner is recorded so that the lifecycle calls pause, resume and destroy reach
 * it. displayInterstitial creates the interstitial lazily and shows it only when a shared counter
 * in CoranFragmentActivity reaches 10 and an ad is loaded, then loads the next ad.
 */
package com.ik.quranfrfree;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ik.quranlib.AdvertiseHelper;
import com.ik.quranlib.CoranFragmentActivity;

import java.util.ArrayList;
import java.util.List;

public class AdmobAdvertiseHelper extends AdvertiseHelper {
    private InterstitialAd interstitial;
    private List<AdView> adViewList = new ArrayList<AdView>();
    public static final String ADUNITID_INTERSTITIAL = "YOUR_INTERSTITIAL_AD_UNIT_ID";
    public static final String ADUNITID_BANNER = "YOUR_BANNER_AD_UNIT_ID";
    private final Handler handler = new Handler();
    /**
     * Poll interval in milliseconds that runnableInterstitial waits between load checks.
     */
    private final int interstitialDelay = 500;

    // Shows the interstitial once it is loaded, polling until then
    Runnable runnableInterstitial = new Runnable() {
        @Override
        public void run() {
            if (interstitial.isLoaded()) {
                interstitial.show();
            } else
                handler.postDelayed(this, interstitialDelay);
        }
    };

    @Override
    public View createContentView(Activity activity, int contentID) {
        LayoutInflater inflater = activity.getLayoutInflater();
        // Inflating with a null parent ignores the root's XML layout params. The content is then
        // placed in base_content, filling it, so findAdvertiseHolder can find base_advertising
        // within this same root.
        View rootView = inflater.inflate(R.layout.activity_base, null);
        View contentView = inflater.inflate(contentID, null);
        FrameLayout container = (FrameLayout) rootView.findViewById(R.id.base_content);
        container.addView(contentView, FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        return rootView;
    }

    @Override
    public void inflateAd(ViewGroup parent) {
        if (parent != null) {
            AdView adView = new AdView(parent.getContext());
            adView.setAdUnitId(ADUNITID_BANNER);
            adView.setAdSize(AdSize.SMART_BANNER);
            parent.addView(adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            adView.loadAd(adRequest);
            // Kept so pause, resume and destroy reach every banner created. destroy empties the
            // list.
            adViewList.add(adView);
        }
    }

    @Override
    public void displayInterstitial(Context context) {
        // Created once per helper and then reused; requestNewInterstitial relies on this having
        // run first.
        if (interstitial == null) {
            interstitial = new InterstitialAd(context);
            interstitial.setAdUnitId(ADUNITID_INTERSTITIAL);
        }
        // The ad shows only when the counter is exactly 10 and an ad is ready. If the ad is not
        // loaded, the counter is left as it is and nothing is shown or requested.
        if (CoranFragmentActivity.iter == 10 && interstitial.isLoaded()) {
            interstitial.show();
            requestNewInterstitial();
            CoranFragmentActivity.iter = 0;
        }
    }

    @Override
    public ViewGroup findAdvertiseHolder(Activity activity) {
        return (ViewGroup) activity.findViewById(R.id.base_advertising);
    }

    @Override
    public void pause() {
        for (AdView adView : adViewList)
            adView.pause();
    }

    @Override
    public void resume() {
        for (AdView adView : adViewList)
            adView.resume();
    }

    @Override
    public void destroy() {
        for (AdView adView : adViewList)
            adView.destroy();
        // Clearing after destroying keeps a later pause or resume from touching destroyed banners.
        adViewList.clear();
    }

    @Override
    public void requestNewInterstitial() {
        AdRequest request = new AdRequest.Builder().build();
        interstitial.loadAd(request);
    }
}
