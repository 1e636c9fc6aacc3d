// Stand-in for the Facebook Audience Network's NativeAd (an ad service, not rebuilt here): a load
// reports a failure to its listener, so the code's fallback runs.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class NativeAd extends NativeAdBase {
    final String placementId;
    NativeAdListener listener;

    public NativeAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(NativeAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                if (listener != null) {
                    listener.onError(NativeAd.this, new AdError(1001,
                            "No fill: there is no ad service here (" + placementId + ")"));
                }
            }
        });
    }

    public void registerViewForInteraction(View view, MediaView mediaView) {
    }

    public void unregisterView() {
    }
}
