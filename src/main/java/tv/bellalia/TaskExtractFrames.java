/*
 * Fills the activity's image list with frames of a video, extracting them with ffmpeg into a
 * project folder unless that folder already holds images. doInBackground clears the activity's
 * image and selection state, picks the folder and runs the extraction. update and onProgressUpdate
 * share the files field to show a frame count and a percentage. onPostExecute then lists the
 * folder, writes or reads order.txt, and marks the frames named in select.txt as selected. Both
 * the background and UI steps work on fields of the shared ActivityMain and its Global.
 */
package tv.bellalia;

import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Scanner;

import org.welnorel.android.FfmpegController;
import org.welnorel.android.MediaDesc;

public class TaskExtractFrames extends AsyncTask<Uri, Integer, Long>{
	
	ActivityMain act;
	
	public static final String TAG = "TaskExtractFrames";
	
	String currentLoadingText = null;
	
	ShellOutputParser shellOutputParser = null;
	/**
	 * Image files from the last update call, read by onProgressUpdate to fill the XX count in the
	 * loading text; onPostExecute lists the folder again into it.
	 */
	File[] files = null;

	public TaskExtractFrames(ActivityMain a) {
		act = a;
	}
	
	@Override
	protected Long doInBackground(Uri... params) {
		// With no Uri, null is returned before any state is touched; onPostExecute still runs and
		// loads whatever the current tempProjectFolder holds.
		if (params.length <= 0) return null;
		
		// The previous project's frames and selection are dropped here; onPostExecute rebuilds all
		// three from the folder.
		act.imageFiles = null;
		act.imageSelecteds = null;
		act.numSelected = 0;

		currentLoadingText = act.appResources.getString(R.string.progress_text_extract_frames);

		try {			
			shellOutputParser = new ShellOutputParser(this);

			MediaDesc mediaDesc = new MediaDesc();

			// With one Uri, the video's path is resolved and its folder under tempFolder is named
			// by getVideoExtractProjectFolderName for that Uri. With two Uris, the second one's
			// path is taken as an existing project folder and mediaDesc.path is not set.
			if (params.length == 1){
				/** parse uri to path*/
				mediaDesc.path = ActivityMain.getRealPathFromURI(act,params[0]);

				/** check whether it is an existing framed project before*/
				act.Global().tempProjectFolder = 
						new File(act.Global().tempFolder, (((Global)act.getApplicationContext()).getVideoExtractProjectFolderName(params[0])));

			}
			/** get the existing folder path, existing project path*/
			else if (params.length == 2){

				act.Global().tempProjectFolder = new File(params[1].getPath());
				Log.i(TAG,"get existing folder path: "+ act.Global().tempProjectFolder);
			}

			/** frames already exist in the project folder: nothing to extract*/
			if (act.Global().tempProjectFolder.exists() 
					&& act.Global().tempProjectFolder.listFiles(UtilsBellaLia.filterImage) != null && act.Global().tempProjectFolder.listFiles(UtilsBellaLia.filterImage).length != 0){
			}
			else{
				/** create project folder to save frames*/
				boolean isNewCreated = act.Global().tempProjectFolder.mkdirs();

				/** save .nomedia*/
				UtilsBellaLia.createNoMedia(act.Global().tempProjectFolder);

				// mkdirs returns false if the folder already exists without images (an extraction
				// that stopped before its first frame) or cannot be created. Only a video's folder
				// that exists is extracted into again; otherwise nothing is extracted. The .nomedia
				// file was already written.
				if (!isNewCreated && !(params.length == 1 && act.Global().tempProjectFolder.isDirectory())) {
					Log.i(TAG,"tempCacheFolder: not created");
					return null;
				}

				act.trackEvent("projects", "projects-create-video", null, 1L);

				// Shows the loading views with a first progress value before ffmpeg starts.
				update();

				FfmpegController ffmpeg = new FfmpegController(act, act.Global().tempProjectFolder);

				/** default frame size */
				if (mediaDesc.width == 0){
					// Used only when no sizeExtract is set.
					mediaDesc.width = 640;
					mediaDesc.height = 360;
				}

				// sizeExtract is read as width x height: "800 x 450" splits into "800 " and "
				// 450", which trim to 800 and 450. A malformed value throws; the generic catch
				// swallows it, nothing is extracted, and onPostExecute finds no images.
				if (((Global)act.getApplicationContext()).sizeExtract != null){
					String[] sizes = ((Global)act.getApplicationContext()).sizeExtract.split("x");
					mediaDesc.width = Integer.parseInt(sizes[0].trim());
					mediaDesc.height = Integer.parseInt(sizes[1].trim());
				}

				/** extract frames*/
				act.ffmpegExtract = ffmpeg;

				// The rate string is passed to ffmpeg as given, or "2" without one. Output names
				// start with the current date in UtilsBellaLia.dateformat followed by a dash.
				if (act.Global().framerate_extract != null){
					ffmpeg.extractFrames(mediaDesc, act.Global().framerate_extract, shellOutputParser, UtilsBellaLia.dateformat.format(new Date())+"-", null);
				}
				else
					ffmpeg.extractFrames(mediaDesc, "2", shellOutputParser, UtilsBellaLia.dateformat.format(new Date())+"-", null);
			}
			
			System.gc();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}  catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}catch (Exception e){e.printStackTrace();}

