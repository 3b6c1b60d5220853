/*
 * Stand-in for the ad mediation library WAMS, which can't be had. It has no ad to give: nothing
 * loads, showInterstitial answers false and addBanner and getNativeAd answer null, so each screen
 * takes its own no-ad path.
 */
package com.wamslib;

import android.app.Activity;
import android.content.Context;
import android.view.View;

import com.facebook.ads.NativeAd;
import com.wamslib.manager.ProviderManager;

public class WAMS {

    private static WAMS instance;

    public static synchronized WAMS getInstance() {
        if (instance == null) {
            instance = new WAMS();
        }
        return instance;
    }

    public void init(Context context, Activity activity, WAMSActivity listener) {
    }

    public void setShowLog(boolean showLog) {
    }

    public void loadInterstitialAtStart(Activity activity, WAMSActivity listener) {
    }

    public void showInterstitialAtStart(Activity activity, WAMSActivity listener, ProviderManager providerManager) {
    }

    /** Returns whether an interstitial is shown: never, here. */
    public boolean showInterstitial(Activity activity, String actionId, WAMSActivity listener) {
        return false;
    }

    public View addBanner(Activity activity, String actionId) {
        return null;
    }

    public NativeAd getNativeAd(Activity activity, String actionId) {
        return null;
    }

    public void finish() {
    }
}
