/*
 * Builds a slideshow video or GIF from the activity's selected photos and video clips on a
 * background thread, or plays a live preview of the first photo run in an ImageView.
 * doInBackground splits the file list into sections (runs of photos, or single clips), adds
 * boundary still frames so clips and photos meet on the same picture, and derives one output size
 * from the widest photo. Each photo section is written as numbered JPEG frames in
 * tempSelectedFolder, then padded, titled and animated, and ffmpeg encodes the frames. Clip
 * sections are re-encoded to match, and several sections are joined with a concat list. The Step
 * and section fields route both frame-loop progress and parsed ffmpeg output onto one progress
 * bar.
 */
package tv.bellalia;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.welnorel.android.FfmpegController;
import org.welnorel.android.MediaDesc;

import tv.bellalia.model.VideoSection;
import tv.bellalia.model.VideoSelection;
import tv.bellalia.view.ToastCustomed;

/**
 * Progress values are whole percentages. The Long result is 0 on an early exit (low memory,
 * cancel, preview done) and null after a normal or failed run; onPostExecute decides what to show
 * from finalVideoOrGif and the preview field, not from this result.
 */
public class TaskCombineFramesToMovie extends AsyncTask<Uri, Integer, Long> {
	public static final String TAG = "TaskFramesToMovie";

	/**
	 * Owning activity. It supplies the file list, selection flags, caption texts, clip selections
	 * and temp folders through Global(), and it receives every UI update this task makes.
	 */
	ActivityMain act;
	/**
	 * Non-null switches the task into preview mode. Frames are drawn onto this view instead of
	 * being saved, and doInBackground returns after the first photo section without encoding.
	 */
	ImageView preview = null;
	/**
	 * Shown again once a preview finishes or the task is cancelled.
	 */
	private Dialog dialog = null;
	/**
	 * Maps a zero-based frame position (numberOfTitleFrames + imagecount - 1 at copy time) to the
	 * source photo's file name, so the frame loops can find each photo's caption in act.texts by
	 * index.
	 */
	private HashMap<Integer, String> countToNameHashMap = null;
	/**
	 * Seeded with the current time. MyRandom.nextInt returns 0 instead of throwing when the bound
	 * is not positive.
	 */
	private MyRandom rnd = null;
	/**
	 * 0 keeps the width from the widest photo, 1 grows the shorter side to make a square, 2
	 * shrinks the longer side to make a square.
	 */
	private int isSquare = 0;

	/**
	 * Set only in isBestBit mode without the pro flag and passed to every ffmpeg encode; null
	 * means no overlay image.
	 */
	File watermark_for_ffmpeg = null;
	/**
	 * Caption font copied out of the app's assets to a real file, because ffmpeg draws clip
	 * captions from a font path.
	 */
	File font_ffmpeg = null;
	/**
	 * Ordered sections that make up the final movie; each gets an output file that the concat step
	 * lists in this order.
	 */
	ArrayList<VideoSection> sections = null;
	/**
	 * Every file in the selection, including clip thumbnails (names ending .mp4.jpg), used to find
	 * the widest aspect ratio.
	 */
	ArrayList<File> allImages;
	/**
	 * Count of identical title frames written at the start of the first section; reset to 0 for
	 * every later section.
	 */
	int numberOfTitleFrames = 0;
	/**
	 * Truncated integer frame rate used for frame counts in the loops; framerateDouble keeps the
	 * exact value for timing and ffmpeg progress.
	 */
	int framerate;
	double framerateDouble;
	/**
	 * Number of frame files in the section being encoded; the denominator of GENERATE_VIDEO
	 * progress in update(String).
	 */
	int totalNumberOfFrames = 0;
	/**
	 * Finished output handed to the next screen. Null means failure, and every catch block in
	 * doInBackground resets it.
	 */
	File finalVideoOrGif;
	RectF titleBorder = null;
	/**
	 * Latched to true once animation is random, so each photo gets a new animation from
	 * getRandomAnimation while the field itself is overwritten.
	 */
	boolean isRandom = false;
	/**
	 * Caption size for a 360 px tall output, scaled in doInBackground; 720 px height gives 36 *
	 * 720 / 360 = 72.
	 */
	float photoTextSize = 36f;
	int height = -1;
	int width = -1;
    /**
     * Largest width/height ratio among allImages; output width is this ratio times the output
     * height.
     */
    double maxRatio = 0;
	/**
	 * Label shown under the progress bar. It is written on the worker thread and read on the UI
	 * thread in onProgressUpdate.
	 */
	String currentLoadingText = null;

	/**
	 * currentStep and currentSection tell update(String), which ffmpeg output drives, which
	 * progress slice a parsed time belongs to.
	 */
	private Step currentStep;
	private int currentSection;
	public Global.SlideShowAnimation animation = null;
	/**
	 * Set when an IOException ends the run, so onPostExecute shows the no-space message.
	 */
	private boolean nospace = false;
	/**
	 * Highest percentage shown so far; onProgressUpdate never lets the bar move backwards.
	 */
	int previousProgress = 0;
	/**
	 * Index last returned by getRandomAnimation, -1 before the first pick.
	 */
	private int previousRandomAnimation = -1;

	private float rotate1, rotate2;
	/**
	 * Pipeline phases. Each phase maps to its own slice of the progress bar in
	 * publishProgressInStepOfSection or publishProgressInStep.
	 */
	enum Step {
		COPY_FILE_TO_FOLDER,
		ADD_PADDING,
		PREPARE_FRAMES_AND_TRANSITION,
		GENERATE_VIDEO,
		CONCAT_VIDEOS,
		CONCAT_AUDIOS,
		PROCESS_ONE_VIDEO_SECTION
	}

	/**
	 * Seeds rnd with the current time, so motion offsets differ on every run.
	 */
	public TaskCombineFramesToMovie(ActivityMain act) {
		this.act = act;
		this.countToNameHashMap = new HashMap<Integer, String>();
		rnd = new MyRandom(new Date().getTime());
	}

	/**
	 * Returns this so it can be chained. A null animation also changes preview pacing in
	 * updatePreview.
	 */
	public TaskCombineFramesToMovie setAnimation(Global.SlideShowAnimation animation) {
		this.animation = animation;
		return this;
	}

