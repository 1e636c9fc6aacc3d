/*
 * Abstract base activity that the app's screens share, bundling in-app billing, banner ads,
 * analytics, runtime permission prompts, dialogs and navigation between screens. onCreate
 * initialises Firebase, restores the working project folder, applies Global().LANGUAGE to the
 * resources and sets up the shared image loader once. onResume then runs iapSetup, whose
 * asynchronous setup callback calls iapCheckPurchases, whose inventory callback writes hasPro, the
 * other entitlement flags and the store prices into the Global application object. The upgrade
 * dialogs read those prices, and their buttons call iapPurchase, whose callback records the
 * entitlement, reports it through trackEvent and trackPurchases and notifies the server from a
 * background task. Variant checks on Global, such as isBestBit() or isStopmotionCN(), pick ad
 * units, store links, SKU lists and analytics trackers throughout.
 */
package tv.bellalia;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.android.vending.billing.IabHelper;
import com.android.vending.billing.IabResult;
import com.android.vending.billing.Inventory;
import com.android.vending.billing.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.decode.BaseImageDecoder;

import io.realm.Realm;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Currency;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

import tv.bellalia.view.ToastCustomed;
import tv.bellalia.view.UILUriDecoder;

/**
 * Subclasses inherit every lifecycle hook here, and several branches test this instanceof
 * ActivityProjects, ActivityCommunity, ActivityCreateProject or ActivityAtStart to choose ad
 * units, back-button behaviour and how the intro slides close. A new subclass therefore falls into
 * whichever default branch each of those checks leaves.
 */
public abstract class ActivityIAPBase extends AppCompatActivity{

	public static final String TAG = "ActivityIAPBase";

	/**
	 * The cast succeeds only when the application object is a Global. Otherwise every call here
	 * throws ClassCastException. All entitlement flags, prices and folders read below live on that
	 * single process-wide object, so one activity's writes are seen by the next.
	 */
	public Global Global() {return (Global) getApplicationContext(); }
	/**
	 * Set in onCreate from getAutoTracker. The tracking methods further down fetch the auto
	 * tracker again instead of reading this field.
	 */
	public Tracker mTracker;

	/**
	 * Request codes passed to ActivityCompat.requestPermissions so the permission result can be
	 * told apart. The read-storage prompt uses 125 even though it asks for both storage
	 * permissions.
	 */
	public static final int MY_PERMISSIONS_REQUEST_GET_ACCOUNTS = 120;
	public static final int MY_PERMISSIONS_REQUEST_CAMERA = 121;
	public static final int MY_PERMISSIONS_REQUEST_RECORD_AUDIO = 122;
	public static final int MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 125;
	public static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE =
            126;
	/**
	 * Returns true when the permission is already held, or on devices below API 23 where
	 * permissions are granted at install time. Otherwise it shows the system prompt and returns
	 * false at once, without waiting for the user's answer. A caller such as
	 * onPreviousProjectsClick must stop on false and let the user repeat the action after
	 * granting.
	 */
	public boolean requestPermissionReadExternalStorageIfNeeded(){
		if (Build.VERSION.SDK_INT >= Build
				.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.READ_EXTERNAL_STORAGE)
					!= PackageManager.PERMISSION_GRANTED) {

				// Write access is requested in the same prompt under the read request code, so a
				// single dialog covers both storage permissions.
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission
								.READ_EXTERNAL_STORAGE,
                                Manifest.permission
                                        .WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE);

