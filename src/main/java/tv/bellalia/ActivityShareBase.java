/*
 * Base activity for sharing a finished video or GIF: it records the screen size, chooses between a
 * rating prompt and an interstitial ad, saves the item into DCIM and sends it to chosen apps. Ads
 * follow a fallback chain, MoPub then a Facebook native ad then AdMob, while the isStopmotionCN
 * flavor asks AdMob directly. The shared field shareVideoUri is what every save and share handler
 * acts on; each returns at once while it is null, and a completed media scan replaces it with the
 * scanned URI. Helpers at the end stack bitmaps into one tall image and write a bitmap out as a
 * JPEG.
 */
package tv.bellalia;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ShareCompat;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import tv.bellalia.gallezo.ActivityStartGalleZo;
import tv.bellalia.view.ToastCustomed;

abstract public class ActivityShareBase extends ActivityIAPBase implements MoPubInterstitial.InterstitialAdListener {
    /**
     * Name of the subfolder that saveImage uses under the DCIM app folder when it is asked for a
     * temporary image.
     */
    public static final String TEMP_FOLDER = "temp";
    /**
     * Static, so these hold the size measured by whichever instance ran onCreate last, shared by
     * all instances.
     */
    public static int screenHeight;
    public static int screenWidth;
    /**
     * Hint view shown while an interstitial is being fetched; it may be null, and every use checks
     * for that.
     */
    public View ad_hint;
    /**
     * When true, combineImages adds a band of height 2 × textsize at the bottom and draws the app
     * URL in it.
     */
    public boolean drawUrl = true;
    /**
     * Set only by the scan callback in onSaveClick; once true, further save clicks do nothing and
     * the YouTube share skips its own scan.
     */
    public boolean hasSave = false;
    /**
     * Vertical gap in pixels that combineImages leaves above, between and below the stacked
     * images.
     */
    public int imageGap = 3;
    /**
     * Hidden while a Facebook native ad is on screen and shown again when that ad is hidden or
     * clicked.
     */
    public MediaController videoController;
    public boolean usePreviewData = false;
    public Uri uriNoUrl = null;
    /**
     * The item every save and share handler sends; all of them return early while it is null, and
     * media scans replace a file URI here with the content URI they report.
     */
    public Uri shareVideoUri = null;
    /**
     * Text size for the URL in combineImages; the URL band is twice this tall and the text
     * baseline sits this far above the bottom edge.
     */
    public int textsize = 25;
    /**
     * Only the exact value "white" gives a white background with black text in combineImages; any
     * other value gives black with white text.
     */
    String currentColor = "white";
    /**
     * Set by loadMoPobInterstitialAd just before each load, from the BestBit flag.
     */
    private String MOPUB_INTERSTITIAL_AD_UNIT_ID;
    /**
     * Each of these ad objects is replaced by a fresh one on every call of the method that loads
     * it.
     */
    private InterstitialAd interstitialAd;
    private NativeAd nativeFacebookAd;
    private MoPubInterstitial moPubInterstitial;

