/*
 * Stand-in for the ad mediation library's base activity, which can't be had: the callbacks that
 * the app's screens receive from WAMS.
 */
package com.wamslib;

import android.app.Activity;

import com.wamslib.manager.ProviderManager;

public abstract class WAMSActivity extends Activity {

    public abstract void onInterstitialClose(String actionId);

    public abstract void onWAMSBannerReady(String actionId);

    public abstract void onAppStartReady(boolean cached);

    public abstract void onAppStartLoaded(int type, ProviderManager providerManager);

    public abstract void onAppStartAllFailed();

    public void onWAMSReady(boolean success) {
    }

    public void onWAMSNativeReady(String actionId) {
    }
}