		return 0L;
	}
	
	public void update(){
		try{
			files = act.Global().tempProjectFolder.listFiles(UtilsBellaLia.filterImage);
			if (files == null) return;
			
			// Without a parsed duration, or if the rate cannot be parsed, progress falls through
			// to 0.
			if (shellOutputParser.duration > 0){
				try {
					/** duration of the video*/
					double videoDurationInSecs = shellOutputParser.duration;

					// Expected frames = rate × duration + 1, with the unit words removed from
					// framerate_extract before parsing. For example, rate 2 and 10.0 s give 21
					// frames; with 7 files listed, 7*100/21 = 33 is published (integer division).
					int total_frames_to_show = (int)(Double.parseDouble(act.Global().framerate_extract.replace(act.Global().secsString,"").replace(act.Global().secString, "").trim()) 
							* videoDurationInSecs) + 1;

					publishProgress(files.length*100/total_frames_to_show);

					return;
				}
				catch(NumberFormatException e){
					e.printStackTrace();
				}
			}
			
			System.gc();
			publishProgress(0);
		}catch (Exception e){}
	}
	@Override
	protected void onProgressUpdate(final Integer... prog_value) {
		try{
		// Each progress step replaces XX in the loading text with the count from the last update,
		// and makes the loading views and the stop button visible.
		act.runOnUiThread(new Runnable() {
		     public void run() {
		    	 	/** show loading text*/
		    	 	act.loadingText.setText(currentLoadingText.replaceAll("XX", files.length+""));
					act.loadingText.setVisibility(View.VISIBLE);
					act.loadingContainer.setVisibility(View.VISIBLE);
					act.loadingProgress.setVisibility(View.VISIBLE);
					act.loadingStop.setVisibility(View.VISIBLE);

					act.loadingProgress.setProgress(prog_value[0]);
		      }
		    });
		} catch (Exception e) {}
	}
	
	@Override
    protected void onCancelled() {
		// Cancelling only hides the loading views; frames already written stay in the folder.
		try {
			act.runOnUiThread(new Runnable() {
				public void run() {
					/** hide loading views*/
					act.loadingContainer.setVisibility(View.GONE);
					act.loadingProgress.setVisibility(View.GONE);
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
				/** hide loading text*/
				act.loadingContainer.setVisibility(View.GONE);
				act.loadingProgress.setVisibility(View.GONE);

				if (act == null || act.Global().tempProjectFolder == null) {
					System.gc();
					return;
				}
				// The folder is listed again rather than reusing update's list, then sorted by
				// name ascending. If listing returns null, act.imageFiles keeps its previous
				// value.
				files = act.Global().tempProjectFolder.listFiles(UtilsBellaLia.filterImage);
				if (files != null){
					act.imageFiles = UtilsBellaLia.fileArray2FileList(files);
					Collections.sort(act.imageFiles, UtilsBellaLia.fileSorterNameAscending);
			  	}

				if (act.imageFiles != null && act.imageFiles.size() > 0){
	  				/** Stop the progress bar*/
					act.loadingContainer.setVisibility(View.GONE);
					act.loadingStop.setVisibility(View.GONE);

					/** save or read the frame order*/
					if (!new File(act.Global().tempProjectFolder,"order.txt").exists()){
						// order.txt is written only when absent; an existing one is read back, so
						// it is not overwritten.
						act.saveOrder();
					}
					else
						act.readOrder();
					
					{
				
			  			act.texts = act.readText(act.Global());	
			  			act.videos = act.readVideos(act.Global());	
			  		
			  		}
						
					/** all frames start deselected*/
					act.imageSelecteds = new ArrayList<Boolean>();
	  				for(int i=0;i<act.imageFiles.size();i++){
						act.imageSelecteds.add(act.Global().falseObject);
					}

					// Each line of select.txt selects the first file whose name ends with that
					// line. A line that matches nothing is ignored, and a repeated line adds to
					// numSelected again. A missing select.txt is created empty.
					File selectFile = new File(act.Global().tempProjectFolder,"select.txt");
					if (selectFile.exists()){
						try {
							Scanner scanner = new Scanner(selectFile);    
							String pic;

							act.numSelected = 0;
							while (scanner.hasNextLine()){

								pic = scanner.nextLine();
								for(int i=0;i<act.imageFiles.size();i++){
									if (act.imageFiles.get(i).getName().endsWith(pic)){
										act.imageSelecteds.set(i,act.Global().trueObject);

										act.numSelected++;
										break;
									}
								}
							}

							act.adapterGrid.notifyDataSetChanged();
		  					act.adapterPager.notifyDataSetChanged();

							scanner.close();

							act.setSelectAtLeastOneFrameHint();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						}
					}
					else {
						try {
							selectFile.createNewFile();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}

		  			/** Update the views*/
		  			if (act.Global().isBestBit() && act instanceof ActivityMainSlideshow){
		  				((ActivityMainSlideshow.ImageGridDynamicAdapter)act.adapterGrid).add(act.imageFiles);
		  				((ActivityMainSlideshow)act).saveOrderFromDynamicGrid();
		  				// For the dynamic grid, all frames are added and its order is saved, then
		  				// selectAllAndSave runs after the select.txt pass.
		  				act.selectAllAndSave();
		  			}
		  		}
		  		else{
		  			/** Fail!*/
		  			
		  			/** hide progress bar*/
					act.loadingContainer.setVisibility(View.GONE);
		  		}
		    }
		  });
	
		System.gc();
	}catch (Exception e){}
  }
}
