// Stand-in for the Facebook Audience Network's AdSettings (see NativeAd).
package com.facebook.ads;

public class AdSettings {
    public static void addTestDevice(String deviceIdHash) {
    }
}