    /**
     * Reads the default display size once per creation; API 13 and later use getSize, older
     * releases use the separate width and height getters.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        WindowManager w = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display d = w.getDefaultDisplay();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            Point size = new Point();
            d.getSize(size);
            screenWidth = size.x;
            screenHeight = size.y;
        } else {
            screenWidth = d.getWidth();
            screenHeight = d.getHeight();
        }
    }

    /**
     * Returns to the start screen of the current flavor. If that activity is already in the task,
     * FLAG_ACTIVITY_CLEAR_TOP closes everything above it, and finish() then closes this screen so
     * the slide-left animation plays between the two.
     */
    public void onHomeClick(View v) {
        trackEvent("share", "share-backHome", null, 1);
        System.gc();
        if (!Global().isGalleZo()) {
            Intent i = new Intent(this, ActivityCreateProject.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        } else {
            Intent i = new Intent(this, ActivityStartGalleZo.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(i);
        }

        finish();
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }

    /**
     * Empty override without a super call, so a settings click on this screen runs none of the
     * parent's handling.
     */
    @Override
    public void onSettingsClick(View v) {
    }


    /**
     * Builds a new MoPub interstitial on each call, with the unit id chosen by the BestBit flag,
     * and registers this activity as its listener; the outcome arrives in onInterstitialLoaded or
     * onInterstitialFailed below.
     */
    public void loadMoPobInterstitialAd() {
        if (Global().isBestBit()) {
            MOPUB_INTERSTITIAL_AD_UNIT_ID = "YOUR_MOPUB_BESTBIT_INTERSTITIAL_AD_UNIT_ID";
        }
        else {
            MOPUB_INTERSTITIAL_AD_UNIT_ID = "YOUR_MOPUB_INTERSTITIAL_AD_UNIT_ID";
        }

        moPubInterstitial = new MoPubInterstitial(this, MOPUB_INTERSTITIAL_AD_UNIT_ID);
        moPubInterstitial.setInterstitialAdListener(this);
        moPubInterstitial.load();
    }

    /**
     * Only the interstitial held in the field at this moment is destroyed before the normal
     * teardown.
     */
    @Override
    public void onDestroy() {
        if (moPubInterstitial != null) {
            moPubInterstitial.destroy();
        }
        super.onDestroy();
    }


    /**
     * Shows the ad as soon as it loads when MoPub reports it ready; otherwise it starts the
     * Facebook native ad, the next step of the fallback chain.
     */
    @Override
    public void onInterstitialLoaded(MoPubInterstitial interstitial) {
        if (interstitial.isReady()) {
            interstitial.show();
            trackEvent("Advertisement", "Share_Mopub_moPubInterstitial", "loaded", 1);
        } else {
            showNativeFacebookAd();

            trackEvent("Advertisement", "Share_Mopub_moPubInterstitial", "failed", 1);
        }
    }

    /**
     * A failed MoPub load moves on to the Facebook native ad, whose own error handler in turn
     * falls back to AdMob.
     */
    @Override
    public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
        showNativeFacebookAd();
        trackEvent("Advertisement", "Share_Mopub_moPubInterstitial", "failed", 1);
    }

    /**
     * Shown, clicked and dismissed all hide the waiting hint; hideAdHint routes to the UI thread,
     * so the thread these callbacks arrive on does not matter.
     */
    @Override
    public void onInterstitialShown(MoPubInterstitial interstitial) {
        hideAdHint();
        trackEvent("Advertisement", "Share_Mopub_moPubInterstitial", "shown", 1);
    }

    @Override
    public void onInterstitialClicked(MoPubInterstitial interstitial) {
        hideAdHint();
        trackEvent("Advertisement", "Share-Mopub-moPubInterstitial", "clicked", 1);
    }

    @Override
    public void onInterstitialDismissed(MoPubInterstitial interstitial) {
        hideAdHint();
        trackEvent("Advertisement", "Share-Mopub-moPubInterstitial", "dismissed", 1);
    }


    /**
     * Finishes without calling super and plays the slide-right animation, the reverse direction of
     * the one used when going home.
     */
    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
    }

    /**
     * Counts this video first and then reads the new total, so the check below sees the count
     * including the current video. The hint is hidden before either branch, so it does not stay up
     * when the rating dialog is chosen.
     */
    public void popupSupportDialogOrShowAd() {
        if (ad_hint != null) {
            ad_hint.setVisibility(View.GONE);
        }
        UtilsBellaLia.incrementNumberOfVideosCreated(this);
        int numOfVideo = UtilsBellaLia.getNumberOfVideosCreated(this);

        // A total of 5, 10, 15 and so on opens the rating dialog if the user has not rated yet; a
        // total of 7, or any total once rated, goes to loadAd. The >= 5 test keeps a total of 0
        // out.
        if (numOfVideo >= 5 && numOfVideo % 5 == 0 && !UtilsBellaLia.getAlreadyRated(this)) {
            popDialogToRateAfterVideoCreated();
        } else {
            loadAd();
        }
    }

