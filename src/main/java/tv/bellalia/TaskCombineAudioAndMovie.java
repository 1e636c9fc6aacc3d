/*
 * Turns a finished movie plus an optional voice recording and optional music into one shareable
 * mp4, working in the background and then opening the share screen or showing a failure toast.
 * doInBackground empties the selected temp folder, optionally draws ending frames with
 * addMusicCreditsToEndingFrames, encodes them and concatenates them after the movie, then mixes,
 * fades and muxes the audio into temp-audio.mp4 in the project folder. The endingVideo field
 * carries the output from the background work to onPostExecute, which checks that it is non-null
 * and that its file exists. Progress values come from publishProgressInStep, whose ranges rise in
 * the order the steps run.
 */
package tv.bellalia;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;

import org.welnorel.android.FfmpegController;
import org.welnorel.android.MediaDesc;

import tv.bellalia.model.VideoSection;
import tv.bellalia.view.ToastCustomed;

/**
 * Builds the final clip off the UI thread in stages: ending frames, ending concat, audio mixing
 * and fading, then muxing. The result is always null; onPostExecute treats a non-null endingVideo
 * whose file was made as success. A step that throws clears endingVideo.
 */
public class TaskCombineAudioAndMovie extends AsyncTask<Uri, Float, Long> {
	
	private static final String TAG = "TaskCombineAudioAndMovie"; 
	ActivityAudioAndMusic context;
	Uri video;
	Uri recordingUri;
	File recordingFile;
	Uri musicUri;
	File musicFile;
	/**
	 * Holds two different files in turn: first the encoded ending clip in the selected temp
	 * folder, then the final output in the project folder, which is the only value onPostExecute
	 * reads.
	 */
	File endingVideo;
	/**
	 * When true, both the end of doInBackground and onPostExecute skip cleanup, so the files in
	 * the selected temp folder are left in place.
	 */
	boolean toStopCleanUpAfterFinish = false;
	
	/**
	 * Uris are made only for non-null files, so a null recordingUri or musicUri is how
	 * doInBackground tells that the track is absent.
	 */
	public TaskCombineAudioAndMovie(ActivityAudioAndMusic context, Uri video, File recording, File music) {		
		this.video = video;
		if (recording != null) {
			this.recordingUri = Uri.fromFile(recording);
		}
		this.recordingFile = recording;
		if (music != null) {
			this.musicUri = Uri.fromFile(music);
		}
		this.musicFile = music;
		this.context = context;
	}
	