				// False means only that the prompt was launched. The outcome arrives later through
				// the activity's permission callback.
				return false;
			} else {
				Log.d(TAG, "Already granted - READ_EXTERNAL_STORAGE");
			}
		}
		return true;
	}
	/**
	 * Same contract as the read check: true means storage can be written now, false means a prompt
	 * for WRITE_EXTERNAL_STORAGE alone was just shown under request code 126.
	 */
	public boolean requestPermissionWriteExternalStorageIfNeeded(){
        if (Build.VERSION.SDK_INT >= Build
                .VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    != PackageManager.PERMISSION_GRANTED) {

                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission
                                .WRITE_EXTERNAL_STORAGE},
                        MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);

                return false;
            } else {
                Log.d(TAG, "Already granted - WRITE_EXTERNAL_STORAGE");
            }
        }
        return true;
	}
	/**
	 * True when microphone access is held or the API level predates runtime permissions. Otherwise
	 * it prompts under request code 122 and returns false.
	 */
	public boolean requestPermissionRecordAudioIfNeeded(){
		if (Build.VERSION.SDK_INT >= Build
				.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.RECORD_AUDIO)
					!= PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.RECORD_AUDIO},
                        MY_PERMISSIONS_REQUEST_RECORD_AUDIO);

				return false;
			} else {
				Log.d(TAG, "Already granted - RECORD_AUDIO");
			}
		}
		return true;
	}
	/**
	 * True when GET_ACCOUNTS is held or not needed at runtime. Otherwise it prompts under request
	 * code 120 and returns false.
	 */
	public boolean requestPermissionGetAccountsIfNeeded(){
		if (Build.VERSION.SDK_INT >= Build
				.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.GET_ACCOUNTS)
					!= PackageManager.PERMISSION_GRANTED) {

				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.GET_ACCOUNTS},
                        MY_PERMISSIONS_REQUEST_GET_ACCOUNTS);

				return false;
			} else {
				Log.d(TAG, "Already granted - GET_ACCOUNTS");
			}
		}
		return true;
	}
	/**
	 * The camera check also folds in storage. When the camera is missing, the prompt includes
	 * WRITE_EXTERNAL_STORAGE as well unless that is already granted, and both answers come back
	 * under the camera request code 121.
	 */
	public boolean requestPermissionCameraIfNeeded(){
		if (Build.VERSION.SDK_INT >= Build
				.VERSION_CODES.M) {
			if (ContextCompat.checkSelfPermission(this,
					Manifest.permission.CAMERA)
					!= PackageManager.PERMISSION_GRANTED) {

                // also ask for storage access when it is not granted yet
                if (ContextCompat.checkSelfPermission(this, Manifest
                        .permission.WRITE_EXTERNAL_STORAGE) == PackageManager
                        .PERMISSION_GRANTED) {
                    // Storage is already granted here, so asking for it again would only add a
                    // redundant line to the prompt.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission
                                    .CAMERA},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                } else {
                    // Both permissions go in one array, so the user sees a single combined dialog
                    // instead of two prompts in a row.
                    ActivityCompat.requestPermissions(this,
                            new String[]{Manifest.permission.CAMERA,
                                    Manifest.permission
                                            .WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_CAMERA);
                }

				return false;
			} else {
				Log.d(TAG, "Already granted - CAMERA");
			}
		}
		return true;
	}

	/**
	 * Click handler, presumably wired from a layout, that hands the whole promo-code flow to
	 * UtilsBellaLia.usePromoCode with this activity as context.
	 */
	public void onPromoClick(View v){
		UtilsBellaLia.usePromoCode(this);
	}

    // save working folder when application is killed in background.
    private static final String SAVE_WORKING_FOLDER = "SAVE_WORKING_FOLDER";

    /**
     * Stores only the absolute path of Global().tempProjectFolder, and only when one is set. If
     * the process is killed in the background, the Global instance is rebuilt with that field
     * empty, and onCreate reads the path back under the same key.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        if (Global().tempProjectFolder != null) {
            outState.putString(SAVE_WORKING_FOLDER,
                    Global().tempProjectFolder.getAbsolutePath());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Called first in onCreate, so the default Firebase app exists before trackEvent later asks
     * FirebaseAnalytics for its instance.
     */
    public void setupFirebase() {
        FirebaseApp.initializeApp(this);
    }

    /**
     * Built in onCreate. Views are cleared before loading, decoded bitmaps are cached in memory,
     * images are downsampled by powers of two, and RGB_565 uses 2 bytes per pixel instead of 4.
     * For example, a 1024x768 image takes 1,572,864 bytes rather than 3,145,728.
     */
    public DisplayImageOptions imageloaderOptions;
    ImageLoaderConfiguration imageloaderConfig;
    /**
     * ImageLoader.getInstance() returns the process-wide singleton, so every activity shares one
     * loader and one configuration.
     */
    public ImageLoader imageLoader = ImageLoader.getInstance();
    /**
     * Gates iapCheckPurchases and iapPurchase, which both return immediately while it is false. As
     * an instance field, it starts false for every new activity, so each screen runs billing setup
     * once before it can query or buy.
     */
    boolean iapIsReady = false;

		/**
		 * The order matters. Firebase comes first, the project folder is restored before any
		 * subclass code uses it, and the locale is applied before subclasses inflate their layouts
		 * after super.onCreate returns.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setupFirebase();

        // Restoration happens only when there is a saved bundle and Global has lost its folder,
        // which is the case after a process restart. If the saved folder no longer exists on disk,
        // finish() closes this screen instead of letting it run with no project folder.
        if (savedInstanceState != null && Global().tempProjectFolder == null){
            // restore saved project folder first.
            String filepath = savedInstanceState.getString
                    (SAVE_WORKING_FOLDER);
            if (filepath != null) {
                File saved_working_folder = new File(filepath);
                if (saved_working_folder.exists()) {
                    Global().tempProjectFolder = saved_working_folder;
                } else {
                    finish();
                }
            }
        }

		// ANDROID_ID is kept on the activity so onStart and trackEvent can compare it with
		// Global.testingDeviceID and skip analytics on test devices.
		deviceId = Settings.Secure.getString
                (getContentResolver(), Settings.Secure
                        .ANDROID_ID);

		// One Realm instance is opened per activity and closed again in onDestroy, so every
		// onCreate pairs with exactly one close.
		realm = Realm.getDefaultInstance();

		mTracker = Global().getAutoTracker();
		// Automatic screen reports are enabled on the application object, next to the manual
		// screen views sent in onStart.
		GoogleAnalytics.getInstance(this).enableAutoActivityReports(Global());

		// A non-null Global().LANGUAGE overrides the system locale for this activity's resources.
		// For example, "fr" becomes new Locale("fr"), while "zh" maps to
		// Locale.SIMPLIFIED_CHINESE, so Chinese gets the simplified-script region and not just a
		// bare language code.
		if (Global().LANGUAGE != null) {
			Resources res = getResources();
			DisplayMetrics dm = res.getDisplayMetrics();
			Configuration conf = res.getConfiguration();
			if (!Global().LANGUAGE.equals("zh")) {
				conf.locale = new Locale(Global().LANGUAGE);
			}else{
				conf.locale = Locale.SIMPLIFIED_CHINESE;
			}
			res.updateConfiguration(conf, dm);
		}

		// The field is null in every new activity, so options are rebuilt per instance. Only the
		// set built before the first loader init becomes the loader's default.
		if (imageloaderOptions == null) {
			imageloaderOptions = new DisplayImageOptions.Builder()
					.resetViewBeforeLoading(true)
					.cacheInMemory(true)
					.imageScaleType(ImageScaleType.IN_SAMPLE_POWER_OF_2)
					.bitmapConfig(Bitmap.Config.RGB_565).build();

		}

		// The loader is initialised only once per process. Later activities skip this block and
		// keep the first configuration, including its custom decoder.
		if (!imageLoader.isInited()) {

			// Create an UIL decoder instance for handling content Uri
			UILUriDecoder decoder = new UILUriDecoder(getContentResolver(),
					new BaseImageDecoder(false));
			// BaseImageDecoder(false) is created with its logging turned off and is wrapped by
			// UILUriDecoder, which receives the content resolver it needs to open content Uris.
			imageloaderConfig = new ImageLoaderConfiguration.Builder(
					getApplicationContext())
					.defaultDisplayImageOptions(imageloaderOptions)
					.imageDecoder(decoder).build();

			ImageLoader.getInstance().init(imageloaderConfig);

		}

	}

	/**
	 * Sets "fb_log_purchase_pro" to true in the default preferences. The inventory callback checks
	 * this key before logging a Pro purchase through FBLogger, so that log is sent at most once
	 * per install. With forceSave the write happens even when the flag is already set; the stored
	 * value is true in both cases.
	 */
	public void rememberFBLogPurchasePro(boolean forceSave) {
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(this);

		if ((!settings.getBoolean("fb_log_purchase_pro", false)) ||
                forceSave) {
			SharedPreferences.Editor editor = settings.edit();
			editor.putBoolean("fb_log_purchase_pro", true);
			editor.apply();
		}
	}

    /**
     * iapSetup(true) runs on every resume with the result toast suppressed. It returns early once
     * iapIsReady is true, so repeated resumes of the same activity do not restart billing setup.
     */
    @Override
    public void onResume() {
        super.onResume();
        iapSetup(true);
        if (mAdView != null) {
            mAdView.resume();
        }
    }

    /**
     * The banner is paused while the activity is not in the foreground and resumed in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mAdView != null) {
            mAdView.pause();
        }
    }

    /**
     * Releases everything this activity opened: the banner, the Realm from onCreate and the
     * billing helper. mHelper is nulled so any later iapSetup call on this object would build a
     * new helper.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mAdView != null) {
            mAdView.destroy();
        }
        if (realm != null && !realm.isClosed())
            realm.close();

		try {
			if (mHelper != null)
				mHelper.dispose();
			mHelper = null;
		} catch (Exception e) {
			Log.e(TAG, "cannot prepare in-app purchase");
		}
	}

	/**
	 * Adds one top banner only when all of these hold: the layout has adview_container, a network
	 * is available, the user is not Pro under the isStopmotion, isStopmotionEdu or isBestBit
	 * variants, and no banner exists yet. The container is looked up once and cached in the field.
	 */
	public void createAdViewTop() {
		if (adview_container == null) {
			adview_container = (FrameLayout) findViewById(R.id
                    .adview_container);
		}
		if (adview_container == null)
			return;

		if (!(UtilsBellaLia.isNetworkAvailable(this))) return;

        if (Global().hasPro) {
            if (Global().isStopmotion() || Global().isStopmotionEdu())
				return;
        }
        if (Global().hasPro) {
            if (Global().isBestBit())
				return;
        }

		// An existing mAdView means a banner is already in the container. Returning here keeps
		// repeated calls from stacking banners until removeAdViewTop clears it.
		if (mAdView != null)
			return;

		mAdView = new AdView(this);

		// SMART_BANNER lets the ad size adapt to the screen width and orientation.
		mAdView.setAdSize(AdSize.SMART_BANNER);

        // The ad unit id is chosen by variant and then by concrete subclass, so each screen
        // reports to its own unit. Subclasses outside the listed three get no unit id from this
        // block.
        if (Global().isStopmotion() || Global().isStopmotionCN()) {
			if (this instanceof ActivityProjects) {
				mAdView.setAdUnitId(getResources().getString(R.string
                        .admob_bellalia_projects_top_banner));
			} else if (this instanceof ActivityCommunity) {
				mAdView.setAdUnitId(getResources().getString(R.string
                        .admob_bellalia_community_top_banner));
			}else if (this instanceof ActivityCreateProject){
				mAdView.setAdUnitId(getString(R.string
                        .admob_bellalia_home_top_banner));
			}
		}
        if (Global().isBestBit()) {
			if (this instanceof ActivityProjects) {
				mAdView.setAdUnitId(getResources().getString(R.string
                        .admob_bestbit_projects_top_banner));
			} else if (this instanceof ActivityCommunity) {
				mAdView.setAdUnitId(getResources().getString(R.string
                        .admob_bestbit_community_top_banner));
			}else if (this instanceof ActivityCreateProject){
				mAdView.setAdUnitId(getString(R.string
                        .admob_bestbit_home_top_banner));
			}

		}

        // isGalleZo() reuses the admob_bestbit projects and community unit ids and sets nothing
        // for ActivityCreateProject.
        if (Global().isGalleZo()) {
            if (this instanceof ActivityProjects) {
                mAdView.setAdUnitId(getResources().getString(R.string
                        .admob_bestbit_projects_top_banner));
            } else if (this instanceof ActivityCommunity) {
                mAdView.setAdUnitId(getResources().getString(R.string
                        .admob_bestbit_community_top_banner));
            }
        }

		// addTestDevice marks the listed device ids so those devices receive test ads instead of
		// live ones.
		AdRequest.Builder builder = new AdRequest.Builder();
		builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
		builder.addTestDevice("821A2C35086608202D2DD235EE995BA2");
		builder.addTestDevice("79B6B2A665529BB948666025066BACF8");

		// The view is attached to the container before loadAd, so the banner appears in place as
		// soon as it loads.
		adview_container.addView(mAdView);

		mAdView.loadAd(builder.build());
	}

	/**
	 * Clears the container and destroys the banner, and nulling mAdView lets a later
	 * createAdViewTop build a fresh one. It is safe to call when no banner exists.
	 */
	public void removeAdViewTop() {

		if (adview_container == null) {
			adview_container = (FrameLayout) findViewById(R.id
                    .adview_container);
		}
		if (adview_container == null)
			return;

		adview_container.removeAllViews();

		if (mAdView != null) {
			mAdView.destroy();
			mAdView = null;
		}
	}

	/**
	 * Simple information dialog. The OK listener is empty because AlertDialog buttons dismiss the
	 * dialog on their own.
	 */
	public void popDialogGeneral(String title, String msg) {
		Resources res = getResources();

		AlertDialog.Builder dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(res.getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
							}
						});
		dialog.show();
	}

	/**
	 * Opens Global().YOUTUBE_DEMO_VIDEO_ID in the YouTube app when YouTubeIntents reports the app
	 * can play it. Otherwise it opens the watch URL with ACTION_VIEW, which a browser handles.
	 * Both paths use the same slide-left transition.
	 */
	public void watchDemoVideo() {
		trackEvent("start", "start-dialog-demo-click", null, 1);
		if (YouTubeIntents.canResolvePlayVideoIntent(this)) {
			startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(this,
                    Global().YOUTUBE_DEMO_VIDEO_ID, false, false));
			overridePendingTransition(R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_left_exit);

		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.youtube.com/watch?v=" +
                    Global().YOUTUBE_DEMO_VIDEO_ID));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_left_exit);

		}
	}

	/**
	 * Sends its own analytics action, then follows the same two paths as watchDemoVideo with the
	 * same video id.
	 */
	public void watchTutorialVideo() {
		trackEvent("start", "start-dialog-how-to-click", null, 1);
		if (YouTubeIntents.canResolvePlayVideoIntent(this)) {
			startActivity(YouTubeIntents.createPlayVideoIntentWithOptions(this,
                    Global().YOUTUBE_DEMO_VIDEO_ID, false, false));
			overridePendingTransition(R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_left_exit);

		} else {
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse("https://www.youtube.com/watch?v=" +
                    Global().YOUTUBE_DEMO_VIDEO_ID));
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			startActivity(intent);
			overridePendingTransition(R.anim.fragment_slide_left_enter,
					R.anim.fragment_slide_left_exit);

		}
	}

	/**
	 * The title is fixed, and fromAppTurbo only switches the message resource.
	 */
	public void showDialogAfterPromoCode(boolean fromAppTurbo) {
		String title = getResources().getString(R.string.dialog_promo_title);
		String msg;
		if (fromAppTurbo)
			msg = getResources().getString(R.string.dialog_promo_msg_appturbo);
		else
			msg = getResources().getString(R.string.dialog_promo_msg);
		final AlertDialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(
						getResources().getString(R.string.rate_this_app),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								Intent intent = new Intent(
										Intent.ACTION_VIEW);

                                // The store link depends on the variant. The four checks inside
                                // isStopmotionInGeneral() are separate ifs, so when more than one
                                // holds, the last match wins. For example, a build where both
                                // isStopmotionEdu() and isStopmotionCN() return true would open
                                // the tv.bellalia.cn listing.
                                if (Global()
										.isStopmotionInGeneral()) {
                                    if (Global().isStopmotion())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia"));
                                    if (Global()
											.isStopmotionEduCleverstore())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia.edu" +
                                                        ".cleverstore"));
                                    if (Global()
											.isStopmotionEdu())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia.edu"));
                                    if (Global()
											.isStopmotionCN())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia.cn"));
								} else if (Global().isBestBit()) {
									intent.setData(Uri
											.parse("market://details?id=com" +
                                                    ".animatives.bestbit"));
                                } else if (Global().isGalleZo()) {
                                    intent.setData(Uri
                                            .parse("market://details?id=com" +
                                                    ".gallezo"));
								}
								startActivity(intent);

								// Marks the app as rated right after the store opens, whether or
								// not the user actually leaves a rating.
								UtilsBellaLia.setAlreadyRated(ActivityIAPBase.this);
							}
						})
				.setNegativeButton(getResources().getString(R.string.ok),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								dialog.dismiss();
							}
						})

				.setNegativeButton(
						getResources().getString(R.string.demo_video_button),
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
                                                int which) {
							}
						}).create();

		// the negative button plays the demo video instead of closing the dialog
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {

			// getButton returns the button only once the dialog is shown, which is why this runs
			// in onShow. Replacing the button's View listener means a tap plays the demo video
			// and, unlike a DialogInterface listener, does not dismiss the dialog automatically.
			@Override
			public void onShow(DialogInterface arg0) {
				Button button = (dialog)
						.getButton(DialogInterface.BUTTON_NEGATIVE);
				button.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						watchDemoVideo();
					}
				});

			}
		});

		dialog.show();
	}

	/**
	 * Entry point for layout onClick attributes. If building the purchase dialog runs out of
	 * memory, a short toast is shown instead of crashing.
	 */
	public void popDialogForUpgrade(View view) {
		try {
			popDialogForUpgrade();
		} catch (java.lang.OutOfMemoryError e) {
			ToastCustomed.makeText(this, "This is a Pro feature.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Opens this app's own store listing through a chooser titled with R.string.update. If no
	 * activity can start the intent, it falls back to the web listing for the same package name.
	 */
	public void goToStore() {
		final String appPackageName = getPackageName();
		try {
			startActivity(Intent.createChooser(new Intent(Intent.ACTION_VIEW,
					Uri.parse("market://details?id=" + appPackageName)),
					getString(R.string.update)));
		} catch (ActivityNotFoundException anfe) {
			startActivity(new Intent(
					Intent.ACTION_VIEW,
					Uri.parse("https://play.google.com/store/apps/details?id="
							+ appPackageName)));
		}
	}

	public void popDialogForUpgrade() {
		popDialogForUpgrade(false);
	}
	/**
	 * tryDrawOnPhotos decides whether the draw-on-photos offer is visible next to the Pro offer.
	 * The dialog is shown before its views are filled, and both buy buttons route through
	 * iapPurchase, which does nothing until billing setup has finished.
	 */
	public void popDialogForUpgrade(boolean tryDrawOnPhotos) {
		final Dialog dialog = new Dialog(this, R.style.DialogCreateVideo);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dialog.setContentView(R.layout.dialog_purchase);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);

		if (tryDrawOnPhotos) {
			dialog.findViewById(R.id.purchase_draw_on_photos_container)
					.setVisibility(View.VISIBLE);
		} else {
			dialog.findViewById(R.id.purchase_draw_on_photos_container)
					.setVisibility(View.GONE);
		}

		dialog.show();

		TextView priceDrawOnPhotos = (TextView) dialog
				.findViewById(R.id.textview_price_draw_on_photos);
		TextView priceUpgradePro = (TextView) dialog
				.findViewById(R.id.textview_price_pro);

		// Prices come from the last inventory query. Until one has stored a price, the text shows
		// the field's current value, and concatenating a null String with "" produces the text
		// "null".
		priceDrawOnPhotos.setText(Global().drawOnPhotosPrice + "");
		priceUpgradePro.setText(Global().proPrice + "");

		ImageView upgradeProButton = (ImageView) dialog
				.findViewById(R.id.purchase_pro_button);
		ImageView upgradeDrawOnPhotosButton = (ImageView) dialog
				.findViewById(R.id.purchase_draw_on_photos_button);

		upgradeProButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPurchaseProClick(v);
			}
		});
		upgradeDrawOnPhotosButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				onPurchaseDrawOnPhotosClick(v);
			}
		});

	}

	/**
	 * Tracks the click, then starts the Google Play flow for the Pro SKU. The outcome is handled
	 * in mPurchaseFinishedListener.
	 */
	public void onPurchaseProClick(View v) {
		trackEvent("upgrade-new-dialog", "upgrade-new-dialog-pro-click",
				null, 1);
		iapPurchase(Global().PURCHASE_PRO);
	}

	/**
	 * Same as onPurchaseProClick, but for the draw-on-photos SKU.
	 */
	public void onPurchaseDrawOnPhotosClick(View v) {
		trackEvent("upgrade-new-dialog",
				"upgrade-new-dialog-draw-on-photos-click", null, 1);
		iapPurchase(Global().PURCHASE_DRAW_ON_PHOTOS);
	}

	/**
	 * Offers Style Pack 2 with its price appended to the Yes label. That price is filled in only
	 * when the inventory query ran with the style pack in its SKU list, which happens only under
	 * isBestBit().
	 */
	public void popDialogForPurchaseBestBitStylePack() {
		Resources res = getResources();
		String title = res.getString(R.string.dialog_purchase_bestbit_style2_title);
		String msg = res.getString(R.string.dialog_purchase_bestbit_style2_msg);

		new AlertDialog.Builder(ActivityIAPBase.this)
				.setIcon(android.R.drawable.ic_dialog_alert).setTitle(title)
				.setMessage(msg)
				.setPositiveButton(res.getString(R.string.yes) + " - " +
                                Global().priceBestBitStylePack2,
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								trackEvent("dialog-purchase",
										"upgrade-purchase-style2-yes",
										null, 1);
								iapPurchase(Global().PURCHASE_BESTBIT_STYLE_PACK_2);
							}
						})
				.setNegativeButton(res.getString(R.string.not_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								trackEvent("dialog-purchase",
										"upgrade-purchase-style2-no",
										null, 1);

							}
						}).show();
	}

	/**
	 * Both buttons are tracked. Install opens the YouTube app's market listing, and Not now only
	 * logs the choice.
	 */
	public void popDialogToInstallYoutube() {

		String title = getResources().getString(
                R.string.dialog_install_youtube_title);
		String msg = getResources().getString(
                R.string.dialog_install_youtube_msg);

		new AlertDialog.Builder(ActivityIAPBase.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(
						getResources().getString(R.string.install),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								trackEvent("install-youtube",
										"install-youtube-yes", null, 1);
								Intent intent = new Intent(Intent.ACTION_VIEW);
								intent.setData(Uri
										.parse("market://details?id=" +
                                                "com.google.android.youtube"));
								startActivity(intent);
							}
						})
				.setNegativeButton(getResources().getString(R.string.not_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								trackEvent("install-youtube",
										"install-youtube-no", null, 1);

							}
						}).show();

	}

	/**
	 * Same store-link selection as showDialogAfterPromoCode, including the last-match-wins rule
	 * inside the isStopmotionInGeneral() group. Unlike the other rating prompts, this one does not
	 * call setAlreadyRated.
	 */
	public void popDialogToRateAfterUpgradePro() {
		Resources res = getResources();
		String title = res.getString(R.string.dialog_rate_after_upgrade_pro_title);
		String msg = res.getString(R.string.dialog_rate_after_upgrade_pro_msg);

		new AlertDialog.Builder(ActivityIAPBase.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title).setMessage(msg)
				.setPositiveButton(res.getString(R.string.rate_this_app),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								trackEvent("rate-after-upgrade",
										"rate-after-upgrade-googlePlayRating",
										null, 1);
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
                                if (Global()
										.isStopmotionInGeneral()) {
                                    if (Global()
											.isStopmotion())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia"));
                                    if (Global()
											.isStopmotionEduCleverstore())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia.edu" +
                                                        ".cleverstore"));
                                    if (Global()
											.isStopmotionEdu())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia.edu"));
                                    if (Global()
											.isStopmotionCN())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia.cn"));
                                } else if (Global().isBestBit()) {
                                    intent.setData(Uri
                                            .parse("market://details?id=com" +
                                                    ".animatives.bestbit"));
                                } else if (Global().isGalleZo()) {
                                    intent.setData(Uri
                                            .parse("market://details?id=com" +
                                                    ".gallezo"));
								}
								startActivity(intent);
							}
						})
				.setNegativeButton(getResources().getString(R.string.not_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								trackEvent(
										"rate-after-upgrade",
										"rate-after-upgrade-googlePlayRating-no",
										null, 1);

							}
						}).show();

	}

	/**
	 * Three outcomes are tracked separately. Rate opens the store and marks the app rated; Never
	 * marks it rated without opening anything; Not now only logs and leaves the rated flag
	 * untouched.
	 */
	public void popDialogToRateAfterVideoCreated() {
		Resources res = getResources();
		String title = res.getString(R.string.dialog_rate_after_video_created_title);
		String msg = res.getString(R.string.dialog_rate_after_video_created_msg);

		new AlertDialog.Builder(ActivityIAPBase.this)
				.setIcon(android.R.drawable.ic_dialog_alert)
				.setTitle(title)
				.setMessage(msg)
				.setPositiveButton(res.getString(R.string.rate_this_app),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								trackEvent(
										"rate-after-video-created",
										"rate-after-video-created-googlePlayRating-yes",
										null, 1);
								Intent intent = new Intent(
										Intent.ACTION_VIEW);

                                if (Global()
										.isStopmotionInGeneral()) {
                                    if (Global()
											.isStopmotion())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia"));
                                    if (Global()
											.isStopmotionEduCleverstore())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia.edu" +
                                                        ".cleverstore"));
                                    if (Global()
											.isStopmotionEdu())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia.edu"));
                                    if (Global()
											.isStopmotionCN())
										intent.setData(Uri
												.parse("market://details?id=tv" +
                                                        ".bellalia.cn"));
								} else if (Global().isBestBit()) {
									intent.setData(Uri
											.parse("market://details?id=com" +
                                                    ".animatives.bestbit"));
                                } else if (Global().isGalleZo()) {
                                    intent.setData(Uri
                                            .parse("market://details?id=com" +
                                                    ".gallezo"));
								}
								startActivity(intent);
								UtilsBellaLia.setAlreadyRated(ActivityIAPBase.this);
							}
						})
				.setNeutralButton(
						getResources().getString(R.string.not_now),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								trackEvent(
										"rate-after-video-created",
										"rate-after-video-created-googlePlayRating-not-now",
										null, 1);

							}
						})
				.setNegativeButton(getResources().getString(R.string.never),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
                                                int which) {
								trackEvent(
										"rate-after-video-created",
										"rate-after-video-created-googlePlayRating-never",
										null, 1);
								UtilsBellaLia.setAlreadyRated(ActivityIAPBase.this);
							}
						}).show();
	}

	/**
	 * Shares a text/plain message plus a YouTube link through a chooser. The stopmotion variants
	 * use a fixed video link, while isBestBit() appends Global().YOUTUBE_DEMO_VIDEO_ID. The two
	 * blocks are independent, so a build matching both would open two choosers.
	 */
	public void onShareAppYoutubeVideo(View view) {
		trackEvent("start", "start-share-App-Youtube", null, 1);
		Intent sendIntent = new Intent();

        if (Global().isStopmotion() ||
                Global().isStopmotionCN() ||
                Global().isStopmotionEdu() ||
                Global().isStopmotionEduCleverstore()) {

			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(
					Intent.EXTRA_TEXT,
					getResources().getText(R.string.app_tell_friends_msg_bellalia)+
                            " https://www.youtube.com/watch?v=-AhPiHESd0Y");
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(
					sendIntent,
					getResources().getText(
                            R.string.app_tell_friends_title)));
		}

        if (Global().isBestBit()) {
			sendIntent.setAction(Intent.ACTION_SEND);
			sendIntent.putExtra(
					Intent.EXTRA_TEXT,
					getResources().getText(
                            R.string.app_tell_friends_msg_bestbit)+
                            " https://www.youtube.com/watch?v="+Global()
                            .YOUTUBE_DEMO_VIDEO_ID);
			sendIntent.setType("text/plain");
			startActivity(Intent.createChooser(
					sendIntent,
					getResources().getText(
                            R.string.app_tell_friends_title)));
		}
	}

	///////////////////////////////////////////////////
	// NAVIGATION BUTTON
	///////////////////////////////////////////////////

	public void onPreviousProjectsClick(View v) {

		// Without read access the projects list cannot be scanned. On a false result, the
		// permission prompt is already showing and the user must tap again after granting.
		if(!requestPermissionReadExternalStorageIfNeeded()){
			return;
		}

		trackEvent("start", "start-projects", null, 1);
		int totalVideoFolderInDevice = 0;
		// The NullPointerException catch covers both a null tempFolder and listFiles returning
		// null, which happens when the path is not a readable directory. In either case the count
		// stays 0, so the user sees the "no projects" toast but the projects screen still opens.
		try {
			totalVideoFolderInDevice = Global().tempFolder
                    .listFiles(UtilsBellaLia.filterFolder).length;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		if (totalVideoFolderInDevice == 0) {
			ToastCustomed.makeText(
					this,
					getResources().getString(R.string.no_projects_alert),
					Toast.LENGTH_SHORT).show();
		}
		Intent intent = new Intent(this, ActivityProjects.class);
		// CLEAR_TOP reuses an existing ActivityProjects in the task and closes the activities
		// above it, which keeps the bottom-bar navigation from piling up screens.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Same navigation pattern as the projects button, without any permission check or folder scan.
	 */
	public void onComunitiyClick(View v) {
		trackEvent("start", "start-community", null, 1);
		Intent intent = new Intent(this, ActivityCommunity.class);
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	public void onCreateProjectClick(View v) {
		trackEvent("start", "start_createProject", null, 1);
		Intent intent = new Intent(this, ActivityCreateProject.class);
        intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		overridePendingTransition(0, 0);
		// Finishing the start screen keeps Back from returning to it once the user has moved on to
		// creating a project.
		if (this instanceof ActivityAtStart) finish();
    }

    public void onLikeFacebook(View v) {
        // Uses the three-argument trackEvent, which keeps hyphens. The label is the action plus
        // the days since install, so Firebase receives an event such as "ShareApp-Facebook_5"
        // after the action is removed from the label.
        trackEvent("ShareApp", "ShareApp-Facebook", "ShareApp-Facebook"+ UtilsBellaLia.getDaysSinceInstall(ActivityIAPBase.this));
        UtilsBellaLia.likeOnFacebook(this);
    }

    /**
     * Under isStopmotionEduCleverstore() the logo replays the intro slides in place. Otherwise it
     * opens ActivityAtStart and finishes this screen.
     */
    public void onLogoClick(View v) {
        trackEvent("logo-click", "logo-click-smile", null, 1);
        if (Global().isStopmotionEduCleverstore()) {
            showIntroSlides();
        } else {
            startActivity(new Intent(this, ActivityAtStart.class));
            overridePendingTransition(R.anim.fragment_slide_right_enter,
                    R.anim.fragment_slide_right_exit);
            finish();
        }
    }

	private ViewPager slidepager;
	/**
	 * The pager is looked up once and cached. The method does nothing on layouts without
	 * R.id.slidepager. A new six-slide adapter is installed on each call, so the intro always
	 * restarts at the first slide.
	 */
	public void showIntroSlides(){
		if (slidepager == null) {
			slidepager = (ViewPager) findViewById(R.id.slidepager);
		}
		if (slidepager != null) {
			adapterSlidePager = new ImagePagerAdapter(
					new int[] { R.drawable.slides0,
							R.drawable.slides1,
							R.drawable.slides2,
							R.drawable.slides3,
							R.drawable.slides4,
							R.drawable.slides5});

			slidepager.setAdapter(adapterSlidePager);
			slidepager.setCurrentItem(0);
			slidepager.setVisibility(View.VISIBLE);
		}
	}

	public void onSettingsClick(View v) {
		trackEvent("start", "start-settings", null, 1);
		Intent intent = new Intent(this, ActivitySettings.class);
		startActivity(intent);
		overridePendingTransition(R.anim.push_up_in, R.anim.push_up_out);
	}


	private ImagePagerAdapter adapterSlidePager;

	/**
	 * Inner, non-static class, so it can reach slidepager, onCreateProjectClick and the activity's
	 * layout inflater.
	 */
	public class ImagePagerAdapter extends PagerAdapter {

		private int[] imageids;

		private LayoutInflater inflater;

		ImagePagerAdapter(int[] newImageids) {
			inflater = getLayoutInflater();
			this.imageids = newImageids;
		}

		@Override
		public void destroyItem(ViewGroup container, int position,
                                Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			// A null id array yields zero pages, so the pager never calls instantiateItem.
			return imageids == null ? 0 : imageids.length;
		}

		@Override
		public Object instantiateItem(ViewGroup view, final int position) {
			// The page is inflated with attachToRoot false and added by hand. The same layout view
			// is then returned as the page key that isViewFromObject compares against.
			View imageLayout = inflater.inflate(
                    R.layout.item_pager_slide, view, false);
			ImageView imageView = (ImageView)
                    imageLayout.findViewById(R.id.pagerimage);
            imageView.setImageResource(imageids[position]);

			view.addView(imageLayout, 0);

            // tapping the last slide closes the intro
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Only the final page reacts to taps. With six slides that is position 5
                    // (getCount() - 1). The start screen moves on to project creation, and any
                    // other screen simply hides the pager.
                    if (position == getCount()-1){
                        if (ActivityIAPBase.this instanceof
                                ActivityAtStart)
                            onCreateProjectClick(null);
                        else
                            slidepager.setVisibility(View.GONE);
                    }
                }
            });
			return imageLayout;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Each page's key object is its own root view, so identity equality is enough.
			return view.equals(object);
		}

		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {

		}

		/**
		 * No page state is saved, so the pager starts fresh after the activity is recreated.
		 */
		@Override
		public Parcelable saveState() {
			return null;
		}
	}
	////////////////////////////////////////////////////////
	// BACK BUTTON
	////////////////////////////////////////////////////////

	private boolean doubleBackToExitPressedOnce = false;

	/**
	 * Three cases. A visible intro pager is closed first, in the same way as tapping its last
	 * slide. The main three screens need two presses within 2000 ms to exit. Every other subclass
	 * uses the default Back behaviour.
	 */
	@Override
	public void onBackPressed() {
        if (slidepager != null &&
                slidepager.getVisibility() == View.VISIBLE){
            if (this instanceof ActivityAtStart){
                onCreateProjectClick(null);
            }else{
                slidepager.setVisibility(View.GONE);
            }
        }else if (this instanceof ActivityCommunity
                || this instanceof ActivityCreateProject
                || this instanceof ActivityProjects) {
			// The second press within the window goes back to ActivityCreateProject with
			// CLEAR_TOP, dropping the screens above it, and puts an EXIT extra set to true on the
			// intent.
			if (doubleBackToExitPressedOnce) {
				Intent intent = new Intent(this, ActivityCreateProject
						.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intent.putExtra("EXIT", true);
				startActivity(intent);
				Log.i(TAG, "onBackPressed doubleBackToExitPressedOnce");
				return;
			}

			// The first press arms the flag and shows a hint, and the Handler clears the flag
			// after 2000 ms. For example, presses at 0 ms and 1500 ms exit, while presses at 0 ms
			// and 2500 ms only show the hint twice.
			this.doubleBackToExitPressedOnce = true;
			ToastCustomed.makeText(this, "Please click BACK again to exit",
					Toast.LENGTH_SHORT).show();

			new Handler().postDelayed(new Runnable() {

				@Override
				public void run() {
					doubleBackToExitPressedOnce = false;
				}
			}, 2000);
		} else {
			super.onBackPressed();
		}
	}

	/**
	 * The purchase flow started in iapPurchase returns its result here. The billing helper must
	 * see it before super, or the purchase listener would never be called.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + ","
                + data);
		// Pass on the activity result to the helper for handling
		if (mHelper != null && mHelper.handleActivityResult(requestCode,
				resultCode, data)) {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		} else {
			// not handled by the billing helper
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Created lazily in iapSetup, reused across resumes and disposed in onDestroy.
	 */
	IabHelper mHelper;

	/**
	 * Last inventory handed to the query listener. It is assigned before the result is checked, so
	 * it may hold the outcome of a failed query. iapConsume reads it to find purchases to consume.
	 */
	Inventory myInventory;

	///////////////////////////////////////////////////////////////////
	// IN-APP PURCHASE
	///////////////////////////////////////////////////////////////////
	FrameLayout adview_container;
	/**
	 * Non-null exactly while a banner is in adview_container. Both createAdViewTop and
	 * removeAdViewTop depend on this.
	 */
	AdView mAdView;

	/**
	 * When true, iapSetup grants Pro and returns before any billing code runs.
	 */
	boolean enableProForDebug = false;

	/**
	 * Overloads that show the Pro or not-Pro toast after the inventory query, unlike the silent
	 * iapSetup(true) called from onResume.
	 */
	public void iapSetup() {
		iapSetup(false);
	}

	public void iapCheckPurchases() {
		iapCheckPurchases(false);
	}

	/**
	 * Decides how entitlements are set up for each variant. isGalleZo() skips billing entirely.
	 * isStopmotionCN() and the debug switch grant Pro without a helper. Every other variant
	 * creates the helper once and runs its asynchronous setup, which chains into the inventory
	 * query.
	 */
	public void iapSetup(final boolean dismissResultToast) {
		try {
			// IAP SETUP

            if (Global().isGalleZo())
                return;

            // Because this return comes before startSetup, iapIsReady never becomes true for this
            // variant, so iapPurchase and iapCheckPurchases return immediately.
            if (Global().isStopmotionCN()) {
                Global().hasPro = true;
				return;
			}

			if(enableProForDebug){
				Global().hasPro = true;
				return;
			}

	        // The helper is built once per activity with the app's public key and reused on later
	        // resumes until onDestroy disposes it.
	        if (mHelper == null) {
	            mHelper = new IabHelper(this, Global().getPublicKey());
	        }

            // After setup has run once, later resumes skip both setup and the inventory refresh.
            if(iapIsReady){
                return;
            }

			// Setup runs asynchronously. The callback passes dismissResultToast on to
			// iapCheckPurchases, so setup started from onResume does not toast the Pro state.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {
					if (!result.isSuccess()) {
						iapIsReady = false;
						ToastCustomed.makeText(
                                ActivityIAPBase.this,
								"In App Purchase failed to setup",
								Toast.LENGTH_SHORT).show();
						Log.d(TAG, "Problem setting up In-app Billing: "
								+ result);
					}
					iapIsReady = true;
					iapCheckPurchases(dismissResultToast);
				}
			});

		} catch (Exception e) {
			Log.e(TAG, "cannot prepare in-app purchase");
			e.printStackTrace();
		}
	}

	/**
	 * Built on the first iapCheckPurchases call and reused for every later query from this
	 * activity.
	 */
	IabHelper.QueryInventoryFinishedListener mQueryFinishedListener;

	/**
	 * Asks the store for owned items plus details for the SKUs each variant sells. The listener
	 * then turns the result into Global flags, preferences and prices.
	 */
	public void iapCheckPurchases(final boolean dismissResultToast) {

		if (!iapIsReady) {
			return;
		}

		if (mQueryFinishedListener == null) {
			mQueryFinishedListener = new IabHelper.QueryInventoryFinishedListener() {

				@Override
				public void onQueryInventoryFinished(IabResult result,
						Inventory inventory) {
					// Kept even for a failed query so iapConsume has the latest inventory object
					// to work with.
					myInventory = inventory;
                    if (result.isFailure()) {
						// handle error
                        Log.d(TAG, "onQueryInventoryFinished failed: " +
                                result);
					} else {
                        // An owned Pro SKU is saved to preferences and to Global().hasPro, and the
                        // FBLogger purchase is sent only if the "fb_log_purchase_pro" flag is
                        // unset.
                        if (inventory.hasPurchase(Global().PURCHASE_PRO)) {
							UtilsBellaLia.setPreference(ActivityIAPBase.this,
                                    Global().PURCHASE_PRO, true);
							Global().hasPro = true;

							inventory.getPurchase(Global().PURCHASE_PRO);

                            // log purchase to facebook
                            SharedPreferences settings = PreferenceManager
                                    .getDefaultSharedPreferences
                                            (ActivityIAPBase.this);
                            // The flag is written before logging is attempted, so an exception
                            // from logPurchase does not cause a retry on the next query. The
                            // amount logged is a fixed 3.99 USD, not the store price.
                            if (!settings.getBoolean("fb_log_purchase_pro",
                                    false)) {
                                rememberFBLogPurchasePro(true);
                                try {
                                    Global().FBLogger.logPurchase(
                                            BigDecimal.valueOf(3.99),
                                            Currency.getInstance("USD"));
                                } catch (Exception e) {
                                }
                            }
                        } else {
                            // Without a Pro purchase, a redeemed promo code recorded by
                            // UtilsBellaLia.getPromoOrNot still grants Pro.
                            Global().hasPro = false;
                            if (UtilsBellaLia.getPromoOrNot
                                    (ActivityIAPBase.this))
                                Global().hasPro = true;
                        }

                        // Hides the promo entry points once the user is Pro. promobutton2 is
                        // looked up only when promobutton exists in the layout.
                        if (Global().hasPro) {
                            View promobutton = findViewById(R.id
                                    .promobutton);
                            if (promobutton != null) {
                                promobutton.setVisibility(View.GONE);
								findViewById(R.id.promobutton2).setVisibility(View.GONE);
                            }
						}

						// Check for purchase of Style Pack 2
                        if (inventory.hasPurchase(Global()
                                .PURCHASE_BESTBIT_STYLE_PACK_2)) {

                            // The Style Pack 2 and draw-on-photos flags are rebuilt from the store
                            // on each query. A missing purchase resets the Global flag to false,
                            // while a present one is also saved to preferences.
                            UtilsBellaLia.setPreference(ActivityIAPBase.this,
                                    Global().PURCHASE_BESTBIT_STYLE_PACK_2,
                                    true);
                            Global().hasBestBitStylePack2 = true;

                        } else {
                            Global().hasBestBitStylePack2 = false;
                        }
                        // Check for purchase of Draw on Photos
                        if (inventory.hasPurchase(Global()
                                .PURCHASE_DRAW_ON_PHOTOS)) {

                            UtilsBellaLia.setPreference(ActivityIAPBase.this,
                                    Global().PURCHASE_DRAW_ON_PHOTOS, true);
                            Global().hasDrawOnPhotos = true;

                        } else {
                            Global().hasDrawOnPhotos = false;
                        }

                        // The toast reports the state derived from purchases and promo codes. It
                        // runs before the variant override below.
                        if (!dismissResultToast) {
                            if (!Global().hasPro) {
                                ToastCustomed.makeText(ActivityIAPBase.this,
                                        "You are NOT a Pro user",
                                        Toast.LENGTH_SHORT).show();

                            } else {
                                ToastCustomed.makeText(ActivityIAPBase.this,
                                        "You are a Pro user",
                                        Toast.LENGTH_SHORT).show();
                            }
                        }

                        // The Edu and CN variants end up Pro regardless of what the store
                        // reported. The override comes after the toast, so the toast can still say
                        // "NOT a Pro user".
                        if (Global().isStopmotionEdu()|| Global()
                                .isStopmotionCN()){
                            Global().hasPro = true;
                        }

						Log.i(TAG, "Global().hasPro: " + Global().hasPro);

                        // SkuDetails exist only for SKUs included in additionalSkuList. getPrice
                        // returns the store's localized price string, and that string is what the
                        // upgrade dialogs display.
                        if (inventory.getSkuDetails(Global()
                                .PURCHASE_PRO) != null) {
                            String price_pro = inventory.getSkuDetails
                                    (Global().PURCHASE_PRO).getPrice();
							Log.i(TAG, Global().PURCHASE_PRO +
                                    " price: " + price_pro);
                            Global().proPrice = price_pro;
						} else {
                            Log.i(TAG, Global().PURCHASE_PRO +
                                    " Faile to get price!");
						}

                        if (inventory.getSkuDetails(Global()
                                .PURCHASE_DRAW_ON_PHOTOS) != null) {
                            String price_draw = inventory.getSkuDetails
                                    (Global().PURCHASE_DRAW_ON_PHOTOS)
                                    .getPrice();
                            Log.i(TAG,
                                    Global().PURCHASE_DRAW_ON_PHOTOS
                                            + " price: " + price_draw);
                            Global().drawOnPhotosPrice = price_draw;
						} else {
                            Log.i(TAG,
                                    Global().PURCHASE_DRAW_ON_PHOTOS
                                            + " Faile to get price!");
						}

                        if (inventory.getSkuDetails(Global()
                                .PURCHASE_BESTBIT_STYLE_PACK_2) != null) {
                            String price_style2 = inventory.getSkuDetails(
                                    Global().PURCHASE_BESTBIT_STYLE_PACK_2)
                                    .getPrice();
                            Log.i(TAG, Global().PURCHASE_BESTBIT_STYLE_PACK_2
                                    + " price: " + price_style2);
                            Global().priceBestBitStylePack2 = price_style2;
                        } else {
                            Log.i(TAG, Global().PURCHASE_BESTBIT_STYLE_PACK_2
                                    + " Faile to get price!");
						}

					}
				}
			};

		}

		// The query list depends on the variant. isStopmotionInGeneral() or isBestBit() adds Pro
		// and draw-on-photos, and isBestBit() also adds Style Pack 2. For example, an isBestBit()
		// build queries three SKUs, while a variant matching neither check sends an empty list and
		// gets no prices.
		ArrayList<String> additionalSkuList = new ArrayList<String>();
        if (Global().isStopmotionInGeneral() || Global().isBestBit()) {
            additionalSkuList.add(Global().PURCHASE_PRO);
            additionalSkuList.add(Global().PURCHASE_DRAW_ON_PHOTOS);
		}
        if (Global().isBestBit()) {
            additionalSkuList.add(Global()
                    .PURCHASE_BESTBIT_STYLE_PACK_2);
		}

		try {
			// The true argument asks for SKU details along with the owned purchases. IabHelper
			// throws IllegalStateException while another async operation is running. That
			// exception and a NullPointerException from a missing helper are both caught and
			// printed, so the query is skipped without any notice to the user.
			mHelper.queryInventoryAsync(true, additionalSkuList,
					mQueryFinishedListener);

		} catch (IllegalStateException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		}

	}

	IabHelper.OnConsumeFinishedListener	mConsumeFinishedListener;
	/**
	 * Consumes the Pro purchase from the last inventory so it can be bought again. When that
	 * consume succeeds, the listener goes on to consume Style Pack 2 if myInventory holds it. It
	 * does nothing when no query has delivered an inventory yet.
	 */
	public void iapConsume() {
		if(myInventory != null){
			if (mConsumeFinishedListener == null) {
				mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
					@Override
					public void onConsumeFinished(Purchase purchase,
							IabResult result) {
						if (result.isSuccess()) {
							Log.d(TAG, "OnConsumeFinishedListener success: "
									+ result);
							Purchase buy = myInventory.getPurchase(Global()
									.PURCHASE_BESTBIT_STYLE_PACK_2);
							if (buy != null){
								mHelper.consumeAsync(
										myInventory.getPurchase(Global()
                                                .PURCHASE_BESTBIT_STYLE_PACK_2),
										mConsumeFinishedListener);
							}
						} else {
							// handle error
							Log.d(TAG, "OnConsumeFinishedListener error: "
									+ result);

						}
					}
				};

			}
			Purchase buy = myInventory.getPurchase(Global()
                    .PURCHASE_PRO);
			if (buy != null){
				mHelper.consumeAsync(
						myInventory.getPurchase(Global()
                                .PURCHASE_PRO),
						mConsumeFinishedListener);
				Log.d(TAG, "+++ consume: " + Global().PURCHASE_PRO);
			}
		}

	}

	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener;

	/**
	 * Does nothing until billing setup has completed in this activity. Otherwise it launches the
	 * store purchase flow for the given SKU, and the result comes back through onActivityResult to
	 * mPurchaseFinishedListener.
	 */
	public void iapPurchase(String sku) {

		if (!iapIsReady) {
			return;
		}

		if (mPurchaseFinishedListener == null) {
			mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {

				public void onIabPurchaseFinished(
						com.android.vending.billing.IabResult result,
						Purchase purchase) {
					// Releases the helper's async lock first, so the next query or purchase can
					// start even when this one failed.
					mHelper.flagEndAsync();

					Log.d(TAG, "mPurchaseFinishedListener result: " + result);
					Log.d(TAG,
							"mPurchaseFinishedListener purchase: " + purchase);

					// Any failure, including the user cancelling, re-queries the inventory so the
					// Global flags match what the store actually holds.
					if (result.isFailure()) {
						Log.d(TAG, "Error purchasing: " + result);
						iapCheckPurchases(false);
						return;
					}

                    // Each bought SKU sets its preference and Global flag, shows a toast, sends
                    // analytics and notifies the server. Only Pro also counts purchases and offers
                    // the rating dialog.
                    if (purchase.getSku()
                            .equals(Global().PURCHASE_PRO)) {
                        Log.d(TAG, "Bought " + Global().PURCHASE_PRO + ": "
                                + result);
                        UtilsBellaLia.setPreference(ActivityIAPBase.this,
                                Global().PURCHASE_PRO, true);
                        Global().hasPro = true;
                        ToastCustomed.makeText(ActivityIAPBase.this,
                                "You are a Pro user", Toast.LENGTH_LONG)
                                .show();
                        SharedPreferences sp =
                                PreferenceManager
                                        .getDefaultSharedPreferences(ActivityIAPBase.this);
                        // Counts Pro purchases on this install. Starting from a stored 0, the
                        // editor writes 1. apply updates the in-memory preferences at once, so the
                        // read that follows already returns 1 and is sent as the event value.
                        int value = sp.getInt("purchase_pro_times", 0);
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putInt("purchase_pro_times", value + 1);
                        editor.apply();

                        int times = sp.getInt("purchase_pro_times", 1);
                        trackEvent("purchase_pro_times",
                                "purchase_pro_times", null, times);
                        trackEvent("upgrade", "upgrade-pro-done", null, 1);
                        // trackPurchases receives an item price of 2.99, revenue of 3.19 and tax
                        // of 0.2, all tagged AUD inside trackPurchases, with the store order id as
                        // the transaction id.
                        trackPurchases(purchase.getOrderId(), 2.99, 3.19, 0.2, "Pro", Global().PURCHASE_PRO);

                        trackEvent("when",
                                "when-upgrade-pro",
                                "when-upgrade-pro-"
                                        + UtilsBellaLia
                                        .getDaysSinceInstall(ActivityIAPBase.this),
                                1);

                        // The server is notified before the rating dialog opens. The notification
                        // runs on a background task and does not block the dialog.
                        notifyNewPurchaseToServer(result, purchase);
                        popDialogToRateAfterUpgradePro();

                    } else if (purchase.getSku().equals
                            (Global()
                            .PURCHASE_BESTBIT_STYLE_PACK_2)) {
                        Log.d(TAG,
                                "Bought "
                                        + Global()
                                        .PURCHASE_BESTBIT_STYLE_PACK_2
                                        + ": " + result);
                        UtilsBellaLia
                                .setPreference(
                                        ActivityIAPBase.this,
                                        Global()
                                                .PURCHASE_BESTBIT_STYLE_PACK_2,
                                        true);
                        Global().hasBestBitStylePack2 = true;

                        ToastCustomed.makeText(ActivityIAPBase.this,
                                "Ok - Style Pack 2",
                                Toast.LENGTH_LONG).show();
                        trackEvent("upgrade",
                                "upgrade-style-pack2-done",
                                null, 1);
                        trackPurchases(purchase.getOrderId(), 0.99, 1.19, 0.2, "Pro", Global()
                                .PURCHASE_BESTBIT_STYLE_PACK_2);

                        trackEvent("when", "when-upgrade-style-pack2", "when-upgrade-style-pack2-" + UtilsBellaLia.getDaysSinceInstall(ActivityIAPBase.this), 1);

                        notifyNewPurchaseToServer(result, purchase);

                    } else if (purchase.getSku().equals(Global()
                            .PURCHASE_DRAW_ON_PHOTOS)) {
                        Log.d(TAG, "Bought " + Global()
                                        .PURCHASE_DRAW_ON_PHOTOS + ": " + result);
                        UtilsBellaLia.setPreference
                                (ActivityIAPBase.this, Global()
                                        .PURCHASE_DRAW_ON_PHOTOS, true);
                        Global().hasDrawOnPhotos = true;

                        ToastCustomed.makeText(ActivityIAPBase.this,
								getString(R.string.paint_image)+ " - OK ^_^",
								Toast.LENGTH_LONG).show();
						trackEvent("upgrade", "upgrade-draw-on-photos-done", null, 1);
                        trackPurchases(purchase.getOrderId(), 2.99, 3.19, 0.2, "Draw-on-photos", Global()
                                .PURCHASE_DRAW_ON_PHOTOS);

						trackEvent("when", "when-upgrade-draw-on-photos-done", "when-upgrade-draw-on-photos-done-" + UtilsBellaLia.getDaysSinceInstall(ActivityIAPBase.this), 1);

						notifyNewPurchaseToServer(result, purchase);
					}
				}

			};
		}

		try {
			// The flow result returns to this activity's onActivityResult, which forwards it to
			// the helper before the listener runs. The extra data string is handed to the billing
			// flow unchanged.
			mHelper.launchPurchaseFlow(this, sku, 4569,
					mPurchaseFinishedListener, "vendor.example");
		} catch (Exception e) {
			e.printStackTrace();
			// If the launch throws, the async flag is cleared so the helper is not left refusing
			// later operations, and the user is asked to retry.
			mHelper.flagEndAsync();
			ToastCustomed.makeText(this,
					"Please wait for a few seconds and try again.",
					Toast.LENGTH_SHORT).show();
		}
	}
	/**
	 * Fire-and-forget report of a purchase, sent as one GET request on an AsyncTask because
	 * Android does not allow network calls on the main thread. Failures are only printed, and the
	 * purchase stays granted locally either way.
	 */
	public void notifyNewPurchaseToServer(final IabResult result,
                                          final Purchase purchase) {
		new AsyncTask<Integer, Void, Void>() {
			@Override
			protected Void doInBackground(Integer... params) {
				HttpClient httpClient = new DefaultHttpClient();

				PackageInfo pInfo = null;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
				if (pInfo != null){
					// The single "purchase" parameter looks like "ID|price:P[Rooted-false][V]
					// <result> ||||| <purchase>". It uses Global().deviceId and Global().proPrice
					// whichever SKU was bought, and falls back to a fixed version marker when
					// package info is unavailable.
					nameValuePairs.add(new BasicNameValuePair("purchase",
                            Global().deviceId + "|" + "price" +
                                    ":" + Global().proPrice
                            + "[" + "Rooted-" + RootUtil
							.isDeviceRooted() + "][" + pInfo.versionName + "] "
							+ result.toString() + " ||||| " +
                            purchase.toString()));
				}else{
					nameValuePairs.add(new BasicNameValuePair("purchase",
                            Global().deviceId + "|" + "price" +
                                    ":" + Global().proPrice
							+ "[" + "Rooted-" + RootUtil
							.isDeviceRooted() + "][" + "known-version] " + result
							.toString() + " ||||| " + purchase.toString()));
				}

				HttpGet request = null;

                // URLEncodedUtils.format percent-encodes the parameter as UTF-8, so the brackets,
                // pipes and spaces in the payload survive the query string.
                request = new HttpGet(UtilsBellaLia.getServerUrl(ActivityIAPBase.this) + "/notify/purchase?" + URLEncodedUtils.format(nameValuePairs, "utf-8"));
                // Every request carries a timestop header, and isBestBit() builds add a bestbit
                // header as well.
                request.setHeader("timestop", "true");
                if (Global().isBestBit()) {
                    request.setHeader("bestbit", "true");
				}

                try {
                    httpClient.execute(request);
					Log.i(TAG, "notifyNewPurchaseToServer sent");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
	/**
	 * Same endpoint, headers and background pattern as notifyNewPurchaseToServer. The payload ends
	 * with a "NEW EDU user" marker instead of billing result and purchase text, and the fallback
	 * marker reads "unknown-version".
	 */
	public void notifyNewEduUserToServer() {
		new AsyncTask<Integer, Void, Void>() {
			@Override
			protected Void doInBackground(Integer... params) {
				HttpClient httpClient = new DefaultHttpClient();

				PackageInfo pInfo = null;
				try {
					pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				} catch (PackageManager.NameNotFoundException e) {
					e.printStackTrace();
				}
				List<NameValuePair> nameValuePairs = new LinkedList<NameValuePair>();
				if (pInfo != null){
					nameValuePairs.add(new BasicNameValuePair("purchase",
                            Global().deviceId + "|" + "price" +
                                    ":" + Global().proPrice
							+ "[" + "Rooted-" + RootUtil.isDeviceRooted() + "]" +
                            "[" + pInfo.versionName + "] " + "NEW EDU user"));
				}else{
					nameValuePairs.add(new BasicNameValuePair("purchase",
                            Global().deviceId + "|" + "price" +
                                    ":" + Global().proPrice
							+ "[" + "Rooted-" + RootUtil
							.isDeviceRooted() + "][" + "unknown-version] " + "NEW EDU user"));
				}

				HttpGet request = null;

                request = new HttpGet(UtilsBellaLia.getServerUrl(ActivityIAPBase.this) + "/notify/purchase?" + URLEncodedUtils.format(nameValuePairs, "utf-8"));
                request.setHeader("timestop", "true");
                if (Global().isBestBit()) {
                    request.setHeader("bestbit", "true");
				}

                try {
                    httpClient.execute(request);
					Log.i(TAG, "notifyNewPurchaseToServer sent");
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return null;
			}
		}.execute();
	}
	///////////////////////////////////////////////////////////////////
	// GOOGLE ANALYTICS
	///////////////////////////////////////////////////////////////////

	private static boolean trackall;
	/**
	 * Opened in onCreate and closed in onDestroy. It is public so subclasses query the same
	 * instance.
	 */
	public Realm realm;
	/**
	 * ANDROID_ID read in onCreate. onStart compares it with equals, while trackEvent checks
	 * whether Global.testingDeviceID contains it.
	 */
	public String deviceId;

    /**
     * Sends a manual screen view named after the concrete subclass, such as
     * tv.bellalia.ActivityProjects, unless this is the testing device and trackall is off.
     * trackall is a private static that nothing in this class assigns, so it keeps its default
     * false.
     */
    @Override
    public void onStart() {
        super.onStart();

		if (deviceId != null) {
			if (deviceId.equals(Global.testingDeviceID) && !trackall)
				return;
		}

		Tracker t = Global().getAutoTracker();

		t.setScreenName(this.getClass().getName());

		// Send a screen view.
		HitBuilders.AppViewBuilder appViewBuilder = new HitBuilders
                .AppViewBuilder();

        addTrackingCustomDimension(appViewBuilder);

		t.send(appViewBuilder.build());

        // The stopmotion, CN and Edu variants also send each screen view to TRACKER_BELLALIA, so
        // those hits are counted twice, once per tracker.
        if (Global().isStopmotion() ||
                Global().isStopmotionCN() ||
                Global().isStopmotionEdu()) {
            Global().getTracker(Global.TrackerName.TRACKER_BELLALIA).send
                    (appViewBuilder.build());
		}
	}

    @Override
    public void onStop() {
        super.onStop();

        if (deviceId != null) {
            if (deviceId.equals(Global.testingDeviceID) && !trackall)
                return;
        }

    }
    /**
     * Custom dimension 1 labels the variant. The CN check comes first and Cleverstore is checked
     * before Edu, so if both of the last two held, "Cleverstore" would win. Other variants send no
     * dimension.
     */
    public void addTrackingCustomDimension(HitBuilders.AppViewBuilder
                                                   appViewBuilder){
        if (Global().isStopmotionCN()) {
            appViewBuilder.setCustomDimension
                    (1, "China");
        } else if (Global()
                .isStopmotionEduCleverstore()) {
            appViewBuilder.setCustomDimension
                    (1, "Cleverstore");
        } else if (Global().isStopmotionEdu()) {
            appViewBuilder.setCustomDimension
                    (1, "Education");
        }
    }
    /**
     * Event version of the dimension rule above, with the same order and labels.
     */
    public void addTrackingCustomDimension(HitBuilders.EventBuilder
                                                   appEventBuilder){
        if (Global().isStopmotionCN()) {
            appEventBuilder.setCustomDimension
                    (1, "China");
        } else if (Global()
                .isStopmotionEduCleverstore()) {
            appEventBuilder.setCustomDimension
                    (1, "Cleverstore");
        } else if (Global().isStopmotionEdu()) {
            appEventBuilder.setCustomDimension
                    (1, "Education");
        }
    }
	/**
	 * Sends a Google Analytics event and mirrors it to Firebase, keeping hyphens in its arguments.
	 * With a label, the Firebase event name is the action plus "_" plus the label with the action
	 * text removed. For example, action "a-b" with label "a-b7" becomes "a-b_7". Firebase errors
	 * are caught so they never interrupt the caller.
	 */
	public void trackEvent(String category, String action, String label){
        if (deviceId != null && Global.testingDeviceID != null) {
            if (Global.testingDeviceID.contains(deviceId) && !trackall)
                return;
        }

		Tracker t = Global().getAutoTracker();

		HitBuilders.EventBuilder appEventBuilder = new HitBuilders.EventBuilder()
				.setCategory(category).setAction(action).setLabel(label);

        addTrackingCustomDimension(appEventBuilder);

		t.send(appEventBuilder.build());

        if (Global().isStopmotion() ||
                Global().isStopmotionCN() ||
                Global().isStopmotionEdu()) {
            Global().getTracker(Global.TrackerName.TRACKER_BELLALIA).send
                    (appEventBuilder.build());
		}

		try{
			if (firebaseAnalytics == null) {
				// Obtain the FirebaseAnalytics instance.
				firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			}
			Bundle bun = new Bundle();
			bun.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
			bun.putString(FirebaseAnalytics.Param.ITEM_NAME, label != null ? label : action);
			firebaseAnalytics.logEvent(label != null ? (action + "_" +
                    label.replace(action,"")) : action, bun);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
    /**
     * Fetched lazily on the first trackEvent call and reused afterwards.
     */
    FirebaseAnalytics firebaseAnalytics;
	/**
	 * Replaces hyphens with underscores in category, action and label before sending to either
	 * service. For example, action "when-upgrade-pro" with label "when-upgrade-pro-12" become
	 * "when_upgrade_pro" and "when_upgrade_pro_12". The Firebase name is then "when_upgrade_pro" +
	 * "_" + "_12", which gives "when_upgrade_pro__12", and the value goes in as a string
	 * parameter.
	 */
	public void trackEvent(String category, String action, String label, long value){
        if (deviceId != null && Global.testingDeviceID != null){
            if (Global.testingDeviceID.contains(deviceId) && !trackall)
                return;
		}

		Tracker t = Global().getAutoTracker();

        if (category != null && category.contains("-")){
            category = category.replace("-","_");
        }
        if (action != null && action.contains("-")){
            action = action.replace("-","_");
        }
        if (label != null && label.contains("-")){
            label = label.replace("-","_");
        }

		HitBuilders.EventBuilder appEventBuilder = new HitBuilders.EventBuilder()
				.setCategory(category).setAction(action).setLabel(label)
				.setValue(value);

        addTrackingCustomDimension(appEventBuilder);

		t.send(appEventBuilder.build());


        if (Global().isStopmotion() ||
                Global().isStopmotionCN() ||
                Global().isStopmotionEdu()) {
            Global().getTracker(Global.TrackerName.TRACKER_BELLALIA).send
                    (appEventBuilder.build());
		}

		try{
			if (firebaseAnalytics == null) {
				// Obtain the FirebaseAnalytics instance.
				firebaseAnalytics = FirebaseAnalytics.getInstance(this);
			}
			Bundle bun = new Bundle();
			bun.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
			bun.putString(FirebaseAnalytics.Param.ITEM_NAME, label != null ? label : action);
			bun.putString(FirebaseAnalytics.Param.VALUE, "" + value);
			firebaseAnalytics.logEvent(label != null ? (action + "_" +
                    label.replace(action,"")) : action, bun);
		}catch (Exception e){
			e.printStackTrace();
		}
	}

    /**
     * Sends two ecommerce hits that share transactionID: a transaction with revenue totalPrice and
     * tax, then a single item at itemPrice. Both are tagged AUD whatever store currency was
     * charged. For the Pro call the hits carry 3.19 revenue, 0.2 tax and an item price of 2.99.
     */
    public void trackPurchases(String transactionID, double itemPrice, double totalPrice, double tax, String itemName, String itemSKU){

        Tracker t = Global().getAutoTracker();

		HitBuilders.TransactionBuilder transactionBuilder =
				new HitBuilders.TransactionBuilder()
						.setTransactionId(transactionID)//  (String) Set the transaction ID value for the transaction.
						.setAffiliation("Google Play in-app") // (String) Set the affiliation value for this transaction.
						.setRevenue(totalPrice) // (double) Sets the total cost value for the transaction.
						.setTax(tax) //(double) Sets the taxes associated with the transaction.
						.setShipping(0) //(double) Set the shipping cost that will be associated with the transaction.
						.setCurrencyCode("AUD"); // Set the currency code that will be associated with the transaction.
		t.send(transactionBuilder.build());

        HitBuilders.ItemBuilder itemBuilder =
				new HitBuilders.ItemBuilder()
						.setTransactionId(transactionID)
						.setName(itemName)
						.setSku(itemSKU)
						.setCategory("in-app")
						.setPrice(itemPrice)//(double) Sets the monetary price for a single unit of the item that was purchased.
						.setQuantity(1) //(long) Sets the quantity for each individual unit of the item.
						.setCurrencyCode("AUD"); // Sets the currency code that will be associated with the item
		t.send(itemBuilder.build());
    }
}
