/*
 * Stand-in for the ad SDK's native ad (not served). The stand-in WAMS never hands one over, so
 * there is no ad behind these members.
 */
package com.facebook.ads;

import android.view.View;

import java.util.List;

public class NativeAd {

    public static class Image {
        public String getUrl() {
            return null;
        }
    }

    public Image getAdIcon() {
        return null;
    }

    public String getAdTitle() {
        return null;
    }

    public String getAdCallToAction() {
        return null;
    }

    public void registerViewForInteraction(View container, List<View> clickableViews) {
    }
}
