// Stand-in for MoPub's MoPubErrorCode (see MoPubInterstitial).
package com.mopub.mobileads;

public enum MoPubErrorCode {
    NO_FILL
}
