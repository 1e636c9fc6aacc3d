package tv.bellalia;

import android.graphics.Bitmap;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import tv.bellalia.model.VideoSelection;
import tv.bellalia.view.ToastCustomed;

/**
 * Copies picked gallery files into the project folder off the UI thread. Videos become ".jpg"
 * thumbnails, each recorded in act.videos under the thumbnail's file name.
 */
public class TaskCopyPhotosToProject extends AsyncTask<ArrayList<String>, Float, Long>{

	public static final String TAG = "TaskCopyPhotosToProject";
	
	ActivityMain act;
	String progress_text = null;
	
	private ArrayList<String> addingList = null;
	
	/** add the photo to an existing project*/
	private boolean isAddingToExistingProject = false;
		
	public TaskCopyPhotosToProject(ActivityMain a) {
		act = a;
		isAddingToExistingProject = false;
	}
	public TaskCopyPhotosToProject(ActivityMain a,boolean isadd) {
		act = a;
		isAddingToExistingProject = isadd;
	}

	/**
	 * Get an ArrayList and copy photo files from those paths to ArrayList<File> of this act.
	 */
	@Override
	protected Long doInBackground(ArrayList<String>... params) {
		// A missing or empty list returns before any project state is touched.
		if (params.length < 1 || params[0].size() < 1 ) return 0L;
		
		// Reload texts and videos first, because videos gains entries below and saveVideos writes
		// the whole map.
		act.texts = act.readText(act.Global());
		act.videos = act.readVideos(act.Global());
		
		/** Create a new project folder to copy the selected files into */
		if (isAddingToExistingProject == false){
			act.Global().tempProjectFolder = ((Global) act.getApplicationContext()).createEmptyProjectFolder();

			act.trackEvent("projects", "projects-create-gallery", null, 1L);
			progress_text = act.getResources().getString(R.string.loading_local_photo_progress_text);
			
			act.imageFiles = new ArrayList<File>();

			act.imageSelecteds = null;
			act.numSelected = 0;
		}
		/** Just add photos to the existing imageFiles ArrayList */
		else{
			ArrayList<File> previousFiles = act.imageFiles;
			if (previousFiles == null){
				previousFiles = new ArrayList<File>();
			}
			
			// Builds a new list holding the old entries followed by the new ones; a null old list
			// counts as empty.
			act.imageFiles = new ArrayList<File>();
			act.imageFiles.addAll(previousFiles);

			act.trackEvent("selectPictures", "selectPictures-addmore", null, params[0].size());
			progress_text = act.getResources().getString(R.string.loading_local_photo_progress_text_add);
		}

		try{
			update(0f);
			
			addingList = params[0];
			for(int i=0;i<params[0].size();i++){
				String path = params[0].get(i);					
				File f = new File(path);

				// Paths whose file is missing are skipped without a progress update, so the bar
				// can stop short of 100.
				if (f.exists()){

					if (path.endsWith(".mp4")){
						/** Re-create name (to avoid conflicts with other folder) */
						String fileName = (1000000000L + i) +"-"+UtilsBellaLia.getRandomString(6) + "-" + f.getName() + ".jpg";
						// The fixed ten-digit prefix keeps names sorting in selection order: i=3
						// gives "1000000003-<6 random chars>-clip.mp4.jpg". The random part keeps
						// repeat imports of the same file apart.
						File f_new = new File(act.Global().tempProjectFolder,fileName);

						/**create real thumbnail to show*/
						Bitmap thumb = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Video.Thumbnails.FULL_SCREEN_KIND);
						// A video without a thumbnail is skipped like a missing file.
						if (thumb == null) continue;
						UtilsBellaLia.saveBitmapToFile(thumb,f_new);

						act.imageFiles.add(f_new);

						/** store the video selection for this thumbnail*/
						act.videos.put(f_new.getName(),new VideoSelection(path));

						// Saved after every video, so thumbnails already written stay linked if a
						// later file fails.
						act.saveVideos();
					}
					else{
						/** Re-create a shorter name (to avoid conflicts with other folders) */
						String fileName = (1000000000L + i) +"-"+UtilsBellaLia.getRandomString(6) + "-" + f.getName().replace(".png", ".jpg").replace(".gif", ".jpg");
						// Every ".png" and ".gif" anywhere in the name becomes ".jpg", not only
						// the extension.
						File f_new = new File(act.Global().tempProjectFolder,fileName);

						try{
							UtilsBellaLia.scaleImageFile(f, f_new);
						}
						catch(OutOfMemoryError e){
							act.runOnUiThread(new Runnable() {
								public void run() {
									Toast.makeText(act,"Sorry, low memory error!\nTry again after freeing some memory by killing other apps in the background", Toast.LENGTH_LONG).show();
								}
							});
							// Files copied before the failure stay in imageFiles, so onPostExecute
							// can still report success for them.
							return 0L;
						}
						catch(IOException e){
							// A picture that cannot be read is skipped like a missing file.
							e.printStackTrace();
							continue;
						}

						act.imageFiles.add(f_new);
					}

					/** Update the loading text and progress bar*/
					update((i+1f)*100f/params[0].size());
				}
			}

			System.gc();
		}catch (Exception e){e.printStackTrace();}

