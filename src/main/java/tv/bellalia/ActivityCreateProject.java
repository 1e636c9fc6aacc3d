package tv.bellalia;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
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

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.google.android.youtube.player.YouTubeIntents;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;

import java.io.File;
import java.util.ArrayList;

import np.dcc.protect.EntryPoint;

/**
 * Start screen: shows a swipeable news pager, which can include one Facebook native ad, and holds
 * the entry points for picking or capturing a video.
 */
public class ActivityCreateProject extends ActivityIAPBase {
	static final String TAG = "ActivityCreateProject";

	public TextView videoNumberView = null;
	public PackageInfo pInfo = null;

	public Uri videoUri = null;
	/**
	 * Request codes for the capture and pick intents; keep them distinct so their results can be
	 * told apart.
	 */
	static final int CAPTURE_VIDEO = 908;
	static final int PICK_VIDEO = 909;

	Button projectsButton = null;
	View newProject = null;

	NativeAd nativeAd;

	public ViewPager newspager;
	public ArrayList<NewsItem> news;
	public NewsPagerAdapter newsPagerAdapter;
	public TextView newsPagerNumber;
	public TextView newsPagerTitle;

	public FirebaseRemoteConfig mFirebaseRemoteConfig = null;;

	/**
	 * Each clickable news image carries its list index as its tag, set in instantiateItem. The
	 * index is parsed back and bounds-checked because the list can change after the page was
	 * built.
	 */
	private View.OnClickListener newsClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if (v.getTag() != null) {
				int i = Integer.parseInt("" + v.getTag());
				// Links matching none of the forms below (YouTube, "community", "outlink-" prefix)
				// do nothing on click.
				if (i >= 0 && i < news.size()) {
					Log.i(TAG, "news clicked: " + i + " - " + news.get(i).link);
					if (news.get(i).link.contains("www.youtube.com")) {
						// The video id is everything after the first '=', e.g. a link ending in
						// watch?v=abc12 gives abc12. Any parameters after the id stay attached.
						String videoId = news.get(i).link.substring(news.get(i).link.indexOf("=") + 1);
						// Falls back to the in-app web view when no YouTube app can resolve the
						// play intent.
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
    native public void onCreate(Bundle savedInstanceState);

	@Override
	native protected void onActivityResult(int requestCode, int resultCode, Intent data);

	@Override
	native public void onResume();

	@Override
	native public void onStart();

	public native void onBellaLiaButtonClick(View view);

	public native void onMomentsButtonClick(View view);

	public native void onComicButtonClick(View view);

	public native void onTimeLapseClick(View view);

	public native void onWhere123ButtonClick(View view);

	public native void onSelectPhotosClick(View view);

	public native void onHowToUseClick(View view);

	public native void onBackFrontClick(View view);

	@Override
	native public void onBackPressed();

	native private void prepareNews();

	native final void processNewsJson(String myResult, boolean doDownload);

	public native void chooseVideoButtonClick(View view);

	public native void captureVideoButtonClick(View view);

	public native void startVideoProcessing(Uri videoUri);

	public native void chooseImportFacebookClick(View view);

	public native void chooseImportInstagramClick(View view);

	/**
	 * Builds pages straight from news. getItemPosition returns POSITION_NONE, so
	 * notifyDataSetChanged rebuilds every page; inserting the ad relies on this.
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
			// news must be non-null before the adapter is attached to the pager.
			return news.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The key object returned by instantiateItem is the page view itself.
			return view.equals(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Not attached on inflate; the page is added to the container at the end of this
			// method.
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

			// Normal items get a clickable image tagged with their index. The ad item gets no
			// click listener here; the ad SDK handles its clicks through
			// registerViewForInteraction.
			if (news.get(position).nativeAd == null) {
				adcontainer.setVisibility(View.GONE);
				image.setTag(position);
				image.setOnClickListener(newsClickListener);
			} else {
				playbutton.setVisibility(View.GONE);
				// Reads from the activity's current nativeAd field, not the item's own; only the
				// call-to-action result is kept.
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

				// Inserted at index 0 so it is drawn beneath the container's other children.
				MediaView media = new MediaView(ActivityCreateProject.this);
				media.setLayoutParams(new LinearLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				adcontainer.addView(media, 0);

				// The whole page layout becomes the ad's clickable area.
				nativeAd.registerViewForInteraction(imageLayout, media);

				FrameLayout adChoicesContainer = (FrameLayout) imageLayout.findViewById(R.id.adchoice_container);
				// The layout may lack the AdChoices container; then no AdChoices view is added.
				if (adChoicesContainer != null) {
					AdChoicesView adChoicesView = new AdChoicesView(ActivityCreateProject.this, nativeAd);
					adChoicesContainer.addView(adChoicesView);
				}

			}

			container.addView(imageLayout, 0);
			return imageLayout;
		}

		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	}


	private native File getOutputMediaFile();

	public static native boolean isExternalStorageAvailable();

	public native void addShortcutToLauncher();

	public native void showFfmpegNotSupportedDialog();

	@Override
	public native void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults);

	final native void updateNewsPagerText(int position);

	public native void loadNativeAdIntoNews();

	private native void checkLatestVersion(String myResult);

	public native void showVersionChangeDialog(final boolean show);

	public native void setupFirebaseRemoteConfig();

	@Override
	public native void goToStore();

	@Override
	native public void onSettingsClick(View v);

	public native void setNewsPagerChangeListener();

	/**
	 * One pager entry. link selects the click action; a non-null nativeAd marks the ad slot.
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
