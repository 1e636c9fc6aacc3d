/*
 * Start screen of the app. Its buttons open the different ways of making a clip, first asking for
 * camera or storage permission where needed. A picked or freshly recorded video is handed to
 * ActivityMain. A pager at the top shows news fetched from the server and cached in
 * news_temp.json, with a wrap-around copy at each end. On creation the screen also shows a dialog
 * when the installed version name changes, handles an opening push message, checks that the ffmpeg
 * binary starts, and fetches Firebase remote config to offer updates. The helper classes in this
 * package reach back into its package-visible fields and methods.
 */
package tv.bellalia;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.koushikdutta.ion.Ion;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import org.apache.commons.io.FileUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.welnorel.android.FfmpegController;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import np.dcc.protect.EntryPoint;
import tv.bellalia.view.ToastCustomed;

public class ActivityCreateProject extends ActivityIAPBase {
	static final String TAG = "ActivityCreateProject";

	public TextView videoNumberView = null;
	/**
	 * Package info of this app, read in onCreate. checkLatestVersion compares against its
	 * versionName, and it stays null if the lookup failed.
	 */
	public PackageInfo pInfo = null;

	/**
	 * File uri the camera app records into. It is set just before the capture intent starts and
	 * kept across recreation under SAVE_VIDEO_URI, so onActivityResult can still scan it.
	 */
	public Uri videoUri = null;
	/**
	 * Request codes that onActivityResult tells apart; results for any other code are handled only
	 * by the base class.
	 */
	static final int CAPTURE_VIDEO = 908;
	static final int PICK_VIDEO = 909;

	Button projectsButton = null;
	View newProject = null;

	/**
	 * The ad last asked for by loadNativeAdIntoNews; the pager adapter fills ad pages from this
	 * field, not from the item's own ad.
	 */
	NativeAd nativeAd;

	public ViewPager newspager;
	/**
	 * Pages shown by the pager: the real items, with a copy of the last at index 0 and a copy of
	 * the first at the end, so three items give five pages.
	 */
	public ArrayList<NewsItem> news;
	public NewsPagerAdapter newsPagerAdapter;
	public TextView newsPagerNumber;
	public TextView newsPagerTitle;

	public FirebaseRemoteConfig mFirebaseRemoteConfig = null;;

	/**
	 * The button whose action waits for a permission; onRequestPermissionsResult clicks it again
	 * once everything asked for is granted.
	 */
	View permissionView = null;

