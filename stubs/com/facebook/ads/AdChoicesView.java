// Stand-in for the Facebook Audience Network's AdChoicesView (see NativeAd): an empty view.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

public class AdChoicesView extends FrameLayout {
    public AdChoicesView(Context context, NativeAdBase nativeAd) {
        super(context);
    }
}
