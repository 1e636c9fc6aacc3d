/*
 * Shows local photos and videos, listed by the parent activity in photos, as a grid in which the
 * user picks items to send on. Taps flip entries in imageSelecteds and update numSelected and the
 * hint text; the Today, Yesterday and 7 Days buttons replace the whole selection with the items
 * dated in that range. onNextClick collects the selected paths and either starts the main editing
 * screen with them or, when the activity was opened to add photos, returns them as its result. In
 * pick-one-video mode, tapping an item returns that item's path at once.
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
import java.util.Calendar;
import java.util.Date;

import tv.bellalia.view.ToastCustomed;

public class ActivitySelectPhotos extends ActivityLoadLocalPhotosAbstract {
	public static final String TAG = "ActivitySelectPhotos";
	
	/**
	 * Views of one grid cell, kept in the cell's tag for reuse.
	 */
	static class GridViewHolder{
		ImageView imageView;
		View selected_mask;
		TextView text;
		View video_mask;
	}
	
	public class ImageGridAdapter extends BaseAdapter{
		@Override public int getCount() {
			if ( photos == null) return 0;
			return photos.size();
		}
		@Override public Object getItem(int position) {
			return null;
		}
		@Override public long getItemId(int position) {
			return position;
		}
		/**
		 * Item bound by the most recent getView call, overwritten on each call.
		 */
		LocalPhoto photo;
		@Override public View getView(int position, View convertView, ViewGroup parent) {
			GridViewHolder holder; 
			if (convertView == null){
				holder = new GridViewHolder();
				convertView = getLayoutInflater().inflate(R.layout.item_grid_localimage, parent, false);
				holder.imageView = (ImageView)convertView.findViewById(R.id.image);
				holder.selected_mask = convertView.findViewById(R.id.selected_mask);
				holder.text = (TextView)convertView.findViewById(R.id.text);
				holder.video_mask = convertView.findViewById(R.id.video_mask);
				convertView.setTag(holder);
			}else{
				holder = (GridViewHolder)convertView.getTag();
			}
			photo = photos.get(position);
			imageLoader.displayImage("file://" + photo.path, holder.imageView, imageloaderOptions);
			// Before the selection array exists, the mask keeps whatever state the recycled cell
			// had.
			if (imageSelecteds != null){
				if (imageSelecteds[position]){
					holder.selected_mask.setVisibility(View.VISIBLE);
				}else{
					holder.selected_mask.setVisibility(View.GONE);
				}
			}

			// An item is marked as a video only when its path ends in ".mp4".
			if (photo.path.endsWith(".mp4")) {
				holder.video_mask.setVisibility(View.VISIBLE);
			} else {
				holder.video_mask.setVisibility(View.GONE);
			}
			
			// Items after today's midnight are labelled "today", those after yesterday's midnight
			// "yesterday", an epoch date gives an empty label, and the rest show the formatted
			// date.
			if (photo.date.after(today)) holder.text.setText("today");
			else if (photo.date.after(yesterday)) holder.text.setText("yesterday");
			else if (photo.date.getTime() != 0) {
				holder.text.setText(UtilsBellaLia.dateformatSimple.format(photo.date));
			} else {
				holder.text.setText("");
			}
			return convertView;
		}
	}
	
    public ImageGridAdapter adapterGrid;
    public GridView gridview;
	
	/**
	 * One flag per index of photos, made in onFinishLoading; null until then.
	 */
	boolean[] imageSelecteds = null;
	/**
	 * Number of true flags in imageSelecteds, kept in step by each toggle and quick-select.
	 */
	public int numSelected = 0;

	private Calendar calendar;
	private Date today;
	private Date yesterday;
	private Date days7;
	private TextView select_frame_hint;
	
	public void onBackClick(View v){
		onBackPressed();
	}
	
	/**
	 * The adapter is notified on the UI thread. Allocating a new array clears every selection and
	 * sizes it to the current list, so the count and the hint start again from none.
	 */
	@Override
	public void onFinishLoading(){
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				adapterGrid.notifyDataSetChanged();
			}
		});
		
		if (photos != null)
			imageSelecteds = new boolean[photos.size()];
		numSelected = 0;
		select_frame_hint.setText(getString(R.string.select_photos));
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_photos);
		select_frame_hint = (TextView)findViewById(R.id.select_frame_hint);
		
		if (pick_one_video_only) {
			findViewById(R.id.top_controls2).setVisibility(View.GONE);
			findViewById(R.id.next_button).setVisibility(View.INVISIBLE);
			findViewById(R.id.next_button).setEnabled(false);
		}
		
		// The calendar is set to midnight at the start of today.
		calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		today = calendar.getTime();
		// E.g. if today starts at midnight on the 10th, yesterday is midnight on the 9th and
		// days7, after six more days, is midnight on the 3rd.
		calendar.add(Calendar.DATE, -1); //minus 1 day
		yesterday = calendar.getTime();
		calendar.add(Calendar.DATE, -6); //minus 7 days
		days7 = calendar.getTime();
		
		gridview = (GridView) findViewById(R.id.gridview);
		adapterGrid = new ImageGridAdapter();
		gridview.setAdapter(adapterGrid);
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				if ( pick_one_video_only ){
					Intent intent = new Intent();
					
					// The tapped item's path is returned under "INTENT_PICK_ONE_VIDEO".
					intent.putExtra("INTENT_PICK_ONE_VIDEO", photos.get(position).path);
			    	setResult(RESULT_OK, intent);
			    	
    				finish();
    				overridePendingTransition(0, R.anim.push_down_out); 
				}
				
				if (imageSelecteds != null){
					// A tap flips one flag, shows or hides that cell's mask directly, and moves
					// the count by one.
					imageSelecteds[position] = !imageSelecteds[position];
					if (imageSelecteds[position]){
						((RelativeLayout)v).findViewById(R.id.selected_mask).setVisibility(View.VISIBLE);
						numSelected ++;
					}else{
						((RelativeLayout)v).findViewById(R.id.selected_mask).setVisibility(View.GONE);
						numSelected --;
					}
					// With a count of 3 the hint reads the select_photos text followed by " - 3".
					if (numSelected > 0){
						select_frame_hint.setText(getString(R.string.select_photos) + " - " + numSelected);
					}else{
						select_frame_hint.setText(getString(R.string.select_photos));
					}
				}
			}
		});
	}

	public void onTodayClick(View v){
		if ( photos == null || photos.size() == 0) return;
		trackEvent("gallery", "gallery-today", null, 1L);
		// Every flag is rewritten, so the count restarts from zero and earlier manual picks are
		// dropped.
		numSelected = 0;
		for (int i=0;i<photos.size();i++){
			if (photos.get(i).date.after(today)){
				imageSelecteds[i] = true;
				numSelected ++;
			}else{
				imageSelecteds[i] = false;
			}
		}
		ToastCustomed.makeText(this, numSelected + " photos are selected", Toast.LENGTH_SHORT).show();
		adapterGrid.notifyDataSetChanged();
	}
	public void onYesterdayClick(View v){
		if ( photos == null || photos.size() == 0) return;
		trackEvent("gallery", "gallery-yesterday", null, 1L);
		numSelected = 0;
		for (int i=0;i<photos.size();i++){
			// Only items dated between yesterday's midnight and today's midnight are selected.
			if (photos.get(i).date.after(yesterday) && photos.get(i).date.before(today)){
				imageSelecteds[i] = true;
				numSelected ++;
			}else{
				imageSelecteds[i] = false;
			}
		}
		ToastCustomed.makeText(this, numSelected + " photos are selected", Toast.LENGTH_SHORT).show();
		adapterGrid.notifyDataSetChanged();
	}
	public void on7DaysClick(View v){
		if ( photos == null || photos.size() == 0) return;
		trackEvent("gallery", "gallery-7Days", null, 1L);
		numSelected = 0;
		for (int i=0;i<photos.size();i++){
			// Items after the midnight six days before yesterday are selected, including today's
			// and yesterday's.
			if (photos.get(i).date.after(days7)){
				imageSelecteds[i] = true;
				numSelected ++;
			}else{
				imageSelecteds[i] = false;
			}
		}
		ToastCustomed.makeText(this, numSelected + " photos are selected", Toast.LENGTH_SHORT).show();
		adapterGrid.notifyDataSetChanged();
	}
	public void onPickFolderClick(View v){
		trackEvent("gallery", "gallery-select-folder", null, 1L);
		Intent intent = new Intent(this, ActivitySelectFolder.class);
		String MARK_INTENT_ADD_PHOTOS = getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS");
		// With no add-photos marker, the folder screen replaces this one; otherwise the marker is
		// passed on and FLAG_ACTIVITY_FORWARD_RESULT sends the folder screen's result to this
		// activity's caller.
		if ( MARK_INTENT_ADD_PHOTOS == null ){
			startActivity(intent);
			finish();
		}else{
			intent.putExtra("MARK_INTENT_ADD_PHOTOS", "MARK_INTENT_ADD_PHOTOS");
			intent.setFlags(Intent.FLAG_ACTIVITY_FORWARD_RESULT);
			startActivity(intent);
			finish();
			overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out); 
		}
	}
	public void onNextClick(View v){
		if (numSelected <= 0){
			ToastCustomed.makeText(this, "Please select at least one photo", Toast.LENGTH_SHORT).show();
		}else{
			ArrayList<String> file_path = new ArrayList<String>();
			// Paths are collected from the last index down, e.g. selections at 1 and 4 give [path
			// 4, path 1].
			for (int i= photos.size() - 1; i>=0; i-- )
				if (imageSelecteds[i])
					file_path.add(photos.get(i).path);
			Intent intent = new Intent(this, ActivityMain.class);
			
			// ActivityMainSlideshow receives the paths instead of ActivityMain when
			// Global().isBestBit() is true.
			if ( Global().isBestBit()){
				intent = new Intent(this, ActivityMainSlideshow.class);
			}
			
			intent.putStringArrayListExtra("social-image", file_path);

			String MARK_INTENT_ADD_PHOTOS = getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS");
			// Opened to add photos, the activity returns the paths as its result instead of
			// starting the next screen.
			if ( MARK_INTENT_ADD_PHOTOS == null ){
				startActivity(intent);
			}else{
				setResult(RESULT_OK, intent);
				finish();
				overridePendingTransition(R.anim.push_down_in, R.anim.push_down_out); 
			}
		}
	}
}