    /**
     * runOnUiThread runs the body at once when already on the UI thread and posts it otherwise, so
     * ad callbacks on any thread can call this.
     */
    public void hideAdHint() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                if (ad_hint != null) ad_hint.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Returns without showing the hint when offline, for GalleZo, or for Pro users of the
     * stop-motion and BestBit flavors. Every other case shows the hint and requests an ad.
     */
    public void loadAd() {
        if (!UtilsBellaLia.isNetworkAvailable(this)) return;
        if (Global().isGalleZo()) return;
        if (Global().hasPro && (Global().isStopmotion() || Global().isStopmotionEdu())) {
            return;
        }
        if (Global().hasPro && Global().isBestBit()) {
            return;
        }

        // The hint is made visible before the request and the ad callbacks hide it later; for the
        // isStopmotionCN flavor its remove-ad button is hidden.
        if (ad_hint != null) {
            ad_hint.setVisibility(View.VISIBLE);

            if (Global().isStopmotionCN()) {
                findViewById(R.id.share_ad_hint_remove_ad).setVisibility(View.GONE);
            }
        }

        // Users past three videos wait 300 ms before the request, newer users 2000 ms; a total of
        // 3 gives 2000 and a total of 4 gives 300.
        long interval = UtilsBellaLia.getNumberOfVideosCreated(this) > 3 ? 300 : 2000;
        // new Handler() binds to the calling thread's Looper, so loadAd must run on a thread that
        // has one, such as the UI thread.
        Handler handler = new Handler();

        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The isStopmotionCN flavor goes straight to AdMob; every other flavor starts the
                // chain at MoPub.
                if (Global().isStopmotionCN()) {
                    loadAdMobInterstitialAd();
                } else {
                    loadMoPobInterstitialAd();
                }
            }
        }, interval);
    }

    /**
     * The view argument is not read, which is why the ad callbacks call this with null.
     */
    public void onHideFacebookNativeAd(View v) {
        ((RelativeLayout) findViewById(R.id.ad_container_real)).setVisibility(View.GONE);
        if (videoController!=null)
            videoController.setVisibility(View.VISIBLE);
    }

    /**
     * Registers the listed devices for test ads on every call, picks the placement by flavor, and
     * requests one native ad; success fills the ad_container_real layout, failure hands over to
     * AdMob.
     */
    private void showNativeFacebookAd() {
        // Test mode
        AdSettings.addTestDevice("bc53803d31f4cd0ce9f2822813b503eb");
        AdSettings.addTestDevice("0fb95fb05de815ae1c2259eecd8a9490");
        AdSettings.addTestDevice("41b73bd0cfa26d856096cc3ad350eed3");
        AdSettings.addTestDevice("d5b069b8-0e7a-4e9f-869b-6bdd3c291984");
        AdSettings.addTestDevice("219a8b9c-d05c-4014-a0a7-2e8222a171ce");
        AdSettings.addTestDevice("d6b7da71-4baf-41ce-adbd-28e669b872c9");
        AdSettings.addTestDevice("5efcafae-aec2-4872-b027-eb3e2cd364d6");

        AdSettings.addTestDevice("f62992b9-6aa4-468b-b987-4591308cb5d0");


        if (Global().isStopmotion() || Global().isStopmotionCN()) {
            nativeFacebookAd = new NativeAd(ActivityShareBase.this, "YOUR_FACEBOOK_STOPMOTION_NATIVE_PLACEMENT_ID");
        } else {
            nativeFacebookAd = new NativeAd(ActivityShareBase.this, "YOUR_FACEBOOK_NATIVE_PLACEMENT_ID");
        }

        nativeFacebookAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError error) {
                // Hides the ad container and restores the video controller, then tries an AdMob
                // interstitial as the last fallback.
                onHideFacebookNativeAd(null);
                loadAdMobInterstitialAd();
                trackEvent("Advertisement", "Share-Facebook-native", "onError", 1);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Ignore callbacks for an ad that is no longer the current one
                if (ad != nativeFacebookAd) {
                    return;
                }
                // The video controller is hidden while the native ad occupies the screen;
                // onHideFacebookNativeAd shows it again.
                if (videoController!=null)
                videoController.setVisibility(View.GONE);
                hideAdHint();
                // Setting the Text
                String adTitle = nativeFacebookAd.getAdHeadline();
                NativeAdBase.Image adCoverImage = nativeFacebookAd.getAdCoverImage();
                NativeAdBase.Image adIcon = nativeFacebookAd.getAdIcon();
                nativeFacebookAd.getAdSocialContext();
                String cta = nativeFacebookAd.getAdCallToAction();
                nativeFacebookAd.getAdBodyText();

                nativeFacebookAd.getAdStarRating();

                // The cover ImageView and the MediaView come from the same container; the
                // MediaView is the one registered for interaction further down.
                RelativeLayout adContainer = (RelativeLayout) findViewById(R.id.ad_container_real);
                ImageView adCoverImageView = (ImageView) adContainer.findViewById(R.id.ad_cover_image);
                MediaView adCoverMediaView = (MediaView) adContainer.findViewById(R.id.ad_cover_media);
                ImageView adIconImageView = (ImageView) adContainer.findViewById(R.id.ad_icon);
                TextView adTitleTextView = (TextView) adContainer.findViewById(R.id.ad_title);
                TextView adCtaTextView = (TextView) adContainer.findViewById(R.id.ad_call_to_action);

                adContainer.setVisibility(View.VISIBLE);

                // Setting the values
                adTitleTextView.setText(adTitle);
                adCtaTextView.setText(cta);

                // Picasso loads the image asynchronously and the cover is drawn half transparent;
                // any exception here, such as from a null image, is logged and the method carries
                // on with the icon.
                try {
                    Picasso.with(ActivityShareBase.this)
                            .load(adCoverImage.getUrl())
                            .into(adCoverImageView);
                    adCoverImageView.setAlpha((float)0.5);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Picasso.with(ActivityShareBase.this)
                            .load(adIcon.getUrl())
                            .into(adIconImageView);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Register the ad views for interaction
                View adChoicesIconView = adContainer.findViewById(R.id.ad_views_to_register);
                // Registers the view under ad_views_to_register together with the MediaView, so
                // taps on them count as ad clicks and reach onAdClicked.
                nativeFacebookAd.registerViewForInteraction(adChoicesIconView, adCoverMediaView);

                // Add the Ad Choices icon if need be
                FrameLayout adChoicesContainer = (FrameLayout) findViewById(R.id.adchoice_container);
                // The AdChoices container is optional in the layout; when it is absent the icon is
                // not added and the rest of the ad still shows.
                if (adChoicesContainer != null) {
                    AdChoicesView adChoicesView = new AdChoicesView(ActivityShareBase.this, nativeFacebookAd);
                    adChoicesContainer.addView(adChoicesView);
                }

                trackEvent("Advertisement", "Share-Facebook-native", "onAdLoaded", 1);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // A click hides both the waiting hint and the whole ad container, and restores the
                // video controller.
                hideAdHint();
                onHideFacebookNativeAd(null);
                trackEvent("Advertisement", "Share-Facebook-native", "onAdClicked", 1);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                trackEvent("Advertisement", "Share-Facebook-native", "onLoggingImpression", 1);
            }
        });

        // Request an ad
        nativeFacebookAd.loadAd();
    }


    /**
     * Builds a new AdMob interstitial on each call, with the unit id taken from string resources
     * by the BestBit flag; it is shown as soon as it loads, and every listener callback hides the
     * waiting hint.
     */
    public void loadAdMobInterstitialAd() {
        this.interstitialAd = new InterstitialAd(ActivityShareBase.this);

        if (Global().isBestBit()) {
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_bestbit_share_interstitial));
        } else {
            interstitialAd.setAdUnitId(getResources().getString(R.string.admob_bellalia_share_interstitial));
        }

        final AdRequest.Builder adRequestBuilder = new AdRequest.Builder();
        // Registers one device for test ads; requests from other devices are ordinary ones.
        adRequestBuilder.addTestDevice("821A2C35086608202D2DD235EE995BA2");
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                // Code to be executed when an ad finishes loading.
                if (interstitialAd.isLoaded()) {
                    interstitialAd.show();
                }
                hideAdHint();
                trackEvent("Advertisement", "Share-Admob-Interstitial", "onAdLoaded", 1);

            }

            @Override
            public void onAdOpened() {
                // Code to be executed when the ad is displayed.
                hideAdHint();
                trackEvent("Advertisement", "Share-Admob-Interstitial", "onAdOpened", 1);

            }

            @Override
            public void onAdClosed() {
                // Code to be executed when when the interstitial ad is closed.
                hideAdHint();
                trackEvent("Advertisement", "Share-Admob-Interstitial", "onAdClosed", 1);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Code to be executed when an ad request fails.
                hideAdHint();
                trackEvent("Advertisement", "Share-Admob-Interstitial", "onAdFailedToLoad", 1);
            }

            @Override
            public void onAdLeftApplication() {
                // Code to be executed when the user has left the app.
                hideAdHint();
                trackEvent("Advertisement", "Share-Admob-Interstitial", "onAdLeftApplication", 1);
            }
        });

        // The request is built and sent through runOnUiThread, which runs it at once on the UI
        // thread and posts it otherwise; the listener is set before this, so no callback is
        // missed.
        this.runOnUiThread(new Runnable() {
            public void run() {
                interstitialAd.loadAd(adRequestBuilder.build());
            }
        });
    }

    /**
     * Resolves a URI to a file path: a null cursor, as for a plain file URI, falls back to the
     * URI's own path, otherwise the DATA column of the first row is returned. Each call runs a
     * fresh query, and most share handlers call it twice per click, once per extension check.
     */
    public String getRealPathFromURI(Uri contentUri) {
        Cursor cursor = getContentResolver().query(contentUri, null, null, null, null);
        if (cursor == null) {
            return contentUri.getPath();
        } else {
            cursor.moveToFirst();
            int index = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            String path = cursor.getString(index);
            cursor.close();
            return path;
        }
    }

    /**
     * Copies the shared file into DCIM/<flavor app name>, named from the current time with the
     * source's extension, then has the media scanner index the copy. hasSave turns true only when
     * that scan finishes, and from then on shareVideoUri points at the copy, so later shares send
     * the saved file.
     */
    public void onSaveClick(View v) {
        if (shareVideoUri == null) return;
        if (hasSave == true) return;
        trackEvent("share", "share-save", null, 1);
        trackEvent("when", "when-save-video", "when-save-video-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

        // we get the file of the created video
        File source = new File(getRealPathFromURI(shareVideoUri));
        // destination folder
        File direct = null;

        // Stop-motion flavors are checked first, then BestBit, then GalleZo; each takes its folder
        // name from its own string resource.
        if (Global().isStopmotionInGeneral()) {
            direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getResources().getString(R.string.app_name));
        } else if (Global().isBestBit()) {
            direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getResources().getString(R.string.app_name_bestbit));
        } else if (Global().isGalleZo()) {
            direct = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getResources().getString(R.string.app_name_gallezo));
        }

        String filename = null;
        if (getRealPathFromURI(shareVideoUri).endsWith(".mp4")) filename = UtilsBellaLia.dateformat.format(new Date()) + ".mp4";
        if (getRealPathFromURI(shareVideoUri).endsWith(".gif")) filename = UtilsBellaLia.dateformat.format(new Date()) + ".gif";
        // mkdirs creates any missing parent folders and does nothing when the folder already
        // exists.
        direct.mkdirs();
        final File newFile = new File(direct, filename);
        // The Runnable is invoked with run() directly, so the copy runs on the calling thread and
        // finishes before onSaveClick returns.
        new Runnable() {
            public void run() {
                InputStream inStream = null;
                OutputStream outStream = null;
                try {
                    inStream = new FileInputStream(source);
                    outStream = new FileOutputStream(newFile);
                    // Copies in 1 KB chunks and stops when read returns -1 at end of file; a
                    // 2500-byte file takes three writes of 1024, 1024 and 452 bytes.
                    byte[] buffer = new byte[1024];
                    int length;
                    //copy the file content in bytes
                    while ((length = inStream.read(buffer)) > 0) {
                        outStream.write(buffer, 0, length);
                    }

                    // The streams are closed before the scan so the scanner sees the complete
                    // file; the finally block closes them again, which has no effect on an already
                    // closed file stream.
                    inStream.close();
                    outStream.close();
                    // The scan callback arrives asynchronously; it sets hasSave and swaps
                    // shareVideoUri for the content URI of the new copy.
                    MediaScannerConnection.scanFile(
                            ActivityShareBase.this,
                            new String[]{newFile.getPath()},
                            null,
                            new MediaScannerConnection.MediaScannerConnectionClient() {
                                public void onMediaScannerConnected() {
                                }

                                public void onScanCompleted(String path, Uri uri) {
                                    hasSave = true;
                                    shareVideoUri = uri;
                                }
                            });
                    // Toasts go through runOnUiThread, so this block works whether or not it runs
                    // on the UI thread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ToastCustomed.makeText(ActivityShareBase.this, getResources().getString(R.string.save_success) + "\n" + newFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
                        }
                    });
                } catch (Exception e) {
                    // Any failure in opening, copying or starting the scan lands here; a partly
                    // written copy stays in place and hasSave stays false.
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            ToastCustomed.makeText(ActivityShareBase.this, getResources().getString(R.string.save_fail), Toast.LENGTH_LONG).show();
                        }
                    });
                } finally {
                    try {
                        if (inStream != null) inStream.close();
                        if (outStream != null) outStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }.run();
    }

    /**
     * Sends the item with ACTION_SEND to the first matching installed activity, set as an explicit
     * component; if none matches, a toast says so. The text and subject carry a credit line that
     * depends on the flavor.
     */
    public void onShareFacebookClick(View v) {
        if (shareVideoUri == null) {
            return;
        }
        trackEvent("share", "share-facebook", null, 1);
        trackEvent("when", "when-share-facebook", "when-share-facebook-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

        Intent emailIntent = new Intent();
        emailIntent.setAction(android.content.Intent.ACTION_SEND);
        if (Global().isGalleZo()) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, " [via the GalleZo app]");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, " [via the GalleZo app]");
        } else {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, " -- by " + getResources().getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, " -- by " + getResources().getString(R.string.app_name));
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, shareVideoUri);
        // The MIME type follows the extension of the file's path (a scanned content URI has none of its
        // own); any other extension leaves it unset.
        if (getRealPathFromURI(shareVideoUri).endsWith(".mp4")) emailIntent.setType("video/*");
        if (getRealPathFromURI(shareVideoUri).endsWith(".gif")) emailIntent.setType("image/gif");
        // setFlags replaces any earlier flags with NO_HISTORY, so the target activity leaves no
        // entry in the back stack once the user moves away from it.
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        PackageManager pm = v.getContext().getPackageManager();
        // The query uses the intent with its type already set, so only activities that accept that
        // MIME type are listed.
        List<ResolveInfo> activityList = pm.queryIntentActivities(emailIntent, 0);
        for (ResolveInfo app : activityList) {
            // toLowerCase makes the package test case-insensitive; the first match wins and ends
            // the method.
            if ((app.activityInfo.packageName).toLowerCase().startsWith("com.facebook.katana")) {
                ActivityInfo activity = app.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                emailIntent.addCategory(Intent.CATEGORY_LAUNCHER);
                emailIntent.setComponent(name);
                v.getContext().startActivity(emailIntent);
                return;
            }
        }
        ToastCustomed.makeText(this, "The Facebook app has not been installed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same flow as the Facebook share, but the target is the first activity whose package starts
     * with com.ninegag.
     */
    public void onShare9GAGClick(View v) {
        if (shareVideoUri == null) {
            return;
        }
        trackEvent("share", "share-9gag", null, 1);
        trackEvent("when", "when-share-9gag", "when-share-9gag-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if (Global().isGalleZo()) {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, " [via the GalleZo app]");
            intent.putExtra(Intent.EXTRA_SUBJECT, " [via the GalleZo app]");
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, " -- by " + getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_SUBJECT, " -- by " + getResources().getString(R.string.app_name));
        }
        intent.putExtra(Intent.EXTRA_STREAM, shareVideoUri);
        if (getRealPathFromURI(shareVideoUri).endsWith(".mp4")) intent.setType("video/*");
        if (getRealPathFromURI(shareVideoUri).endsWith(".gif")) intent.setType("image/gif");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        PackageManager pm = v.getContext().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo app : activityList) {
            if (app.activityInfo.packageName.toLowerCase().startsWith("com.ninegag")) {
                ActivityInfo activity = app.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(name);
                v.getContext().startActivity(intent);
                return;
            }
        }

        ToastCustomed.makeText(this, "The 9GAG app has not been installed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same flow, but the match is on the activity class name containing "twitter"
     * (case-sensitive), not on the package, so any app with such an activity qualifies.
     */
    public void onShareTwitterClick(View v) {
        if (shareVideoUri == null) {
            return;
        }
        trackEvent("share", "share-twitter", null, 1);
        trackEvent("when", "when-share-twitter", "when-share-twitter-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if (Global().isGalleZo()) {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, " [via the GalleZo app]");
            intent.putExtra(Intent.EXTRA_SUBJECT, " [via the GalleZo app]");
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, " -- by " + getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_SUBJECT, " -- by " + getResources().getString(R.string.app_name));
        }
        intent.putExtra(Intent.EXTRA_STREAM, shareVideoUri);
        if (getRealPathFromURI(shareVideoUri).endsWith(".mp4")) intent.setType("video/*");
        if (getRealPathFromURI(shareVideoUri).endsWith(".gif")) intent.setType("image/gif");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        PackageManager pm = v.getContext().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo app : activityList) {
            if ((app.activityInfo.name).contains("twitter")) {
                ActivityInfo activity = app.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(name);
                v.getContext().startActivity(intent);
                return;
            }
        }
        ToastCustomed.makeText(this, "The Twitter app has not been installed, or it does not support sharing videos...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Same flow, matching an activity class name that contains com.tumblr, case-sensitive.
     */
    public void onShareTumblrClick(View v) {
        if (shareVideoUri == null) {
            return;
        }
        trackEvent("share", "share-tumblr", null, 1);
        trackEvent("when", "when-share-tumblr", "when-share-tumblr-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        if (Global().isGalleZo()) {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, " [via the GalleZo app]");
            intent.putExtra(Intent.EXTRA_SUBJECT, " [via the GalleZo app]");
        } else {
            intent.putExtra(Intent.EXTRA_TEXT, " -- by " + getResources().getString(R.string.app_name));
            intent.putExtra(Intent.EXTRA_SUBJECT, " -- by " + getResources().getString(R.string.app_name));
        }
        intent.putExtra(Intent.EXTRA_STREAM, shareVideoUri);
        if (getRealPathFromURI(shareVideoUri).endsWith(".mp4")) intent.setType("video/*");
        if (getRealPathFromURI(shareVideoUri).endsWith(".gif")) intent.setType("image/gif");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        PackageManager pm = v.getContext().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo app : activityList) {
            if ((app.activityInfo.name).contains("com.tumblr")) {
                ActivityInfo activity = app.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(name);
                v.getContext().startActivity(intent);
                return;
            }
        }
        ToastCustomed.makeText(this, "The Tumblr app has not been installed, or it does not support sharing videos...", Toast.LENGTH_SHORT).show();
    }

    /**
     * Unlike the other targeted shares, the text is the project title plus flavor hashtags and no
     * subject is set; the match is on an activity class name containing "instagram".
     */
    public void onShareInstagramClick(View v) {
        if (shareVideoUri == null) {
            return;
        }
        trackEvent("share", "share-instagram", null, 1);
        trackEvent("when", "when-share-instagram", "when-share-instagram-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        String title = UtilsBellaLia.getProjectTitle(Global());
        String hashTag = "";
        // Checked before BestBit and GalleZo, so any stop-motion flavor gets the stop-motion
        // tags.
        if (Global().isStopmotionInGeneral()) {
            hashTag = " #bellalia #stopmotion";
        } else if (Global().isBestBit()) {
            hashTag = " #bestbit";
        }  else if (Global().isGalleZo()) {
            hashTag = " #gallezo";
        }else {
            hashTag = " #bellalia";
        }
        // With a title "My clip" on a stop-motion flavor the text is "My clip #bellalia
        // #stopmotion"; without a title it is the hashtags alone, still led by a space.
        if (title != null) {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, title + hashTag);
        } else {
            intent.putExtra(android.content.Intent.EXTRA_TEXT, hashTag);
        }
        intent.putExtra(Intent.EXTRA_STREAM, shareVideoUri);
        if (getRealPathFromURI(shareVideoUri).endsWith(".mp4")) intent.setType("video/*");
        if (getRealPathFromURI(shareVideoUri).endsWith(".gif")) intent.setType("image/gif");
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        PackageManager pm = v.getContext().getPackageManager();
        List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
        for (ResolveInfo app : activityList) {
            if ((app.activityInfo.name).contains("instagram")) {
                ActivityInfo activity = app.activityInfo;
                ComponentName name = new ComponentName(activity.applicationInfo.packageName, activity.name);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setComponent(name);
                v.getContext().startActivity(intent);
                return;
            }
        }
        ToastCustomed.makeText(this, "The Instagram app has not been installed", Toast.LENGTH_SHORT).show();
    }

    /**
     * Before a save, the file is scanned first and shareVideoUri becomes the URI the scan reports;
     * the callback may arrive off the UI thread, so the share is posted back with runOnUiThread.
     * The callback does not set hasSave, so each click before a save scans again.
     */
    public void onShareYoutubeClick(View v) {
        if (shareVideoUri == null) {
            return;
        }
        if (hasSave == false) {
            MediaScannerConnection.scanFile(this, new String[]{getRealPathFromURI(shareVideoUri)}, null, new MediaScannerConnection.OnScanCompletedListener() {
                public void onScanCompleted(String path, Uri uri) {
                    Log.d("ActivityIAPBase", "onScanCompleted uri " + uri);
                    shareVideoUri = uri;
                    runOnUiThread(new Runnable() {
                        public void run() {
                            shareToYoutube();
                        }
                    });
                }
            });
        } else {
            shareToYoutube();
        }
    }

    public void shareToYoutube() {
        trackEvent("share", "share-youtube", null, 1);
        trackEvent("when", "when-share-youtube", "when-share-youtube-" + UtilsBellaLia.getDaysSinceInstall(this), 1);
        Intent shareIntent = ShareCompat.IntentBuilder.from(this).setText(" -- by " + getResources().getString(R.string.app_name)).setType("video/*").setStream(shareVideoUri).getIntent().setPackage("com.google.android.youtube");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException ex) {
            ToastCustomed.makeText(this, "The Youtube app has not been installed, or it does not support sharing videos...", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Targets the Google+ package; the builder sets no type, so only the extension checks give the
     * intent one, and a missing app ends in the toast.
     */
    public void onShareGoogleplusClick(View v) {
        if (shareVideoUri == null) {
            return;
        }
        trackEvent("share", "share-google+", null, 1);
        trackEvent("when", "when-share-google+", "when-share-google+-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

        Intent shareIntent = ShareCompat.IntentBuilder.from(this).setText(" -- by the " + getResources().getString(R.string.app_name) + " app").setStream(shareVideoUri).getIntent().setPackage("com.google.android.apps.plus");
        if (getRealPathFromURI(shareVideoUri).endsWith(".mp4")) shareIntent.setType("video/*");
        if (getRealPathFromURI(shareVideoUri).endsWith(".gif")) shareIntent.setType("image/gif");
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);

        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException ex) {
            ToastCustomed.makeText(this, "The Google Plus app has not been installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Type message/rfc822 limits the chooser to apps that accept that mail type; unlike most other
     * shares, no subject is set.
     */
    public void onShareEmailClick(View v) {
        if (shareVideoUri == null) {
            return;
        }
        trackEvent("share", "share-email", null, 1);
        trackEvent("when", "when-share-email", "when-share-email-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

        Intent emailIntent = new Intent();
        emailIntent.setAction(Intent.ACTION_SEND);
        if (Global().isGalleZo()) {
            emailIntent.putExtra(Intent.EXTRA_TEXT, " [via the GalleZo app]");
        } else {
            emailIntent.putExtra(Intent.EXTRA_TEXT, " -- by " + getResources().getString(R.string.app_name));
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, shareVideoUri);
        emailIntent.setType("message/rfc822");
        try {
            startActivity(Intent.createChooser(emailIntent, "Email my video"));
        } catch (ActivityNotFoundException ex) {
            ToastCustomed.makeText(this, "No email app has not been installed", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens the system chooser with the same text, subject and type rules as the targeted shares,
     * leaving the choice of app to the user.
     */
    public void onShareMoreClick(View v) {
        if (shareVideoUri == null) {
            return;
        }
        trackEvent("share", "share-more", null, 1);
        trackEvent("when", "when-share-more", "when-share-more-" + UtilsBellaLia.getDaysSinceInstall(this), 1);

        Intent emailIntent = new Intent();
        emailIntent.setAction(android.content.Intent.ACTION_SEND);
        if (Global().isGalleZo()) {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, " [via the GalleZo app]");
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, " [via the GalleZo app]");
        } else {
            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, " -- by " + getResources().getString(R.string.app_name));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, " -- by " + getResources().getString(R.string.app_name));
        }
        emailIntent.putExtra(Intent.EXTRA_STREAM, shareVideoUri);
        if (getRealPathFromURI(shareVideoUri).endsWith(".mp4")) emailIntent.setType("video/*");
        if (getRealPathFromURI(shareVideoUri).endsWith(".gif")) emailIntent.setType("image/gif");
        emailIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        startActivity(Intent.createChooser(emailIntent, "Share it to"));
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 into DCIM/<app name>, or its temp subfolder when
     * temp is true, named from the current time. Returns a file URI, or null when the file cannot
     * be opened or written.
     */
    public Uri saveImage(Bitmap finalBitmap, boolean temp) {
        File myDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), getResources().getString(R.string.app_name));
        if (temp) {
            myDir = new File(myDir, TEMP_FOLDER);
        }

        if (!myDir.exists()) {
            myDir.mkdirs();
        }
        String fname = UtilsBellaLia.dateformat.format(new Date()) + ".jpg";
        File file = new File(myDir, fname);
        try {
            FileOutputStream out = new FileOutputStream(file);

            finalBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
        return Uri.fromFile(file);
    }

    /**
     * Decodes each URI's path with BitmapFactory, skipping null entries, and passes the list to
     * combineImages; if any file is missing the whole call returns null. Only the path part of
     * each URI is read, so content URIs are not resolved here.
     */
    public Bitmap combineImagesUris(ArrayList<Uri> images) {
        if (images == null || images.size() == 0) return null;
        try {
            ArrayList<Bitmap> bitmaps = new ArrayList<Bitmap>();
            for (Uri uri : images) {
                if (uri == null) continue;
                bitmaps.add(BitmapFactory.decodeStream(new FileInputStream(new File(uri.getPath()))));
            }
            return combineImages(bitmaps);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Stacks the images in one column on a background chosen by currentColor, with an optional URL
     * band at the bottom, and every cell takes the first image's size. The input bitmaps are
     * recycled and the list is cleared, so callers must not use them afterwards.
     */
    public Bitmap combineImages(ArrayList<Bitmap> images) {
        if (images == null || images.size() == 0) return null;
        Bitmap c = null;
        int width, height;
        Bitmap bitmap = images.get(0);
        width = bitmap.getWidth();
        height = bitmap.getHeight();
        int maxRow = 1;
        int maxColumn = 1;
        // maxColumn stays 1, so this loop ends with maxRow equal to the image count, for example 3
        // for three images.
        while (maxColumn * maxRow < images.size()) {
            maxRow += 1;
        }
        String url = getResources().getString(R.string.app_url);
        Paint paintText = new Paint();
        paintText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintText.setColor(Color.BLUE);
        paintText.setTextSize(textsize);
        float width_text = paintText.measureText(url);
        // For three 100×80 images with imageGap 3 and textsize 25: width 100, height 3·80 + 3·4 =
        // 252, plus 50 for the URL band gives 302.
        int newWidth = width * maxColumn;
        int newHeight = height * maxRow + imageGap * (maxRow + 1);
        if (drawUrl)
            newHeight += textsize * 2;
        // If the 4-byte-per-pixel ARGB_8888 bitmap does not fit in memory, the same size is
        // retried as 2-byte RGB_565, which has no alpha channel.
        try {
            c = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            c = Bitmap.createBitmap(newWidth, newHeight, Bitmap.Config.RGB_565);
        }
        Canvas comboImage = new Canvas(c);
        if (currentColor.equals("white")) {
            comboImage.drawARGB(255, 255, 255, 255);
            paintText.setColor(Color.BLACK);
        } else {
            comboImage.drawARGB(255, 0, 0, 0);
            paintText.setColor(Color.WHITE);
        }

        for (int i = 0; i < images.size(); i++) {
            Bitmap image = images.get(i);
            int row = i / maxColumn;
            int column = i % maxColumn;
            // Image i goes at x 0 and y imageGap + i·(imageGap + height); in the example above the
            // tops are at 3, 86 and 169.
            comboImage.drawBitmap(image, 0 + column * (imageGap + width), 0 + imageGap + row * (imageGap + height), null);
            image.recycle();
        }
        images.clear();

        if (drawUrl) {
            // The text is centred horizontally by its measured width, with its baseline textsize
            // above the bottom edge, at 277 in the example.
            comboImage.drawText(url, newWidth / 2 - width_text / 2, newHeight - textsize, paintText);
        }
        return c;
    }

}