	@Override
	protected Long doInBackground(Uri... params) {
		update();
		try {
			// Runs before any ending frame or concat list is written, so files left in the
			// selected temp folder from an earlier run cannot be picked up by this one.
			cleanup();
			
			context.trackEvent("task", "task-CombineAudioAndMovie", null, 1L);
			context.trackEvent("when", "when-add-audio", "when-add-audio-" + UtilsBellaLia.getDaysSinceInstall(context), 1L);
			
			FfmpegController ffmpegController = new FfmpegController(context, context.Global().tempSelectedFolder);
			MediaDesc info = new MediaDesc();
			info.path = video.getPath();
			// The width and height read into info set the size of both the ending frames and the
			// encoded ending clip.
			ffmpegController.getInfo(info);
			boolean isEndingVideoAdded = false;
			// The ending is skipped when the user chose to remove the logo. Music with a credit
			// URL still forces the ending, and isGalleZo always skips it.
			boolean withoutEnding = UtilsBellaLia.getPreferenceRemoveEndingLogo(context);
			if (musicFile != null) {
				if (context.Global().getMusicUrlFromFilename(musicFile.getName()) != null) {
					withoutEnding = false;
				}
			}
			if (context.Global().isGalleZo()) {
				withoutEnding = true;
			}
			File videoWithEndingAddedPath = null;
			
			if (!withoutEnding) {
				publishProgressInStep(0, Step.CREATE_ENDING);
				addMusicCreditsToEndingFrames(info.width, info.height);
				ShellOutputParser shellOutputParser = new ShellOutputParser();
				
				MediaDesc endingDesc = new MediaDesc();
				endingVideo = new File(context.Global().tempSelectedFolder, "ending.mp4");
				endingDesc.path = endingVideo.getCanonicalPath();
				endingDesc.qscale = "5";
				endingDesc.width = info.width;
				endingDesc.height = info.height;
				publishProgressInStep(50, Step.CREATE_ENDING);
				endingDesc.videoCodec = "libx264";
				ffmpegController = new FfmpegController(context, context.Global().tempSelectedFolder);
				// The 1000000 passed here equals the first frame number that
				// addMusicCreditsToEndingFrames writes, and 25 matches the FPS used to draw those
				// frames.
				if (context.Global().framerate_video != null) {
					ffmpegController.createSlideshowFromImagesAndAudio(false, null, null, endingDesc, 25 + "", shellOutputParser, 1000000 + "", null);
				} else {
					ffmpegController.createSlideshowFromImagesAndAudio(false, null, null, endingDesc, 25 + "", shellOutputParser, 1000000 + "", null);
				}
			
				// merge videos
				File concatPathTxtFile = new File(context.Global().tempSelectedFolder, "concat.txt");
				// Writes a list with the movie first and the ending second, one "file '<path>'"
				// line each, which concat reads to join them in that order.
				PrintWriter writer = new PrintWriter(concatPathTxtFile);
				String concatTxt = "file '" + video.getPath() + "'";
				writer.println(concatTxt);
				concatTxt = "file '" + endingVideo.getAbsolutePath() + "'";
				writer.println(concatTxt);
				writer.close();

				ShellOutputParser addingEndingShellOutputParser = new ShellOutputParser();
			
				ffmpegController = new FfmpegController(context, context.Global().tempSelectedFolder);
				MediaDesc videoDescWithEndingTo = new MediaDesc();
				videoDescWithEndingTo.path = new File(context.Global().tempSelectedFolder, "temp+ending.mp4").getPath();
				videoWithEndingAddedPath = new File(context.Global().tempSelectedFolder, "temp+ending.mp4");
				videoDescWithEndingTo.qscale = "5";
				// Set before concat runs, so it records only that the join was attempted; the code
				// that picks the video also checks that temp+ending.mp4 exists.
				isEndingVideoAdded = true;
				publishProgressInStep(50, Step.CONCAT_ENDING);
				ffmpegController.concat(videoDescWithEndingTo, concatPathTxtFile.getAbsolutePath(), addingEndingShellOutputParser);
			}
			ffmpegController = new FfmpegController(context, context.Global().tempSelectedFolder);
			ShellOutputParser shellOutputParser = new ShellOutputParser();
			
			// audioFilePath is never null inside this branch: exactly one track is used directly,
			// or both are mixed into recording+music.aac.
			if (recordingUri != null || musicUri != null) {
				int duration_video = context.Global().duration_video;
				Log.i(TAG, "video duration: " + duration_video + ", audio duration: " + context.Global().duration_audio);
				
				
				File audioFilePath = null;
				if (recordingFile != null && musicFile == null) {
					audioFilePath = recordingFile;
				}
				if (recordingFile == null && musicFile != null) {
					audioFilePath = musicFile;
				}
				
				if (recordingFile != null && musicFile != null) {
					audioFilePath = new File(context.Global().tempSelectedFolder, "recording+music.aac");
					MediaDesc recording = new MediaDesc();
					recording.path = recordingFile.getCanonicalPath();
					MediaDesc music = new MediaDesc();
					music.path = musicFile.getCanonicalPath();
					MediaDesc mixed = new MediaDesc();
					mixed.path = audioFilePath.getCanonicalPath();
					// The mix is cut to the movie length in whole seconds plus 3, e.g.
					// duration_video 12500 ms gives "15"; the recording is kept at full volume and
					// the music halved.
					mixed.duration = "" + ((context.Global().duration_video / 1000) + 3);
					publishProgressInStep(50, Step.MIX_TWO_AUDIOS);
					ffmpegController.mixTwoAudios(recording, "1.0", music, "0.5", mixed, shellOutputParser);
				}
				
				// fadein and fadeout
				File out_audio_mix_two = new File (context.Global().tempSelectedFolder, "out_mixall_audio.aac");
				double duration = 0;
				// Each video section longer than 3 s adds its start and end second (truncated) to
				// the fade list. Sections photo 2.0, video 5.5, video 2.0 give the list [2, 7] and
				// a running total of 9.5, which the 3 s tail turns into 12.5.
				if (context.sections.size() > 1 || (context.sections.size() == 1 && context.sections.get(0).video != null)) {
					
					MediaDesc in = new MediaDesc();
					in.path = audioFilePath.getAbsolutePath();
					ArrayList<Integer> fadeinfadeout = new ArrayList<Integer>();
					for (VideoSection section : context.sections) {
						if (section.video == null) {
							duration += section.durationDouble;
						} else {
							if (section.durationDouble > 3) {
								fadeinfadeout.add((int) duration);
								duration += section.durationDouble;
								fadeinfadeout.add((int) duration);
							} else {
								duration += section.durationDouble;
							}
						}
					}
					
					MediaDesc out = new MediaDesc();
					out.path = new File(context.Global().tempSelectedFolder, "out_fadeinout_audio.aac").getCanonicalPath();
					duration = duration+3;
					out.duration = "" + duration;
					publishProgressInStep(50, Step.FADE_IN_OUT_AUDIO);
					ffmpegController.fadeinFadeoutAudio(in, out, fadeinfadeout, "0.8", shellOutputParser);
					
					in = new MediaDesc();
					File concatAudios = new File(context.Global().tempProjectFolder, "concatAudios.aac");
					// The fade output is mixed with the audio of temp.mp4 from the project folder,
					// that audio at 1.0 and the faded track at 0.8, into out_mixall_audio.aac.
					in.path = new File(context.Global().tempProjectFolder, "temp.mp4").getCanonicalPath();
					
					MediaDesc out2 = new MediaDesc();
					out2.path = out_audio_mix_two.getCanonicalPath();
					out2.duration = "" + duration;
					publishProgressInStep(50, Step.MIX_FADED_TO_ORIGINAL);
					ffmpegController.mixTwoAudios(in, "1.0", out, "0.8", out2, shellOutputParser);
				}
				
				MediaDesc video = new MediaDesc();
				// The joined movie is used only when the concat was attempted and its file exists;
				// its duration adds 3000 ms, close to the 76 ending frames at 25 fps (3.04 s).
				if (withoutEnding || !isEndingVideoAdded || (videoWithEndingAddedPath != null && !videoWithEndingAddedPath.exists())) {
					video.path = this.video.getPath();
					video.duration = "" + context.Global().duration_video;
				} else {
					video.path = videoWithEndingAddedPath.getPath();
					video.duration = "" + (context.Global().duration_video + 3000);
				}
				
				MediaDesc audio = new MediaDesc();
				audio.path = audioFilePath.getPath();
				// The faded mix replaces the plain track when its file exists; since cleanup
				// emptied the folder at the start, an existing file can only come from this run.
				if (out_audio_mix_two.exists()) {
					audio.path = out_audio_mix_two.getAbsolutePath();
				}
				audio.duration = "" + context.Global().duration_audio;
				
				MediaDesc output = new MediaDesc();
				output.path = new File(context.Global().tempProjectFolder, "temp-audio.mp4").getCanonicalPath();
				endingVideo = new File(context.Global().tempProjectFolder, "temp-audio.mp4");
				// An older movie must not pass for this one when ffmpeg fails to make it.
				endingVideo.delete();
				// The video stream is copied without re-encoding, and only the audio is encoded,
				// as aac at 128.
				output.videoCodec = "copy";
				output.audioCodec = "aac";
				output.audioBitrate = 128;
				output.qscale = "5";
				
				publishProgressInStep(50, Step.COMBINE_AUDIO_VIDEO);
				if (withoutEnding) {
					ffmpegController.combineAudioAndVideo(video, audio, output, shellOutputParser, false);
				} else {
					ffmpegController.combineAudioAndVideo(video, audio, output, shellOutputParser, true);
				}
			} else {
				// Without any audio the result is a plain file copy to the same temp-audio.mp4:
				// the movie with its ending when that file exists, otherwise the original movie.
				if (context.Global().isBestBit()) {
					publishProgressInStep(90, Step.COMBINE_AUDIO_VIDEO);
					endingVideo = new File(context.Global().tempProjectFolder, "temp-audio.mp4");
					
					if (!withoutEnding && isEndingVideoAdded
							&& videoWithEndingAddedPath != null && videoWithEndingAddedPath.exists()) {
						UtilsBellaLia.copyFile(videoWithEndingAddedPath, endingVideo);
					} else {
						UtilsBellaLia.copyFile(new File(video.getPath()), endingVideo);
					}
				} else {
					publishProgressInStep(90, Step.COMBINE_AUDIO_VIDEO);
					endingVideo = new File(context.Global().tempProjectFolder, "temp-audio.mp4");
					if (!withoutEnding && isEndingVideoAdded
							&& videoWithEndingAddedPath != null && videoWithEndingAddedPath.exists()) {
						UtilsBellaLia.copyFile(videoWithEndingAddedPath, endingVideo);
					} else {
						UtilsBellaLia.copyFile(new File(video.getPath()), endingVideo);
					}
				}
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			endingVideo = null;
		} catch (IOException e) {
			e.printStackTrace();
			endingVideo = null;
		} catch (InterruptedException e) {
			e.printStackTrace();
			endingVideo = null;
		} catch (Exception e) {
			e.printStackTrace();
			endingVideo = null;
		}
		if (!toStopCleanUpAfterFinish) {
			cleanup();
		}
		return null;
	}
	
	/**
	 * Deletes only the entries directly inside tempSelectedFolder; the final output lives in
	 * tempProjectFolder and is therefore kept.
	 */
	private void cleanup() {
		if (context != null) {
			File[] files = context.Global().tempSelectedFolder.listFiles();
			for (File file : files) {
				file.delete();
			}
		}
	}
	
	/**
	 * Draws 26 fade-in frames (t from 0 to 25) and then 50 copies of the last one, as numbered
	 * JPEGs in the selected temp folder, which the slideshow step then encodes.
	 */
	private void addMusicCreditsToEndingFrames(int width, int height) throws IOException {
		
		String title = null;
		String artist = null;
		String license = null;
		
		// When there is no music, title stays null and license stays null, so none of the credit
		// text is drawn.
		if (musicFile != null) {
			artist = context.Global().getMusicArtistFromFilename(musicFile.getName());
			license = context.Global().getMusicUrlFromFilename(musicFile.getName());
			title = context.Global().getMusicTitleFromFilename(musicFile.getName());
			// Strips the "BellaLia - " prefix and ".mp3". For bracketed names, it keeps only the
			// text after "]" and before " - ".
			if (title.startsWith("BellaLia -")) {
				title = title.replace("BellaLia - ", "").replace(".mp3", "");
			}
			// For example "[12] Sunrise - Remix" becomes "Sunrise - Remix" after the "]" cut, then
			// "Sunrise" after the " - " cut.
			if (title.contains("[") && title.contains("]")) {
				title = title.substring(title.indexOf("]")+1).trim();
				if (title.contains(" - ")) {
					title = title.substring(0, title.indexOf(" - ")).trim();
				}
			}
			
			// The license line is replaced for any file whose name lacks "SoundCloud", so credits
			// are drawn for every music file except one with that word in its name and no URL.
			if (!musicFile.getName().contains("SoundCloud")) {
				license = "Licensed under Creative Commons: By Attribution 3.0";
			}
		}
		
		String titleUnquoted = "Music: \"" + title + "\"";
		String titleOf = null;
		
		if (artist != null) {
			titleOf = "by " + artist;
		}
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL_AND_STROKE);
		paint.setColor(context.getResources().getColor(R.color.white));
		paint.setAntiAlias(true);
		
		paint.setTypeface(context.Global().getTypefaceGlogal(context));
		
		Bitmap mutableBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(mutableBitmap);
		
		Matrix matrix = new Matrix();
		matrix.reset();
		
		String ownLogoPath = UtilsBellaLia.getPreferenceLogoPath(context);
		Bitmap logo;
		if (ownLogoPath != null && new File(ownLogoPath).exists()) {
			Log.i(TAG, "ownLogoPath: " + ownLogoPath);
			logo = UtilsBellaLia.scaleImageToBitmap(new File(ownLogoPath), 900000);
			context.trackEvent("endinglogo", "endinglogo-ownlogo", null);
		} else {
			if (!context.Global().isBestBit()) {
				logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_big_to_draw);
				context.trackEvent("endinglogo", "endinglogo-bellalia", null);
			} else {
				logo = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_big_to_draw);
				context.trackEvent("endinglogo", "endinglogo-bestbit", null);
			}
		}
		
		Bitmap lastFrame = null;
		
		// The last movie frame, padded to the output size, is drawn under the logo and dims as the
		// logo appears.
		File lastFramePath = new File(context.Global().tempProjectFolder, "last.jppppg");
		if (lastFramePath.exists()) {
			lastFrame = UtilsBellaLia.addPaddingToImage(context.Global(), lastFramePath, width, height, 0);
		}
		
		Bitmap scaledLogo = logo;
		int t=0;
		int frameCount = 1000000;
		int FPS = 25;
		int fade = FPS * 1;
		
		// fade-in frames, including the final fully visible one
		for (t=0; t <= fade; t++) {
			if (isCancelled()) {
				return;
			}
			paint.setColor(Color.BLACK);
			
			canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
			
			if (lastFrame != null) {
				final int startAlpha = 55, changeAlpha = 200;
				// The overlay alpha falls quadratically from 255 at t=0 to 55 at t=25; at t=12,
				// (13/25)² × 200 + 55 gives 109.
				double doubleAlphaOverlay = (fade-t) * 1.0 / fade;
		        int alphaOverlay = (int) (doubleAlphaOverlay*doubleAlphaOverlay*changeAlpha + startAlpha);
		        
		        TaskCombineFramesToMovie.drawBitmapToCanvas(canvas, lastFrame, matrix, paint, alphaOverlay,
		        		1.0f, 0.0f, 0f, null, null, 0.0f);
			}
			
			paint.setColor(Color.WHITE);
			
			matrix.reset();
			
			// The transforms apply in this order: centre the logo on the origin, shrink it to fit,
			// animate it around the origin, then move it to the canvas centre.
			matrix.postTranslate(-scaledLogo.getWidth()/2, -scaledLogo.getHeight()/2);
			
			// scale
			int logoHeight = (int) (canvas.getHeight() / 2.5);
			if (scaledLogo.getWidth() > logoHeight) {
				float newWidth = 1.0f * logoHeight;
				float scale = (newWidth) / scaledLogo.getWidth();
				matrix.postScale(scale, scale, 0, 0);
			} else {
				logoHeight = scaledLogo.getWidth();
			}
			
			double easeInOutQuint = UtilsBellaLia.easeInOutQuint(t*1.0/fade, 1.0, 0, 1);
			
	        // Over the fade the eased value goes from 0 to 1, so alpha rises to 255 and the angle
	        // reaches 720 degrees (two full turns).
	        float angle = (float) (360 * easeInOutQuint * 2);
	        int alpha = (int) (easeInOutQuint*255);
			// setColor above resets the alpha to full, so alpha has to be set after it; the text
			// drawn below uses the same paint and fades in with the logo.
			paint.setAlpha(alpha);
			// The branch depends on whether the logo-path preference is null, not on which bitmap
			// was loaded: own logos and the isStopmotionCN or isBestBit cases grow to 2x without
			// turning, and the rest turn while growing to 1x.
			if (ownLogoPath == null) {
				if (context.Global().isStopmotionCN() || (context.Global().isBestBit())) {
			        matrix.postScale((float) (easeInOutQuint*2), (float) (easeInOutQuint*2), 0, 0);
				} else {
					matrix.postRotate(angle, 0, 0);
			        matrix.postScale((float) (easeInOutQuint), (float) (easeInOutQuint), 0, 0);
				}
			} else {
		        matrix.postScale((float) (easeInOutQuint*2), (float) (easeInOutQuint*2), 0, 0);
			}
			
			// translate to center
			
			matrix.postTranslate(canvas.getWidth()/2, canvas.getHeight()/2);
			
			// draw logo
			
			canvas.drawBitmap(logo, matrix, paint);
			
			if (license != null) {
				// The text starts at a tenth of the canvas width and shrinks by 1.3 until the
				// license fits within width/1.3; at width 720 it starts at 72 with a limit of
				// about 554. All three lines use the size reached.
				paint.setTextSize(canvas.getWidth()/10.0f);
				while (paint.measureText(license) > (canvas.getWidth()/1.3)) {
					paint.setTextSize(paint.getTextSize() / 1.3f);
				}
				
				float lineheight = paint.getTextSize() * 1.0f;
				float paddingTop = 40;
			
				canvas.drawText(titleUnquoted, canvas.getWidth()/2 - paint.measureText(titleUnquoted)/2, canvas.getHeight()/2+logoHeight/2+paddingTop, paint);
				if (titleOf != null) {
					canvas.drawText(titleOf, canvas.getWidth()/2 - paint.measureText(titleOf)/2, canvas.getHeight()/2+logoHeight/2+paddingTop+lineheight, paint);
				}
				canvas.drawText(license, canvas.getWidth()/2 - paint.measureText(license)/2, canvas.getHeight()/2+logoHeight/2+paddingTop+lineheight*2, paint);
			
			
			}
			
			// The number is zero-padded to nine digits, so the frames run from image-001000000.jpg
			// to image-001000025.jpg and the hold frames continue from 001000026.
			File saveToFile = new File(context.Global().tempSelectedFolder, String.format("image-%09d.jpg", frameCount));
			frameCount++;
			
			UtilsBellaLia.saveBitmapToFileNoRecycle(mutableBitmap, saveToFile);
		}
		
		// hold the last frame
		for (int i=0; i < 50; i++) {
			File saveToFile = new File(context.Global().tempSelectedFolder, String.format("image-%09d.jpg", frameCount));
			frameCount++;
			
			UtilsBellaLia.saveBitmapToFileNoRecycle(mutableBitmap, saveToFile);
		}
		
		if (mutableBitmap != null && !mutableBitmap.isRecycled()) {
			mutableBitmap.recycle();
		}
		if (logo != null && !logo.isRecycled()) {
			logo.recycle();
		}
		if (lastFrame != null && !lastFrame.isRecycled()) {
			lastFrame.recycle();
		}
		
	}

	/**
	 * Publishes 0 so the bar starts empty before any step reports.
	 */
	public void update() {
		publishProgress(0f);
	}
	
	// does nothing here
	public void update(String status) {
		
	}
	
	enum Step {
		CREATE_ENDING, CONCAT_ENDING, MIX_TWO_AUDIOS, FADE_IN_OUT_AUDIO, MIX_FADED_TO_ORIGINAL, COMBINE_AUDIO_VIDEO
	}
	
	/**
	 * Maps a percent within a step onto that step's slice of the overall bar, e.g. CREATE_ENDING
	 * at 50 gives 5 + 15 × 0.5 = 12.5, and COMBINE_AUDIO_VIDEO at 90 gives 98.
	 */
	private void publishProgressInStep(int percent, Step step) {
		if (step == Step.CREATE_ENDING) {
			publishProgressWithStartEnd(percent, 5, 20);
		} else if (step == Step.CONCAT_ENDING) {
			publishProgressWithStartEnd(percent, 20, 40);
		} else if (step == Step.MIX_TWO_AUDIOS) {
			publishProgressWithStartEnd(percent, 40, 60);
		} else if (step == Step.FADE_IN_OUT_AUDIO) {
			publishProgressWithStartEnd(percent, 60, 70);
		} else if (step == Step.MIX_FADED_TO_ORIGINAL) {
			publishProgressWithStartEnd(percent, 70, 80);
		} else if (step == Step.COMBINE_AUDIO_VIDEO) {
			publishProgressWithStartEnd(percent, 80, 100);
		}
	}
	private void publishProgressWithStartEnd(int percent, int start, int end) {
		publishProgress((float) (start + (((end-start)*1.0 * percent) / 100)));
	}
	
	// The progress that onProgressUpdate sets, and that onPostExecute hides again.
	@Override
	protected void onPreExecute() {
		context.loading.setVisibility(View.VISIBLE);
		context.loading_progress.setVisibility(View.VISIBLE);
		context.loading_progress_percentage.setVisibility(View.VISIBLE);
	}

	@Override
	protected void onProgressUpdate(final Float... progress) {
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				float percentage = progress[0];
				// Only the text is clamped to 100; the bar gets the raw value plus 0.1, so a float
				// like 19.9999 shows as 20 instead of truncating to 19.
				if (progress[0] > 100) {
					percentage = 100;
				}
				context.loading_progress.setProgress((int) (progress[0] + 0.1f));
				context.loading_progress_percentage.setText(((int)percentage) + "%");
			}
		});
	}
	
	@Override
	protected void onPostExecute(Long result) {
		
		// Success depends only on endingVideo being non-null and its file existing; the output Uri
		// is passed as the "uri" extra to ActivityShare.
		context.runOnUiThread(new Runnable() {
			
			@Override
			public void run() {
				context.audio_record_countdown.setVisibility(View.GONE);
				context.loading.setVisibility(View.GONE);
				context.loading_progress.setVisibility(View.GONE);
				context.loading_progress_percentage.setVisibility(View.GONE);
				if (endingVideo != null && endingVideo.exists()) {
					Intent share = new Intent(context, ActivityShare.class);
					share.putExtra("uri", Uri.fromFile(endingVideo));
					context.startActivity(share);
					context.overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
				} else {
					ToastCustomed.makeText(context, context.getResources().getString(R.string.combine_audio_fail), Toast.LENGTH_SHORT).show();
				}
			}
		});
		
		// Runs a second time after the one at the end of doInBackground, this time on the UI
		// thread; the output in the project folder is not touched.
		if (!toStopCleanUpAfterFinish) {
			cleanup();
		}
	}
	
	
}