	/**
	 * Takes 0, 1 or 2 as described on isSquare and must be set before execute, since the output
	 * size is fixed early in doInBackground.
	 */
	public void setSquare(int value) {
		isSquare = value;
	}
	/**
	 * Must be called before execute for preview mode to take effect, because doInBackground checks
	 * preview when it builds the sections.
	 */
	public void setPreview(ImageView preview, Dialog dialog) {
		this.preview = preview;
		this.dialog = dialog;
	}
	/** If bitmap is null, invalidate **/
	public void updatePreview(final Bitmap bitmap) {
		if (preview == null) {
			return;
		}

		// View calls must happen on the UI thread, while this method is called from the worker.
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (bitmap != null) {
					preview.setImageBitmap(bitmap);
					preview.invalidate();
				} else {
					preview.invalidate();
				}
			}
		});
		// Only per-frame refreshes (null) are paced; attaching a new bitmap is not.
		if (bitmap != null) {
			return;
		}

		try {
			if (animation == Global.SlideShowAnimation.zoomy || 
					animation == Global.SlideShowAnimation.slidy || 
					animation == Global.SlideShowAnimation.slidyup) {
				Thread.sleep(1000 / 45);
			} else {
				if (animation != null) {
					Thread.sleep(1000 / 45);
				} else {
					Thread.sleep((long)(1000 / framerateDouble));
				}
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Runs the whole pipeline: set up, build sections, size the output, render and encode each
	 * section, then concatenate. Any exception is caught and ends the run with finalVideoOrGif
	 * null; cleanup runs before returning null.
	 */
	@Override
	protected Long doInBackground(Uri... args) {
		// Publishes 0 so the progress bar appears before any slow work.
		update(); // progress to 0
		try {
			act.trackEvent("task", "task-CombineFramesToMovie", null, 1);
			act.trackEvent("when", "when-create-video", "when-create-video-"+ UtilsBellaLia.getDaysSinceInstall(act), 1);
			// Reloads the clip selections keyed by thumbnail file name, so trims and speeds chosen
			// since the last run are used.
			act.videos = act.readVideos(act.Global());
			// One ffmpeg controller, working in tempSelectedFolder, is used for every encode and
			// the final concat.
			FfmpegController ffmpegCombine = new FfmpegController(act, act.Global().tempSelectedFolder);
			// The parser is given this task; update(String) below reads ffmpeg's time= lines and
			// turns them into progress.
			ShellOutputParser shellOutputParser = new ShellOutputParser(this);

			// clean up first as well, since frames are named by sequence numbers
			cleanup();
			if (act.Global().isBestBit() && !act.Global().hasPro) {
				watermark_for_ffmpeg = UtilsBellaLia.copyResourceToFile(act,
						act.Global().tempFolder, null, R.drawable.watermark_bestbit, "BestBit-watermark.png");
			}
			// Gives the title font a default, so the later title and caption paints always have a
			// font name.
			if (Global.video_title_font == null) {
				Global.video_title_font = "Oswald-Regular.ttf";
			}
			font_ffmpeg = UtilsBellaLia.copyAssetToFile(act, "fonts/" + Global.video_title_font,
					act.Global().tempFolder,Global.video_title_font);
			// Title length defaults to 3 frames and, when a frame rate string is set, becomes two
			// seconds plus two frames: 25 fps gives 25 * 2 + 2 = 52 title frames.
			numberOfTitleFrames = 3;
			framerate = (int)UtilsBellaLia.parseFraction(act.Global().framerate_video);
			framerateDouble = UtilsBellaLia.parseFraction(act.Global().framerate_video);
			if (act.Global().framerate_video != null) {
				// 2 seconds plus 2 frames
				numberOfTitleFrames = framerate * 2 + 2;
			}
			// The animated isBestBit slideshow always renders at 25 fps, whatever frame rate was
			// configured, and the frame-rate fields are recomputed to match.
			if (act.Global().isBestBit() && act.Global().usingAnimationInSlideshow) {
				act.Global().framerate_video = "10";
				act.Global().framerate_video = "25";
				framerate = (int)UtilsBellaLia.parseFraction(act.Global().framerate_video);
				framerateDouble = UtilsBellaLia.parseFraction(act.Global().framerate_video);
			}
			// No title means no title frames. In the animated mode a single title frame is enough,
			// because generateBestBitFrames fades it in and holds it over a full photo length.
			if (act.Global().video_title != null && !act.Global().video_title.trim().isEmpty()) {
				if (act.Global().isBestBit() && act.Global().usingAnimationInSlideshow) {
					numberOfTitleFrames = 1;
				}
			} else {
				numberOfTitleFrames = 0;
			}
			Log.i(TAG, "======= numberOfTitleFrames =  " + numberOfTitleFrames + " ======= \n");

			sections = new ArrayList<VideoSection>();
			allImages = new ArrayList<File>();
			// Preview uses one section holding every file, with clip thumbnails shown as ordinary
			// stills.
			if (preview != null) {
				VideoSection section = new VideoSection(0, act.imageFiles);
				sections.add(section);
				allImages.addAll(act.imageFiles);
			} else {
				ArrayList<File> images = null;
				// Splits the list into sections. Files named ...mp4.jpg are clip thumbnails: they
				// close the current photo run and become a clip section if the clip is known and
				// still on disk. Example: [a, b, v.mp4.jpg, c] becomes photo section [a, b], clip
				// v, then photo section [c]. A thumbnail whose clip is missing adds no section.
				for (File file : act.imageFiles) {
					if (!file.getName().endsWith(".mp4"+".jpg")) {
						if (images == null) {
							images = new ArrayList<File>();
						}
						images.add(file);
					} else {
						if (images != null) {
							VideoSection section = new VideoSection(sections.size(), images);
							sections.add(section);
							images = null;
						}
						// this is a video
						String videoname = file.getName();
						if (act.videos.containsKey(videoname)) {
							VideoSelection videoSelection = act.videos.get(videoname);
							File videofile = new File(videoSelection.path);
							if (videofile.exists()) {
								VideoSection section = new VideoSection(sections.size(), videofile);
								section.videoTrimStart = 0;
								// The trim is used only when the start is 0 or more and the end is
								// positive; otherwise the start is 0 and the end keeps its
								// default.
								if (videoSelection.trimStart >= 0 && videoSelection.trimEnd > 0) {
									section.videoTrimStart = videoSelection.trimStart;
									section.videoTrimEnd = videoSelection.trimEnd;
								}
								// The thumbnail file is kept because clip captions in act.texts
								// are keyed by its name.
								section.videoThumbnailFile = file;
								section.videoSpeed = videoSelection.speed;
								sections.add(section);
							}
						}
					}
					// Every file, including thumbnails of clips that were dropped, goes into
					// allImages and so affects the output aspect ratio.
					allImages.add(file);
				}
				if (images != null) {
					VideoSection section = new VideoSection(sections.size(), images);
					sections.add(section);
				}
			}

			// When the movie opens with a clip and has a title, an empty photo section is put in
			// front to carry the title frames. Its id is the count before insertion, so its
			// section file names never clash with the existing ids.
			if (sections.size() > 0 && sections.get(0).video != null && numberOfTitleFrames > 0) {
				VideoSection section = new VideoSection(sections.size(), new ArrayList<File>(0));
				sections.add(0, section);
			}
			// Only the final section is flagged; its last still is kept as the project's last
			// frame.
			if (sections.size() > 0) {
				sections.get(sections.size() - 1).isLastSection = true;
			}

			// A photo run followed by a clip gets the clip's frame at its trim start added as its
			// last photo. The slide then ends on the exact picture the clip starts with, and
			// nextSectionIsVideo tells the renderer to stop on it.
			for (int i = 1; i < sections.size(); i++) {
				if (sections.get(i - 1).video == null && sections.get(i).video != null) {
					File thumbnailFile = new File(act.Global().tempProjectFolder, "video-temp-thumbnail-" + UtilsBellaLia.getRandomString(6) + ".jpg");
					UtilsBellaLia.getVideoThumbnailAtTime(act,
							sections.get(i).video, sections.get(i).videoTrimStart, thumbnailFile);
					if (thumbnailFile.exists()) {
						sections.get(i - 1).images.add(thumbnailFile);
						sections.get(i - 1).nextSectionIsVideo = true;
					}
				}
			}

			// A photo run after a clip gets the clip's frame at its trim end (or its last frame
			// when untrimmed) as its first photo, and previousSectionIsVideo tells the renderer to
			// start from it without an intro.
			for (int i = 1; i < sections.size(); i++) {
				if (sections.get(i - 1).video != null && sections.get(i).video == null) {
					File thumbnailFile = new File(act.Global().tempProjectFolder, "video-temp-thumbnail-" + UtilsBellaLia.getRandomString(6) + ".jpg");
					if (sections.get(i - 1).videoTrimEnd > 0) {
						UtilsBellaLia.getVideoThumbnailAtTime(act,
								sections.get(i - 1).video, sections.get(i - 1).videoTrimEnd, thumbnailFile);
					} else {
						UtilsBellaLia.getVideoThumbnailAtLast(act,
								sections.get(i - 1).video, thumbnailFile);
					}
					if (thumbnailFile.exists()) {
						sections.get(i).images.add(0, thumbnailFile);
						sections.get(i).previousSectionIsVideo = true;
					}
				}
			}
			// When the movie ends on a clip, that clip's final frame is saved under the same
			// project file name the photo path writes during padding. Either way the project
			// folder ends up holding the last still.
			for (int i = 0; i < sections.size(); i++) {
				if (sections.get(i).video != null && sections.get(i).isLastSection) {
					File thumbnailFile = new File(act.Global().tempProjectFolder, "video-temp-thumbnail-" + UtilsBellaLia.getRandomString(6) + ".jpg");
					if(sections.get(i).videoTrimEnd > 0) {
						UtilsBellaLia.getVideoThumbnailAtTime(act,
								sections.get(i).video, sections.get(i).videoTrimEnd, thumbnailFile);
					} else {
						UtilsBellaLia.getVideoThumbnailAtLast(act,
								sections.get(i).video, thumbnailFile);
					}

					if (thumbnailFile.exists()) {
						UtilsBellaLia.copyFile(thumbnailFile, new File(act.Global().tempProjectFolder, "last.jppppg"));
					}
				}
			}
			for (int i = 0; i < sections.size(); i++) {
				Log.i(TAG, "======= section " + i + " ======= \n" + sections.get(i));
			}

			// Double.MIN_VALUE is the smallest positive double, so the first real ratio always
			// replaces it. Cancelling here only stops the scan; the run then continues with the
			// ratios read so far.
			BitmapFactory.Options options = null;
			maxRatio = Double.MIN_VALUE;
			for (File file : allImages) {
				if (isCancelled()) {
					break;
				}

				options = UtilsBellaLia.getImageProperties(file);
				double ratio = (options.outWidth * 1.0) / options.outHeight;
				if (ratio > maxRatio) {
					maxRatio = ratio;
				}
			}
			// Height is the part of sizeVideo after the x, for example 720 from "1280x720";
			// preview always renders at 360 px.
			height = Integer.parseInt(act.Global().sizeVideo.substring(
					act.Global().sizeVideo.indexOf("x")+1).trim());
			if (preview != null) {
				height = 360;
			}
			photoTextSize = photoTextSize * height / 360f;
			// Example: widest photo 4:3 at height 720 gives width (int)(1.333 * 720) = 960.
			width = (int)(maxRatio * height);

			// With 960x720, mode 1 gives 960x960 and mode 2 gives 720x720.
			if (isSquare == 1) {
				if (width > height) {
					height = width;
				} else {
					width = height;
				}
			} else if (isSquare == 2) {
				if (width > height) {
					width = height;
				} else {
					height = width;
				}
			}
			// Encoders that use 4:2:0 chroma need even dimensions, so an odd width such as 959
			// becomes 960.
			if (width % 2 == 1) {
				width++;
			}

			// Stores the final size in Global for code outside this class.
			act.Global().video_width = width;
			act.Global().video_height = height;

			Log.i(TAG, "================= \n");
			Log.i(TAG, "=== maxRatio " + maxRatio + " === \n");
			Log.i(TAG, "=== Width " + width + " === \n");
			Log.i(TAG, "=== Height " + height + " === \n");
			Log.i(TAG, "============== \n");

			for (int i = 0; i < sections.size(); i++) {
				currentSection = i;
				VideoSection section = sections.get(i);
				Log.i(TAG, "======= Doing section " + i + " ======= \n" + section);
				// Title frames belong only to the first section, so later sections start their
				// frame numbering at 1.
				if (i>0) {
					// only for the first section
					numberOfTitleFrames = 0;
				}

				if (section.video == null) {
					Log.i(TAG, "=====copy image files into selectedfolder== \n");
					// Photo section: copy frames, pad them, draw the title, render the animation,
					// then encode.
					currentStep = Step.COPY_FILE_TO_FOLDER;
					publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());
					int imagecount = 0;
					// Photos that are in act.imageFiles but deselected are skipped. Files not in
					// that list (index -1), such as the boundary thumbnails made above, are always
					// copied.
					for (int j = 0; j < section.images.size(); j++) {
						int k = act.imageFiles.indexOf(section.images.get(j));
						if (k >= 0 && !act.imageSelecteds.get(k)) {
							continue;
						}
						if (isCancelled()) {
							break;
						}
						publishProgressInStepOfSection(j * 100 / section.images.size(), currentStep, currentSection, sections.size());

						// The transition tag read from the source name is carried into the frame
						// name, so generateStopMotionFrames can find it again.
						String transitionEffect = UtilsBellaLia.getFrameTransitionTag(section.images.get(j).getName());
						// With no animation and no title, the first photo is copied twice, into
						// slots 1 and 2, and both positions (keys 0 and 1) map to its name. Every
						// later photo shifts one slot.
						if (imagecount == 0 && !act.Global().usingAnimationInSlideshow && numberOfTitleFrames == 0) {
							imagecount++;
							// Nine-digit zero padding makes name order equal numeric order.
							// Numbering continues after the title frames: with 52 title frames the
							// first photo is image-000000053.
							File img = new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", numberOfTitleFrames + imagecount));
							UtilsBellaLia.copyFile(section.images.get(j), img);
							Log.i(TAG, "===== copying to " + (numberOfTitleFrames + imagecount) + " == \n");
							// The key is the zero-based position of this frame in the sorted
							// folder, which is the index i the frame loops use.
							countToNameHashMap.put(numberOfTitleFrames + imagecount - 1, section.images.get(j).getName());
						}
						imagecount++;
						File img = new File(act.Global().tempSelectedFolder,
								String.format("image-%09d"+transitionEffect+".jpg", numberOfTitleFrames + imagecount));
						// Out of memory stops the whole run with 0L. onPostExecute still runs, and
						// its cleanup removes the partial frames.
						try {
							UtilsBellaLia.copyFile(section.images.get(j), img);
						} catch (OutOfMemoryError e) {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									Toast.makeText(act, "Sorry, low memory error!\nTry again after freeing some memory by killing other apps in the background", Toast.LENGTH_LONG).show();
								}
							});
							return 0L;
						}
						Log.i(TAG, "===== copying to " + (numberOfTitleFrames + imagecount) + " == \n");
						countToNameHashMap.put(numberOfTitleFrames + imagecount - 1, section.images.get(j).getName());
					}
					if (isCancelled()) {
						return 0L;
					}

					Log.i(TAG, "=====add padding, support portrait and landscape togetherr== \n");
					currentStep = Step.ADD_PADDING;
					publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());
					// Lists every image in the folder, which at this point holds only this
					// section's copied photos, because the title frames are written after padding.
					File[] imageFiles = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
					Arrays.sort(imageFiles, UtilsBellaLia.fileSorterNameAscending);
					for (int j = 0; j < imageFiles.length; j++) {
						publishProgressInStepOfSection(j * 100 / section.images.size(), currentStep, currentSection, sections.size());
                        try {
                            // Each frame is padded in place to exactly width x height, so the
                            // renderers can draw it at scale 1 and it fills the canvas.
                            UtilsBellaLia.addPaddingToImageFile(act.Global(), imageFiles[j], width, height, imageFiles[j], isSquare);
                        } catch (OutOfMemoryError e) {
                            act.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(act, "Sorry, low memory error!\nTry again after freeing some memory by killing other apps in the background", Toast.LENGTH_LONG).show();
                                }
                            });
                            return 0L;
                        }
                        // The last padded frame of the final section is kept in the project
                        // folder, matching what the clip branch does for a movie ending on a clip.
                        if (section.isLastSection && j == imageFiles.length - 1) {
                            UtilsBellaLia.copyFile(imageFiles[j], new File(act.Global().tempProjectFolder, "last.jppppg"));
                        }
						if (isCancelled()) {
							return 0L;
						}
					}
					System.gc();

					Log.i(TAG, "=====prepare the canvas for drawing== \n");
					// This local bitmap hides the preview field; from here on, this.preview means
					// the ImageView and preview means the drawing buffer.
					Bitmap preview = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
					Canvas canvas = new Canvas(preview);

					Matrix matrix = new Matrix();
					matrix.reset();

					Bitmap logo = BitmapFactory.decodeResource(act.getResources(), R.drawable.logo_big_to_draw);
					Paint paint = new Paint();
					paint.setStyle(Paint.Style.FILL_AND_STROKE);
					paint.setColor(act.getResources().getColor(R.color.white));
					paint.setAntiAlias(true);
					// video_title_font was given a default at the top of the run, so the title
					// typeface comes from that font name.
					if (Global.video_title_font == null) {
						paint.setTypeface(act.Global().getTypefaceGlogal(act));
					} else {
						paint.setTypeface(act.Global().getTypeface(act, act.Global().video_title_font));
					}

					Log.i(TAG, "=====add title frames into selected folder== \n");
					// drawTitleFrames writes frames 1..numberOfTitleFrames from the padded photos,
					// which is why the photos were numbered after them. If it returns a new
					// bitmap, the old buffer is recycled and the canvas is rebound.
					if (numberOfTitleFrames > 0) {
						File[] files =  act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
						Arrays.sort(files, UtilsBellaLia.fileSorterNameAscending);
						titleBorder = new RectF();
						Bitmap tempPreview = drawTitleFrames(preview, canvas, paint, matrix, numberOfTitleFrames, files,titleBorder);
						if (tempPreview != null) {
							if(!preview.isRecycled()) {
								preview.recycle();
							}
							preview = tempPreview;
							canvas = new Canvas(preview);
						}
					}

					Log.i(TAG, "=====generate fading frames in between===== \n");
					// In preview the loading overlay is hidden just before frames start reaching
					// the view.
					if (this.preview != null) {
						act.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								act.slideshow_preview_loading_container.setVisibility(View.GONE);
							}
						});
					}
					currentStep = Step.PREPARE_FRAMES_AND_TRANSITION;
					// The animated isBestBit mode renders eased slides, zooms and light effects;
					// every other case renders stop-motion frames with optional watermark and
					// fade.
					if (act.Global().isBestBit() && act.Global().usingAnimationInSlideshow) {
						publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());
						generateBestBitFrames(matrix, section);
					} else {
						publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());
						Paint watermarkPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
						watermarkPaint.setAntiAlias(true);
						watermarkPaint.setDither(true);
						watermarkPaint.setColor(Color.WHITE);
						watermarkPaint.setStyle(Style.FILL_AND_STROKE);
						watermarkPaint.setTypeface(act.Global().getTypeface(act, "Anton.ttf"));
						generateStopMotionFrames(matrix,watermarkPaint);
					}

					preview.recycle();
					logo.recycle();
					// Preview ends after the first photo section; frames are deleted and nothing
					// is encoded.
					if (this.preview != null) {
						// preview stop here, finished in onPostExecute
						Log.i(TAG, "===== preview done ===== \n");
						cleanup();
						return 0L;
					}
					if (isCancelled()) {
						return 0L;
					}

					Log.i(TAG, "===== combine frames to movie ===== \n");
					// Exposes the running controller on the activity.
					act.ffmpegCombine = ffmpegCombine;
					File[] files =  act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
					// Counted after rendering, so the number includes title, transition and fade
					// frames.
					totalNumberOfFrames = files.length;
					if (totalNumberOfFrames > 0) {
						publishProgressInStepOfSection(0, currentStep = Step.GENERATE_VIDEO, currentSection, sections.size());
						MediaDesc video = new MediaDesc();
						File tmp = new File(act.Global().tempSelectedFolder, "section" + section.id + "-noaudio.mp4");
						video.path = tmp.getCanonicalPath();
						video.qscale = "5";
						// The encoder size comes straight from sizeVideo: "1280x720" gives 1280
						// and 720.
						video.width = Integer.parseInt(act.Global().sizeVideo.substring(0, act.Global().sizeVideo.indexOf("x")).trim());
						video.height = Integer.parseInt(act.Global().sizeVideo.substring(act.Global().sizeVideo.indexOf("x")+1).trim());
						// A GIF is written straight to temp.gif in the project folder, at 5 fps
						// when no frame rate is set.
						if (act.Global().toMakeGif){
							File gif = new File(act.Global().tempProjectFolder, "temp.gif");
							finalVideoOrGif = gif;
							video.path = gif.getCanonicalPath();

							if (act.Global().framerate_video != null) {
								ffmpegCombine.createSlideshowFromImagesAndAudio(true, null, null, video, act.Global().framerate_video, shellOutputParser, null, watermark_for_ffmpeg);
							} else {
								ffmpegCombine.createSlideshowFromImagesAndAudio(true, null, null, video, "5", shellOutputParser, null, watermark_for_ffmpeg);
							}
						} else {
							// MP4 sections use libx264, at 2 fps when no frame rate is set.
							video.videoCodec = "libx264";

							if (act.Global().framerate_video != null) {
								ffmpegCombine.createSlideshowFromImagesAndAudio(false, null, null, video, act.Global().framerate_video, shellOutputParser, null, watermark_for_ffmpeg);
							}else {
								ffmpegCombine.createSlideshowFromImagesAndAudio(false, null, null, video, "2", shellOutputParser, null, watermark_for_ffmpeg);
							}

							section.outputVideoFile = tmp;
							section.setDurationString(video.duration);
							// With several sections each photo part gets a silent audio track, and
							// clip parts gain one below when they have none. All parts then share
							// the same stream layout for the concat, and the audio-less file is
							// removed.
							if (this.sections.size() > 1) {
								MediaDesc videoWithAudio = new MediaDesc();
								tmp = new File(act.Global().tempSelectedFolder, "section" + section.id + ".mp4");
								videoWithAudio.path = tmp.getCanonicalPath();
								videoWithAudio.qscale = "5";
								ffmpegCombine.addSlientAudioToVideo(video, videoWithAudio, shellOutputParser);
								section.outputVideoFile = tmp;
								File noaudio = new File(act.Global().tempSelectedFolder, "section" + section.id + "-noaudio.mp4");
								noaudio.delete();
							} else {
								finalVideoOrGif = tmp;
								File mp4 = new File(act.Global().tempProjectFolder, "temp.mp4");
								finalVideoOrGif.renameTo(mp4);
								finalVideoOrGif = mp4;
							}
						}
					}

					// Only frame images are removed here, so the next section can start again at
					// image-000000001 while the section videos stay for the concat.
					files =  act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
					for (File file : files) {
						file.delete();
					}
				} else {
					// handle video section
					MediaDesc videoInput = new MediaDesc();
					videoInput.path = section.video.getAbsolutePath();
					MediaDesc video = new MediaDesc();
					File tmp = new File(act.Global().tempSelectedFolder, "section" + section.id + ".mp4");
					video.path = tmp.getCanonicalPath();
					video.qscale = "5";

					video.width = width;
					video.height = height;

					// Trims are in milliseconds: 1500 to 4000 gives a start at 1.5 s, a 2.5 s
					// duration and an end at 4 s.
					if (section.videoTrimStart >= 0 && section.videoTrimEnd > 0) {
						video.startTime = UtilsBellaLia.milliseconds2SecondString(section.videoTrimStart);
						video.duration = UtilsBellaLia.milliseconds2SecondString(section.videoTrimEnd - section.videoTrimStart);
						video.endTime = UtilsBellaLia.milliseconds2SecondString(section.videoTrimEnd);
					}

					publishProgressInStepOfSection(0, currentStep = Step.PROCESS_ONE_VIDEO_SECTION, currentSection, sections.size());
					// if text
					String text = null;
					// Clip captions are keyed by the thumbnail's file name, the same key photos
					// use.
					if (act.texts.containsKey(section.videoThumbnailFile.getName())) {
						text = act.texts.get(section.videoThumbnailFile.getName());
					}
					video.videoCodec = "libx264";
					ffmpegCombine.prepareExternalVideoForConsistentFormat(videoInput, video, shellOutputParser, section.videoSpeed, watermark_for_ffmpeg, text, font_ffmpeg, photoTextSize);
					// A clip without audio is given a silent track and renamed back to
					// sectionN.mp4, so the concat list can use the same name scheme.
					if (!video.hasAudio) {
						Log.i(TAG, video.path + " has NO AUDIO!!!");
						MediaDesc videoWithAudio = new MediaDesc();
						tmp = new File(act.Global().tempSelectedFolder, "section" + section.id + "-addsilent.mp4");
						videoWithAudio.path = tmp.getCanonicalPath();
						videoWithAudio.qscale = "5";
						ffmpegCombine.addSlientAudioToVideo(video, videoWithAudio, shellOutputParser);
						File noaudio = new File(act.Global().tempSelectedFolder, "section" + section.id + ".mp4");
						noaudio.delete();
						tmp.renameTo(noaudio);
						tmp = noaudio;
					}
					section.outputVideoFile = tmp;
					section.setDurationString(video.duration);
				}
			}

			// Concatenation runs for several sections, or for a single clip section whose output
			// is still in the temp folder. Each line of the list file is file '<path>' in section
			// order, as the ffmpeg concat demuxer reads it.
			if (sections.size() > 1 ||
				(sections.size() == 1 && sections.get(0).video != null)) {
				currentStep = Step.CONCAT_VIDEOS;
				publishProgressInStep(0, Step.CONCAT_VIDEOS);
				MediaDesc slideshow = new MediaDesc();
				finalVideoOrGif = new File(act.Global().tempProjectFolder, "temp.mp4");
				slideshow.path = finalVideoOrGif.getCanonicalPath();
				slideshow.qscale = "5";
				slideshow.width = width;
				slideshow.height = height;

				File input = new File(act.Global().tempSelectedFolder, "concat-silents.txt");
				PrintWriter writer = new PrintWriter(input);
				for (VideoSection section : sections) {
					writer.println("file '" + section.outputVideoFile.getAbsolutePath() + "'");
				}
				writer.close();
				ffmpegCombine.concactVideos(slideshow, input.getAbsolutePath(), shellOutputParser);
			}
			
			// Section data is saved for later screens.
			act.saveSections(sections);
			// finished in onPostExecute
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			finalVideoOrGif = null;
		} catch (IOException e) {
			e.printStackTrace();

			// most likely no disk space
			finalVideoOrGif = null;
			nospace = true;
		} catch (InterruptedException e) {
			e.printStackTrace();
			finalVideoOrGif = null;
		} catch (Exception e) {
			e.printStackTrace();
			finalVideoOrGif = null;
		}
		// Runs after both success and caught failure. Early returns skip it and rely on
		// onPostExecute instead.
		cleanup();
		// finished in onPostExecute
		return null;
	}
	/**
	 * Empties tempSelectedFolder completely (frames, section videos, concat list) and removes only
	 * the video-temp-thumbnail- files from the project folder. temp.mp4, temp.gif and the saved
	 * last frame stay. The null checks let it run before Global is ready or when a folder does not
	 * exist.
	 */
	private void cleanup() {
		if (act == null || act.Global() == null) {
			return;
		}
		if (act.Global().tempSelectedFolder != null && act.Global().tempSelectedFolder.listFiles() != null) {
			File[] files = act.Global().tempSelectedFolder.listFiles();
			for (File file : files) {
				file.delete();
			}
		}
		if (act.Global().tempProjectFolder != null && act.Global().tempProjectFolder.listFiles() != null) {
			File[] files = act.Global().tempProjectFolder.listFiles();
			for (File file : files) {
				if (file.getName().startsWith("video-temp-thumbnail-")) {
					file.delete();
				}
			}
		}
	}

	/**
	 * Starts the text at a third of the canvas width and shrinks it by 1.1 until it fits in a
	 * quarter of the width; a 1280 px canvas starts at about 427 and stops once the text is 320 px
	 * or narrower. The text is drawn at half alpha, 10 px in from the bottom-right corner.
	 */
	private void drawWaterMark(String str, Canvas c, Paint paint) {
		paint.setShadowLayer(3.0f, 2.0f, 1.0f, Color.BLACK);
		paint.setAlpha(128);

		float textSizeTitle = c.getWidth() / 3f;
		paint.setTextSize(textSizeTitle);
		float textWidth = paint.measureText(str);

		while (textWidth * 4 > c.getWidth()) {
			textSizeTitle = textSizeTitle / 1.1f;
			paint.setTextSize(textSizeTitle);
			textWidth = paint.measureText(str);
		}

		float bTitleText = paint.descent();

		c.drawText(str, c.getWidth() - textWidth - 10,
				c.getHeight() - bTitleText + 5 - 10, paint);

		// A zero radius turns the shadow off again, because this paint is reused for the next
		// frame. The alpha of 128 stays set on it.
		paint.setShadowLayer(0f, 3.0f, 3.0f, Color.BLACK);
	}

	/**
	 * Sizes the big word with the same shrink loop as drawWaterMark. The small word is 0.6875 /
	 * 1.5 of that size, then stretched 1.5 times wide, so a 40 px big word gives about 18.3 px.
	 * Both words start at the same x, with the big one above the small one.
	 */
	private void drawWaterMarkSlideshow(Canvas c, Paint paintBig, Paint paintSmall) {
		String str = "BELLALIA";
		paintBig.setShadowLayer(3.0f, 2.0f, 1.0f, Color.BLACK);

		paintSmall.setShadowLayer(3.0f, 2.0f, 1.0f, Color.BLACK);

		float textSizeTitle = c.getWidth() / 3f;
		paintBig.setTextSize(textSizeTitle);
		float textWidth = paintBig.measureText(str);

		while (textWidth * 4 > c.getWidth()) {
			textSizeTitle = textSizeTitle / 1.1f;
			paintBig.setTextSize(textSizeTitle);
			textWidth = paintBig.measureText(str);
		}

		float bTitleText = paintBig.descent();

		textSizeTitle = textSizeTitle * 0.6875f;
		textSizeTitle = textSizeTitle / 1.5f;
		paintSmall.setTextSize(textSizeTitle);
		paintSmall.setTextScaleX(1.5f);
		float bTitleText2 = paintSmall.descent();

		c.drawText("BELLALIA", c.getWidth() - textWidth - 10,
				c.getHeight() - textSizeTitle - bTitleText + 5 - 10, paintBig);

		c.drawText("moments", c.getWidth() - textWidth - 10,
				c.getHeight() - bTitleText2 - 10, paintSmall);

		paintBig.setShadowLayer(0f, 3.0f, 3.0f, Color.BLACK);
		paintBig.setTextScaleX(1.0f);

		paintSmall.setShadowLayer(0f, 3.0f, 3.0f, Color.BLACK);
		paintSmall.setTextScaleX(1.0f);
	}

	/**
	 * Text alpha follows the photo's frame index j over singleLen seconds. A negative j means
	 * fully opaque; the first second fades in; the text then holds until the transition; it fades
	 * out over half a second and fades back in over the next half for the next photo's text. At 25
	 * fps and 3 s: j=10 gives 102, j=51 gives 233, j=62 gives 0, j=74 gives 255.
	 */
	private void drawPhotoText(Canvas c, Paint paint, String lines, int frame, float photoTextSize) {
		int singleLen = act.Global().animation_len;
		if (frame < 0) {
			paint.setAlpha(255);
		} else if(frame < framerate) {
			paint.setAlpha(frame * 255 / framerate);
		} else if (frame > framerate * (singleLen - 1) && frame <= framerate * (singleLen - 1) + framerate /2) {
			paint.setAlpha(((singleLen-1)*framerate+framerate/2-frame) * 255 / (framerate/2));
		} else if (frame > framerate * (singleLen - 1) + framerate /2){
			paint.setAlpha((frame-(singleLen-1)*framerate - framerate /2) * 255 / (framerate/2));
		} else {
			paint.setAlpha(255);
		}

		paint.setShadowLayer(3.0f, 2.0f, 1.0f, Color.BLACK);

		paint.setTextSize(photoTextSize);

		float bTitleText = paint.descent();

		// The baseline sits 10 px above the bottom minus the descent, so descenders stay inside
		// the frame.
		c.drawText(lines, 10, c.getHeight() - bTitleText - 10, paint);

		paint.setShadowLayer(0f, 3.0f, 3.0f, Color.BLACK);
		paint.setTextScaleX(1.0f);
	}

	/**
	 * Paints black, then draws a blurred copy of the first padded photo at half alpha as a dim
	 * backdrop. It centres the title and an optional subtitle, fills border with their box and
	 * saves the same image as frames 1..numberOfTitleFrames. It returns a replacement buffer only
	 * when it had to swap the canvas bitmap, otherwise null.
	 */
	private Bitmap drawTitleFrames(Bitmap canvasContent, Canvas canvas, Paint paint, Matrix matrix, int numberOfTitleFrames, File[] files, RectF border) throws IOException {
		Bitmap canvasTitleFrameBackground = canvasContent;
		Bitmap newCanvasContent = null;
		paint.setColor(Color.BLACK);
		paint.setAlpha(255);
		canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

		if (act.Global().isBestBit() && files.length < 0) {
			if (files.length >= 4) {
				int step = files.length / 4;
				Rect src = new Rect();
				RectF dist = new RectF();
				src.top = 0;
				src.left = canvas.getWidth() * 3 / 8;
				src.right = canvas.getWidth() * 5 / 8;
				src.bottom = canvas.getHeight();

				for (int i = 0; i < 4; i++) {
					Bitmap bitmap = UtilsBellaLia.scaleImageToBitmap(files[i * step], 1800000);
					dist.top = 0;
					dist.left = canvas.getWidth() * i / 4;
					dist.right = canvas.getWidth() * (i + 1) / 4;
					dist.bottom = canvas.getHeight();
					canvas.drawBitmap(bitmap, src, dist, null);
				}

				Bitmap blurred = UtilsBellaLia.blurBitmap(canvasContent, 5, act);
				if (blurred != null) {
					canvas = new Canvas(blurred);
					canvasContent.recycle();
					newCanvasContent = blurred;
					canvasTitleFrameBackground = blurred;
				}
			}
		} else {
			Bitmap background;
			Bitmap blurred;
			// files holds the padded photos of this section. An empty section (the title holder in
			// front of an opening clip) pads the first of allImages instead.
			if (files.length > 0) {
				background = UtilsBellaLia.scaleImageToBitmap(files[0], 1800000);
				blurred = UtilsBellaLia.blurBitmap(background, 5, act);
			} else {
				background = UtilsBellaLia.addPaddingToImage(act.Global(), allImages.get(0), canvas.getWidth(), canvas.getHeight(), 0);
				blurred = UtilsBellaLia.blurBitmap(background, 5, act);
			}
			// If blurring returns null, the sharp image is used as the backdrop.
			if (blurred != null) {
				background.recycle();
				drawBitmapToCanvas(canvas, blurred, matrix, paint, 128, 1f, 0f, 0f, null, null);
				blurred.recycle();
			} else {
				drawBitmapToCanvas(canvas, background, matrix, paint, 128, 1f, 0f, 0f, null, null);
				background.recycle();
			}
		}

		paint.setAlpha(255);
		paint.setColor(Color.WHITE);
		paint.setShadowLayer(5.0f, 0f, 0f, Color.BLACK);

		// Starts at a tenth of the width and divides by 1.2 until the text plus 20 % fits: at 1280
		// px wide the first try is 128.
		float textSizeTitle = canvas.getWidth() / 10f;
		paint.setTextSize(textSizeTitle);
		float textWidth = paint.measureText(act.Global().video_title);

		while (textWidth * 1.2 > canvas.getWidth()) {
			textSizeTitle = textSizeTitle / 1.2f;
			paint.setTextSize(textSizeTitle);
			textWidth = paint.measureText(act.Global().video_title);
		}

		// The baseline sits half a text size above the middle: height 720 and size 128 put it at
		// 296.
		float hTitleText = canvas.getHeight() / 2 - textSizeTitle / 2;
		float bTitleText = hTitleText;
		float leftTitleText = canvas.getWidth() / 2 - textWidth / 2;

		// ascent() is negative, so adding it moves from the baseline up to the top of the glyphs.
		border.top = hTitleText + paint.ascent();

		String directedby = act.getResources().getString(R.string.video_directed_by)+ " "+ act.Global().video_subtitle;
		float textSizeTitle2 = 0;
		float leftTitleText2 = 0;
		float bTitleText2 = 0;
		float textWidth2 = 0;
		// The subtitle is set at the title size / 1.8, with its baseline that far below the
		// middle: size 128 on a 720 px canvas gives about 71 and a baseline near 431.
		if (act.Global().video_subtitle != null && !act.Global().video_subtitle.isEmpty()) {
			textSizeTitle2 = textSizeTitle / 1.8f;
			paint.setTextSize(textSizeTitle2);
			textWidth2 = paint.measureText(directedby);
			bTitleText = canvas.getHeight() / 2 + textSizeTitle2;
			leftTitleText2 = canvas.getWidth() / 2 - textWidth2 / 2;
			bTitleText2 = bTitleText;
		} else {
			// A huge left value makes the min below pick the title's left edge when there is no
			// subtitle.
			leftTitleText2 = 100000;
		}
		float rectLeft = leftTitleText < leftTitleText2 ? leftTitleText : leftTitleText2;
		// rectRight holds the wider of the two text widths, so the border spans from the leftmost
		// start over the widest line.
		float rectRight = textWidth > textWidth2 ? textWidth : textWidth2;
		paint.setStyle(Style.FILL_AND_STROKE);
		paint.setColor(Color.argb(64, 0, 0, 0));
		paint.setStrokeWidth(2.0f);
		border.left = rectLeft;
		border.right = rectLeft + rectRight;
		// The descent is taken at the size last set, which is the subtitle size when there is a
		// subtitle.
		border.bottom = bTitleText + paint.descent();
		paint.setColor(Color.WHITE);

		paint.setTextSize(textSizeTitle);
		canvas.drawText(act.Global().video_title, leftTitleText, hTitleText, paint);
		if (act.Global().video_subtitle != null && !act.Global().video_subtitle.isEmpty()) {
			paint.setTextSize(textSizeTitle2);
			canvas.drawText(directedby, leftTitleText2, bTitleText2, paint);
		}

		paint.setStyle(Style.STROKE);
		paint.setStrokeWidth(2.0f);

		paint.setStyle(Style.FILL_AND_STROKE);
		// clean
		paint.setShadowLayer(0f, 0f, 0f, Color.BLACK);
		paint.setXfermode(null);
		paint.setShader(null);

		Bitmap finalTitleFrame = canvasTitleFrameBackground;
		// Every title frame is the same image; the count alone sets how long the title stays on
		// screen.
		for (int i=1; i<=numberOfTitleFrames; i++) {
			File img = new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", i));
			UtilsBellaLia.saveBitmapToFileNoRecycle(finalTitleFrame, img);
			Log.i(TAG, "===== copying to [title] " + i + " == \n");
		}
		return newCanvasContent;
	}

	/**
	 * Returns a zoom that keeps the canvas covered while the photo moves by its offset: 1.15 * (2
	 * * max(|dx/w|, |dy/h|) + 1). With dx=20 on 1000 and dy=-15 on 500 the larger share is 0.03,
	 * giving 1.15 * 1.06 = 1.219.
	 */
	public double getFadeingFrameScale(int xDeta, int xLength, int yDeta, int yLength) {
		double deta1 = Math.abs(xDeta * 1.0 / xLength);
		double deta2 = Math.abs(yDeta * 1.0 / yLength);
		if (deta1 > deta2) {
			return (2 * deta1 + 1) * 1.15;
		} else {
			return (2 * deta2 + 1) * 1.15;
		}
	}

	/**
	 * Draws from -20..19 and pushes anything smaller than 10 in size out to 10, with 0 counted as
	 * positive. The result is in -20..-10 or 10..19; a draw of 24 gives 4, which becomes 10.
	 */
	public int getMoveDelta(MyRandom rnd, int side) {
		int delta;
		delta = rnd.nextInt(40) - 20;
		if (Math.abs(delta) < 10) {
			delta = delta == 0 ? 1 : delta;
			delta = (10 * delta / Math.abs(delta));
		}
		return delta;
	}
	/**
	 * Every path forwards to the static version with no rotation.
	 */
	public void drawBitmapToCanvas(final Canvas canvas, final Bitmap bitmap, Matrix matrix, Paint paint,int alpha, float scale, float translateLeft, float translateTop, RectF border, Paint paintBorder) {
		if(border != null) {
			if(animation == Global.SlideShowAnimation.zoomy2) {
				drawBitmapToCanvas(canvas,bitmap,matrix,paint,alpha,scale,translateLeft,translateTop,border,paintBorder,0);
			} else {
				drawBitmapToCanvas(canvas,bitmap,matrix,paint,alpha,scale,translateLeft,translateTop,border,paintBorder,0);
			}
			return;
		}
		drawBitmapToCanvas(canvas,bitmap,matrix,paint,alpha,scale,translateLeft,translateTop,border,paintBorder,0);
	}

	/**
	 * Scales and rotates around the bitmap's centre, then centres it horizontally on the canvas
	 * plus translateLeft, with its top at translateTop. A 960 px bitmap on a 1280 px canvas gets a
	 * base x offset of 160. The border is set in bitmap coordinates before drawing, so the white
	 * frame follows the same transform. save and restore keep the matrix from leaking to the next
	 * draw, but the alpha stays set on the paint.
	 */
	public static void drawBitmapToCanvas(final Canvas canvas, final Bitmap bitmap, Matrix matrix, Paint paint,int alpha, float scale, float translateLeft, float translateTop, RectF border, Paint paintBorder, float rotate) {
		canvas.save();
		paint.setAlpha(alpha);
		matrix.reset();
		matrix.postScale(scale, scale, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		matrix.postRotate(rotate, bitmap.getWidth() / 2, bitmap.getHeight() / 2);
		matrix.postTranslate(translateLeft + (canvas.getWidth() - bitmap.getWidth()) / 2, translateTop);
		canvas.concat(matrix);
		if (border != null) {
			border.left = 0f;
			border.top = 0f;
			border.right = bitmap.getWidth();
			border.bottom = bitmap.getHeight();
			paintBorder.setAlpha(alpha);
			paintBorder.setShadowLayer(8, 0, 0, Color.DKGRAY);
			canvas.drawRect(border, paintBorder);
			paintBorder.setShadowLayer(0, 0, 0, Color.BLACK);
		}
		canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.restore();
	}

	/**
	 * Scales about the top-left corner and translates by the given offsets exactly, with no
	 * centring and no border.
	 */
	public void drawBitmapToCanvasNoAutoCentered(final Canvas canvas, final Bitmap bitmap, Matrix matrix, Paint paint,int alpha, float scale, float translateLeft, float translateTop, RectF border, Paint paintBorder) {
		canvas.save();
		paint.setAlpha(alpha);
		matrix.reset();
		matrix.postScale(scale, scale, 0, 0);

		matrix.postTranslate(translateLeft, translateTop);
		canvas.concat(matrix);

		canvas.drawBitmap(bitmap, 0, 0, paint);
		canvas.restore();
	}
	/**
	 * Turns the copied frames into the stop-motion sequence. Each frame is renamed into a high
	 * number range, then overlays are drawn on it when watermarks or captions are on, and photos
	 * tagged fade_out get framerate frames fading to black plus framerate frames of the next photo
	 * fading in. Everything is numbered 1..n again at the end. A folder with one frame or none is
	 * left as it is.
	 */
	private void generateStopMotionFrames(Matrix matrix, Paint watermarkPaint) throws IOException {
		File[] files = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
		if (files.length <= 1) {
			return;
		}

		Arrays.sort(files, UtilsBellaLia.fileSorterNameAscending);

		// Starting at 10000000 plus the file count keeps new names clear of the existing ones and
		// still nine digits wide: five files start at image-010000005.jpg, which sorts after all
		// the originals.
		int count = 10000000 + files.length; // continue to use long name sequence
		Paint paint = new Paint();
		Bitmap canvasContent = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasContent);

		RectF border = new RectF();
		Paint paintBorder = new Paint();
		paintBorder.setStrokeWidth(5);
		paintBorder.setColor(Color.WHITE);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setAntiAlias(true);
		paintBorder.setDither(true);
		Paint textBL = new Paint(Paint.ANTI_ALIAS_FLAG);
		textBL.setAntiAlias(true);
		textBL.setDither(true);
		textBL.setColor(Color.WHITE);
		textBL.setStyle(Style.FILL_AND_STROKE);
		textBL.setTypeface(act.Global().getTypeface(act, Global.video_title_font));

		// In preview the buffer is attached once; later updatePreview(null) calls only refresh and
		// pace it.
		if (preview != null) {
			updatePreview(canvasContent);
		}

		for (int i=0; i<files.length; i++) {
			if (isCancelled()) {
				return;
			}
			publishProgressInStepOfSection(i * 100 / files.length, currentStep, currentSection, sections.size());

			String transitionEffect = UtilsBellaLia.getFrameTransitionTag(files[i].getName());
			// remove the ^
			transitionEffect = transitionEffect.replaceAll("\\^", "");

			// Renaming removes the transition tag from the name, which is why the tag was read
			// first.
			File img = new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", count));
			files[i].renameTo(img);
			count++;

			Bitmap bitmap = BitmapFactory.decodeFile(img.getAbsolutePath());
			matrix.reset();
			// Frames were padded to the canvas size, so scale 1 with no offset covers the whole
			// canvas.
			drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, 0.0f, 0.0f, null, paintBorder);
			if (act.Global().useWatermark()) {
				if (act.Global().isStopmotionCN()) {
					drawWaterMark("定格相机", canvas, watermarkPaint);
				} else if (act.Global().isStopmotion()) {
					drawWaterMark("BELLALIA", canvas, watermarkPaint);
				}
			}

			// Index i lines up with countToNameHashMap because title frames and photos sit in the
			// same sorted list the keys were built from; title frames have no key.
			if(act.texts != null && countToNameHashMap.containsKey(i) && act.texts.containsKey(countToNameHashMap.get(i))) {
				this.drawPhotoText(canvas, textBL, act.texts.get(countToNameHashMap.get(i)), -1, photoTextSize);
			}

			if (preview != null) {
				updatePreview(null);
			} else {
				// The renamed frame is overwritten with the canvas only when something was drawn
				// over the photo; otherwise the file already holds the right picture.
				if (act.Global().useWatermark() || act.texts.containsKey(countToNameHashMap.get(i))) {
					img = new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", count - 1));
					UtilsBellaLia.saveBitmapToFileNoRecycle(canvasContent, img);
				}
			}
			Bitmap nextBitmap = null;
			// The tag is compared with a localized string, so tags written in one language are
			// read in the same language.
			if (!(transitionEffect == null || transitionEffect.isEmpty()) && transitionEffect.equals(act.appResources.getString(R.string.fade_out))) {
				if (i != files.length - 1) {
					nextBitmap = BitmapFactory.decodeFile(files[i + 1].getAbsolutePath());
				}
				// Fades the photo to black over one second: at 25 fps, j=5 gives alpha 255 - 51 =
				// 204. The new frames take the next numbers, so they sort between this photo and
				// the next.
				for (int j = 0; j < framerate; j++) {
					paint.setColor(Color.BLACK);
					paint.setAlpha(255);
					canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
					matrix.reset();
					drawBitmapToCanvas(canvas, bitmap, matrix, paint, 255 - 255 * j / framerate, 1.0f, 0.0f, 0.0f, border, paintBorder);
					if (preview == null) {
						img = new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", count));
						UtilsBellaLia.saveBitmapToFileNoRecycle(canvasContent, img);
					} else {
						updatePreview(null);
					}
					count++;

					publishProgressInStepOfSection(i * 100 / files.length + j * 100 / files.length / framerate, currentStep, currentSection, sections.size());
				}

				if (nextBitmap != null) {
					// Fades the next photo in from black, reaching 244 at j=24 on 25 fps; the next
					// photo's own frame follows at full strength.
					for (int j = 0; j < framerate; j++) {
						paint.setColor(Color.BLACK);
						paint.setAlpha(255);
						canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);

						matrix.reset();
						drawBitmapToCanvas(canvas, nextBitmap, matrix, paint, 0 + 255 * j / framerate, 1.0f, 0.0f, 0.0f, border, paintBorder);
						img = new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", count));
						count++;
						UtilsBellaLia.saveBitmapToFileNoRecycle(canvasContent, img);
					}
				}
			}

			if (bitmap != null && !bitmap.isRecycled()) {
				bitmap.recycle();
			}
			if (nextBitmap != null && !nextBitmap.isRecycled()) {
				nextBitmap.recycle();
			}
		}

		// Preview never encodes, so the renumbering is skipped.
		if (preview != null) {
			return;
		}

		// rename from 1 to n again
		files = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
		Arrays.sort(files, UtilsBellaLia.fileSorterNameAscending);
		count = 1;
		for (int i=0; i<files.length; i++) {
			File img = new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", count));
			files[i].renameTo(img);
			count++;
		}
	}

	/**
	 * Sets the red, green and blue gains of a 4x5 row-major colour matrix (entries 0, 6, 12) to
	 * contrast * 3 + 1 and zeroes their offsets (4, 9, 14). Contrast 0 is the identity, 1 gives
	 * gain 4 toward white, and -1 gives -2, which drives colours to black. The given array is
	 * changed in place and reused.
	 */
	public static void setContrast(Paint paint, ColorMatrix cmatrix, float contrast, float[] matrix) {
		contrast = contrast * 3 + 1;
		matrix[12] = contrast;    // B
		matrix[6] = contrast;    // G
		matrix[0] = contrast;    // R
		matrix[14] = 0;
		matrix[9] = 0;
		matrix[4] = 0;
		matrix[18] = 1;        // A
		cmatrix.set(matrix);
		paint.setColorFilter(new ColorMatrixColorFilter(cmatrix));
	}

	/**
	 * Seeds a new Random from the clock on every call and retries only once when it matches the
	 * last pick, so repeats can still happen. Values 0 and 1 both give slidyrandom, so it comes up
	 * twice as often as each of the others.
	 */
	private Global.SlideShowAnimation getRandomAnimation() {
		Random random = new Random(new Date().getTime());
		int randomNumber = random.nextInt(6);
		if (previousRandomAnimation == randomNumber) {
			randomNumber = random.nextInt(6); // try once more to avoid repeating the previous one
		}
		previousRandomAnimation = randomNumber;
		if (randomNumber == 0) {
			return Global.SlideShowAnimation.slidyrandom;
		} else if (randomNumber == 1) {
			return Global.SlideShowAnimation.slidyrandom;
		} else if (randomNumber == 2) {
			return Global.SlideShowAnimation.shaky;
		} else if (randomNumber == 3) {
			return Global.SlideShowAnimation.shiny;
		} else if (randomNumber == 4) {
			return Global.SlideShowAnimation.shinyzoom;
		} else {
			return Global.SlideShowAnimation.darky;
		}
	}

	/**
	 * Renders the animated slideshow. Each photo gets framerate * singleLen frames: a one-second
	 * intro (first photo only), a hold, then a one-second transition that brings the next photo
	 * in. Motion settings are drawn one photo ahead so the next photo's transition and hold match.
	 * New frames go into a high number range; the originals are then deleted and the new ones
	 * numbered 1..n.
	 */
	private void generateBestBitFrames(Matrix matrix, VideoSection section) throws IOException {
		File[] files = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
		Arrays.sort(files, UtilsBellaLia.fileSorterNameAscending);
		if (files.length < 1) {
			return;
		}

		publishProgressInStepOfSection(0, currentStep, currentSection, sections.size());
		// 500000000 plus the count keeps the new names nine digits long and sorted after every
		// original frame.
		int count = 500000000 + files.length; // continue to use long name sequence

		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setAntiAlias(true);
		paint.setDither(true);
		Paint textBL = new Paint(Paint.ANTI_ALIAS_FLAG);
		textBL.setAntiAlias(true);
		textBL.setDither(true);
		textBL.setColor(Color.WHITE);
		textBL.setStyle(Style.FILL_AND_STROKE);
		textBL.setTypeface(act.Global().getTypeface(act, "Anton.ttf"));

		Paint textException = new Paint(Paint.ANTI_ALIAS_FLAG);
		textException.setAntiAlias(true);
		textException.setDither(true);
		textException.setColor(Color.WHITE);
		textException.setStyle(Style.FILL_AND_STROKE);
		textException.setTypeface(act.Global().getTypeface(act, "Playball-Regular.ttf"));

		Paint textLyrics = new Paint(Paint.ANTI_ALIAS_FLAG);
		textLyrics.setAntiAlias(true);
		textLyrics.setDither(true);
		textLyrics.setColor(Color.WHITE);
		textLyrics.setStyle(Style.FILL_AND_STROKE);
		textLyrics.setTypeface(act.Global().getTypeface(act, Global.video_title_font));

		// Identity colour matrix; setContrast changes it in place for each effect frame.
		ColorMatrix cmgray = new ColorMatrix();
		float cmvgray[] = new float[] {
				1, 0, 0, 0, 0,
				0, 1, 0, 0, 0,
				0, 0, 1, 0, 0,
				0, 0, 0, 1, 0 };

		Bitmap canvasContent = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(canvasContent);
		// Attaches the drawing buffer to the preview; does nothing when there is no preview.
		updatePreview(canvasContent);
		RectF border = new RectF();
		Paint paintBorder = new Paint();
		paintBorder.setStrokeWidth(8);
		paintBorder.setColor(Color.WHITE);
		paintBorder.setStyle(Paint.Style.STROKE);
		paintBorder.setAntiAlias(true);
		paintBorder.setDither(true);

		// files[0] is the title frame when there is a title, so the title takes part in the first
		// intro and transition like a photo.
		Bitmap bitmap = BitmapFactory.decodeFile(files[0].getAbsolutePath());
		// move and zoom of the current photo
		int xdeta3 = getMoveDelta(rnd, bitmap.getWidth());
		int ydeta3 = getMoveDelta(rnd, bitmap.getHeight());
		float scale3 = (float)getFadeingFrameScale(xdeta3, bitmap.getWidth(), ydeta3, bitmap.getHeight());
		// 0 zooms in from 1 to the computed scale, 1 zooms out from it back to 1.
		int indexStart = rnd.nextInt(2);
		// move and zoom of the next photo
		int xdeta2 = getMoveDelta(rnd, bitmap.getWidth());
		int ydeta2 = getMoveDelta(rnd, bitmap.getHeight());
		float scale2 = (float)getFadeingFrameScale(xdeta2, bitmap.getWidth(), ydeta2, bitmap.getHeight());
		int indexEnd = rnd.nextInt(2);
		// A separate generator drives slide directions and shaky jitter, apart from rnd, which
		// drives zoom and offsets.
		Random random = new Random(new Date().getTime());
		if (isRandom || animation == Global.SlideShowAnimation.random) {
			isRandom = true;
		}
		if (isRandom) {
			animation = getRandomAnimation();
		}
		rotate1 = -4;
		rotate2 = rnd.nextInt(3) + 2;

		// slide directions: 1 up, 2 right, 3 down, 4 left
		int slideDirection = 0;
		int previousEndDirection = 4;
		// offsets of the current (3) and the next (4) photo
		int xDeta3 = 0;
		int yDeta3 = 0;
		int xDeta4 = 0;
		int yDeta4 = 0;
		Bitmap before = null;
		Bitmap after = null;
		Bitmap lastNext = null;
		for (int i = 0; i < files.length; i++) {
			if (isCancelled()) {
				return;
			}
			publishProgressInStepOfSection(i*100 / files.length, currentStep, currentSection, sections.size());

			Bitmap next = null;
			// The last photo has no next; every draw of next checks for null.
			if (i != files.length - 1) {
				next = BitmapFactory.decodeFile(files[i + 1].getAbsolutePath());
			}
			// These styles show a blurred copy of the photo behind a smaller sharp copy; after is
			// the blurred copy of the next photo.
			if (animation == Global.SlideShowAnimation.zoomy2 || animation == Global.SlideShowAnimation.slidy2 || animation == Global.SlideShowAnimation.slidyup2
					|| animation == Global.SlideShowAnimation.slidyrandom2 || animation == Global.SlideShowAnimation.swingy) {
				before = UtilsBellaLia.blurBitmap(bitmap, 8, act);
				if(i != files.length - 1) {
					after = UtilsBellaLia.blurBitmap(next, 8, act);
				}
			}
			int singleLen = act.Global().animation_len;
			// Directions 1 and 3 are vertical and 2 and 4 are horizontal. The loop forces the
			// opposite axis from the previous end direction. Because previousEndDirection starts at
			// 4, the first slide is vertical.
			if(animation == Global.SlideShowAnimation.slidyrandom || animation == Global.SlideShowAnimation.slidyrandom2) {
				// pick a direction on the other axis than the previous one
				slideDirection = random.nextInt(4) + 1;
				while (slideDirection % 2 == previousEndDirection % 2) {
					slideDirection = random.nextInt(4) + 1;
				}
			}
			int direction = slideDirection;
			int endDirection = previousEndDirection;
			// Example: 25 fps and 3 s per photo give 75 frames: intro 0..24, hold 25..49 and
			// transition from 50.
			int transitionStart = framerate * (singleLen - 1);
			for (int j = 0; j < framerate * singleLen; j++) {
				if(isCancelled()) {
					return;
				}

				// Offsets for the random slide in its transition. The current photo moves off by
				// one canvas length while the next follows exactly one canvas behind: for
				// direction 4, xDeta3 goes from 0 to -width and xDeta4 from width to 0.
				if (direction == 1) {
					yDeta3 = (int)UtilsBellaLia.easeInOutQuint(j - transitionStart, framerate, 0, 0 - canvas.getHeight());
					yDeta4 = canvas.getHeight() + yDeta3;
					xDeta3 = 0;
					xDeta4 = 0;
				} else if (direction == 4) {
					xDeta3 = (int)UtilsBellaLia.easeInOutQuint(j - transitionStart, framerate, 0, 0 - canvas.getWidth());
					xDeta4 = canvas.getWidth() + xDeta3;
					yDeta3 = 0;
					yDeta4 = 0;
				} else if (direction == 3) {
					yDeta3 = (int)UtilsBellaLia.easeInOutQuint(j - transitionStart, framerate, 0, 0 + canvas.getHeight());
					yDeta4 = - canvas.getHeight() + yDeta3;
					xDeta3 = 0;
					xDeta4 = 0;
				} else if (direction == 2) {
					xDeta3 = (int)UtilsBellaLia.easeInOutQuint(j - transitionStart, framerate, 0, 0 + canvas.getWidth());
					xDeta4 = - canvas.getWidth() + xDeta3;
					yDeta3 = 0;
					yDeta4 = 0;
				}

				// Each frame starts from solid black, because layers are drawn with alpha and
				// offsets that do not always cover the canvas.
				paint.setColor(Color.BLACK);
				paint.setAlpha(255);
				canvas.drawRect(0, 0, canvas.getWidth(), canvas.getHeight(), paint);
				boolean slidRandomly = false;
				if (j < framerate) {
					// Only the movie's first photo, not placed after a clip, plays an intro. For
					// any other photo the previous transition already brought it on screen, so
					// these frames are skipped and no number is used.
					if (i < 1 && !section.previousSectionIsVideo) {
						// Title intro: the title fades in while two lines grow from its edges,
						// easing over framerate * (singleLen - 1) - 1 frames so they finish at the
						// end of the hold.
						if (numberOfTitleFrames == 1 && i == 0) {
							int alpha = (int)UtilsBellaLia.easeInOutQuint(j, framerate, 0, 255);
							drawBitmapToCanvas(canvas, bitmap, matrix, paint, alpha, 1.0f, 0.0f, 0.0f,null, paintBorder);
							if (titleBorder != null) {
								paintBorder.setAlpha(alpha);
								canvas.drawLine(titleBorder.left, titleBorder.top - 20, (float)UtilsBellaLia.easeInOutQuint(j, framerate * (singleLen - 1) - 1, (int)titleBorder.left, (int)titleBorder.width()), titleBorder.top - 20, paintBorder);
								canvas.drawLine(titleBorder.right, titleBorder.bottom + 20, (float)UtilsBellaLia.easeInOutQuint(j, framerate * (singleLen - 1) - 1, (int)titleBorder.right, -(int)titleBorder.width()), titleBorder.bottom + 20, paintBorder);
								paintBorder.setAlpha(255);
							}
						} else if (animation == Global.SlideShowAnimation.slidy) {
							drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, (int)UtilsBellaLia.easeInOutQuint(j, framerate, canvas.getWidth(), 0 - canvas.getWidth()), 0.0f, null, paintBorder);
						} else if (animation == Global.SlideShowAnimation.slidyup) {
							drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, 0.0f, (int)UtilsBellaLia.easeInOutQuint(j, framerate, canvas.getHeight(), 0 - canvas.getHeight()), null, paintBorder);
						} else if (animation == Global.SlideShowAnimation.slidyrandom) {
							drawBitmapToCanvas(canvas, bitmap, matrix, paint, 255, 1.0f, (int)UtilsBellaLia.easeInOutQuint(j, framerate, canvas.getWidth(), 0 - canvas.getWidth()), 0.0f, null, paintBorder);
							slidRandomly = true;
						} else if (animation == Global.SlideShowAnimation.slidy2 || animation == Global.SlideShowAnimation.slidyrandom2) {
							if (before != null) {
								// Cover scale: the larger of the width and height ratios, so the
								// blurred backdrop fills the canvas. A 960x720 copy on a 1280x720
								// canvas gets max(1.333, 1) = 1.333.
								float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
								drawBitmapToCanvas(canvas, before, matrix, paint,255, scale, (int)UtilsBellaLia.easeInOutQuint(j, framerate, -canvas.getWidth(), canvas.getWidth()), 0.0f, null, paintBorder);
							}
							drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 0.85f, (int)UtilsBellaLia.easeInOutQuint(j, framerate, canvas.getWidth(), 0 - canvas.getWidth()), 0.0f, border, paintBorder);
						} else if (animation == Global.SlideShowAnimation.swingy) {
							if (before != null) {
								float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
								drawBitmapToCanvas(canvas, before, matrix, paint,255, scale, (int)UtilsBellaLia.easeInOutQuint(j, framerate, -canvas.getWidth(), canvas.getWidth()), 0.0f, null, paintBorder);
							}
							drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 0.85f, (int)UtilsBellaLia.easeInOutQuint(j, framerate, canvas.getWidth(), 0 - canvas.getWidth()), (int)UtilsBellaLia.easeInOutQuint(j, framerate, -canvas.getHeight()/2, canvas.getHeight()/2), border, paintBorder, (float)UtilsBellaLia.easeInOutQuint(j, framerate, -30, 30));
						} else if (animation == Global.SlideShowAnimation.slidyup2) {
							if (before != null) {
								float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
								drawBitmapToCanvas(canvas, before, matrix, paint,255, scale, 0.0f, (int)UtilsBellaLia.easeInOutQuint(j, framerate, -canvas.getHeight(), canvas.getHeight()), null, paintBorder);
							}
							drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 0.85f, 0.0f, (int)UtilsBellaLia.easeInOutQuint(j, framerate, canvas.getHeight(), 0 - canvas.getHeight()), border, paintBorder);
						} else if (animation == Global.SlideShowAnimation.zoomy) {
							// Zoom grows linearly over the photo's whole length: with scale3 1.219
							// at j=25 of 75, zoom is 0.219 * 25 / 75 = 0.073, giving scale 1.073
							// when zooming in. The offset runs from +xdeta3 to -xdeta3 (20 to
							// about 6.7 by then).
							float zoom = (scale3 - 1.0f) * 1.0f * j / framerate / singleLen;
							float scale = indexStart == 0 ? zoom + 1.0f : scale3 - zoom;
							drawBitmapToCanvas(canvas, bitmap, matrix, paint, j * 255 / framerate, scale,
									xdeta3 + -xdeta3 * 2 * 1.0f * j / framerate / singleLen,
									ydeta3 + -ydeta3 * 2 * 1.0f * j / framerate / singleLen, null, paintBorder);
						} else if (animation ==  Global.SlideShowAnimation.zoomy2) {
							float zoom = (scale3 - 1.0f) * 1.0f * j / framerate / singleLen;
							float x = xdeta3 + -xdeta3 * 2 * 1.0f * j / framerate / singleLen;
							float y = ydeta3 + -ydeta3 * 2 * 1.0f * j / framerate / singleLen;
							if (before != null) {
								float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
								// The backdrop zooms the opposite way to the sharp copy, which is
								// drawn at three quarters of that scale.
								drawBitmapToCanvas(canvas, before, matrix, paint, j * 255 / framerate, scale * (indexStart != 0 ? zoom + 1.0f : scale3 - zoom), x, y, null, paintBorder);
							}
							drawBitmapToCanvas(canvas, bitmap, matrix, paint, j * 255 / framerate, (indexStart == 0 ? zoom + 1.0f : scale3 - zoom) * 0.75f, x, y, border, paintBorder);
						} else if (animation == Global.SlideShowAnimation.shaky) {
							// Picks a random direction other than the current one on every frame,
							// so the photo jumps around while it enters.
							int randomR = random.nextInt(4) + 1;
							while (randomR == direction) {
								randomR = random.nextInt(4) + 1;
							}
							if (randomR == 1) {
								yDeta3 = (int)UtilsBellaLia.easeInOutQuint(j, framerate, 0, 0 - canvas.getHeight());
								yDeta4 = canvas.getHeight() + yDeta3;
								xDeta4 = 0;
								xDeta3 = 0;
							} else if (randomR == 4) {
								xDeta3 = (int)UtilsBellaLia.easeInOutQuint(j, framerate, 0, 0 - canvas.getWidth());
								xDeta4 = canvas.getWidth() + xDeta3;
								yDeta4 = 0;
								yDeta3 = 0;
							} else if (randomR == 3) {
								yDeta3 = (int)UtilsBellaLia.easeInOutQuint(j, framerate, 0, canvas.getHeight() - 0);
								yDeta4 = - canvas.getHeight() + yDeta3;
								xDeta4 = 0;
								xDeta3 = 0;
							} else if (randomR == 2) {
								xDeta3 = (int)UtilsBellaLia.easeInOutQuint(j, framerate, 0, 0 + canvas.getWidth());
								xDeta4 = - canvas.getWidth() + xDeta3;
								yDeta4 = 0;
								yDeta3 = 0;
							}
							direction = randomR;

							drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, xDeta4, yDeta4, null, paintBorder);
						} else if (animation == Global.SlideShowAnimation.shiny || animation == Global.SlideShowAnimation.shinyzoom) {
							// shiny brings the gain from -2 (black) up to normal; shinyzoom also
							// shrinks from 5 times to full size. The filter is cleared afterwards
							// because the paint is shared with later draws.
							float contrast = (float)UtilsBellaLia.easeInOutQuint(j, framerate, -1, 1);
							setContrast(paint, cmgray, contrast, cmvgray);
							float scale = animation == Global.SlideShowAnimation.shiny ? 1.0f : (float)UtilsBellaLia.easeInOutQuint(j, framerate, 5, -4);
							drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, scale, 0.0f, 0.0f, null, paintBorder);
							paint.setColorFilter(null);
						} else if (animation == Global.SlideShowAnimation.darky) {
							// Like shiny but from a darker start: the gain rises from -5 to 1.
							float contrast = (float)UtilsBellaLia.easeInOutQuint(j, framerate, -2, 2);
							setContrast(paint, cmgray, contrast, cmvgray);
							drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, 0.0f, 0.0f, null, paintBorder);
							paint.setColorFilter(null);
						}
					} else {
						// these frames are covered by the transition of the previous photo
						endDirection = direction;
						continue;
					}
				} else if (j < transitionStart) {
					// The first photo after a clip is that clip's last frame; it appears only as
					// the start of the transition, so its hold is skipped.
					if (i == 0 && section.previousSectionIsVideo) {
						endDirection = direction;
						continue;
					}
					// The last photo before a clip is the clip's first frame, which has already
					// arrived through the previous transition. Breaking here leaves the clip to
					// start on that picture, with no hold or transition.
					if (i == files.length - 1 && section.nextSectionIsVideo) {
						// the last photo is followed by a video section, stop here
						endDirection = direction;
						break;
					}
					if (numberOfTitleFrames == 1 && i == 0) {
						drawBitmapToCanvas(canvas, bitmap, matrix, paint, 255, 1.0f, 0.0f, 0.0f, null, paintBorder);
						if (titleBorder != null) {
							canvas.drawLine(titleBorder.left, titleBorder.top - 20, (float)UtilsBellaLia.easeInOutQuint(j, framerate * (singleLen - 1) - 1, (int)titleBorder.left, (int)titleBorder.width()), titleBorder.top - 20, paintBorder);
							canvas.drawLine(titleBorder.right, titleBorder.bottom + 20, (float)UtilsBellaLia.easeInOutQuint(j, framerate * (singleLen - 1) - 1, (int)titleBorder.right, -(int)titleBorder.width()), titleBorder.bottom + 20, paintBorder);
						}
					} else if (animation == Global.SlideShowAnimation.slidy) {
						// The hold passes a start of 0 and a change of 0 for the offset, so the
						// photo stays where the intro left it.
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, (int)UtilsBellaLia.easeLinear(j - framerate, framerate * (singleLen - 2), 0, 0), 0.0f, null, paintBorder);
					} else if (animation == Global.SlideShowAnimation.slidyup) {
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, 0.0f, (int)UtilsBellaLia.easeLinear(j - framerate, framerate * (singleLen - 2), 0, 0), null, paintBorder);
					} else if (animation == Global.SlideShowAnimation.slidyrandom) {
						drawBitmapToCanvas(canvas, bitmap, matrix, paint, 255, 1.0f, 0.0f, (int) UtilsBellaLia.easeLinear(j - framerate, framerate * (singleLen - 2), 0, 0), null, paintBorder);
						slidRandomly = true;
					} else if (animation == Global.SlideShowAnimation.slidy2 || animation == Global.SlideShowAnimation.swingy
							|| animation == Global.SlideShowAnimation.slidyrandom2) {
						if (before != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
							drawBitmapToCanvas(canvas, before, matrix, paint,255, scale, (int)UtilsBellaLia.easeLinear(j - framerate, framerate * (singleLen - 2), 0, 0), 0.0f, null, paintBorder);
						}
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 0.85f, (int)UtilsBellaLia.easeLinear(j - framerate, framerate * (singleLen - 2), 0, 0), 0.0f, border, paintBorder);
					} else if (animation == Global.SlideShowAnimation.slidyup2) {
						if (before != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
							drawBitmapToCanvas(canvas, before, matrix, paint,255, scale, 0.0f, (int)UtilsBellaLia.easeLinear(j - framerate, framerate * (singleLen - 2), 0, 0), null, paintBorder);
						}
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 0.85f, 0.0f, (int)UtilsBellaLia.easeLinear(j - framerate, framerate * (singleLen - 2), 0, 0), border, paintBorder);
					} else if (animation == Global.SlideShowAnimation.zoomy) {
						float zoom = (scale3 - 1.0f) * 1.0f * j / framerate / singleLen;
						float scale = indexStart == 0 ? zoom + 1.0f : scale3 - zoom;
						drawBitmapToCanvas(canvas, bitmap, matrix, paint, 255, scale,
								xdeta3 + -xdeta3 * 2 * 1.0f * j / framerate / singleLen,
								ydeta3 + -ydeta3 * 2 * 1.0f * j / framerate / singleLen, null, paintBorder);
					} else if (animation ==  Global.SlideShowAnimation.zoomy2) {
						float zoom = (scale3 - 1.0f) * 1.0f * j / framerate / singleLen;
						float x = xdeta3 + -xdeta3 * 2 * 1.0f * j / framerate / singleLen;
						float y = ydeta3 + -ydeta3 * 2 * 1.0f * j / framerate / singleLen;
						if (before != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
							drawBitmapToCanvas(canvas, before, matrix, paint, 255, scale * (indexStart != 0 ? zoom + 1.0f : scale3 - zoom), x, y, null, paintBorder);
						}
						drawBitmapToCanvas(canvas, bitmap, matrix, paint, 255, (indexStart == 0 ? zoom + 1.0f : scale3 - zoom) * 0.75f, x, y, border, paintBorder);
					} else if (animation == Global.SlideShowAnimation.shaky) {
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, (int)UtilsBellaLia.easeLinear(j - framerate, framerate * (singleLen - 2), 0, 0), 0.0f, null, paintBorder);
					} else if (animation == Global.SlideShowAnimation.shiny || animation == Global.SlideShowAnimation.shinyzoom) {
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, 0.0f, 0.0f, null, paintBorder);
					} else if (animation == Global.SlideShowAnimation.darky) {
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, 0.0f, 0.0f, null, paintBorder);
					}
				} else {
					// transition to the next photo
					int t = j - transitionStart;
					// In random mode a new style is picked at the first transition frame, and it
					// stays in use through the next photo's hold.
					if (isRandom && j == transitionStart) {
						animation = getRandomAnimation();
					}
					// The two photos slide left edge to edge: the current from 0 to -width and the
					// next from width to 0.
					if (animation == Global.SlideShowAnimation.slidy) {
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, 0 - canvas.getWidth()), 0.0f, null, paintBorder);
						if (next != null) {
							drawBitmapToCanvas(canvas, next, matrix, paint,255, 1.0f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, canvas.getWidth(), 0 - canvas.getWidth()), 0.0f, null, paintBorder);
						}
					} else if (animation == Global.SlideShowAnimation.slidyup) {
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, 0.0f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, 0 - canvas.getHeight()), null, paintBorder);
						if (next != null) {
							drawBitmapToCanvas(canvas, next, matrix, paint,255, 1.0f, 0.0f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, canvas.getHeight(), 0 - canvas.getHeight()), null, paintBorder);
						}
					} else if (animation == Global.SlideShowAnimation.slidyrandom) {
						drawBitmapToCanvas(canvas, bitmap, matrix, paint, 255, 1.0f, xDeta3, yDeta3, null, paintBorder);
						if (next != null) {
							drawBitmapToCanvas(canvas, next, matrix, paint, 255, 1.0f, xDeta4, yDeta4, null, paintBorder);
						}
					} else if (animation == Global.SlideShowAnimation.slidy2) {
						if (before != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
							// Backdrops move across full canvas widths, so the blurred layers
							// slide in step with their sharp copies.
							drawBitmapToCanvas(canvas, before, matrix, paint,255, scale, (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, canvas.getWidth()), 0.0f, null, paintBorder);
						}
						if (next != null && after != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / after.getWidth(), canvas.getHeight() * 1.0f / after.getHeight());
							drawBitmapToCanvas(canvas, after, matrix, paint,255, scale, (int)UtilsBellaLia.easeInOutQuint(t, framerate, -canvas.getWidth(), canvas.getWidth()), 0.0f, null, paintBorder);
						}
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 0.85f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, 0 - canvas.getWidth()), 0.0f, border, paintBorder);
						if (next != null) {
							drawBitmapToCanvas(canvas, next, matrix, paint,255, 0.85f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, canvas.getWidth(), 0 - canvas.getWidth()), 0.0f, border, paintBorder);
						}
					} else if (animation == Global.SlideShowAnimation.swingy) {
						if (before != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
							drawBitmapToCanvas(canvas, before, matrix, paint,255, scale, (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, canvas.getWidth()), 0.0f, null, paintBorder);
						}
						if (next != null && after != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / after.getWidth(), canvas.getHeight() * 1.0f / after.getHeight());
							drawBitmapToCanvas(canvas, after, matrix, paint,255, scale, (int)UtilsBellaLia.easeInOutQuint(t, framerate, -canvas.getWidth(), canvas.getWidth()), 0.0f, null, paintBorder);
						}
						// The current photo leaves to the left and up half a canvas, turning from
						// 0 to 30 degrees; the next arrives from the right and from half a canvas
						// below the top, turning from -30 to 0.
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 0.85f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, 0 - canvas.getWidth()), (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, -canvas.getHeight() / 2), border, paintBorder, (float)UtilsBellaLia.easeInOutQuint(t, framerate, 0, 30));
						if (next != null) {
							drawBitmapToCanvas(canvas, next, matrix, paint,255, 0.85f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, canvas.getWidth(), 0 - canvas.getWidth()), (int)UtilsBellaLia.easeInOutQuint(t, framerate, -canvas.getHeight() / 2, canvas.getHeight() / 2), border, paintBorder, (float)UtilsBellaLia.easeInOutQuint(t, framerate, -30, 30));
						}
					} else if (animation == Global.SlideShowAnimation.slidyup2) {
						if (before != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
							drawBitmapToCanvas(canvas, before, matrix, paint,255, scale, 0.0f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, canvas.getHeight()), null, paintBorder);
						}
						if (next != null && after != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / after.getWidth(), canvas.getHeight() * 1.0f / after.getHeight());
							drawBitmapToCanvas(canvas, after, matrix, paint,255, scale, 0.0f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, -canvas.getHeight(), canvas.getHeight()), null, paintBorder);
						}
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 0.85f, 0.0f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, 0 - canvas.getHeight()), border, paintBorder);
						if (next != null) {
							drawBitmapToCanvas(canvas, next, matrix, paint,255, 0.85f, 0.0f, (int)UtilsBellaLia.easeInOutQuint(t, framerate, canvas.getHeight(), 0 - canvas.getHeight()), border, paintBorder);
						}
					} else if (animation == Global.SlideShowAnimation.slidyrandom2) {
						if (before != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
							// The backdrops use the negated offsets, so they move against the
							// sharp copies.
							drawBitmapToCanvas(canvas, before, matrix, paint,255, scale, -xDeta3, -yDeta3, null, paintBorder);
						}
						if (next != null && after != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / after.getWidth(), canvas.getHeight() * 1.0f / after.getHeight());
							drawBitmapToCanvas(canvas, after, matrix, paint,255, scale, -xDeta4, -yDeta4, null, paintBorder);
						}
						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 0.85f, xDeta3, yDeta3, border, paintBorder);
						if (next != null) {
							drawBitmapToCanvas(canvas, next, matrix, paint, 255, 0.85f, xDeta4, yDeta4, border, paintBorder);
						}
					} else if (animation == Global.SlideShowAnimation.zoomy) {
						// Crossfade: the current photo keeps its zoom over j while fading out, and
						// the next fades in starting its own zoom from t. After the settings
						// shift, its hold carries on from j=framerate, so at 25 fps and 3 s the
						// fraction goes 24/75 and then 25/75 with no jump.
						float zoom = (scale3 - 1.0f) * 1.0f * j / framerate / singleLen;
						float scale = indexStart == 0 ? zoom + 1.0f : scale3 - zoom;
						drawBitmapToCanvas(canvas, bitmap, matrix, paint, 255 - t * 255 / framerate, scale,
								xdeta3 + -xdeta3 * 2 * 1.0f * j / framerate / singleLen,
								ydeta3 + -ydeta3 * 2 * 1.0f * j / framerate / singleLen, null, paintBorder);
						if (next != null) {
							float zoom2 = (scale2 - 1.0f) * 1.0f * t / framerate / singleLen;
							float scaleNext = indexEnd == 0 ? zoom2 + 1.0f : scale2 - zoom2;
							drawBitmapToCanvas(canvas, next, matrix, paint, t * 255 / framerate, scaleNext,
									xdeta2 + -xdeta2 * 2 * 1.0f * t / framerate / singleLen,
									ydeta2 + -ydeta2 * 2 * 1.0f * t / framerate / singleLen, null, paintBorder);
						}
					} else if (animation ==  Global.SlideShowAnimation.zoomy2) {
						float zoom = (scale3 - 1.0f) * 1.0f * j / framerate / singleLen;
						float x = xdeta3 + -xdeta3 * 2 * 1.0f * j / framerate / singleLen;
						float y = ydeta3 + -ydeta3 * 2 * 1.0f * j / framerate / singleLen;
						if (before != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / before.getWidth(), canvas.getHeight() * 1.0f / before.getHeight());
							drawBitmapToCanvas(canvas, before, matrix, paint, 255 - t * 255 / framerate, scale * (indexStart != 0 ? zoom + 1.0f : scale3 - zoom), x, y, null, paintBorder);
						}
						drawBitmapToCanvas(canvas, bitmap, matrix, paint, 255 - t * 255 / framerate, (indexStart == 0 ? zoom + 1.0f : scale3 - zoom) * 0.75f, x, y, border, paintBorder);
						float zoom2 = (scale2 - 1.0f) * 1.0f * t / framerate / singleLen;
						float x2 = xdeta2 + -xdeta2 * 2 * 1.0f * t / framerate / singleLen;
						float y2 = ydeta2 + -ydeta2 * 2 * 1.0f * t / framerate / singleLen;
						if (next != null && after != null) {
							float scale = Math.max(canvas.getWidth() * 1.0f / after.getWidth(), canvas.getHeight() * 1.0f / after.getHeight());
							drawBitmapToCanvas(canvas, after, matrix, paint, t * 255 / framerate, scale * (indexEnd != 0 ? zoom2 + 1.0f : scale2 - zoom2), x2, y2, null, paintBorder);
						}
						if (next != null) {
							drawBitmapToCanvas(canvas, next, matrix, paint, t * 255 / framerate, (indexEnd == 0 ? zoom2 + 1.0f : scale2 - zoom2) * 0.75f, x2, y2, border, paintBorder);
						}
					} else if (animation == Global.SlideShowAnimation.shaky) {
						int randomR	= random.nextInt(4) + 1;
						while (randomR == direction) {
							randomR = random.nextInt(4) + 1;
						}
						if (randomR == 1) {
							yDeta3 = (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, 0 - canvas.getHeight());
							yDeta4 = canvas.getHeight() + yDeta3;
							xDeta4 = 0;
							xDeta3 = 0;
						} else if (randomR == 4) {
							xDeta3 = (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, 0 - canvas.getWidth());
							xDeta4 = canvas.getWidth() + xDeta3;
							yDeta4 = 0;
							yDeta3 = 0;
						} else if (randomR == 3) {
							yDeta3 = (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, 0 + canvas.getHeight());
							yDeta4 = - canvas.getHeight() + yDeta3;
							xDeta4 = 0;
							xDeta3 = 0;
						} else if (randomR == 2) {
							xDeta3 = (int)UtilsBellaLia.easeInOutQuint(t, framerate, 0, 0 + canvas.getWidth());
							xDeta4 = - canvas.getWidth() + xDeta3;
							yDeta4 = 0;
							yDeta3 = 0;
						}
						direction = randomR;

						drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, xDeta3, yDeta3, null, paintBorder);
						if (next != null) {
							drawBitmapToCanvas(canvas, next, matrix, paint,255, 1.0f, xDeta4, yDeta4, null, paintBorder);
						}
					} else if (animation == Global.SlideShowAnimation.shiny || animation == Global.SlideShowAnimation.shinyzoom) {
						// First half of the transition brightens the current photo toward white;
						// the second half shows the next photo coming back down from white.
						if (j < transitionStart + framerate / 2) {
							// light up the current photo
							float contrast = (float)UtilsBellaLia.easeInOutQuint(t, framerate, 0, 3);
							setContrast(paint, cmgray, contrast, cmvgray);
							float scale = 1.0f;
							if (animation != Global.SlideShowAnimation.shiny) {
								scale = (float)UtilsBellaLia.easeInOutQuint(t, framerate, 1, 4);
							}
							drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, scale, 0.0f, 0.0f, null, paintBorder);
							paint.setColorFilter(null);
						} else {
							// after light
							if (next != null) {
								float contrast = (float)UtilsBellaLia.easeInOutQuint(t, framerate, 3, -3);
								setContrast(paint, cmgray, contrast, cmvgray);
								float scale = 1.0f;
								if (animation != Global.SlideShowAnimation.shiny) {
									scale = (float)UtilsBellaLia.easeInOutQuint(t, framerate, 5, -4);
								}
								drawBitmapToCanvas(canvas, next, matrix, paint,255, scale, 0.0f, 0.0f, null, paintBorder);
							}
							paint.setColorFilter(null);
						}
					} else if (animation == Global.SlideShowAnimation.darky) {
						// First half darkens the current photo; the second half brings the next
						// photo up out of the dark.
						if (j < transitionStart + framerate / 2) {
							// shutdown
							float contrast = (float)UtilsBellaLia.easeInOutQuint(t, framerate, 0, -2);
							setContrast(paint, cmgray, contrast, cmvgray);
							drawBitmapToCanvas(canvas, bitmap, matrix, paint,255, 1.0f, 0.0f, 0.0f, null, paintBorder);
							paint.setColorFilter(null);
						} else {
							// turn on the light
							if (next != null) {
								float contrast = (float)UtilsBellaLia.easeInOutQuint(t, framerate, -2, 2);
								setContrast(paint, cmgray, contrast, cmvgray);
								drawBitmapToCanvas(canvas, next, matrix, paint,255, 1.0f, 0.0f, 0.0f, null, paintBorder);
							}
							paint.setColorFilter(null);
						}
					}
				}
				// The random slide intro ends like a leftward slide, so it reports 4 as the end
				// direction.
				endDirection = slidRandomly ? 4 : direction;

				act.Global().useWatermark();
				// text of the current photo until the middle of the transition, then the text of the next one
				if (act.Global().isBestBit()) {
					// Example at 25 fps and 3 s: the switch happens after frame 62, where
					// drawPhotoText's fade-out reaches 0 and the fade-in begins.
					if (j <= framerate * (singleLen - 1) + framerate/2 && countToNameHashMap.containsKey(i) &&
							act.texts.containsKey(countToNameHashMap.get(i))) {
						drawPhotoText(canvas, textLyrics, act.texts.get(countToNameHashMap.get(i)), j, photoTextSize);
					}
					if (j > framerate * (singleLen - 1) + framerate/2 && countToNameHashMap.containsKey(i+1) &&
							act.texts.containsKey(countToNameHashMap.get(i+1))) {
						drawPhotoText(canvas, textLyrics, act.texts.get(countToNameHashMap.get(i+1)), j, photoTextSize);
					}
				}

				// Frames are saved only when rendering for output; count moves on in both modes.
				if (preview == null) {
					File img = new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", count));
					UtilsBellaLia.saveBitmapToFileNoRecycle(canvasContent, img);
				}
				count++;

				// Adds the part done of this photo's frames to the photo's share: photo 1 of 4,
				// frame 30 of 75 gives 25 + 30 * 100 / 4 / 75 = 35.
				publishProgressInStepOfSection(i*100/files.length + j*100/files.length/(framerate*singleLen), currentStep, currentSection, sections.size());
				updatePreview(null);
			}

			// Shifts the motion settings forward: the next photo's settings become current and a
			// fresh random set is drawn for the photo after it. On the last photo the old values
			// are kept, since nothing follows.
			bitmap.recycle();
			if (before != null) {
				before.recycle();
			}
			int xdetaNext;
			int ydetaNext;
			float scaleNext;
			int indexNext;
			if (next != null) {
				xdetaNext = getMoveDelta(rnd, next.getWidth());
				ydetaNext = getMoveDelta(rnd, next.getHeight());
				scaleNext = (float)getFadeingFrameScale(xdetaNext, canvas.getWidth(), ydetaNext, canvas.getHeight());
				indexNext = rnd.nextInt(2);
			} else {
				scaleNext = scale2;
				indexNext = indexEnd;
				xdetaNext = xdeta2;
				ydetaNext = ydeta2;
			}
			slideDirection = direction;
			previousEndDirection = endDirection;
			xdeta3 = xdeta2;
			ydeta3 = ydeta2;
			scale3 = scale2;
			indexStart = indexEnd;
			xdeta2 = xdetaNext;
			ydeta2 = ydetaNext;
			scale2 = scaleNext;
			indexEnd = indexNext;
			before = after;
			bitmap = next;
			lastNext = next;
		}

		if (bitmap != null && !bitmap.isRecycled()) {
			bitmap.recycle();
		}
		if(before!= null && !before.isRecycled()) {
			before.recycle();
		}
		if(lastNext!= null && !lastNext.isRecycled()) {
			lastNext.recycle();
		}
		if(after!= null && !after.isRecycled()) {
			after.recycle();
		}

		// remove old files
		for (int i=0; i<files.length; i++) {
			files[i].delete();
		}
		// rename from 1 to n again
		files = act.Global().tempSelectedFolder.listFiles(UtilsBellaLia.filterImage);
		Arrays.sort(files, UtilsBellaLia.fileSorterNameAscending);
		count = 1;
		for (int i=0; i<files.length; i++) {
			File img = new File(act.Global().tempSelectedFolder, String.format("image-%09d.jpg", count));
			files[i].renameTo(img);
			count++;
		}
	}

	/**
	 * Publishes 0 percent.
	 */
	public void update() {
		publishProgress(0);
	}

	/**
	 * ffmpeg may report times for two passes. While reported times keep rising they count as the
	 * first pass; once a time falls back, later readings count as the second pass. GENERATE_VIDEO
	 * progress is the sum over twice the frame count: with 200 frames, 200 done plus 50 gives 250
	 * / 400 = 62 %.
	 */
	private int processedFramesFirstPass = 0;
	private int processedFramesSecondPass = 0;
	/**
	 * Reads ffmpeg status lines such as "time=00:00:08.32 bitrate=..." and turns the time into
	 * progress for the current step. Lines without both markers are ignored, and unreadable
	 * numbers are logged and dropped.
	 */
	public void update(final String line) {
		// ffmpeg reports progress like: time=00:00:08.32 bitrate
		if (line.contains("time=") && line.contains("bitrate=")) {
			String time = line.substring(line.indexOf("time="), line.indexOf("bitrate")).replace("time=", "");
			time = time.trim();
			String[] times = time.split(":");
			if (times.length > 0) {
				double duration;
				try {
					// Hours, minutes and seconds are added up: 00:00:08.32 is 8.32 s, which is 208
					// frames at 25 fps.
					duration = Double.parseDouble(times[0].trim()) * 60 * 60 + Double.parseDouble(times[1].trim()) * 60 + Double.parseDouble(times[2].trim());
					int frames = (int)(duration * framerateDouble);
					if (processedFramesFirstPass <= frames && processedFramesSecondPass == 0) {
						processedFramesFirstPass = frames;
					} else {
						processedFramesSecondPass = frames;
					}

					if (currentStep == Step.GENERATE_VIDEO) {
						publishProgressInStepOfSection((int) ((processedFramesFirstPass + processedFramesSecondPass) * 1.0 / (totalNumberOfFrames * 2) * 100), currentStep, currentSection, sections.size());
					} else if (currentStep == Step.PROCESS_ONE_VIDEO_SECTION) {
						// A clip's expected output length is its trimmed length adjusted for
						// speed: 10000 ms at 2x is 5 s, so a reported 2.5 s shows 50 %.
						VideoSection section = sections.get(currentSection);
						double videoDuration = (section.videoTrimEnd - section.videoTrimStart) * 1.0 / 1000;

						String speed = section.videoSpeed;
						if (speed != null && !speed.equals("1x")) {
							if (speed.equals("2x")) {
								videoDuration /= 2;
							} else if (speed.equals("4x")) {
								videoDuration /= 4;
							} else if (speed.equals("0.5x")) {
								videoDuration *= 2;
							} else if (speed.equals("0.25x")) {
								videoDuration *= 4;
							}
						}

						Log.d(TAG, "ffmpeg PROCESS_ONE_VIDEO_SECTION: processedDuration = " + duration + "; videoDuration = " + videoDuration);
						publishProgressInStepOfSection((int)(duration * 100 / videoDuration), currentStep, currentSection, sections.size());

					}
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		}
	}
	/**
	 * Gives each section an equal share of the bar: 90 % in total when there are several sections,
	 * leaving the top for concat, or 100 % for one section. Within a share, copying takes 0-5 %,
	 * padding 5-15 %, frame rendering 15-20 % and encoding 20-100 %. Example with 3 sections,
	 * section 1, rendering at 50 %: the share starts at 30, the slice is 34..36 after integer
	 * division, and the bar shows 35.
	 */
	private void publishProgressInStepOfSection(int localProgress, Step step, int section, int totalSections) {
		int maxAvaliable = sections.size() > 1 ? 90 : 100;
		int startProgress = maxAvaliable * section / totalSections;

		if (step == Step.COPY_FILE_TO_FOLDER) {
			currentLoadingText = act.appResources.getString(R.string.progress_text_preprocessing);
			publishProgressWithStartEnd(localProgress,
					startProgress,
					startProgress + maxAvaliable * 5 / 100 / totalSections);
		} else if (step == Step.ADD_PADDING) {
			currentLoadingText = act.appResources.getString(R.string.progress_text_add_padding);
			publishProgressWithStartEnd(localProgress,
					startProgress + maxAvaliable * 5 / 100 / totalSections,
					startProgress + maxAvaliable * 15 / 100 / totalSections);
		} else if (step == Step.PREPARE_FRAMES_AND_TRANSITION) {
			currentLoadingText = act.appResources.getString(R.string.progress_text_single_transition);
			publishProgressWithStartEnd(localProgress,
					startProgress + maxAvaliable * 15 / 100 / totalSections,
					startProgress + maxAvaliable * 20 / 100 / totalSections);
		} else if (step == Step.GENERATE_VIDEO ||
				step == Step.PROCESS_ONE_VIDEO_SECTION) {
			currentLoadingText = act.appResources.getString(R.string.progress_text_generate_video);
			publishProgressWithStartEnd(localProgress,
					startProgress + maxAvaliable * 20 / 100 / totalSections,
					startProgress + maxAvaliable * 100 / 100 / totalSections);
		}
	}
	/**
	 * Fixed ranges for a single-pass layout; in this class it is only called for CONCAT_VIDEOS,
	 * which fills 95..99 % and sets the finishing label.
	 */
	private void publishProgressInStep(int localProgress, Step step) {
		if (step == Step.COPY_FILE_TO_FOLDER) {
			publishProgressWithStartEnd(localProgress,0, 5);
		} else if (step == Step.ADD_PADDING) {
			publishProgressWithStartEnd(localProgress, 5, 15);
		} else if (step == Step.PREPARE_FRAMES_AND_TRANSITION) {
			publishProgressWithStartEnd(localProgress, 15, 20);
		} else if (step == Step.GENERATE_VIDEO) {
			publishProgressWithStartEnd(localProgress, 20, 90);
		} else if (step == Step.CONCAT_VIDEOS) {
			// Update the loading text accordingly
			currentLoadingText = act.appResources.getString(R.string.progress_text_finishing);
			publishProgressWithStartEnd(localProgress, 95, 99);
		}
		return;
	}

	/**
	 * Maps a local 0..100 value linearly into the given range and caps it at the top: 50 % of
	 * 20..90 gives 55.
	 */
	private void publishProgressWithStartEnd(int localProgress, int globalStart, int globalEnd) {
		int totalProgress = globalStart + (int)((globalEnd - globalStart) * 1.0 * localProgress / 100);
		if (totalProgress > globalEnd) {
			totalProgress = globalEnd;
		}

		publishProgress(totalProgress);
	}

	/**
	 * Percentages are clamped so the bar never goes back, for example when a new slice's first
	 * value is lower. Nothing is done if the activity's progress views are not set, and exceptions
	 * are swallowed.
	 */
	@Override
	protected void onProgressUpdate(final Integer... values) {
		try {
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (act.loadingProgress == null ||
							act.loadingProgressText == null ||
							act.loadingContainer == null) {
						return;
					}
					int p = values[0];
					if (p < previousProgress) {
						p = previousProgress;
					}
					previousProgress = p;
					act.loadingProgress.setProgress(p);
					act.loadingProgressText.setText("" + p + "%");
					act.loadingContainer.setVisibility(View.VISIBLE);
					act.loadingProgress.setVisibility(View.VISIBLE);
					act.loadingStop.setVisibility(View.VISIBLE);
					act.loadingText.setVisibility(View.GONE);
					if (currentLoadingText != null) {
						act.loadingProgressLoadingText.setText(currentLoadingText);
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Hides the loading UI, then either closes preview mode and shows the dialog, or sends the
	 * result on by its extension: MP4 with the section list to the audio screen, GIF to the share
	 * screen. Anything else, including a null result, shows a retry message.
	 */
	@Override
	protected void onPostExecute(final Long result) {
		try {
			cleanup();
			act.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					act.loadingContainer.setVisibility(View.GONE);
					act.loadingProgress.setVisibility(View.GONE);
					if (nospace) {
						ToastCustomed.makeText(act, act.getResources().getString(R.string.error_no_space), Toast.LENGTH_LONG).show();
					}

					if (preview != null) {
						act.slideshow_preview.setVisibility(View.GONE);
						act.slideshow_preview_stop.setVisibility(View.GONE);
						act.slideshow_preview_loading_container.setVisibility(View.GONE);
						act.findViewById(R.id.slideshow_preview_hint).setVisibility(View.GONE);
						act.removeAdViewTop();
						preview.setImageBitmap(null);
						preview.invalidate();
						try {
							if (!act.isFinishing()) {
								dialog.show();
							}
						} catch (Exception e) {
						}
						return;
					}

					// Checked by name: a null or unrecognized output falls through to the error
					// toast.
					if (finalVideoOrGif != null && finalVideoOrGif.getName().endsWith(".mp4")) {
						Intent intent = new Intent(act, ActivityAudioAndMusic.class);
						intent.putExtra("uri", Uri.fromFile(finalVideoOrGif));
						intent.putExtra("sections", sections);
						act.startActivity(intent);
						act.overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
					} else if(finalVideoOrGif != null && finalVideoOrGif.getName().endsWith(".gif")) {
						Intent intent = new Intent(act, ActivityShareGif.class);
						intent.putExtra("uri", Uri.fromFile(finalVideoOrGif));
						act.startActivity(intent);
						act.overridePendingTransition(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
					} else {
						ToastCustomed.makeText(act, "Something wrong... Try again?", Toast.LENGTH_SHORT).show();
					}
				}
			});
		} catch (Exception e) {
		}
	}

	/**
	 * Removes the temp files and hides the loading UI; the dialog is shown whenever one was given,
	 * in preview or not.
	 */
	@Override
	protected void onCancelled() {
		cleanup();
		act.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				act.loadingContainer.setVisibility(View.GONE);
				act.loadingProgress.setVisibility(View.GONE);

				if (preview != null) {
					act.slideshow_preview.setVisibility(View.GONE);
					act.slideshow_preview_stop.setVisibility(View.GONE);
					act.slideshow_preview_loading_container.setVisibility(View.GONE);
					act.findViewById(R.id.slideshow_preview_hint).setVisibility(View.GONE);
					preview.setImageBitmap(null);
					preview.invalidate();
				}

				if (dialog != null) {
					dialog.show();
				}
			}
		});
	}

	/**
	 * Random whose nextInt returns 0 for a zero or negative bound instead of throwing, as the
	 * standard nextInt does.
	 */
	private class MyRandom extends Random {

		public MyRandom(long seed) {
			super(seed);
		}

		@Override
		public int nextInt(int bound) {
			if (bound > 0) {
				return super.nextInt(bound);
			} else {
				return 0;
			}
		}
	}
}
