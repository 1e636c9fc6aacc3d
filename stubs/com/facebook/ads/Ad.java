// Stand-in for the Facebook Audience Network's Ad (an ad service, not rebuilt here; see NativeAd).
package com.facebook.ads;

public interface Ad {
}
