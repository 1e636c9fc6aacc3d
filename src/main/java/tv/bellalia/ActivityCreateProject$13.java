package tv.bellalia;

import android.os.Handler;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;

class ActivityCreateProject$13 implements NativeAdListener {
    final ActivityCreateProject this$0;

    ActivityCreateProject$13(ActivityCreateProject this$0) {
        this.this$0 = this$0;
    }

    public void onError(Ad ad, AdError error) {
        Log.i(ActivityCreateProject.TAG, "loadNativeAdIntoNews error: " + error.getErrorMessage());
        this.this$0.trackEvent("Advertisement", "Start-Facebook-native-news", "onError", 1L);
    }

    public void onAdLoaded(Ad ad) {
        // Ignore callbacks for any ad other than the one currently held in nativeAd.
        if (ad != this.this$0.nativeAd) {
            return;
        }

        Log.i(ActivityCreateProject.TAG, "loadNativeAdIntoNews ok");

        final ActivityCreateProject.NewsItem adNews = this.this$0.new NewsItem(this.this$0.nativeAd.getAdHeadline(),
                this.this$0.nativeAd.getAdCoverImage().getUrl(), "xx");
        adNews.setFacebookNativeAd(this.this$0.nativeAd);

        // new Handler() binds to the calling thread's Looper. The insert runs one second later on
        // that thread.
        new Handler().postDelayed(new ActivityCreateProject$13$1(this, adNews), 1000);

        this.this$0.trackEvent("Advertisement", "Start-Facebook-native-news", "onAdLoaded", 1L);
    }

    public void onAdClicked(Ad ad) {
        Log.i(ActivityCreateProject.TAG, "loadNativeAdIntoNews click");
        this.this$0.trackEvent("Advertisement", "Start-Facebook-native-news", "onAdClicked", 1L);
    }

    public void onLoggingImpression(Ad ad) {
        Log.i(ActivityCreateProject.TAG, "loadNativeAdIntoNews log impression");
        this.this$0.trackEvent("Advertisement", "Start-Facebook-native-news", "onLoggingImpression", 1L);
    }

    public void onMediaDownloaded(Ad ad) {
    }
}
