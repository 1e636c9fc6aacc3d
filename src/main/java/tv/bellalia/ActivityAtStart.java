/*
 * Start screen that first checks for a notification payload and may redirect to another screen,
 * then plays a looping intro video or shows a native ad in front of it. The visibility of
 * intro_video_container is shared state that the video's prepared callback and onResume read to
 * tell whether an ad is being loaded or shown. showNativeFacebookAd hides the video, and every way
 * out of the ad goes through onHideFacebookNativeAd, which rewinds and hands playback to
 * pauseVideoIfPro. That method plays the video for users with neither hasPro nor isBestBit, and
 * pauses it with its controller visible for the others.
 */
package tv.bellalia;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdChoicesView;
import com.facebook.ads.AdError;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdBase;
import com.facebook.ads.NativeAdListener;
import com.squareup.picasso.Picasso;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityAtStart extends ActivityIAPBase {

    static final String TAG = "ActivityAtStart";
    private NativeAd nativeAd;

    /**
     * View fields are null until onCreate assigns them, which is why onPause, onResume and
     * pauseVideoIfPro check videoView first.
     */
    VideoView videoView = null;
    View intro_video_container = null;
    View ad_container_real = null;
    View ad_hide = null;
    MediaController controller = null;
    Uri video = null;


    /**
     * Reads the "firebase_data" extra as a JSON string. A "vid" key routes to ActivityCommunity,
     * but only when the YouTube app is installed; otherwise nothing happens. Keys "nt" and "nm"
     * together route to ActivityCreateProject, and any other JSON goes home. For example,
     * {"nt":"Hi","nm":"Text","link":"x"} yields notify_title "Hi", notify_text "Text" and
     * notify_link "x". A JSON parse error is only printed, and the start screen stays.
     */
    public void handleFirebaseNotification()
    {
        Intent intent = getIntent();
        if( intent != null && intent.getExtras() != null )
        {
            String data = intent.getExtras().getString("firebase_data");
            if( data!=null)
            {
                try {
                    JSONObject json = new JSONObject(data);

                    if( json.has("vid"))
                    {
                        if(UtilsBellaLia.isAppInstalled("com.google.android.youtube", this ))
                        {
                            Intent newIntent = new Intent(this, ActivityCommunity.class);
                            newIntent.setPackage(getPackageName());
                            newIntent.setClass(this, ActivityCommunity.class);
                            newIntent.putExtra("notify", true);
                            newIntent.putExtra("notifyvideoid", json.getString("vid"));
                            // A flag value of 0 adds no flags.
                            newIntent.addFlags(0);
                            startActivity(newIntent);
                            finish();
                        }
                    }
                    else if( json.has("nt") && json.has("nm"))
                    {
                        Intent newIntent = new Intent(this, ActivityCreateProject.class);
                        newIntent.setPackage(getPackageName());
                        newIntent.setClass(this, ActivityCreateProject.class);
                        newIntent.putExtra("notify", true);
                        newIntent.putExtra("notify_title", json.getString("nt"));
                        newIntent.putExtra("notify_text", json.getString("nm"));
                        if( json.has("link"))
                            newIntent.putExtra("notify_link", json.getString("link"));
                        if( json.has("p"))
                            newIntent.putExtra("notify_package", json.getString("p"));
                        if( json.has("v"))
                            newIntent.putExtra("notify_version", json.getString("v"));
                        newIntent.addFlags(0);
                        startActivity(newIntent);
                        finish();
                    }
                    else
                        onGoToHome(null);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        // finish() only asks for the activity to close, so the rest of onCreate still inflates the
        // layout and sets up the video after a redirect.
        handleFirebaseNotification();

        setContentView(R.layout.activity_at_start);
        trackEvent("start", "start-startup", null, 1);

        // hash key
        try {
            // Logs each signing certificate as a Base64 SHA-1 digest, in the key-hash form
            // Facebook login asks for. Base64.DEFAULT adds a trailing newline. Lookup failures are
            // ignored silently.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature: info.signatures) {
                MessageDigest md;
                md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String sign = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                Log.d(TAG, getPackageName() + " KeyHash (for Facebook):" +sign);
            }
        } catch (PackageManager.NameNotFoundException e) {

        } catch (NoSuchAlgorithmException e) {

        }

        intro_video_container = findViewById(R.id.intro_video_container);
        ad_container_real = findViewById(R.id.ad_container_real);
        ad_hide = findViewById(R.id.ad_hide);

        intro_video_container.setVisibility(View.VISIBLE);
        ad_container_real.setVisibility(View.GONE);
        ad_hide.setVisibility(View.GONE);

        videoView =(VideoView)findViewById(R.id.intro_video);
        // Passing false leaves out the fast-forward and rewind buttons.
        controller = new MediaController(this, false);
        videoView.setMediaController(controller);

        controller.setMediaPlayer(videoView);
        controller.setAnchorView(videoView);

        videoView.requestFocus();


        video = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro);


        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer player) {
                trackEvent("start", "start-end-start-video", null, 1);
            }
        });

        // Preparation starts with setVideoURI and finishes asynchronously, so this callback can
        // run after the ad decision below has already changed visibility.
        videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer player) {
                player.setLooping(true);
                // While the ad loads or shows, the video container is hidden and the video waits
                // for onHideFacebookNativeAd.
                if (intro_video_container.getVisibility() == View.VISIBLE)
                    pauseVideoIfPro();
                trackEvent("start", "start-play-start-video", null, 1);
            }
        });

        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // Returning false marks the error as unhandled, so the media player's default
                // error handling still follows.
                Log.d(TAG, "OnErrorListener: " + what + ", " + extra);
                return false;
            }
        });

        videoView.setVideoURI(video);



        // Ads show only after at least one created video, and never in the CN variant or for pro
        // users. For example, a first-time user goes straight to onHideFacebookNativeAd and the
        // video.
        if( UtilsBellaLia.getNumberOfVideosCreated(this) >= 1 && !Global().isStopmotionCN() && !Global().hasPro) {
            showNativeFacebookAd();
        }
        else
            onHideFacebookNativeAd(null);

        // The CN variant hides both the share area and the Facebook button, while BestBit hides
        // only the Facebook button.
        if( Global().isStopmotionCN()) {
            findViewById(R.id.start_share_container).setVisibility(View.GONE);
            findViewById(R.id.start_goto_facebook).setVisibility(View.GONE);
        }

        if( Global().isBestBit())
            findViewById(R.id.start_goto_facebook).setVisibility(View.GONE);
    }

    /**
     * Pausing only logs; playback is not stopped here.
     */
    @Override
    public void onPause() {
        Log.i(TAG, "onPause");
        super.onPause();

        if( videoView!=null ) {
            if (videoView.isPlaying())
            {
                Log.i(TAG, "onPause stopPlayback");
            }
        }
    }

    @Override
    public void onResume() {
        Log.i(TAG, "onResume");
        super.onResume();

        if( videoView!=null ) {
            // onPause leaves playback alone. A resume restarts the video only where
            // pauseVideoIfPro would play it, and not while the ad loads or shows.
            if (!videoView.isPlaying() && !Global().hasPro && !Global().isBestBit()
                    && intro_video_container.getVisibility() == View.VISIBLE) {
                videoView.start();
            }
        }
    }


    /**
     * Takes a View so it can also serve as a layout click handler. It delegates to the inherited
     * onCreateProjectClick and then applies a slide-left transition.
     */
    public void onGoToHome(View view)
    {
        onCreateProjectClick(view);
        overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
    }

    /**
     * Restores the initial layout, with the video visible and both ad views gone, and rewinds to
     * the start before deciding on playback. Runs from onCreate, after an ad load error and after
     * an ad click.
     */
    public void onHideFacebookNativeAd(View view)
    {
        intro_video_container.setVisibility(View.VISIBLE);
        ad_container_real.setVisibility(View.GONE);
        ad_hide.setVisibility(View.GONE);
        videoView.seekTo(0);
        pauseVideoIfPro();
    }

    /**
     * Despite the name, starts playback when neither hasPro nor isBestBit is set. Otherwise it
     * pauses only if the VideoView allows pausing, and shows the controller so the user can start
     * the video.
     */
    public void pauseVideoIfPro()
    {
        if( videoView == null )
            return;

        if( !Global().hasPro && !Global().isBestBit())
            videoView.start();
        else
            if( videoView.canPause())
            {
                videoView.pause();
                controller.show();
            }
    }

    /**
     * The video is paused, and all three containers are hidden until the load either succeeds or
     * fails, so the screen stays empty while the ad loads. The listener reuses
     * onHideFacebookNativeAd as the single path back to the video.
     */
    private void showNativeFacebookAd()
    {
        videoView.pause();

        AdSettings.addTestDevice("bc53803d31f4cd0ce9f2822813b503eb");
        AdSettings.addTestDevice("0fb95fb05de815ae1c2259eecd8a9490");
        AdSettings.addTestDevice("41b73bd0cfa26d856096cc3ad350eed3");
        AdSettings.addTestDevice("d5b069b8-0e7a-4e9f-869b-6bdd3c291984");
        AdSettings.addTestDevice("219a8b9c-d05c-4014-a0a7-2e8222a171ce");
        AdSettings.addTestDevice("d6b7da71-4baf-41ce-adbd-28e669b872c9");
        AdSettings.addTestDevice("5efcafae-aec2-4872-b027-eb3e2cd364d6");
        AdSettings.addTestDevice("f62992b9-6aa4-468b-b987-4591308cb5d0");


        intro_video_container.setVisibility(View.GONE);
        ad_container_real.setVisibility(View.GONE);
        ad_hide.setVisibility(View.GONE);

        // Instantiate a NativeAd object.
        if( !Global().isStopmotion() && !Global().isStopmotionCN() )
            nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
        else {
            nativeAd = new NativeAd(this, "YOUR_STOPMOTION_PLACEMENT_ID");
        }

        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Ad failed to load
                Log.i(TAG, "showNativeFacebookAd error: " +  adError.getErrorMessage());

                onHideFacebookNativeAd(null);
                trackEvent("Advertisement", "Start-Facebook-native", "onError", 1);
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Native ad is loaded and ready to be displayed
                if (nativeAd != ad) {
                    return;
                }
                Log.i(TAG, "showNativeFacebookAd ok");

                String title = nativeAd.getAdHeadline();
                NativeAdBase.Image adCoverImage = nativeAd.getAdCoverImage();
                NativeAdBase.Image adIcon = nativeAd.getAdIcon();
                String shortDescription = nativeAd.getAdSocialContext();
                String buttonText = nativeAd.getAdCallToAction();
                String nativeAdTitle = nativeAd.getAdBodyText();
                NativeAdBase.Rating adRating = nativeAd.getAdStarRating();

                RelativeLayout adView = (RelativeLayout)findViewById(R.id.ad_container);

                ImageView adCoverImageView = (ImageView) adView.findViewById(R.id.ad_cover_image);
                ImageView adIconImageView = (ImageView) adView.findViewById(R.id.ad_icon);
                TextView adTitle = (TextView) adView.findViewById(R.id.ad_title);
                TextView buttonTextView = (TextView) adView.findViewById(R.id.ad_call_to_action);
                // The media view is looked up under ad_container_real, while the other ad views
                // come from ad_container.
                MediaView adMediaView = (MediaView)ad_container_real.findViewById(R.id.ad_cover_media);


                // If the cover image is missing, the exception is caught and only the cover is
                // skipped, so the ad still shows. The cover is drawn at half opacity.
                try {
                    Picasso.with(ActivityAtStart.this).load(adCoverImage.getUrl()).into(adCoverImageView);
                    adCoverImageView.setAlpha(0.5f);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                // Both containers become visible only once a loaded ad is being filled in.
                ad_container_real.setVisibility(View.VISIBLE);
                ad_hide.setVisibility(View.VISIBLE);

                // Setting the Text
                adTitle.setText(title);
                buttonTextView.setText(buttonText);


                try {
                    Picasso.with(ActivityAtStart.this).load(adIcon.getUrl()).into(adIconImageView);
                }
                catch (Exception e) {
                    e.printStackTrace();
                }

                // Register the ad views for interaction
                View adViewReal = adView.findViewById(R.id.ad_views_to_register);
                nativeAd.registerViewForInteraction(adViewReal, adMediaView);

                FrameLayout adChoicesContainer = (FrameLayout) findViewById(R.id.adchoice_container);
                // A new AdChoicesView is added on each load, and the step is skipped if the layout
                // has no such container.
                if (adChoicesContainer != null)
                    adChoicesContainer.addView(new AdChoicesView(ActivityAtStart.this, nativeAd));

                trackEvent("Advertisement", "Start-Facebook-native", "onAdLoaded", 1);
            }

            // A click on the ad also dismisses it and returns to the intro video.
            @Override
            public void onAdClicked(Ad ad) {
                // Native ad was clicked
                onHideFacebookNativeAd(null);
                trackEvent("Advertisement", "Start-Facebook-native", "onAdClicked", 1);
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                trackEvent("Advertisement", "Start-Facebook-native", "onLoggingImpression", 1);
            }
        });

        // Request an ad
        nativeAd.loadAd();
    }

    /**
     * Layout click handler that behaves like the system back button.
     */
    public void onBackClick(View view) {
        onBackPressed();
    }
}
