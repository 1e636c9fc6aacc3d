/*
 * Lets the user browse folders from the external storage root and pick one whose images are passed
 * on. goToFolder lists the entries accepted by filterFolderSimple into files, sorted newest first,
 * and the entries accepted by filterImageJpgOrPng into images, sorted by name, then updates the
 * path label and the button's count. The adapter puts a fixed "up" row at position 0 before the
 * entries, so clicks map position n to files[n - 1]. selectCurrentFolder sends the image paths
 * either on to a main activity or back to the caller.
 */
package tv.bellalia;

import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import tv.bellalia.view.ToastCustomed;

public class ActivitySelectFolder extends ActivityIAPBase {

	public static final String TAG = "ActivitySelectFolder";

	private ListView listview = null;
	private FolderAdapter adapter = null;

	private Button select_current_folder = null;
	private TextView current_fold = null;

	/**
	 * files is null until the first successful listing; images starts empty, so selecting before
	 * any listing only shows the toast.
	 */
	public File[] files;
	public File[] images = new File[0];
	public File currentFolder;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_select_folder);

		listview = (ListView) findViewById(R.id.listview);
		adapter = new FolderAdapter();
		listview.setAdapter(adapter);

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// first row leads to the parent folder
				if (position == 0) {
					if (currentFolder != null) {
						// At the root getParentFile returns null, and goToFolder then returns,
						// leaving the current folder shown.
						goToFolder(currentFolder.getParentFile());
					}
				} else {
					goToFolder(files[position - 1]);
				}
			}
		});

		select_current_folder = (Button) findViewById(R.id.select_current_folder);
		current_fold = (TextView) findViewById(R.id.current_folder);

		goToFolder(Environment.getExternalStorageDirectory());
	}

	/**
	 * Collects the absolute paths of the current folder's images; the slideshow activity is the
	 * target instead of ActivityMain when Global().isBestBit() is true.
	 */
	public void selectCurrentFolder(View v) {
		if (images.length > 0) {

			final ArrayList<String> imagePaths = new ArrayList<String>();

			for (int i = 0; i < images.length; i++) {
				imagePaths.add(images[i].getAbsolutePath());
			}
			Intent intent = new Intent(ActivitySelectFolder.this, ActivityMain.class);
			
			if (Global().isBestBit()){
				intent = new Intent(ActivitySelectFolder.this, ActivityMainSlideshow.class);
			}

			// The paths travel under "social-image" whether the activity is started or returned as
			// a result.
			intent.putStringArrayListExtra("social-image", imagePaths);
			// When MARK_INTENT_ADD_PHOTOS is present, the paths go back as a result instead.
			if (getIntent().getStringExtra("MARK_INTENT_ADD_PHOTOS") == null) {
				startActivity(intent);
				overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
				// Finishing after the start removes this screen from the back stack.
				finish();
			} else {
				setResult(RESULT_OK, intent);
				finish();
			}

		} else {
			ToastCustomed.makeText(ActivitySelectFolder.this, "There is no pictures in the current folder", Toast.LENGTH_SHORT).show();
		}

	}

	public void goToFolder(File folder) {
		if (folder == null) return;
		
		try {
			if (folder.isDirectory()) {
				File[] list = folder.listFiles(UtilsBellaLia.filterFolderSimple);
				
				// listFiles returns null when the folder cannot be read; returning here keeps the
				// previous folder and its listing on screen.
				if (list == null){ 
					return;
				}
				files = list;
				
				this.currentFolder = folder;

				Arrays.sort(files, UtilsBellaLia.fileSorterNewestFirst);
				adapter.notifyDataSetChanged();
				listview.setSelection(0);

				current_fold.setText(folder.getAbsolutePath());

				images = folder.listFiles(UtilsBellaLia.filterImageJpgOrPng);
				// If this second listing returns null, the sort throws and the catch shows the
				// toast, after files and currentFolder have already changed.
				Arrays.sort(images, UtilsBellaLia.fileSorterNameAscending);

				// The button label is a format string filled with the number of images found.
				select_current_folder.setText(getResources().getString(R.string.select_current_folder, images.length));
			}
		} catch (Exception ex){
			ToastCustomed.makeText(ActivitySelectFolder.this, "Cannot go to folder", Toast.LENGTH_SHORT).show();
		}

	}

	public void onBackClick(View v) {
		onBackPressed();
	}

	static class FolderViewHolder {
		TextView text;
		ImageView image;
	}

	public class FolderAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			// The count is always at least 1 because of the "up" row, even before any folder is
			// listed.
			if (files == null) return 1;
			return files.length + 1;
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
		public View getView(int position, View viewIn, ViewGroup parent) {
			FolderViewHolder holder;
			View view;

			if (viewIn == null) {
				holder = new FolderViewHolder();

				view = getLayoutInflater().inflate(R.layout.item_list_folder, parent, false);
				holder.image = (ImageView) view.findViewById(R.id.image);
				holder.text = (TextView) view.findViewById(R.id.text);
				holder.image.setVisibility(View.GONE);
				view.setTag(holder);
			} else {
				holder = (FolderViewHolder) viewIn.getTag();
				view = viewIn;
			}
			
			// Row 0 always shows the "up" text, even at the root, where clicking it does nothing.
			if (position == 0){
				holder.text.setText(".. (Up to parent folder)");
			} else {
				holder.text.setText(files[position-1].getName());				
			}

			return view;
		}
	}
}
