/*
 * Stand-in for the ad SDK's settings (not served); the stand-in WAMS loads no ad.
 */
package com.facebook.ads;

public class AdSettings {

    public static void addTestDevice(String deviceHash) {
    }
}
