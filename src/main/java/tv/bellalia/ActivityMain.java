/*
 * Shows the frames of one project in a grid, lets the user pick, reorder and edit them, and turns
 * the picked frames into a video or GIF. Frames come from one of four sources chosen in onCreate:
 * a previous project, downloaded social images, copied photos, or frames extracted from a video.
 * Every editing handler changes imageFiles, imageSelecteds and numSelected together. It then saves
 * them to order.txt and select.txt in the project folder and refreshes both the grid and the
 * pager. The pager shows only the selected frames and can autoplay them on a Handler timer. The
 * speed seekbar's value feeds updateSpeed, and runTaskCombine hands the chosen settings to
 * TaskCombineFramesToMovie; static helpers store side data as serialized files and turn content
 * URIs into file paths.
 */
package tv.bellalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.squareup.picasso.Picasso;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Scanner;

import org.welnorel.android.FfmpegController;

import tv.bellalia.instagram.TaskDownloadSocialImages;
import tv.bellalia.model.VideoSection;
import tv.bellalia.model.VideoSelection;
import tv.bellalia.view.ToastCustomed;

/**
 * Rule the activity keeps: imageFiles and imageSelecteds are parallel lists, so every insert,
 * remove, reverse or paste changes both at the same index. numSelected must equal the number of
 * true flags, because the pager takes its page count from it.
 */
public class ActivityMain extends ActivityIAPBase{
	public static final String TAG="ActivityMain";
	
	public GridView gridview;
	public ImageView slideshow_preview;
	public Button slideshow_preview_stop;
	/**
	 * loadingContainer holds the progress UI of the background tasks. onStopTasks and
	 * showDialogExtractFrames hide it.
	 */
	public View slideshow_preview_loading_container, loadingContainer; 
	public View loadingStop;
	public ProgressBar loadingProgress; 
	public TextView loadingText;
	public TextView loadingProgressText, loadingProgressLoadingText;
	/**
	 * Typed as BaseAdapter because runTaskCombine also handles an
	 * ActivityMainSlideshow.ImageGridDynamicAdapter held here, whose item list it rebuilds.
	 */
	public BaseAdapter adapterGrid;
	public ImagePagerAdapter adapterPager;
	
	public ViewPager pager;
	
	public Dialog dialogCreateVideo;
	/**
	 * Frame files in display and render order, saved by file name to order.txt. It stays null
	 * until a loading task or readOrder fills it, which is why many handlers return early on null.
	 */
	public ArrayList<File> imageFiles;

	/**
	 * One flag per entry of imageFiles, at the same index. True entries make up the pager pages
	 * and the lines of select.txt.
	 */
	public ArrayList<Boolean> imageSelecteds=null;
	public int numSelected = 0;
	/**
	 * The value -1 means the count is stale. calculateNumTransition then recounts the selected
	 * frames whose name carries a transition tag, and every selection, rename or delete resets it
	 * to -1.
	 */
	public int numTransition = -1; // with transition : +2 sec
	
	/**
	 * Written to and read from texts.hashmap in the project folder by saveText and readText
	 * through Java serialization.
	 */
	public HashMap<String, String> texts = null;
	/**
	 * Loaded in onCreate from videos.hashmap. readVideos returns an empty map rather than null
	 * when the file is missing or unreadable.
	 */
	public HashMap<String, VideoSelection> videos = null;
	
	public SeekBar setVideoSpeed, setExtractSpeed;
	public SeekBar.OnSeekBarChangeListener setSpeedListener, setExtractSpeedListener;
	/**
	 * Progress value of the speed seekbar, which UtilsBellaLia maps to a per-frame duration.
	 * onCreate overwrites this default, and the transition actions can raise it to the transition
	 * minimum.
	 */
	public int speedCurrent = 80;
	
	/**
	 * Index of the frame that the single-frame action dialog acts on. It is set by a grid long
	 * click or by a cell's edit button, and the paint result in onActivityResult reuses it.
	 */
	public int long_click_position;
	/**
	 * The value -1 means nothing is cut; otherwise this is the index held for a paste. Delete and
	 * duplicate shift it so it keeps pointing at the same frame.
	 */
	public int cut_image_position = -1;
	
	/**
	 * Pager page that previewRunnable will show next; previewStart seeds it from the current page.
	 */
	private int previewCurrent = 0;
	
	/**
	 * Both controllers are read only by onStopTasks, which destroys their running process.
	 */
	public FfmpegController ffmpegExtract;
	public FfmpegController ffmpegCombine;
	public TaskCombineFramesToMovie taskCombineFramesToMovie = null;

	public Resources appResources;

	Button paste_before;
	Button paste_after;
	TextView create_video_duration;
	TextView create_slideshow_duration;
	
	ImageView preview_play=null;
	boolean isPreviewing=false;
	private Handler previewHandler;
	/**
	 * Autoplay step: it shows page previewCurrent, advances the counter, and posts itself again
	 * after one frame's duration. A duration string that parses to 0.5 gives a 500 ms delay.
	 */
	private Runnable previewRunnable = new Runnable() {

		@Override
		public void run() {
			// If nothing is selected or the counter has passed the last page, it jumps back to
			// page 0 without animation and stops. For example, with 3 selected frames it shows
			// pages 0, 1 and 2, and the fourth run rewinds.
			if(numSelected>0&&previewCurrent>=0&&previewCurrent<numSelected){
				pager.setCurrentItem(previewCurrent, true);
				previewCurrent++;
				String speed=UtilsBellaLia.mapVideoSpeedProgressToDuration(Global(),speedCurrent ,false, Global().secString, Global().secsString);
				previewHandler.postDelayed(this, (long)(UtilsBellaLia.parseFraction(speed) * 1000));
			}else{
				previewCurrent=0;
				pager.setCurrentItem(previewCurrent, false);
				previewStop();
			}
		}
	};
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Dropping the queued runnable stops autoplay while the activity is paused. Saving the
		// selection here keeps select.txt current even when no editing handler has written it
		// since the last click toggle.
		previewHandler.removeCallbacksAndMessages(null);
		saveSelects();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onBackPressed() {
	    finish();
	    // Called after finish so the slide-right animation replaces the default exit transition.
	    overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
	}
	/**
	 * When the slideshow preview is visible, back closes only the preview and the activity stays
	 * open.
	 */
	public void onBackClick(View v){
		if(slideshow_preview!=null&&slideshow_preview.getVisibility()==View.VISIBLE)
			stopSlideshowPreview(null);
		else
			super.onBackPressed();
	}
	/**
	 * Expects runTaskCombine to have created taskCombineFramesToMovie. Cancelling it and hiding
	 * all four preview views returns the screen to the frame grid.
	 */
	public void stopSlideshowPreview(View v){
		taskCombineFramesToMovie.cancel(true);
		findViewById(R.id.slideshow_preview_hint).setVisibility(View.GONE);
		slideshow_preview.setVisibility(View.GONE);
		slideshow_preview_stop.setVisibility(View.GONE);
		slideshow_preview_loading_container.setVisibility(View.GONE);
		removeAdViewTop();
	}
	/**
	 * Collects the create-video settings from the dialog, stores the title and subtitle, and
	 * starts a new combine task. isPreview keeps the dialog alive by hiding it and routes output
	 * to the preview image view.
	 */
	public void runTaskCombine(Dialog dialog, boolean isPreview, Global.SlideShowAnimation animation) {
		// Called first so the shared framerate and animation length match speedCurrent before the
		// task object is built.
		updateSpeed();
		// The square mode is 0 for none, 1 for fit and 2 for crop. Crop is checked last, so it
		// wins if both boxes are somehow checked, though their click listeners keep them
		// exclusive.
		int mode_square=0;
		
		CheckBox  checkbox_square_fit=(CheckBox) dialog.findViewById(R.id.checkbox_square_fit); 
		CheckBox  checkbox_square_crop=(CheckBox) dialog.findViewById(R.id.checkbox_square_crop); 
		if(checkbox_square_fit.isChecked())
			mode_square=1;
		if(checkbox_square_crop.isChecked())
			mode_square=2;

		trackEvent("square", "createVideo-square", "createVideo-square"+mode_square, 1L);
		
		// video_title and video_subtitle are nulled when the create dialog is dismissed. The empty
		// catch then keeps the previous Global values instead of failing.
		try{
			Global().video_title=video_title.getText().toString();
			Global().video_subtitle=video_subtitle.getText().toString();
		}catch (Exception e){
			
		}
		if(Global().video_title!=null)
			UtilsBellaLia.saveProjectTitle(Global(),Global().video_title);
		// the title renames the project folder: the frames are now in the renamed one
		for(int i=0;i<imageFiles.size();i++)
			imageFiles.set(i, new File(Global().tempProjectFolder, imageFiles.get(i).getName()));
		// A dynamic grid adapter keeps its own copy of the items, so it is cleared and refilled
		// with the rebased files.
		if(adapterGrid instanceof ActivityMainSlideshow.ImageGridDynamicAdapter){
			((ActivityMainSlideshow.ImageGridDynamicAdapter)adapterGrid).getItems().clear();
			((ActivityMainSlideshow.ImageGridDynamicAdapter)adapterGrid).add(imageFiles);
		}
		if(Global().video_subtitle!=null)
			UtilsBellaLia.setDirectedBy(this,Global().video_subtitle);
		
		// dismiss fires the dialog's dismiss listener, which nulls the speed, title and duration
		// fields. hide keeps them, so a preview can return to the same dialog.
		if(!isPreview)
			dialog.dismiss();
		else
			dialog.hide();
		
		taskCombineFramesToMovie = new TaskCombineFramesToMovie(this);
		
		// Every call to runTaskCombine in this class passes null, so for them the flag is false.
		if(animation!=null)
			Global().usingAnimationInSlideshow=true;
		else
			Global().usingAnimationInSlideshow=false;
		
		// Preview mode shows the preview image, stop button and loading overlay before the task
		// starts. The hint appears only when isBestBit is true.
		if(isPreview){
			slideshow_preview.setVisibility(View.VISIBLE);
			slideshow_preview_stop.setVisibility(View.VISIBLE);
			slideshow_preview_loading_container.setVisibility(View.VISIBLE);
			if(Global().isBestBit())
				findViewById(R.id.slideshow_preview_hint).setVisibility(View.VISIBLE);
			taskCombineFramesToMovie.setPreview(slideshow_preview, dialog);
		}
		
		taskCombineFramesToMovie.setSquare(mode_square);
		taskCombineFramesToMovie.setAnimation(animation);
		taskCombineFramesToMovie.execute();
	}
	