	/**
	 * Opens the news item whose index is the clicked image's tag. YouTube links play in the
	 * YouTube app when it can handle them, otherwise on the mobile site in ActivityWebView.
	 * "community" opens the community screen, and "outlink-" links open the rest of the link in
	 * ActivityWebView. Any other link does nothing.
	 */
	private View.OnClickListener newsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				// The tag is the page position set in instantiateItem; the range check guards
				// against a tag from a page built for an older, longer list.
				int i = Integer.parseInt("" + v.getTag());
				if (i >= 0 && i < news.size()) {
					Log.i(TAG, "news clicked: " + i + " - " + news.get(i).link);
					if (news.get(i).link.contains("www.youtube.com")) {
						// The id is everything after the first '=', e.g. "watch?v=abc" gives
						// "abc"; any parameters after it stay in the id.
						String videoId = news.get(i).link.substring(news.get(i).link.indexOf("=") + 1);
						if (videoId != null && YouTubeIntents.canResolvePlayVideoIntent(ActivityCreateProject.this)) {
							trackEvent("start", "start-news-view", "start-news-view-" + i, 1L);
							Intent intent = YouTubeIntents.createPlayVideoIntentWithOptions(ActivityCreateProject.this, videoId, false, false);
							startActivity(intent);
							overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
						} else {
							trackEvent("start", "start-news-view", "start-news-view-" + i + "-ownPlayer", 1L);
							Intent intent = new Intent(ActivityCreateProject.this, ActivityWebView.class);
							intent.putExtra("url", "https://m.youtube.com/watch?v=" + videoId);
							startActivity(intent);
							overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
						}
					} else if (news.get(i).link.equals("community")) {
						trackEvent("start", "start-news-view", "start-news-view-" + i, 1L);
						onComunitiyClick(null);
					} else if (news.get(i).link.startsWith("outlink-")) {
						trackEvent("start", "start-news-view", "start-news-view-" + i, 1L);
						// replace removes every occurrence of the prefix, not only the leading
						// one.
						String url = news.get(i).link.replace("outlink-", "");

						trackEvent("start", "start-news-view-link", "start-news-view-link" + i);

						Intent intent = new Intent(ActivityCreateProject.this, ActivityWebView.class);
						intent.putExtra("url", url);
						startActivity(intent);
						overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
					}
				}
			}
		}
	};

	static {
		EntryPoint.stub(20);
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The camera app may outlive this activity: the file that it records into comes back.
		if (savedInstanceState != null)
			videoUri = savedInstanceState.getParcelable(SAVE_VIDEO_URI);
		// "Back" twice (ActivityIAPBase) comes back here with EXIT to leave the app.
		if (getIntent().getBooleanExtra("EXIT", false)) {
			finish();
			return;
		}

		// The layout must be set first, because the views looked up below and the pager setup need
		// it.
		setContentView(R.layout.activity_create_project);
		UtilsBellaLia.applicationInit(this);

		projectsButton = (Button) findViewById(R.id.start_previous_project);
		newspager = (ViewPager) findViewById(R.id.newspager);
		newsPagerNumber = (TextView) findViewById(R.id.news_pager_number);
		newsPagerTitle = (TextView) findViewById(R.id.news_pager_title);
		// news and its adapter must exist before prepareNews, which may fill them at once from the
		// cache.
		news = new ArrayList<NewsItem>();
		newsPagerAdapter = new NewsPagerAdapter();
		newspager.setAdapter(newsPagerAdapter);
		setNewsPagerChangeListener();
		prepareNews();

		createAdViewTop();

		try {
			// The stored version name picks the dialog. None stored (first run) gives the
			// first-run dialog, a different name gives the updated dialog, and the same name gives
			// none. The new name is stored before the dialog shows, so each version shows it once.
			pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
			String versionName_get = UtilsBellaLia.getPrefrenceVersionName(this);
			if (versionName_get == null) {
				UtilsBellaLia.setPreference(this, "version-name", pInfo.versionName);
				showVersionChangeDialog(true);
			} else if (!versionName_get.equals(pInfo.versionName)) {
				UtilsBellaLia.setPreference(this, "version-name", pInfo.versionName);
				showVersionChangeDialog(false);
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// A push message opened this screen (ActivityAtStart, BellaLiaParseReceiver).
		if (getIntent().getBooleanExtra("notify", false)) {
			popDialogGeneral(getIntent().getStringExtra("notify_title"), getIntent().getStringExtra("notify_text"));
			if (getIntent().getStringExtra("notify_version") != null) {
				checkLatestVersion(getIntent().getStringExtra("notify_version"));
			}
		}

		// Every video is made by the ffmpeg binary.
		try {
			// Only whether the binary can be started matters: the process is destroyed at once and
			// its output is never read. An IOException means it cannot run on this device.
			new ProcessBuilder(FfmpegController.ffmpegBin, "-version").start().destroy();
		} catch (IOException e) {
			showFfmpegNotSupportedDialog();
		}

		setupFirebaseRemoteConfig();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The chosen video's uri goes straight to ActivityMain; a cancelled pick or a missing uri
		// does nothing.
		if (requestCode == PICK_VIDEO) {
			if (resultCode == RESULT_OK) {
				Uri uri = data.getData();
				if (uri != null) {
					Log.i(TAG, "video uri = " + uri.getPath());
					startVideoProcessing(uri);
				}
			}
		} else if (requestCode == CAPTURE_VIDEO) {
			// The camera wrote to videoUri; the media scan gives the video's uri.
			if (resultCode == RESULT_OK && videoUri != null) {
				Log.i(TAG, "video uri = " + videoUri.getPath());
				// The scan runs asynchronously, so processing starts in the client's
				// onScanCompleted rather than here.
				MediaScannerConnection.scanFile(this, new String[] { videoUri.getPath() }, null,
						new CapturedVideoScanClient(this));
			}
		}
		// billing results
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onResume() {
		super.onResume();

		UtilsBellaLia.applicationInit(this);

		// Counts the project folders in the temp folder. A null folder, or a null result from
		// listFiles when the folder is missing or unreadable, throws here; that shows a toast and
		// leaves the count at 0.
		int numberOfFiles = 0;
		try {
			numberOfFiles = Global().tempFolder.listFiles(UtilsBellaLia.filterFolder).length;
		} catch (NullPointerException e) {
			ToastCustomed.makeText(this, "Something wrong. Check your storage.", Toast.LENGTH_LONG).show();
		}

		// With at least one folder the button shows the count, e.g. 3 folders give
		// start_projects_1 filled with 3; with none it offers a new clip.
		if (numberOfFiles > 0) {
			projectsButton.setText(getResources().getString(R.string.start_projects_1, numberOfFiles));
		} else {
			projectsButton.setText(getResources().getString(R.string.start_new_clip));
		}
	}

	private static final String SAVE_VIDEO_URI = "SAVE_VIDEO_URI";

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Stored before super, so the uri survives when this activity is destroyed while the
		// camera app runs; onCreate reads it back.
		outState.putParcelable(SAVE_VIDEO_URI, videoUri);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	public native void onBellaLiaButtonClick(View view);

	public native void onMomentsButtonClick(View view);

	public void onComicButtonClick(View view) {
		trackEvent("start", "start-comic", null, 1);

		Intent intent = new Intent(this, tv.bellalia.gallezo.ActivityStartGalleZo.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	public void onTimeLapseClick(View view) {
		if (!requestPermissionCameraIfNeeded()) {
			permissionView = view;
			return;
		}
		trackEvent("start", "start-timelapse", null, 1);

		Intent intent = new Intent(this, ActivityTimeLapse.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	public native void onWhere123ButtonClick(View view);

	public void onSelectPhotosClick(View view) {
		if (!requestPermissionReadExternalStorageIfNeeded()) {
			permissionView = view;
			return;
		}
		trackEvent("start", "start-gallery", null, 1);

		Intent intent = new Intent(this, ActivitySelectPhotos.class);
		// NO_HISTORY keeps the photo picker off the back stack once the user leaves it.
		intent.setFlags(intent.getFlags() | Intent.FLAG_ACTIVITY_NO_HISTORY);
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	public void onHowToUseClick(View view) {
		watchTutorialVideo();
	}

	public void onBackFrontClick(View view) {
		if (!requestPermissionCameraIfNeeded()) {
			permissionView = view;
			return;
		}
		trackEvent("start", "start-backfront", null, 1);

		Intent intent = new Intent(this, ActivityBackFront.class);
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Shows the copy of the news kept from the last fetch, then fetches them again
	 * (NewsDownloadCallback keeps the new copy).
	 */
	private void prepareNews() {
		// The cache lives in the temp folder. A read error only skips showing the cached copy; the
		// fetch below still runs.
		File newsTemp = new File(Global().tempFolder, "news_temp.json");
		if (newsTemp.exists()) {
			try {
				// false: the cached news do not ask for an ad.
				processNewsJson(FileUtils.readFileToString(newsTemp, "utf-8"), false);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The fetch is asynchronous; the callback gets this activity and the cache file it writes
		// to.
		Ion.with(this).load(UtilsBellaLia.getServerUrl(this) + "/news").asString()
				.setCallback(new NewsDownloadCallback(this, newsTemp));
	}

	/**
	 * Fills news from a JSON array of {title, image, link}, with a copy of the last item before
	 * the first and a copy of the first after the last, so that the pager wraps around
	 * (NewsPagerWrapListener).
	 * Fresh news from the server (doDownload) also asks for the native ad.
	 */
	final void processNewsJson(String myResult, boolean doDownload) {
		// Items are parsed into a local list first, so a JSON error or a missing key leaves the
		// shown news untouched.
		ArrayList<NewsItem> items = new ArrayList<NewsItem>();
		try {
			JSONArray array = new JSONArray(myResult);
			for (int i = 0; i < array.length(); i++) {
				JSONObject o = array.getJSONObject(i);
				items.add(new NewsItem(o.getString("title"), o.getString("image"), o.getString("link")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
			return;
		}
		// An empty array also keeps the old news rather than emptying the pager.
		if (items.isEmpty()) {
			return;
		}
		// E.g. items A, B, C become C, A, B, C, A: five pages, with page 1 (A) shown first without
		// animation.
		news.clear();
		news.add(items.get(items.size() - 1));
		news.addAll(items);
		news.add(items.get(0));
		newsPagerAdapter.notifyDataSetChanged();
		newspager.setCurrentItem(1, false);
		updateNewsPagerText(1);

		if (doDownload) {
			loadNativeAdIntoNews();
		}
	}

	public void chooseVideoButtonClick(View view) {
		if (!requestPermissionReadExternalStorageIfNeeded()) {
			permissionView = view;
			return;
		}
		trackEvent("start", "start-video", null, 1);

		// Picks one video from the device's own storage (EXTRA_LOCAL_ONLY); the result arrives in
		// onActivityResult under PICK_VIDEO.
		Intent intent = new Intent();
		intent.setType("video/*");
		intent.putExtra(Intent.EXTRA_LOCAL_ONLY, true);
		intent.setAction(Intent.ACTION_PICK);
		startActivityForResult(intent, PICK_VIDEO);
	}

	/**
	 * Checks run in this order: camera feature, permission, mounted storage, then output file.
	 */
	public void captureVideoButtonClick(View view) {
		if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)) {
			ToastCustomed.makeText(this, "This feature is not currently available on this device", Toast.LENGTH_LONG).show();
			return;
		}
		if (!requestPermissionCameraIfNeeded()) {
			permissionView = view;
			return;
		}
		trackEvent("start", "start-captureVideo", null, 1);

		if (isExternalStorageAvailable()) {
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			File outputFile = getOutputMediaFile();
			// A null file means getOutputMediaFile already showed a toast.
			if (outputFile == null) {
				return;
			}
			// videoUri is set before the camera starts, because the result handler and the saved
			// state both read it from this field.
			videoUri = Uri.fromFile(outputFile);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, videoUri);
			startActivityForResult(intent, CAPTURE_VIDEO);
		} else {
			ToastCustomed.makeText(this, "No external storage available", Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Passes the video to ActivityMain under the extra "uri". It is called with a picked uri, or
	 * after a capture with the media-store uri from the scan.
	 */
	public void startVideoProcessing(Uri videoUri) {
		Intent i = new Intent(this, ActivityMain.class);
		i.putExtra("uri", videoUri);
		startActivity(i);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	public void chooseImportFacebookClick(View view) {
		trackEvent("start", "start-facebook", null, 1);

		// Both import buttons open ActivityProjects; only the "social" extra tells them apart.
		Intent intent = new Intent(this, ActivityProjects.class);
		intent.putExtra("social", "facebook");
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	public void chooseImportInstagramClick(View view) {
		trackEvent("start", "start-instagram", null, 1);

		Intent intent = new Intent(this, ActivityProjects.class);
		intent.putExtra("social", "instagram");
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	/**
	 * Builds each page from news at its position. Because getItemPosition returns POSITION_NONE,
	 * notifyDataSetChanged rebuilds every page after processNewsJson replaces the list.
	 */
	public class NewsPagerAdapter extends PagerAdapter {

		private LayoutInflater inflater;

		NewsPagerAdapter() {
			inflater = getLayoutInflater();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return news.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Inflated without attaching; the page is added to the container once it is filled.
			RelativeLayout imageLayout = (RelativeLayout) inflater.inflate(R.layout.item_pager_news, container, false);
			ImageView image = (ImageView) imageLayout.findViewById(R.id.image);
			ImageView playbutton = (ImageView) imageLayout.findViewById(R.id.playbutton);

			RelativeLayout adcontainer = (RelativeLayout) imageLayout.findViewById(R.id.ad_container);

			TextView adcallToAction = (TextView) imageLayout.findViewById(R.id.ad_call_to_action);

			imageLoader.displayImage(news.get(position).image,image,imageloaderOptions, new SimpleImageLoadingListener(){
				@Override
				public void onLoadingStarted(String imageUri, View view) {

				}

				@Override
				public void onLoadingFailed(String imageUri, View view, FailReason failReason) {

				}

				@Override
				public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
				}
			});

			// A plain news page hides the ad container and carries its position as the tag for
			// newsClickListener. An ad page gets no click listener: its clicks go through
			// registerViewForInteraction.
			if (news.get(position).nativeAd == null) {
				adcontainer.setVisibility(View.GONE);
				image.setTag(position);
				image.setOnClickListener(newsClickListener);
			} else {
				playbutton.setVisibility(View.GONE);
				nativeAd.getAdHeadline();
				nativeAd.getAdCoverImage();
				nativeAd.getAdIcon();
				nativeAd.getAdSocialContext();
				String callToAction =
						nativeAd.getAdCallToAction();
				nativeAd.getAdBodyText();
				nativeAd.getAdStarRating();

				adcallToAction.setText(callToAction);

				// Unregister last ad
				nativeAd.unregisterView();

				MediaView media = new MediaView(ActivityCreateProject.this);
				media.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				// The media view goes beneath the container's other children, at index 0.
				adcontainer.addView(media, 0);

				nativeAd.registerViewForInteraction(imageLayout, media);

				FrameLayout adChoicesContainer = (FrameLayout) imageLayout.findViewById(R.id.adchoice_container);
				// The AdChoices badge is added only when the layout has a place for it.
				if (adChoicesContainer != null) {
					AdChoicesView adChoicesView = new AdChoicesView(ActivityCreateProject.this, nativeAd);
					adChoicesContainer.addView(adChoicesView);
				}

			}

			container.addView(imageLayout, 0);
			// The page view itself is the key object, which is what isViewFromObject compares
			// against.
			return imageLayout;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}


	/**
	 * Builds DCIM/<app_name>/VID_yyyyMMdd_HHmmss.mp4 without creating the file. Returns null if
	 * the directory cannot be made.
	 */
	private File getOutputMediaFile() {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_DCIM), getResources().getString(R.string.app_name));

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			mediaStorageDir.mkdirs();
		}

		// mkdirs can fail without throwing, so the directory is checked again before use.
		if (!mediaStorageDir.exists()) {
			ToastCustomed.makeText(this, "Something wrong with the storage?", Toast.LENGTH_LONG).show();
			return null;
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
		return new File(mediaStorageDir.getPath() + File.separator + "VID_" + timeStamp + ".mp4");
	}

	public static boolean isExternalStorageAvailable() {
		String state = Environment.getExternalStorageState();
		// Only a mounted, writable state counts; MEDIA_MOUNTED_READ_ONLY returns false.
		return state.equals(Environment.MEDIA_MOUNTED);
	}

	/**
	 * Asks the launcher by broadcast for a home-screen icon that opens the app's start screen.
	 * "duplicate" false asks it not to add a second icon.
	 */
	public void addShortcutToLauncher() {
		Log.i(TAG, "addShortcutToLauncher");
		// ACTION_MAIN on the start activity makes the icon launch the app the same way as the
		// launcher entry.
		Intent myShortcutIntent = new Intent(getApplicationContext(), ActivityAtStart.class);
		myShortcutIntent.setAction(Intent.ACTION_MAIN);
		Intent addIntent = new Intent();
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, myShortcutIntent);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getResources().getString(R.string.app_name));
		addIntent.putExtra("duplicate", false);
		addIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
				Intent.ShortcutIconResource.fromContext(getApplicationContext(), R.drawable.ic_launcher));
		// The broadcast goes to any launcher that handles this action; no reply comes back to the
		// app.
		addIntent.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
		getApplicationContext().sendBroadcast(addIntent);
	}

	public void showFfmpegNotSupportedDialog() {
		popDialogGeneral(getString(R.string.ffmpeg_not_supported_title), getString(R.string.ffmpeg_not_supported_message));
	}

	/**
	 * The action that asked for a permission runs again once all that it asked for is granted;
	 * the base class's projects button asks without a view.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// The view is taken and cleared first, so a denied or cancelled request never replays a
		// stale click later.
		View asked = permissionView;
		permissionView = null;
		// An empty result means the request was interrupted before the user answered.
		if (grantResults.length == 0) {
			return;
		}
		for (int result : grantResults) {
			if (result != PackageManager.PERMISSION_GRANTED) {
				return;
			}
		}
		if (asked != null) {
			asked.performClick();
		} else if (requestCode == MY_PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE) {
			onPreviousProjectsClick(null);
		}
	}

	/**
	 * The title of the page and its number among the news, e.g. "1/3": the copies at both ends
	 * count as the items they copy.
	 */
	final void updateNewsPagerText(int position) {
		// E.g. 5 pages give count 3: position 0 shows "3/3", position 4 shows "1/3", position 2
		// shows "2/3". news must hold at least one real item plus its two copies.
		int count = news.size() - 2;
		newsPagerTitle.setText(news.get(position).title);
		newsPagerNumber.setText((position == 0 ? count : position > count ? 1 : position) + "/" + count);
	}

	/**
	 * Asks for one Facebook native ad, which NewsNativeAdListener puts among the news; none for
	 * Pro users and in China.
	 */
	public void loadNativeAdIntoNews() {
		if (Global().hasPro || Global().isStopmotionCN()) {
			return;
		}
		nativeAd = new NativeAd(this, "YOUR_PLACEMENT_ID");
		nativeAd.setAdListener(new NewsNativeAdListener(this));
		nativeAd.loadAd();
	}

	/**
	 * myResult is the latest version of the app, a plain number as the app's versionName; a
	 * newer one offers the update.
	 */
	private void checkLatestVersion(String myResult) {
		try {
			// E.g. "2.1" against "2.0" shows the dialog. A value that is not a number throws, and
			// is only logged.
			if (Double.parseDouble(myResult) > Double.parseDouble(pInfo.versionName)) {
				new AlertDialog.Builder(this)
						.setTitle(getString(R.string.update_dialog_title))
						.setMessage(getString(R.string.update_dialog_message))
						.setPositiveButton(getString(R.string.update), new StoreButtonListener(this))
						.setNegativeButton(getString(R.string.cancel), null)
						.show();
			}
		} catch (NumberFormatException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Shown once per installed version name: show is the first run, whose dialog also offers the
	 * how-to video (VersionDialogShowListener keeps the dialog open while it plays).
	 */
	public void showVersionChangeDialog(final boolean show) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setTitle(getString(R.string.version_dialog_title))
				.setMessage(getString(show ? R.string.version_dialog_first_run : R.string.version_dialog_updated))
				.setPositiveButton(getString(R.string.ok), new VersionDialogOkListener(this));
		// The how-to button is offered only on the first run.
		if (show) {
			builder.setNeutralButton(getString(R.string.how_to_use), null);
		}
		AlertDialog dialog = builder.create();
		dialog.setOnShowListener(new VersionDialogShowListener(this, dialog));
		dialog.show();
	}

	/**
	 * The remote config holds the latest version of the app; RemoteConfigSuccessListener offers
	 * the update.
	 */
	public void setupFirebaseRemoteConfig() {
		mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
		mFirebaseRemoteConfig.setConfigSettings(new FirebaseRemoteConfigSettings.Builder().build());
		mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
		// fetch(600) reuses values fetched in the last 600 seconds instead of asking the server;
		// RemoteConfigSuccessListener activates them.
		mFirebaseRemoteConfig.fetch(600)
				.addOnSuccessListener(new RemoteConfigSuccessListener(this))
				.addOnFailureListener(new RemoteConfigFailureListener(this));
	}

	@Override
	public void goToStore() {
		super.goToStore();
	}

	@Override
	public void onSettingsClick(View v) {
		super.onSettingsClick(v);
	}

	public void setNewsPagerChangeListener() {
		// Added once, in onCreate; the listener tracks the current page and jumps from the copies
		// to the real items.
		newspager.addOnPageChangeListener(new NewsPagerWrapListener(this));
	}

	/**
	 * One page of the news pager. nativeAd stays null for ordinary news and marks an ad page once
	 * set.
	 */
	public class NewsItem {
		public String title;
		public String image;
		public String link;
		public NativeAd nativeAd = null;

		public NewsItem(String title, String image, String link) {
			this.title = title;
			this.image = image;
			this.link = link;
		}

		public void setFacebookNativeAd(NativeAd nativeAd) {
			this.nativeAd = nativeAd;
		}
	}



}
