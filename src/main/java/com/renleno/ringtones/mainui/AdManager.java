/*
 * Holds one banner ad unit id in a public, mutable static field.
 */
package com.renleno.ringtones.mainui;

/**
 * Ad unit ids of the app's banners.
 */
public class AdManager {
    public static String reserveAdUnitId = "reserve-banner";
}
