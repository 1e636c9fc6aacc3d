/*
 * Listens to a Facebook native ad shown in the start screen's news pager. Errors, loads, clicks
 * and impressions are each logged and reported through the activity's trackEvent. When the
 * activity's current ad loads, it is wrapped in a NewsItem. One second later, AdNewsInserter puts
 * that item third in the news list and scrolls the pager onto it.
 */
package tv.bellalia;

import android.os.Handler;
import android.util.Log;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.NativeAdListener;

class NewsNativeAdListener implements NativeAdListener {
    final ActivityCreateProject activity;

    NewsNativeAdListener(ActivityCreateProject activity) {
        this.activity = activity;
    }

    public void onError(Ad ad, AdError error) {
        Log.i(ActivityCreateProject.TAG, "loadNativeAdIntoNews error: " + error.getErrorMessage());
        this.activity.trackEvent("Advertisement", "Start-Facebook-native-news", "onError", 1L);
    }

    public void onAdLoaded(Ad ad) {
        // Only the ad the activity holds now is used, so an ad object that is no longer
        // activity.nativeAd adds nothing.
        if (ad != this.activity.nativeAd) {
            return;
        }

        Log.i(ActivityCreateProject.TAG, "loadNativeAdIntoNews ok");

        final ActivityCreateProject.NewsItem adNews = this.activity.new NewsItem(this.activity.nativeAd.getAdHeadline(),
                this.activity.nativeAd.getAdCoverImage().getUrl(), "xx");
        adNews.setFacebookNativeAd(this.activity.nativeAd);

        // new Handler() posts to the calling thread's looper, so the insert runs on that thread
        // 1000 ms later.
        new Handler().postDelayed(new AdNewsInserter(this, adNews), 1000);

        this.activity.trackEvent("Advertisement", "Start-Facebook-native-news", "onAdLoaded", 1L);
    }

    public void onAdClicked(Ad ad) {
        Log.i(ActivityCreateProject.TAG, "loadNativeAdIntoNews click");
        this.activity.trackEvent("Advertisement", "Start-Facebook-native-news", "onAdClicked", 1L);
    }

    public void onLoggingImpression(Ad ad) {
        Log.i(ActivityCreateProject.TAG, "loadNativeAdIntoNews log impression");
        this.activity.trackEvent("Advertisement", "Start-Facebook-native-news", "onLoggingImpression", 1L);
    }

    public void onMediaDownloaded(Ad ad) {
    }

    static class AdNewsInserter implements Runnable {
        final NewsNativeAdListener adListener;
        final ActivityCreateProject.NewsItem adNews;

        AdNewsInserter(NewsNativeAdListener adListener, ActivityCreateProject.NewsItem adNews) {
            this.adListener = adListener;
            this.adNews = adNews;
        }

        public void run() {
            // Index 2 makes the ad the third item, so news must already hold at least two items,
            // or add throws IndexOutOfBoundsException.
            this.adListener.activity.news.add(2, this.adNews);
            this.adListener.activity.updateNewsPagerText(2);
            this.adListener.activity.newsPagerAdapter.notifyDataSetChanged();
            // Jumping to page 1 without animation, then animating to 2, makes the pager slide onto
            // the ad.
            this.adListener.activity.newspager.setCurrentItem(1, false);
            this.adListener.activity.newspager.setCurrentItem(2, true);
        }
    }
}
