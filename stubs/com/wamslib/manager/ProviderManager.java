/*
 * Stand-in for the ad mediation library's handle on a loaded start ad, which can't be had.
 */
package com.wamslib.manager;

public class ProviderManager {
}