	public void onHelpClick(View view){
		trackEvent("help", "help-selectPictures", null);
		
		Intent intent =new Intent(this, ActivityWebView.class);
		// The help page address is the server URL from UtilsBellaLia plus a fixed path.
		intent.putExtra("url", UtilsBellaLia.getServerUrl(this)+"/help-select-pictures");
		startActivity(intent);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_main);
		// The bottom controls stay hidden in this screen.
		findViewById(R.id.bottom_controls).setVisibility(View.GONE);
		appResources=this.getResources();
		
	    // Keep screen on
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		// Done before readVideos because that read uses Global().tempProjectFolder.
		UtilsBellaLia.applicationInit(this);
		
		videos=readVideos(Global());
		
		slideshow_preview = (ImageView) findViewById(R.id.slideshow_preview); 
		slideshow_preview_stop = (Button) findViewById(R.id.slideshow_preview_stop);
		slideshow_preview_loading_container = findViewById(R.id.slideshow_preview_loading_container);
		loadingContainer = findViewById(R.id.loading_container);
		loadingStop = findViewById(R.id.loading_stop_tasks);
		loadingProgress=(ProgressBar) findViewById(R.id.loading_progress);
		loadingText=(TextView) findViewById(R.id.loading_text);
		loadingProgressText=(TextView) findViewById(R.id.loading_progress_text);
		loadingProgressLoadingText=(TextView) findViewById(R.id.loading_progress_loading_text);
		
		// The stop button, progress bar and loading text start hidden; the chosen loading path
		// below decides what to show.
		loadingStop.setVisibility(View.GONE);
		loadingProgress.setVisibility(View.GONE);
		loadingText.setVisibility(View.GONE);
		
		gridview = (GridView) findViewById(R.id.gridview);
		
