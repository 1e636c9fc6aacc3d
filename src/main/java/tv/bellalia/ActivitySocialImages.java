/*
 * Shows a grid of social-network photos passed in by intent and lets the user pick some before
 * opening ActivityMain, or ActivityMainSlideshow for BestBit builds. The three intent lists
 * (thumbnails, full-size images and video URLs) are read as index-aligned, so position i names the
 * same item in each. A boolean array parallel to the thumbnails and the numSelected counter hold
 * the selection. An item click flips both and updates the hint, the adapter redraws the masks from
 * the array, and onNextClick copies the full-size and video URLs at the chosen positions into the
 * next intent.
 */
package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;

import tv.bellalia.view.ToastCustomed;

public class ActivitySocialImages extends ActivityIAPBase {
	public static final String TAG = "ActivitySocialImages";
	public GridView gridview;
	ArrayList<String> imageUrls, imageUrlsStandard, videoUrls;
	/**
	 * One flag per thumbnail, sized in onCreate from imageUrls.
	 */
	boolean[] imageSelecteds = null;
	public ImageGridAdapter adapterGrid;
	/**
	 * Equals the number of true flags, since each click adds or removes exactly one.
	 */
	public int numSelected = 0;
	private TextView select_frame_hint;

	@Override
	public void onPause() {
		super.onPause();
	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		finish();
		// Plays the slide-right animation, so leaving mirrors the slide-left used when moving on.
		overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
	}
	

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_social_images);
		select_frame_hint =(TextView)findViewById(R.id.select_frame_hint);
		UtilsBellaLia.applicationInit(this);

		imageUrls = getIntent().getStringArrayListExtra("social-image-urls-small");
		imageUrlsStandard = getIntent().getStringArrayListExtra("social-image-urls-big");
		videoUrls = getIntent().getStringArrayListExtra("social-video-urls");

		// Sized from the thumbnail list, so the full-size and video lists must be at least as long
		// for onNextClick and getView to index them.
		imageSelecteds = new boolean[imageUrls.size()];

		// set up grid view for the images.
		gridview = (GridView) findViewById(R.id.gridview);
		adapterGrid = new ImageGridAdapter();
		gridview.setAdapter(adapterGrid);

		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View v, final int position, long id) {
				// change flag.
				if (imageSelecteds == null)
					return;
				// The mask is toggled directly on the tapped cell, whose root is taken to be a
				// RelativeLayout; getView repeats this from the flags when cells are recycled.
				imageSelecteds[position] = !imageSelecteds[position];
				if (imageSelecteds[position]) {
					View imageMask = ((RelativeLayout) v).findViewById(R.id.selected_mask);
					imageMask.setVisibility(View.VISIBLE);
					numSelected++;
				} else {
					View imageMask = ((RelativeLayout) v).findViewById(R.id.selected_mask);
					imageMask.setVisibility(View.GONE);
					numSelected--;
				}
				// With 3 chosen the hint reads the select_photos text followed by " - 3"; at 0 the
				// count is dropped.
				if(numSelected >0)select_frame_hint.setText(getString(R.string.select_photos)+" - "+numSelected);
				else select_frame_hint.setText(getString(R.string.select_photos));
			}

			boolean bt;
		});
	}

	public void onNextClick(View v) {
		// Moving on needs at least one selection.
		if (numSelected <= 0) {
			ToastCustomed.makeText(ActivitySocialImages.this, "Please select at least one photo", Toast.LENGTH_SHORT).show();
			return;
		}
		ArrayList<String> selectedPhotosUrlsStandard = new ArrayList<String>();
		ArrayList<String> selectedVideoUrls = new ArrayList<String>();
		// Walks the full-size list by position and takes the same position from videoUrls, so a
		// chosen photo and its video entry stay paired; null video entries are copied as null.
		for (int i = 0; i < imageUrlsStandard.size(); i++) {
			if (imageSelecteds[i]) {
				selectedPhotosUrlsStandard.add(imageUrlsStandard.get(i));
				selectedVideoUrls.add(videoUrls.get(i));
			}
		}

		Intent intent = new Intent(this, ActivityMain.class);
		if(Global().isBestBit())
			intent = new Intent(this, ActivityMainSlideshow.class);
		intent.putStringArrayListExtra("social-image-urls", selectedPhotosUrlsStandard);
		intent.putStringArrayListExtra("social-video-urls", selectedVideoUrls);
		startActivity(intent);
		overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
	}

	public class ImageGridAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			if (imageUrls == null) {
				return 0;
			} else
				return imageUrls.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			GridViewHolder holder = null;
			View vi = convertView;

			// A recycled cell keeps its holder in the view tag, and it may still show the previous
			// item's state, so both masks are set again on every call.
			if (convertView == null) {
				holder = new GridViewHolder();
				vi = getLayoutInflater().inflate(R.layout.item_grid_socialimage, parent, false);

				holder.imageView = (ImageView) vi.findViewById(R.id.image);
				holder.mask = vi.findViewById(R.id.selected_mask);
				holder.video_mask = vi.findViewById(R.id.video_mask);

				vi.setTag(holder);
			} else {
				holder = (GridViewHolder) vi.getTag();
			}

			imageLoader.displayImage(imageUrls.get(position), holder.imageView, imageloaderOptions);

			if (imageSelecteds != null) {
				if (imageSelecteds[position]) {
					holder.mask.setVisibility(View.VISIBLE);
				} else {
					holder.mask.setVisibility(View.GONE);
				}
			}
			// A non-null video URL marks the item as a video and shows the video overlay.
			if(videoUrls.get(position) != null)
				holder.video_mask.setVisibility(View.VISIBLE);
			else
				holder.video_mask.setVisibility(View.GONE);

			return vi;
		}
	}

	static class GridViewHolder {
		ImageView imageView;
		View mask;
		View video_mask;
	}
}
