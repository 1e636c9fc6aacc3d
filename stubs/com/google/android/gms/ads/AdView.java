// Stand-in for Google Mobile Ads' banner AdView: an ad service, not rebuilt here. A load finds no
// ad, so the banner stays empty.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.widget.FrameLayout;

public class AdView extends FrameLayout {
    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void loadAd(AdRequest request) {
        Log.i("AdView", "no ad: there is no ad service here");
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
    }
}