		adapterGrid = new ImageGridAdapter();
		gridview.setAdapter(adapterGrid);
		
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
        	@Override
        	public void onItemClick(AdapterView<?> parent, View v, final int position, long id) {
        		// Clicks that arrive before a loading task has filled the selection list are
        		// ignored.
        		if(imageSelecteds==null)
        			return;
				// The flag is toggled and the clicked cell's mask is updated in place instead of
				// rebinding the grid. numSelected moves by one in the same direction, so it stays
				// equal to the count of true flags.
				imageSelecteds.set(position, (Boolean) !imageSelecteds.get(position));
				if(imageSelecteds.get(position)){
					((RelativeLayout) v).findViewById(R.id.selected_mask).setVisibility(View.VISIBLE);
					numSelected++;
				}
				else{
					((RelativeLayout) v).findViewById(R.id.selected_mask).setVisibility(View.GONE);
					numSelected--;
				}
				numTransition = -1;
				
				setSelectAtLeastOneFrameHint();
				// The pager's page count is numSelected, so it must be told after every toggle.
				adapterPager.notifyDataSetChanged();
			}
		});
        gridview.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener(){

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v,
					int position, long id) {
				Log.v("long clicked","pos: " + position);
				// Returning true consumes the long click, so the plain click listener does not
				// also toggle the frame.
				long_click_position=position;
				showDialogEditSinglePhoto();
				
				return true;
			}
        	
        });
        
        pager = (ViewPager) findViewById(R.id.pager);
        adapterPager = new ImagePagerAdapter();
		pager.setAdapter(adapterPager);
		pager.setCurrentItem(0);
		pager.setPageTransformer(true, new PreviewPageTransformer());
		
		select_frame_hint=findViewById(R.id.select_frame_hint);
		preview_window_hint=findViewById(R.id.preview_window_hint);
		
		
		// Intent extras are checked in a fixed order: previous_project_uri, then the social URLs,
		// then the added image paths. If none is present, the extraction dialog asks for settings
		// before frames are taken from the uri extra.
		ArrayList<String> addedImages= getIntent().getStringArrayListExtra("social-image");
		ArrayList<String> socialUrls=getIntent().getStringArrayListExtra(("social-image-urls"));
		ArrayList<String> videoUrls=getIntent().getStringArrayListExtra(("social-video-urls"));
		// Both branches set 75, replacing the field's initial 80.
		if(Global().isBestBit())
			speedCurrent=75;
		else
			speedCurrent=75;
		Uri uri=(Uri)getIntent().getParcelableExtra("previous_project_uri");
		if(uri!=null){
			TaskExtractFrames extract = new TaskExtractFrames(this);
			extract.execute(null, uri);
		}else if(socialUrls!=null){
			loadingStop.setVisibility(View.GONE);
			TaskDownloadSocialImages downloadSocialTask = new TaskDownloadSocialImages(this,socialUrls,videoUrls);
			downloadSocialTask.execute();
		}else if(addedImages!=null){
			TaskCopyPhotosToProject copyTask = new TaskCopyPhotosToProject(this);
			copyTask.execute(addedImages);
		}else{
			loadingStop.setVisibility(View.VISIBLE);
			showDialogExtractFrames();
		}
		
		// Created after the loading task starts. onPause, previewStart and previewStop all use it
		// without a null check.
		previewHandler = new Handler();
		popupDialogNewFeaturePaintPhoto();
	}
	
	/**
	 * Opens the action menu for the frame at long_click_position. Every Button or ImageButton in
	 * the layout runs onActionSingleFrameClick with its own tag and then closes the menu.
	 */
	protected void showDialogEditSinglePhoto() {
		Dialog dialog = new Dialog(this, R.style.DialogLongClickFrame);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
		LayoutInflater layoutInflater = dialog.getLayoutInflater();
		View child = layoutInflater.inflate(R.layout.dialog_action_single_frame, null);
		dialog.setContentView(child);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		
		 Window window = dialog.getWindow();
		 WindowManager.LayoutParams wlp = window.getAttributes();

		 // Clearing the dim flag keeps the grid behind the menu fully visible.
		 wlp.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
		 window.setAttributes(wlp);
		// slightly transparent
		WindowManager.LayoutParams params = window.getAttributes();
		 params.alpha = 0.97f;
		//  Puts the layout
		 dialog.show();
		 
		paste_before=(Button) child.findViewById(R.id.paste_before);
		paste_after=(Button) child.findViewById(R.id.paste_after);
		// Paste is possible only after a Cut, which sets cut_image_position to 0 or more.
		paste_before.setEnabled(false);
		paste_after.setEnabled(false);
		if(cut_image_position>=0){
			paste_before.setEnabled(true);
			paste_after.setEnabled(true);
		}		
		ViewGroup viewgroup = (ViewGroup) child;
		setActionSingleFrameButtonsClickListeners(dialog, viewgroup);
		
		trackEvent("selectPictures", "selectPictures-editphoto", null, 1L);
		
		return;
	}
	/**
	 * Removes any queued step first so two autoplay loops never run at once. The first step runs
	 * at once from the current page, and the later steps are posted by the runnable itself.
	 */
	public void previewStart(){
		previewHandler.removeCallbacksAndMessages(null);
		previewCurrent=pager.getCurrentItem();
		previewRunnable.run();
		isPreviewing=true;
		preview_play.setImageResource(R.drawable.pause2);
	}
	/**
	 * preview_play is looked up lazily because the runnable can call this before onPreviewClick
	 * has found the view.
	 */
	public void previewStop(){
		if(preview_play==null)
			preview_play=(ImageView) findViewById(R.id.preview_play);
		previewHandler.removeCallbacksAndMessages(null);
		isPreviewing=false;
		preview_play.setImageResource(R.drawable.play2);
	}
	public View select_frame_hint;
	public View preview_window_hint;
	/**
	 * Both hints show exactly when no frame is selected, which is also when the pager has no
	 * pages.
	 */
	public void setSelectAtLeastOneFrameHint(){
		if(numSelected>0){
			select_frame_hint.setVisibility(View.GONE);
			preview_window_hint.setVisibility(View.GONE);
		}else{
			select_frame_hint.setVisibility(View.VISIBLE);
			preview_window_hint.setVisibility(View.VISIBLE);
		}
	}
	public void onPreviewClick(View view){
		if(preview_play==null)
			preview_play=(ImageView) findViewById(R.id.preview_play);
		
		setSelectAtLeastOneFrameHint();
		// With no selected frames there is nothing to play, so only the hint update above takes
		// effect.
		if(numSelected==0)
			return;
		if(!isPreviewing){
			previewStart();
		}else{
			previewStop();
		}
		
	}
	/**
	 * Rewinds the pager to its first page and stops autoplay. It does nothing when nothing is
	 * selected.
	 */
	public void onPreviewResetClick(View view){
		if(numSelected==0)
			return;
		previewCurrent=0;
		pager.setCurrentItem(0, true);
		previewStop();
	}
	/**
	 * Cross-fade between pages. The translation cancels the pager's own slide, so both pages stay
	 * in place and only their alpha changes. At position 0.25 the outgoing page has alpha 0.75 and
	 * moves by -0.25 of its width, which offsets its 0.25 shift to the right.
	 */
	public class PreviewPageTransformer implements ViewPager.PageTransformer {

		@Override
		public void transformPage(View view, float position) {
			int pageWidth = view.getWidth();
			if (position < -1) { // [-Infinity,-1)
				// This page is way off-screen to the left.
				view.setAlpha(0f);
			}else if(position <= 0){
				view.setAlpha(position + 1);
				view.setTranslationX(pageWidth * -position);
				view.setScaleX(1f);
				view.setScaleY(1f);
			}else if (position <= 1) { // (0,1]
				// This page is sliding out to the right
				view.setAlpha(1 - position);
				view.setTranslationX(pageWidth * -position);
				view.setScaleX(1f);
				view.setScaleY(1f);
			} else { // (1,+Infinity]
				// This page is way off-screen to the right.
				view.setAlpha(0f);
			}
		}
	}
	/**
	 * Pages show only the selected frames. Page position p maps to the file index of the (p+1)-th
	 * true flag, so the pager is a filtered view of imageFiles.
	 */
	public class ImagePagerAdapter extends PagerAdapter{
		private LayoutInflater inflater = getLayoutInflater();

		ImagePagerAdapter() {
		}

		@Override
		public int getCount() {
			return numSelected;
		}

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View imageLayout = inflater.inflate(R.layout.item_pager_image, view, false);
			TextView frame_number=(TextView) imageLayout.findViewById(R.id.frame_number);
			TextView pager_number=(TextView) imageLayout.findViewById(R.id.pager_number);
			ImageView imageView=(ImageView) imageLayout.findViewById(R.id.image);
			
			final ProgressBar spinner = (ProgressBar) imageLayout.findViewById(R.id.loading_pager_image);
			
			// find the file index of the position-th selected frame
			int index=0,j=-1;
			// Example: with flags [F, T, F, T], position 1 counts j=0 at index 1 and j=1 at index
			// 3, then stops with index 3.
			for (index = 0; index < imageFiles.size(); index++) {
				if (imageSelecteds.get(index)) {
					j++;
					if (j == position)
						break;
				}
			}
			// If the loop runs off the end, index becomes j, the number of selected frames minus
			// one. A j of -1, meaning nothing is selected, skips the image and labels.
			if(index>=imageFiles.size())
				index=j;
			if(index!=-1){
				imageLoader.displayImage("file://" + imageFiles.get(index).getAbsolutePath(), imageView,
						imageloaderOptions, new SimpleImageLoadingListener() {
							@Override
							public void onLoadingStarted(String imageUri, View view) {
								spinner.setVisibility(View.VISIBLE);
							}

							@Override
							public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
								ToastCustomed.makeText(ActivityMain.this, "Image loading error", Toast.LENGTH_SHORT).show();
								spinner.setVisibility(View.GONE);
							}

							@Override
							public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
								spinner.setVisibility(View.GONE);
							}
						});
				// frame_number shows the 1-based file index, for example 4 for index 3, and
				// pager_number shows "page/total". Both tags hold the 0-based file index that
				// previewSyncListener scrolls the grid to.
				frame_number.setText(""+(index+1));
				pager_number.setText((position+1)+"/"+numSelected);
				frame_number.setTag(""+index);
				pager_number.setTag(""+index);
				frame_number.setOnClickListener(previewSyncListener);
				pager_number.setOnClickListener(previewSyncListener);
			}
			view.addView(imageLayout, 0);

			return imageLayout;
		}
		
		@Override
		public void destroyItem(ViewGroup collection, int position, Object view) {
			collection.removeView((View) view);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view.equals(object);
		}

		/**
		 * No pager state is saved or restored; the pages are rebuilt from the lists.
		 */
		@Override
		public void restoreState(Parcelable state, ClassLoader loader) {
		}

		@Override
		public Parcelable saveState() {
			return null;
		}

		/**
		 * POSITION_NONE makes notifyDataSetChanged rebuild every page, so selection, order and
		 * rotation changes show at once.
		 */
		@Override
		public int getItemPosition(Object object){
			return POSITION_NONE;
		}
	}
	/**
	 * Scrolls the grid to the file index stored as a string tag on the tapped label.
	 */
	private View.OnClickListener previewSyncListener=new View.OnClickListener(){

		@Override
		public void onClick(View v) {
			if(v.getTag()==null)
				return;
			int pos=Integer.parseInt(""+v.getTag());
			gridview.smoothScrollToPosition(pos);
		}
		
	};
	
	/**
	 * Caches a grid cell's child views so getView looks them up only when it inflates a new cell.
	 */
	static class GridViewHolder {
		ImageView imageView;
		TextView frameNumber;
		// when clicked, show this view
		View selected_mask;
		View transition;
		View edit;
		View video_mask;
		View text_on_photo;
	}
	/**
	 * Grid over all frames, selected or not. Cell position equals the index in imageFiles.
	 */
	public class ImageGridAdapter extends BaseAdapter{

		@Override
		public int getCount() {
			if(imageFiles==null)
				return 0;
			return imageFiles.size();
		}

		@Override
		public Object getItem(int position) {
			if(imageFiles==null)
				return null;
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View rowViewImage;
			GridViewHolder holder;
			if(convertView==null){
				holder = new GridViewHolder();
				rowViewImage = getLayoutInflater().inflate(R.layout.item_grid_image, parent, false);
				holder.imageView = (ImageView) rowViewImage.findViewById(R.id.image);
				holder.frameNumber = (TextView) rowViewImage.findViewById(R.id.frame_number);
				holder.selected_mask = rowViewImage.findViewById(R.id.selected_mask);
				holder.transition = rowViewImage.findViewById(R.id.frame_transition);
				holder.edit = rowViewImage.findViewById(R.id.frame_edit);
				holder.video_mask = rowViewImage.findViewById(R.id.video_mask);
				holder.text_on_photo = rowViewImage.findViewById(R.id.text_on_photo);
				// Attached once per inflated cell. It reads the position from the tag set on every
				// bind, so a recycled cell acts on the row it currently shows.
				holder.edit.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Integer index=(Integer) v.getTag();
						long_click_position = index;
						showDialogEditSinglePhoto();
					}
				});
				rowViewImage.setTag(holder);
			} else {
				rowViewImage = convertView;
				holder = (GridViewHolder) convertView.getTag();
			}
			
			Picasso.with(ActivityMain.this)
					.load(imageFiles.get(position))
					.into(holder.imageView);
			
			// The size check covers a selection list that is shorter than the file list, for
			// example right after readOrder has refilled only imageFiles.
			if(imageSelecteds!=null)
				if(imageSelecteds.size()>position&&imageSelecteds.get(position))
					holder.selected_mask.setVisibility(View.VISIBLE);
				else
					holder.selected_mask.setVisibility(View.GONE);
			// A file name ending in ".mp4.jpg" marks the thumbnail of an embedded video, and a "^"
			// anywhere in the name marks a transition tag.
			if(imageFiles.get(position).getName().endsWith(".mp4.jpg"))
				holder.video_mask.setVisibility(View.VISIBLE);
			else
				holder.video_mask.setVisibility(View.GONE);
			if(imageFiles.get(position).getName().contains("^"))
				holder.transition.setVisibility(View.VISIBLE);
			else
				holder.transition.setVisibility(View.GONE);
			
			holder.frameNumber.setText(""+(position+1));
			// The text-on-photo badge is always hidden in this grid.
			holder.text_on_photo.setVisibility(View.GONE);
			holder.edit.setTag(Integer.valueOf(position));

			return rowViewImage;
		}
		
	};
	
	/**
	 * The preference is set to true before the dialog shows, so the notice appears once per
	 * install even if it is never tapped.
	 */
	public void popupDialogNewFeaturePaintPhoto() {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(this);
		Boolean hasPopupDialogNewFeaturePaintPhoto = sharedPref.getBoolean("hasPopupDialogNewFeaturePaintPhoto", false);
		if(!hasPopupDialogNewFeaturePaintPhoto){

			UtilsBellaLia.setPreference(this, "hasPopupDialogNewFeaturePaintPhoto", true);
			final Dialog dialog = new Dialog(this,R.style.DialogCreateVideo);
			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			dialog.setContentView(R.layout.dialog_new_paint_feature);
			dialog.setCanceledOnTouchOutside(true);
			dialog.setCancelable(true);
			Button startPaint=(Button) dialog.findViewById(R.id.new_feature_paint_button);
			startPaint.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			
			dialog.show();
		}
	}
	/**
	 * Dispatches on the tapped button's tag, which must equal one of the compared string
	 * resources. Tags matching none of them do nothing.
	 */
	public void onActionSingleFrameClick(View view) {
		String tag = (String) view.getTag();
		
		if (appResources.getString(R.string.paint_image).equals(tag)) {
			if(imageFiles==null||imageSelecteds==null)
				return;
			// Painting needs hasDrawOnPhotos or hasPro; otherwise an upgrade dialog opens. The
			// result comes back to onActivityResult under request code 360.
			if(!Global().hasDrawOnPhotos&&!Global().hasPro){
				popDialogForUpgrade(true);
				return;
			}
			File dstFile = imageFiles.get(long_click_position);
			Intent intent= new Intent(this, ActivityPaint.class);
			intent.putExtra("MARK_INTENT_PAINT_PHOTO",dstFile.getAbsolutePath());
			trackEvent("selectPictures", "selectPictures-paint", null);
			startActivityForResult(intent,360);
			overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
		}else if(appResources.getString(R.string.delete_image).equals(tag)){
			if(imageFiles==null||imageSelecteds==null)
				return;
			// The file is deleted from disk before both list entries are removed. numSelected
			// drops only if the removed frame was selected.
			File dstFile = imageFiles.get(long_click_position);
			dstFile.delete();
			if(imageSelecteds.get(long_click_position))
				numSelected--;
			imageFiles.remove(long_click_position);
			imageSelecteds.remove(long_click_position);
			numTransition = -1;
			
			saveOrder();
			saveSelects();
			
			// Keeps the cut pointing at the same frame. With a cut at 5, deleting 2 moves it to 4,
			// deleting 5 clears it, and deleting 7 leaves it at 5.
			if(cut_image_position>=0){
				if(long_click_position==cut_image_position){
					cut_image_position = -1;
				}else if(long_click_position>cut_image_position){
					// not changed
				}else{
					cut_image_position = cut_image_position - 1;
				}
			}
			
			adapterGrid.notifyDataSetChanged();
			adapterPager.notifyDataSetChanged();
		}else if(appResources.getString(R.string.duplicate_image).equals(tag)){
			// The duplicate is inserted unselected right after its source, and both lists get the
			// new entry at the same index. A null return from duplicateImageInProject leaves the
			// project unchanged and shows a toast.
			saveSelects();
			File dstFile = imageFiles.get(long_click_position);
			File duplicatedFile = UtilsBellaLia.duplicateImageInProject(dstFile,Global().tempProjectFolder);
			if(duplicatedFile==null){
				ToastCustomed.makeText(this,appResources.getString(R.string.duplicate_image_failed),Toast.LENGTH_SHORT).show();
			}else{
				if(imageFiles==null||imageSelecteds==null)
					return;
				
				imageFiles.add(long_click_position+1, duplicatedFile);
				imageSelecteds.add(long_click_position+1, false);
				
				saveOrder();
				saveSelects();
				
				adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();
				
				// Only an insert before the cut frame shifts it. With a cut at 5, duplicating
				// index 2 inserts at 3, so the cut moves to 6.
				if(cut_image_position>=0){
					if(long_click_position==cut_image_position){
						// not changed
					}else if(long_click_position>cut_image_position){
						// not changed
					}else{
						cut_image_position = cut_image_position + 1;
					}
				}
			}
		}else if(appResources.getString(R.string.cut_image).equals(tag)){
			// Cut only records the index; nothing moves until a paste.
			cut_image_position = long_click_position;
		}else if(appResources.getString(R.string.paste_before).equals(tag)){
			// With no cut, or a paste onto the cut frame itself, paste does nothing.
			if(cut_image_position==-1)
				return;
			if(cut_image_position==long_click_position)
				return;
			// updatePaste receives both lists, the cut index and the target index, and moves the
			// cut frame to the target position.
			UtilsBellaLia.updatePaste(imageFiles,imageSelecteds,cut_image_position,long_click_position);
			
			saveOrder();
			saveSelects();
			
			adapterGrid.notifyDataSetChanged();
			adapterPager.notifyDataSetChanged();
			
			cut_image_position = -1;
		}else if(appResources.getString(R.string.paste_after).equals(tag)){
			if(cut_image_position==-1)
				return;
			if(cut_image_position==long_click_position)
				return;
			try{
				// The target is one past the clicked frame. An IndexOutOfBoundsException shows a
				// toast and leaves the order files unwritten, and the cut is cleared in both
				// cases.
				UtilsBellaLia.updatePaste(imageFiles,imageSelecteds,cut_image_position,long_click_position+1);
				
				saveOrder();
				saveSelects();
				
				adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();
			}catch(IndexOutOfBoundsException e){
				ToastCustomed.makeText(this,appResources.getString(R.string.paste_fail),Toast.LENGTH_SHORT).show();
			}
			
			cut_image_position = -1;
		}else if(appResources.getString(R.string.save_image_to_gallery).equals(tag)){
			UtilsBellaLia.saveImageToGallery(this,imageFiles.get(long_click_position));
		}else if(appResources.getString(R.string.fade_out).equals(tag)){
			// Replaces any old ^...^ tag with the button's tag text before ".jpg". For a button
			// tag T, "f3^old^.jpg" becomes "f3.jpg" and then "f3^T^.jpg".
			String fileName = imageFiles.get(long_click_position).getName();
			if(fileName.contains("^"))
				fileName=fileName.substring(0, fileName.indexOf("^"))+fileName.substring(fileName.lastIndexOf("^")+1);
			fileName=fileName.replace(".jpg", "^"+tag+"^.jpg");
			File newFile = new File(imageFiles.get(long_click_position).getParentFile(),fileName);
			// The list and the order files change only if the rename on disk succeeds. The
			// transition count is marked stale either way.
			if(imageFiles.get(long_click_position).renameTo(newFile)){
				imageFiles.set(long_click_position, newFile);
				saveOrder();
				saveSelects();
				adapterGrid.notifyDataSetChanged();
			}
			numTransition = -1;
			ToastCustomed.makeText(this,appResources.getString(R.string.use_frame_transition_warning),Toast.LENGTH_LONG).show();
			// A transition frame needs at least the minimum speed progress, so a lower
			// speedCurrent is raised to it.
			if(speedCurrent<UtilsBellaLia.getFrameTransitionMinProgress()){
				speedCurrent = UtilsBellaLia.getFrameTransitionMinProgress();
			}
		}
		else if(appResources.getString(R.string.clear_transition).equals(tag)){
			// remove the transition text in the file name
			String fileName = imageFiles.get(long_click_position).getName();
			// Removes everything from the first "^" to the last one: "f3^T^.jpg" becomes "f3.jpg".
			// Names without "^" are left alone.
			if(fileName.contains("^")){
				// replace the string between ^^ to ""
				fileName = fileName.substring(0, fileName.indexOf("^"))+fileName.substring(fileName.lastIndexOf("^")+1);
				File newFile = new File(imageFiles.get(long_click_position).getParentFile(),fileName);
				if(imageFiles.get(long_click_position).renameTo(newFile)){
					imageFiles.set(long_click_position, newFile);
					saveOrder();
					saveSelects();
					adapterGrid.notifyDataSetChanged();
				}
				numTransition = -1;
			}
		}
		else if(appResources.getString(R.string.rotate_left).equals(tag)){
			// The image is decoded with a size bound, rotated 90 degrees left, and written to a
			// new file with "-left" inserted before ".jpg". The original is deleted only after the
			// new file is saved.
			Bitmap oBitmap = UtilsBellaLia.scaleImageToBitmap(imageFiles.get(long_click_position),1800000);
			if(oBitmap==null){
				ToastCustomed.makeText(this,appResources.getString(R.string.rotate_failed),Toast.LENGTH_SHORT).show();
				return;
			}
			Bitmap rotatedBmp = UtilsBellaLia.rotateBitmap(oBitmap, -90);
			if(rotatedBmp==null){
				ToastCustomed.makeText(this,appResources.getString(R.string.rotate_failed),Toast.LENGTH_SHORT).show();
				return;
			}
			File dstFile=new File(Global().tempProjectFolder, imageFiles.get(long_click_position).getName().replace(".jpg", "-left.jpg"));
			try {
				UtilsBellaLia.saveBitmapToFile(rotatedBmp, dstFile);
				if(!oBitmap.isRecycled())
					oBitmap.recycle();
				if(!rotatedBmp.isRecycled())
					rotatedBmp.recycle();
				imageFiles.get(long_click_position).delete();
				imageFiles.set(long_click_position, dstFile);

				saveOrder();
				saveSelects();
				
				adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else if(appResources.getString(R.string.rotate_right).equals(tag)){
			// Same steps as rotate left, with a +90 degree turn.
			File  file= imageFiles.get(long_click_position);
			Bitmap oBitmap = UtilsBellaLia.scaleImageToBitmap(file
					,1800000);
			if(oBitmap==null){
				ToastCustomed.makeText(this,appResources.getString(R.string.rotate_failed),Toast.LENGTH_SHORT).show();
				return;
			}
			Bitmap rotatedBmp = UtilsBellaLia.rotateBitmap(oBitmap, 90);
			if(rotatedBmp==null){
				ToastCustomed.makeText(this,appResources.getString(R.string.rotate_failed),Toast.LENGTH_SHORT).show();
				return;
			}
			File dstFile=new File(Global().tempProjectFolder, imageFiles.get(long_click_position).getName().replace(".jpg", "-left.jpg"));
			try {
				UtilsBellaLia.saveBitmapToFile(rotatedBmp, dstFile);
				if(!oBitmap.isRecycled())
					oBitmap.recycle();
				if(!rotatedBmp.isRecycled())
					rotatedBmp.recycle();
				file.delete();
				imageFiles.set(long_click_position, dstFile);
				
				saveOrder();
				saveSelects();
				
				adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Walks the whole view tree depth first. Every Button or ImageButton, at any depth, runs
	 * onActionSingleFrameClick with itself and then closes the dialog.
	 */
	public void setActionSingleFrameButtonsClickListeners(final Dialog d, ViewGroup view){
		for(int i = 0;i<view.getChildCount();i++){
			View child = view.getChildAt(i);
			if(child instanceof Button||child instanceof ImageButton) 
				child.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View btn_view) {
						onActionSingleFrameClick(btn_view);
						d.dismiss();
					}

				});
			if(child instanceof ViewGroup)
				setActionSingleFrameButtonsClickListeners(d, (ViewGroup) child);
		}
	}
	
	/**
	 * The button tag is parsed as an int: 0 selects none, 1 all, 2 every other frame and 3 every
	 * third, always starting at index 0. With 7 frames and tag 3, indices 0, 3 and 6 are picked
	 * and numSelected becomes 3.
	 */
	public void onSelectFramesIntervalClick(View view){
		if(imageSelecteds==null)
			return;
		
		int interval = Integer.parseInt((String) view.getTag());
		// Clears every flag and the counter first, so each case counts from zero and an unknown
		// tag leaves nothing selected.
		numSelected = 0;
		numTransition = -1;
		for(int i=0;i<imageSelecteds.size();i++)
			imageSelecteds.set(i, false);
		switch (interval) {
		case 0:
			// 0 nothing is selected
			numSelected = 0;
			for(int i=0;i<imageSelecteds.size();i++)
				imageSelecteds.set(i, false);
			break;
		case 1:
			// 1 everything is selected
			for(int i=0;i<imageSelecteds.size();i++){
				imageSelecteds.set(i, true);
				numSelected++;
			}
			break;
		case 2:
			// 2 every other is selected
			for(int i=0;i<imageSelecteds.size();i+=2){
				imageSelecteds.set(i, true);
				numSelected++;
			}
			break;
		case 3:
			// 3 every 3rd is selected
			for(int i=0;i<imageSelecteds.size();i+=3){
				imageSelecteds.set(i, true);
				numSelected++;
			}
			break;
		default:
			break;
		}
		setSelectAtLeastOneFrameHint();
		adapterGrid.notifyDataSetChanged();
		adapterPager.notifyDataSetChanged();
	}
	
	/**
	 * Same tree walk as for the single-frame menu, but only Button children get the listener; an
	 * ImageButton is not a Button.
	 */
	public void setSelectFramesButtonsClickListeners(final Dialog d, ViewGroup view){
		for(int i = 0;i<view.getChildCount();i++){
			View child = view.getChildAt(i);
			if(child instanceof Button) 
				child.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View btn_view) {
						onSelectFramesIntervalClick(btn_view);
						d.dismiss();
					}

				});
			if(child instanceof ViewGroup)
				setSelectFramesButtonsClickListeners(d, (ViewGroup) child);
		}
	}
	
	public void showDialogSelectFrames(View view){
				Dialog dialog = new Dialog(this);
				dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
				
				LayoutInflater layoutInflater = dialog.getLayoutInflater();
				View child = layoutInflater.inflate(R.layout.dialog_select_frames, null);
				dialog.setContentView(child);
				dialog.setCanceledOnTouchOutside(true);
				dialog.setCancelable(true);
				//  Puts the layout
				 dialog.show();
				
				ViewGroup viewgroup = (ViewGroup) child;
				setSelectFramesButtonsClickListeners(dialog, viewgroup);
				return;
	}
	/**
	 * Two choices: photos from the device, or new time-lapse shots. Each handler closes the dialog
	 * after starting its activity.
	 */
	public void showDialogAddPhotos(View view){
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		LayoutInflater layoutInflater = dialog.getLayoutInflater();
		View child = layoutInflater.inflate(R.layout.dialog_add_photos, null);
		dialog.setContentView(child);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		//  Puts the layout
		dialog.show();
		
		Button add_local_photos = (Button) child.findViewById(R.id.add_local_photos);
		add_local_photos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				addMorePhotos(view);
				dialog.dismiss();
			}
		});
		
		Button add_timelapse_photos = (Button) child.findViewById(R.id.add_timelapse_photos);
		add_timelapse_photos.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				addMorePhotosTimeLapse(view);
				dialog.dismiss();
			}
		});
	}
	
	/**
	 * Allowed for Pro users or while free adding is allowed; otherwise it opens the upgrade
	 * dialog. It also stops when the camera permission request returns false. The last frame and
	 * the frame count go to the time-lapse screen, and the result returns under 3885.
	 */
	public void addMorePhotosTimeLapse(View view){
		if(Global().hasPro || UtilsBellaLia.getUseAddingForFree(ActivityMain.this) ) {
			
		}else{
			popDialogForUpgrade();
			trackEvent("selectPictures", "selectPictures-addMore", "selectPictures-addMorePhotosTimeLapse-NO");
			return;
		}
		if(!requestPermissionCameraIfNeeded())
			return;
		Intent intent =new Intent(this, ActivityTimeLapse.class);
		intent.putExtra("MARK_INTENT_ADD_PHOTOS","MARK_INTENT_ADD_PHOTOS");
		if(imageFiles!=null && imageFiles.size()>0){
			intent.putExtra("last_frame",imageFiles.get(imageFiles.size()-1));
			intent.putExtra("frames_length",imageFiles.size());
		}
		trackEvent("selectPictures", "selectPictures-addMore", "selectPictures-addMorePhotosTimeLapse-YES");
		startActivityForResult(intent,3885);
		overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
	}
	
	/**
	 * Same gate as the time-lapse path, without the camera check. The photo picker's result
	 * returns under 3887.
	 */
	public void addMorePhotos(View view){
		if(Global().hasPro || UtilsBellaLia.getUseAddingForFree(ActivityMain.this) ) {
			
		}else{
			popDialogForUpgrade();
			trackEvent("selectPictures", "selectPictures-addMore", "selectPictures-addMorePhotos-NO");
			return;
		}
		Intent intent =new Intent(this, ActivitySelectPhotos.class);
		intent.putExtra("MARK_INTENT_ADD_PHOTOS","MARK_INTENT_ADD_PHOTOS");
		trackEvent("selectPictures", "selectPictures-addMore", "selectPictures-addMorePhotos-YES");
		startActivityForResult(intent,3887);
		overridePendingTransition(R.anim.push_up_in,R.anim.push_up_out);
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Codes 3887 and 3886 copy the returned paths into the project through
		// TaskCopyPhotosToProject, with the second constructor argument true, unlike the call in
		// onCreate.
		if((requestCode==3887||requestCode==3886)
			&&resultCode==RESULT_OK){
			
			ArrayList<String> addedimages= data.getStringArrayListExtra("social-image");
			Log.i(TAG,"addedimages result");
			if(addedimages!=null)
				Log.i(TAG,"addedimages size: "+addedimages.size());
			TaskCopyPhotosToProject copyTask = new TaskCopyPhotosToProject(this,true);
			copyTask.execute(addedimages);
		}
		// Time-lapse frames are added as given, unselected, at the end of the list. An empty or
		// missing list changes nothing.
		if(requestCode==3885&&resultCode==RESULT_OK){
			
			ArrayList<String> addedimages= data.getStringArrayListExtra("social-image");
			Log.i(TAG,"addedimages result");
			if(addedimages!=null&&addedimages.size()>0){
				Log.i(TAG,"addedimages size: "+addedimages.size());
				// If the list was lost, it is first rebuilt from order.txt. An empty list is the
				// fallback when that file is missing too.
				if(imageFiles == null){
					readOrder();
					if(imageFiles == null)
						imageFiles = new ArrayList<File>();
				}
				if(imageSelecteds == null){
					imageSelecteds = new ArrayList<Boolean>();
				}
				for(String addedFile:addedimages){
					imageFiles.add(new File(addedFile));
					imageSelecteds.add(false);
				}
				
				saveOrder();
				saveSelects();
				
				adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();				
			}
		}
		// A painted frame is inserted right after the frame at long_click_position. Without
		// overwrite it is an extra unselected frame.
		if(requestCode == 360 && resultCode==RESULT_OK ){
			
			String paintedFilePath= data.getStringExtra("MARK_INTENT_PAINT_PHOTO");
			Log.i(TAG, "paintedFilePath: "+paintedFilePath);
			if(paintedFilePath != null){
				if(imageFiles == null){
					readOrder();
					if(imageFiles == null)
						imageFiles = new ArrayList<File>();
				}
				if(imageSelecteds == null){
					imageSelecteds = new ArrayList<Boolean>();
				}
				// overwrite or not
				boolean overwrite = data.getBooleanExtra("MARK_INTENT_PAINT_PHOTO_OVERWRITE", false);
				File paintFile = new File(paintedFilePath);
				
				// refresh the cached image
				Picasso.with(this)
				.invalidate(paintFile);
				
				if(!overwrite){ // add
					imageFiles.add(long_click_position+1, paintFile);
					imageSelecteds.add(long_click_position+1, false);
					
					saveOrder();
					saveSelects();
				
				}else{ // replace
					// Overwrite inserts the painted file after the original with the original's
					// flag, then deletes and removes the original. With long_click_position 4, the
					// painted frame lands at 5 and then shifts back to 4.
					imageFiles.add(long_click_position+1, paintFile);
					imageSelecteds.add(long_click_position+1, imageSelecteds.get(long_click_position));
					imageFiles.get(long_click_position).delete();
					imageFiles.remove(long_click_position);
					imageSelecteds.remove(long_click_position);
					
					saveOrder();
					saveSelects();
				}
				
				adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();		
			}
		}
		// The base class gets the result last, after the frame lists have been updated.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Collects the extraction size and speed, then runs TaskExtractFrames on the uri intent extra
	 * when the start button is tapped.
	 */
	public void showDialogExtractFrames() {
		Dialog dialog = new Dialog(this);
		dialog.setTitle(R.string.extract_dialog_title);
		dialog.setContentView(R.layout.dialog_extract_frames);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setCancelable(true);
		
		spinner_size = (Spinner) dialog.findViewById(R.id.size);
		spinner_size.setOnItemSelectedListener(new SpinnerSizeExtractOnItemSelectedListener());
		
		Button button_startExtraction = (Button) dialog.findViewById(R.id.button_startExtraction);
		button_startExtraction.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				Uri mUri = (Uri) getIntent().getParcelableExtra("uri");
				dialog.dismiss();
				
				TaskExtractFrames extract = new TaskExtractFrames(ActivityMain.this);
				extract.execute(mUri);
			}
		});
		loadingContainer.setVisibility(View.GONE);
		loadingStop.setVisibility(View.GONE);
		setExtractSpeed = (SeekBar) dialog.findViewById(R.id.extract_speed);
		set_extract_speed_text = (TextView) dialog.findViewById(R.id.set_extract_speed_text);
		// The listener is built once and reused if the dialog opens again. Each move writes the
		// mapped framerate into Global.framerate_extract and the hint text.
		if(setExtractSpeedListener==null){
			setExtractSpeedListener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					String framerateString = UtilsBellaLia.mapExtractSpeedProgressToFramerate(progress, Global().secString, Global().secsString);
					Global.framerate_extract = framerateString;
					String text  = getResources().getString(R.string.extract_speed_hint) + " " + framerateString;
					set_extract_speed_text.setText(text);
				}
			};
		}
		setExtractSpeed.setOnSeekBarChangeListener(setExtractSpeedListener);
		// Set after the listener is attached, so a change to 20 fills Global.framerate_extract and
		// the hint text before the user touches the bar.
		setExtractSpeed.setProgress(20);
		
		dialog.show();
	}
	
	public Spinner spinner_size_video;
	public Spinner spinner_size;
	
	/**
	 * Recounts only when the cached value is -1. With flags [T, T, F] and a transition tag on
	 * frames 1 and 2, only frame 1 counts, giving 1.
	 */
	public void calculateNumTransition(){
		if(imageFiles==null||imageSelecteds==null)
			return;
		if(numTransition==-1){
			numTransition=0;
			for(int i=0;i<imageFiles.size();i++){
				if(imageSelecteds.get(i)&&!UtilsBellaLia.getFrameTransitionTag(imageFiles.get(i).getName()).isEmpty())
					numTransition++;
			}
		}
	}
	/**
	 * speedCurrent becomes a duration string, then the video framerate, then a whole-second
	 * duration. animation_len is that duration plus 2. A title raises the extra seconds from 1 to
	 * 3.
	 */
	public void updateSpeed(){
		String speed=UtilsBellaLia.mapVideoSpeedProgressToDuration(Global(),speedCurrent ,true,Global().secString, Global().secsString);
		Global().framerate_video=UtilsBellaLia.mapDurationToFrameRate(speed,Global().secString, Global().secsString);
		
		int speedInt=UtilsBellaLia.mapFrameRateToDuration(Global().framerate_video);
		Global().animation_len=speedInt+2;
		int extraSeconds=1;
		if(video_title!=null&&video_title.getText().toString()!=null &&! video_title.getText().toString().isEmpty()){
			extraSeconds=3;
		}
		calculateNumTransition();
		String text;
		if(Global().isBestBit() && !Global().framerate_video.contains("1/")){
			// Estimated length = selected / fps + 2 s per transition + extraSeconds. With 10 frames
			// at "2", 1 transition and a title: 10/2 + 2 + 3 = 10. At "1/2" the same frames give
			// 10/0.5 + 2 + 3 = 25.
			text = ( "    Non-animated video is about " + (int)(numSelected / UtilsBellaLia.parseFraction( Global().framerate_video ) + numTransition * 2 + extraSeconds) + " " + Global().secsString + " plus embeded videos.");
			// With animation each frame lasts animation_len - 1 seconds. With 10 frames and
			// animation_len 3, plus a title, that is 10 * 2 + 3 = 23 seconds.
			text += ( "\nWith any animation, minimum picture duration is 1 second, so video is about " + ((numSelected * (Global().animation_len-1)) + extraSeconds  ) + " " + Global().secsString);
			
			// In this branch the slideshow buttons of the create dialog are hidden. The other
			// branch shows them only when isBestBit is true.
			if(dialogCreateVideo!=null)
				dialogCreateVideo.findViewById(R.id.slideshow_buttons).setVisibility(View.GONE);
		}else{
			text = getResources().getString(R.string.video_length_hint) + " " 
					+ (int)(numSelected / UtilsBellaLia.parseFraction( Global().framerate_video ) + numTransition * 2 + extraSeconds) 
					+ " " + Global().secsString ;
			if(Global().isBestBit()&&dialogCreateVideo!=null){
				dialogCreateVideo.findViewById(R.id.slideshow_buttons).setVisibility(View.VISIBLE);
			}
		}
		if(Global().isBestBit())
			text += ( " plus embeded videos.");
		
		// The text views may be null after their dialog is dismissed; then only the Global values
		// change.
		if(create_video_duration!=null)
			create_video_duration.setText( text );
		
		if(set_video_speed_text!=null)
			set_video_speed_text.setText(appResources.getString(R.string.duration_of_each_frame) + "\n" + speed);
	}

	/**
	 * Attaches a shared speed listener to the seekbar of whichever dialog is open. Setting the
	 * progress to speedCurrent fires it when the value differs, which refreshes the texts.
	 */
	public void setSpeedListener(){
		if(setVideoSpeed==null)
			return;
		if(setSpeedListener==null){
			setSpeedListener = new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
					
				}
				
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					// frames with transitions need a minimum duration
					calculateNumTransition();
					// Any selected transition frame clamps the speed to the transition minimum.
					// Only speedCurrent is clamped; the thumb stays where the user left it.
					if(numTransition>0&&progress<UtilsBellaLia.getFrameTransitionMinProgress())
						progress=UtilsBellaLia.getFrameTransitionMinProgress();
					speedCurrent = progress;
					updateSpeed();
				}
			};
		}
		setVideoSpeed.setOnSeekBarChangeListener(setSpeedListener);
		setVideoSpeed.setProgress(speedCurrent);
	}
	/**
	 * Speed-only dialog. Dismissing it nulls the fields it shares with the create dialog, so later
	 * updateSpeed calls skip the missing views.
	 */
	public void onSpeedClick(View view){
		Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_set_speed);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){
			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				setVideoSpeed=null;
				set_video_speed_text=null;
				create_video_duration=null;
			}
		});
		set_video_speed_text = (TextView) dialog.findViewById(R.id.set_speed_text);
		create_video_duration = (TextView) dialog.findViewById(R.id.create_video_duration);
		setVideoSpeed = (SeekBar) dialog.findViewById(R.id.set_speed);
		setSpeedListener();
		
		Button button_set_speed = (Button) dialog.findViewById(R.id.button_set_speed);
		button_set_speed.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				dialog.dismiss();
			}
		});
		dialog.show();
	}
	public TextView set_video_speed_text;
	public TextView set_extract_speed_text;
	public TextView create_video_title;
	public EditText video_title;
	public EditText video_subtitle;
	/**
	 * Builds the create dialog and records it in dialogCreateVideo, which updateSpeed uses to
	 * toggle the slideshow buttons. The video, preview and GIF buttons all pass through
	 * runTaskCombine.
	 */
	public Dialog showDialogCreateVideo() {
		Dialog dialog = new Dialog(this,R.style.DialogCreateVideo);
		dialogCreateVideo=dialog;
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.dialog_create_video);
		dialog.setCanceledOnTouchOutside(true);
		dialog.setCancelable(true);
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener(){

			@Override
			public void onDismiss(DialogInterface dialogInterface) {
				setVideoSpeed=null;
				video_title=null;
				video_subtitle=null;
				set_video_speed_text=null;
				create_video_duration=null;
				create_slideshow_duration=null;
			}
			
		});
		dialog.findViewById(R.id.font_hint).setVisibility(View.GONE);
		final Button button_better_quality = (Button) dialog.findViewById(R.id.button_better_quality);
		// The better-quality button appears only to users without Pro in stop-motion mode, and it
		// opens the upgrade dialog.
		if(!Global().hasPro && Global().isStopmotion()){
			button_better_quality.setVisibility(View.VISIBLE);
			button_better_quality.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v) {
					popDialogForUpgrade();
					trackEvent("better-quality-button", "better-quality-button-click", null, 1L);
				}

				
			});
		}else
			button_better_quality.setVisibility(View.GONE);
		
		set_video_speed_text = (TextView) dialog.findViewById(R.id.set_speed_text);
		setVideoSpeed = (SeekBar) dialog.findViewById(R.id.set_speed);
		setSpeedListener();
		create_video_title = (TextView) dialog.findViewById(R.id.create_video_title);
		create_video_title.setVisibility(View.GONE);
		dialog.findViewById(R.id.slideshow_buttons).setVisibility(View.GONE);

		spinner_size_video = (Spinner) dialog.findViewById(R.id.size_video);
		SpinnerSizeVideoOnItemSelectedListener sizeSpinnerListener = new SpinnerSizeVideoOnItemSelectedListener();
		spinner_size_video.setOnItemSelectedListener(sizeSpinnerListener);
		
		video_title = (EditText) dialog.findViewById(R.id.video_title);
		video_subtitle = (EditText) dialog.findViewById(R.id.video_subtitle);
		video_subtitle.setVisibility(View.GONE);
		String video_title_text = UtilsBellaLia.getProjectTitle(Global());
		// The subtitle field shows only when a saved title exists. The text watcher then shows it
		// while typing and hides it when the title is cleared.
		if(video_title_text!=null){
			video_title.setText(video_title_text);
			video_subtitle.setVisibility(View.VISIBLE);
		}
		String video_subtitle_text = UtilsBellaLia.getDirectedBy(this);
		if(video_subtitle_text!=null){
			video_subtitle.setText(video_subtitle_text);
		}
		final CheckBox checkbox_square_fit=(CheckBox) dialog.findViewById(R.id.checkbox_square_fit); 
		final CheckBox checkbox_square_crop=(CheckBox) dialog.findViewById(R.id.checkbox_square_crop); 
		
		// The two square options exclude each other: checking one unchecks the other, and both may
		// be unchecked.
		checkbox_square_fit.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if( ((CheckBox)view).isChecked())
					checkbox_square_crop.setChecked(false);
			}
		});
		checkbox_square_crop.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View view) {
				if( ((CheckBox)view).isChecked())
					checkbox_square_fit.setChecked(false);
			}
		});
		
		video_title.addTextChangedListener(new TextWatcher(){

			@Override
			public void afterTextChanged(Editable editable) {
				if(video_subtitle==null)
					return;
				if(editable.length()==0)
					video_subtitle.setVisibility(View.GONE);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start,
					int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start,
					int before, int count) {
				if(video_subtitle==null)
					return;
				if(video_subtitle.getVisibility()==View.GONE)
					video_subtitle.setVisibility(View.VISIBLE);
			}
			
		});
		
		create_video_duration = (TextView) dialog.findViewById(R.id.create_video_duration);
		create_slideshow_duration = (TextView) dialog.findViewById(R.id.create_slideshow_duration);
		dialog.findViewById(R.id.create_video_container).setVisibility(View.VISIBLE);
		dialog.findViewById(R.id.create_slideshow_container).setVisibility(View.VISIBLE);
		
		ArrayList<Map<String,Object>> data = new ArrayList<Map<String,Object>>();
        // font list
        String[] fonts_title =  FontSpinnerAdapter.fontTexts;
        Integer[] fonts_image = FontSpinnerAdapter.fontImages;
        Spinner spinnerFonts = (Spinner) dialog.findViewById(R.id.spinnerFonts);
        
        // fontTexts and fontImages are parallel arrays. The spinner's order matches fontFileNames,
        // which the font listener indexes by position.
        for ( int i = 0; i < FontSpinnerAdapter.fontTexts.length ; i++ ) {
        	Map<String,Object> item = new HashMap<String,Object>();
        	item.put( "Name" , FontSpinnerAdapter.fontTexts[i] );
        	item.put( "Image" , FontSpinnerAdapter.fontImages[i] );
        	data.add(item);
        }
        spinnerFonts.setAdapter(new FontSpinnerAdapter(this, data, R.layout.spinner_fonts, fonts_title, fonts_image));
        spinnerFonts.setOnItemSelectedListener(new SpinnerFontOnItemSelectedListener());
		
		// Runs after the duration and speed views are bound, so the dialog opens with a current
		// length estimate.
		updateSpeed();
		// Reset on every open so only the GIF button produces a GIF.
		Global().toMakeGif=false;
		Button button_startCreateVideo = (Button) dialog.findViewById(R.id.button_startCreateVideo);
		button_startCreateVideo.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(video_title==null||video_title.getText()==null)
					return;
				Global().video_title=video_title.getText().toString();
				
				runTaskCombine(dialog, false, null);
				if(!Global().isBestBit())
					trackEvent("selectPictures", "selectPictures-createVideo", "selectPictures-createVideo-numberOfPictures",numSelected);
				else
					trackEvent("selectPictures", "selectPictures-noanimation-createVideo", "selectPictures-noanimation-createVideo-numberOfPictures",numSelected);
			}
		});
		
		Button button_startCreateNoAnimationPreview = (Button) dialog.findViewById(R.id.button_startCreateNoAnimationPreview);
		button_startCreateNoAnimationPreview.setVisibility(View.VISIBLE);
		button_startCreateNoAnimationPreview.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				
				runTaskCombine(dialog, true, null);
				trackEvent("selectPictures", "selectPictures-noanimation-Preview", "selectPictures-noanimation-Preview-numberOfPictures",numSelected);
			}
		});
		Button button_startCreateGIF = (Button) dialog.findViewById(R.id.button_startCreateGIF);
		button_startCreateGIF.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View view) {
				if(video_title==null||video_title.getText()==null)
					return;
				Global().video_title=video_title.getText().toString();
				Global().toMakeGif=true;
				runTaskCombine(dialog, false, null);
				trackEvent("selectPictures", "selectPictures-createGIF", "selectPictures-createGIF-numberOfPictures",numSelected);
			}
		});
		dialog.show();
		return dialog;
	}
	
	/**
	 * Offers to remove either the unselected or the selected frames, deleting their files. If no
	 * frame is left, the project folder is deleted and the activity closes.
	 */
	public void onRemoveFramesClick(View view){
		if(imageFiles==null||imageSelecteds==null)
			return;
		new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_info)
	    .setTitle(getResources().getString(R.string.remove_frames_title))
	    .setMessage(getResources().getString(R.string.remove_frames_msg))
	    .setPositiveButton(getResources().getString(R.string.remove_unselected), new DialogInterface.OnClickListener() {
	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	// After a removal, the next frame shifts into index i, so i-- makes the loop check
	        	// that slot again. With flags [F, F, T], both F entries go and the T frame ends at
	        	// index 0.
	        	for (int i = 0; i < imageFiles.size(); i++) {
					if(!imageSelecteds.get(i)){
						imageFiles.get(i).delete();
						imageFiles.remove(i);
						imageSelecteds.remove(i);
						i--;
					}
				}
	        	adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();
				if(imageFiles.size()==0){
					UtilsBellaLia.deleteDirectory(Global().tempProjectFolder);
					onBackPressed();
				}else{
					saveOrder();
					saveSelects();
					setSelectAtLeastOneFrameHint();
				}
	        }

	    })
	    .setNeutralButton(getResources().getString(R.string.remove_selected), new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	for (int i = 0; i < imageFiles.size(); i++) {
					if(imageSelecteds.get(i)){
						imageFiles.get(i).delete();
						imageFiles.remove(i);
						imageSelecteds.remove(i);
						i--;
					}
				}
	        	// Removing the selected frames leaves none selected, so the counter is reset. In
	        	// the other branch only unselected frames go, so numSelected stays correct.
	        	numSelected = 0;
	        	numTransition = -1;
	        	adapterGrid.notifyDataSetChanged();
				adapterPager.notifyDataSetChanged();
				if(imageFiles.size()==0){
					UtilsBellaLia.deleteDirectory(Global().tempProjectFolder);
					onBackPressed();
				}else{
					saveOrder();
					saveSelects();
					setSelectAtLeastOneFrameHint();
				}
	        }

	    })
	    .show();
	}
	public void onRerverseFramesClick(View view){
		new AlertDialog.Builder(this)
	    .setIcon(android.R.drawable.ic_dialog_info)
	    .setTitle(getResources().getString(R.string.reverse_frames_title))
	    .setMessage(getResources().getString(R.string.reverse_frames_msg))
	    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

	        @Override
	        public void onClick(DialogInterface dialog, int which) {
	        	if(imageFiles!=null && imageSelecteds != null){
	        		// Both lists are reversed together, so each flag stays with its frame.
	        		Collections.reverse(imageFiles);
	        		Collections.reverse(imageSelecteds);
		        	saveOrder();
					saveSelects();
		        	adapterGrid.notifyDataSetChanged();
					adapterPager.notifyDataSetChanged();
	        	}
	        	
	        }
	 
	    })
	    .setNegativeButton(getResources().getString(R.string.cancel), null)
	    .show();
	}
	/**
	 * Normalizes the chosen label into Global().sizeVideo. It cuts any " - " suffix and removes "
	 * [Pro]". If no "x" is left, it drops "p" and adds the fixed "1234 x " prefix, so "720p [Pro]"
	 * becomes "1234 x 720". Without Pro, any label not starting with "360p" resets the spinner and
	 * opens the upgrade dialog.
	 */
	public class SpinnerSizeVideoOnItemSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String s = parent.getItemAtPosition(position).toString();
			if(!Global().hasPro && !s.startsWith("360p")  ){
				spinner_size_video.setSelection(0);
				popDialogForUpgrade();
			}
			Global().sizeVideo = parent.getItemAtPosition(position).toString();
			if(Global().sizeVideo.contains(" - "))
				Global().sizeVideo = Global().sizeVideo.substring(0, Global().sizeVideo.indexOf(" - "));
			if(Global().sizeVideo.contains(" [Pro]"))
				Global().sizeVideo = Global().sizeVideo.replace(" [Pro]", "");
			if(!Global().sizeVideo.contains("x"))
				Global().sizeVideo = "1234 x " + Global().sizeVideo.replace("p", "");
			Log.i(TAG, "SpinnerSizeVideoOnItemSelectedListener: "+Global().sizeVideo);
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	
	/**
	 * Stores the selected framerate and writes rough lengths into both duration views, using
	 * integer division and 2 extra seconds for a non-null title. With 10 frames at "2", 1
	 * transition and a title, the video estimate is 10 / 2 + 2 + 2 = 9.
	 */
	public class SpinnerFramerateVideoOnItemSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Global().framerate_video = parent.getItemAtPosition(position).toString();
			int extraSeconds=0;
			String video_title_text = video_title.getText().toString();
			if(video_title_text!=null)
				extraSeconds+=2;
			if(numTransition==-1){
				numTransition=0;
				for(int i=0;i<imageFiles.size();i++){
					if(imageSelecteds.get(i)&&!UtilsBellaLia.getFrameTransitionTag(imageFiles.get(i).getName()).isEmpty())
						numTransition++;
				}
			}
			
			create_video_duration.setText("about " + (numSelected / Integer.parseInt(Global().framerate_video) + numTransition * 2 + extraSeconds ) +" seoconds");
			create_slideshow_duration.setText("about " + (numSelected * (Global().animation_len-1)  + extraSeconds ) +" seoconds");
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	/**
	 * Same label normalization and Pro gate as the video size, but the result goes to
	 * Global().sizeExtract.
	 */
	public class SpinnerSizeExtractOnItemSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			String s = parent.getItemAtPosition(position).toString();
			if(!Global().hasPro && !s.startsWith("360p")  ){
				spinner_size.setSelection(0);
				popDialogForUpgrade();
			}
			Global().sizeExtract = parent.getItemAtPosition(position).toString();
			if(Global().sizeExtract.contains(" - "))
				Global().sizeExtract = Global().sizeExtract.substring(0, Global().sizeExtract.indexOf(" - "));
			if(Global().sizeExtract.contains(" [Pro]"))
				Global().sizeExtract = Global().sizeExtract.replace(" [Pro]", "");
			if(!Global().sizeExtract.contains("x"))
				Global().sizeExtract = "1234 x " + Global().sizeExtract.replace("p", "");
			
			Log.i(TAG, "SpinnerSizeExtractOnItemSelectedListener: "+Global().sizeExtract);
			
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	public class SpinnerFramerateExtractOnItemSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Global.framerate_extract = parent.getItemAtPosition(position).toString();
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	/**
	 * The selected font file is applied to the title and subtitle fields only while the create
	 * dialog's fields exist.
	 */
	public class SpinnerFontOnItemSelectedListener implements AdapterView.OnItemSelectedListener{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
			Global.video_title_font = FontSpinnerAdapter.fontFileNames[position];
			Log.i(TAG, "font selected: "+Global.video_title_font);
			if(video_title!=null) {
				video_title.setTypeface(Global.getTypeface( ActivityMain.this, Global.video_title_font ));
				video_subtitle.setTypeface(Global.getTypeface( ActivityMain.this, Global.video_title_font ));
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
			
		}
		
	}
	
	/**
	 * Looks for any true flag directly instead of reading numSelected. With none, it shows a
	 * warning toast instead of the dialog.
	 */
	public void onCreateVideoClick(View view){
		if(imageSelecteds==null)
			return;
		
		boolean canCreateVideo=false;
		
		for(Boolean check:imageSelecteds){
			if(check){
				canCreateVideo=true;
				break;
			}
		}
		
		if(!canCreateVideo){
			ToastCustomed.makeText(this,appResources.getString(R.string.create_video_warning),Toast.LENGTH_SHORT).show();
		}else{
			dialogCreateVideo=showDialogCreateVideo();
		}
	}
	/**
	 * A running extraction process takes priority. Otherwise the combine task is cancelled and its
	 * process destroyed. The loading overlay is hidden in every case.
	 */
	public void onStopTasks(View view){
		if(ffmpegExtract!=null&&ffmpegExtract.process!=null)
			ffmpegExtract.process.destroy();
		else if(taskCombineFramesToMovie!=null){
			taskCombineFramesToMovie.cancel(true);
			if(ffmpegCombine!=null&&ffmpegCombine.process!=null)
				ffmpegCombine.process.destroy();
		}
		loadingContainer.setVisibility(View.GONE);
	}

	/**
	 * Marks every frame selected, sets the counter to the file count, and saves only the
	 * selection.
	 */
	public void selectAllAndSave(){
		if(imageFiles==null)
			return;
		for(int i=0; i<imageSelecteds.size(); i++){
			imageSelecteds.set(i, true);
		}
		numSelected = imageFiles.size();
		numTransition = -1;
		saveSelects();
		adapterGrid.notifyDataSetChanged();
		adapterPager.notifyDataSetChanged();
		setSelectAtLeastOneFrameHint();
	}

	/**
	 * Writes the names of the selected frames, one per line, to select.txt, replacing the old
	 * file. Nothing is written when the list or the project folder is missing.
	 */
	public void saveSelects(){
		if(imageFiles==null)
			return;
		Log.i(TAG, "save selects");
		PrintWriter out;
		try {
			if(Global().tempProjectFolder==null)
				return;
			if( ! Global().tempProjectFolder.exists())
				return;
			out = new PrintWriter( new File(Global().tempProjectFolder, "select.txt"));
			for(int i=0;i<imageFiles.size();i++){
				if(imageSelecteds!=null&&imageSelecteds.size()>i&&imageSelecteds.get(i)){
					out.println(imageFiles.get(i).getName());
				}
			}
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}
	/**
	 * Writes every frame name, selected or not, in list order. readOrder restores imageFiles from
	 * this file.
	 */
	public void saveOrder(){
		try {
			File dst=new File(Global().tempProjectFolder,"order.txt");
			PrintWriter out = new PrintWriter(dst);
			for(int i=0;i<imageFiles.size();i++){
				out.println(imageFiles.get(i).getName());
				Log.i(TAG, "saveOrder "+i+": "+imageFiles.get(i).getName());
			}
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Rebuilds imageFiles from order.txt relative to the project folder and drops names whose file
	 * no longer exists. imageSelecteds is left as it is. A missing file only prints a stack trace
	 * and keeps the current list.
	 */
	public void readOrder(){
		try {
			File order=new File(Global().tempProjectFolder,"order.txt");
			Scanner scanner = new Scanner(order);
			ArrayList<File> fs = new ArrayList<File>();
			while (scanner.hasNextLine()) {
				String line = scanner.nextLine();
				File file=new File(Global().tempProjectFolder,line);
				if(file.exists())
					fs.add(file);
			}
			scanner.close();
			imageFiles = fs;
			adapterGrid.notifyDataSetChanged();
			adapterPager.notifyDataSetChanged();
			setSelectAtLeastOneFrameHint();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}		
	}
	
	/**
	 * Stores the texts map with Java serialization, replacing texts.hashmap. A null map writes
	 * nothing.
	 */
	public void saveText(){
		if(texts==null)
			return;
		try {
			FileOutputStream fos;
			fos = new FileOutputStream(new File(Global().tempProjectFolder,"texts.hashmap"));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(texts);
			out.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Never returns null: a missing file, read error or unknown class gives an empty map.
	 */
	public static HashMap<String, String> readText(Global global){
		try{
			File file = new File(global.tempProjectFolder,"texts.hashmap");
			if(!file.exists())
				return new HashMap<String, String>();
			FileInputStream fis;
			fis = new FileInputStream(file);
			ObjectInputStream in = new ObjectInputStream(fis);
	    	HashMap<String, String> f = (HashMap<String, String>) in.readObject();
	    	in.close();
	    	fis.close();
	    	return f;
		}catch(IOException e){
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return new HashMap<String, String>();
	}
	
	/**
	 * Stores the videos map like saveText, in videos.hashmap.
	 */
	public void saveVideos(){
		if(videos==null)
			return;
		try {
			FileOutputStream fos;
			fos = new FileOutputStream(new File(Global().tempProjectFolder,"videos.hashmap"));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(videos);
			out.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Read in onCreate. It returns an empty map on a missing file or any read error.
	 */
	public static HashMap<String, VideoSelection> readVideos(Global global){
		try{
			File file = new File(global.tempProjectFolder,"videos.hashmap");
			if(!file.exists())
				return new HashMap<String, VideoSelection>();
			FileInputStream fis;
			fis = new FileInputStream(file);
			ObjectInputStream in = new ObjectInputStream(fis);
	    	HashMap<String, VideoSelection> f = (HashMap<String, VideoSelection>) in.readObject();
	    	in.close();
	    	fis.close();
	    	return f;
		}catch(IOException e){
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return new HashMap<String, VideoSelection>();
	}
	/**
	 * Serializes the given section list to sections.hashmap; a null list writes nothing.
	 */
	public void saveSections(ArrayList<VideoSection> list){
		if(list==null)
			return;
		try {
			FileOutputStream fos;
			fos = new FileOutputStream(new File(Global().tempProjectFolder,"sections.hashmap"));
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(list);
			out.close();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Returns the stored section list, or an empty list when the file is missing or cannot be
	 * read.
	 */
	public static ArrayList<VideoSection> readSections(Global global){
		try{
			File file = new File(global.tempProjectFolder,"sections.hashmap");
			if(!file.exists())
				return new ArrayList<VideoSection>();
			FileInputStream fis;
			fis = new FileInputStream(file);
			ObjectInputStream in = new ObjectInputStream(fis);
	    	ArrayList<VideoSection> f = (ArrayList<VideoSection>) in.readObject();
	    	in.close();
	    	fis.close();
	    	return f;
		}catch(IOException e){
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		return new ArrayList<VideoSection>();
	}

	/**
	 * Streams the content URI into destinationFile in 2 KB chunks and returns its absolute path.
	 * It returns "" on an IOException. Both streams are closed in the finally block whether the
	 * copy worked or not.
	 */
	private static String copyPhotosUriToFile(Context context, Uri uri,File destinationFile) {
		String selectedImagePath = "";
	    InputStream inputStream = null;
	    BufferedOutputStream bos = null;
	    try {
	        inputStream = context.getContentResolver().openInputStream(uri);
	        selectedImagePath = destinationFile.getAbsolutePath();
	        bos = new BufferedOutputStream(new FileOutputStream(selectedImagePath));

	        int lenghtOfFile = 0;
	        byte[] buffer = new byte[2048];
	        // The loop stops when read returns -1 at end of stream, or 0.
	        while ((lenghtOfFile = inputStream.read(buffer)) > 0) {
	            bos.write(buffer, 0, lenghtOfFile);
	        }
	        return selectedImagePath;
	    } catch (IOException e) {
	        e.printStackTrace();
	        return "";
	    } finally {
	    	if(inputStream != null){
		    	try {
					inputStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    	if(bos != null){
		        try {
					bos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
	    	}
	    }
	}
	/**
	 * Resolves a content URI to a file path. For one provider authority it copies the content into
	 * tempFolder instead. Otherwise it takes the MediaStore DATA column of the first row, or the
	 * URI's own path when the query returns no cursor.
	 */
	public static String getRealPathFromURI(ActivityIAPBase activity, Uri uri){
		Log.i(TAG, uri.toString());
		Log.i(TAG, uri.getAuthority() );
		Log.i(TAG, uri.getPath() );
	    try {
			// Every copy for this authority goes to the same ".mylogo.jpg" file, replacing the
			// previous one.
			if ("com.google.android.apps.photos.contentprovider".equals(uri.getAuthority())) {
				// Google Photos content cannot be read by path, copy it to a local file
				String fileName = ".mylogo.jpg";
	      	  	File file = new File(activity.Global().tempFolder,fileName);
	      	  	String new_path= ActivityMain.copyPhotosUriToFile(activity, uri, file);
				return new_path;
	        }
	      Cursor cursor = activity.getContentResolver().query( uri,
	                      null,
	                      null, 
	                      null,
	                      null);
	      if (cursor == null){
	        return uri.getPath();
	      } else {
			  // Any exception here, for example from an empty cursor or a missing column, falls
			  // through to the catch and yields null.
			  cursor.moveToFirst();
		      int column_index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
		      String path = cursor.getString(column_index);
		      cursor.close();
		      return path;
	      }
	    }
	    catch(Exception e){
	      return null; }
	  }
}