		return 0L;
	}
	
	public void update(Float progress){
		publishProgress(progress);
	}
	@Override
	protected void onProgressUpdate(final Float... prog_value) {
		try{
		act.runOnUiThread(new Runnable() {
		     public void run() {
				/** Update the loading text and progress bar*/
				act.loadingText.setText(progress_text);
				// The float is truncated: 2 of 3 files gives 66.67, shown as 66.
				act.loadingProgress.setProgress((int)(prog_value[0].floatValue()));
		      }
		    });
		} catch (Exception e) {}
	}
	
	/** on return result*/
  @Override
  protected void onPostExecute(final Long result) {
	try{
		act.runOnUiThread(new Runnable() {
		     public void run() {
		  		// In add mode this counts the old files too, so a run that adds nothing still
		  		// reports success when the project already had files.
		  		if (act.imageFiles != null && act.imageFiles.size() > 0){
		  			/** Stop the progress bar*/
					act.loadingContainer.setVisibility(View.GONE);

		  			/** Initialize the selection states*/
		  			if (isAddingToExistingProject == false){
		  				// A new project starts all false, then selectAllAndSave selects
		  				// everything.
		  				act.imageSelecteds = new ArrayList<Boolean>();
		  				for(int i=0;i<act.imageFiles.size();i++){
							act.imageSelecteds.add(act.Global().falseObject);
						}
		  				act.selectAllAndSave();
		  			}
		  			else if (addingList != null && addingList.size() > 0){
		  				/** select all photos that are in addingList*/
		  				if (act.imageSelecteds == null) act.imageSelecteds = new ArrayList<Boolean>();
		  				
		  				// Appends one selected flag per file added (a skipped path adds none),
		  				// so earlier flags keep their positions.
		  				for(int i=act.imageSelecteds.size();i<act.imageFiles.size();i++){
							act.imageSelecteds.add(Global.trueObject);
							act.numSelected++;
						}
		  				
		  				act.saveSelects();
			  			act.adapterGrid.notifyDataSetChanged();
			  	    	act.adapterPager.notifyDataSetChanged();
			  	    	act.setSelectAtLeastOneFrameHint();
		  			}
		  			
		  			// Runs in both modes, after the selection flags are set.
		  			act.saveOrder();
		  			
		  			/** Update the views*/
		  			if (act.Global().isBestBit() && act instanceof ActivityMainSlideshow){
		  				// the grid gets the new pictures first, as its order is read back
		  				((ActivityMainSlideshow.ImageGridDynamicAdapter)act.adapterGrid).add(act.imageFiles.subList(act.adapterGrid.getCount(), act.imageFiles.size()));
		  				((ActivityMainSlideshow)act).saveOrderFromDynamicGrid();
		  				act.selectAllAndSave();
		  			}

		  			String msg = act.getResources().getString(R.string.photos_loaded);
		  			ToastCustomed.makeText(act, msg, Toast.LENGTH_SHORT).show();
		  		}
		  		else{
		  			/** Fail!*/
		  			
		  			/** hide progress bar*/
					act.loadingContainer.setVisibility(View.GONE);

		  			String msg = act.getResources().getString(R.string.photos_loaded_failed);
		  			ToastCustomed.makeText(act, msg, Toast.LENGTH_SHORT).show();
		  		}
		    }
		  });
	
		System.gc();
	}catch (Exception e){}
  }
}
