/*
 * Backs a slideshow editor screen: the user reorders, deletes, rotates, duplicates and captions
 * picture thumbnails in a drag-and-drop grid, and trims or speeds up the video clips that some
 * thumbnails stand for. Each grid edit changes the adapter first, then saveOrderFromDynamicGrid
 * rebuilds imageFiles from the adapter and persists it, so those two lists stay in step. Per-item
 * data lives in the inherited videos and texts maps, keyed by the thumbnail file name, and is
 * saved through saveVideos and saveText. Trimming runs as a state machine: trimVideo loads a clip,
 * the prepared listener restores the stored range and seeks, and a handler loop polls playback to
 * hold it inside trimStart..trimEnd until trimvideodone writes the range back. The create-video
 * dialog adds one export button and one preview button per animation style, each routed to
 * runTaskCombine.
 */
package tv.bellalia;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.InputFilter;
import android.text.InputType;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.MediaController;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.askerov.dynamicgrid.BaseDynamicGridAdapter;
import org.askerov.dynamicgrid.DynamicGridView;

import tv.bellalia.model.VideoSelection;
import tv.bellalia.view.RangeSeekBar;
import tv.bellalia.view.RangeSeekBar.OnRangeSeekBarChangeListener;
import tv.bellalia.view.ToastCustomed;

/**
 * Extends ActivityMain with a single-selection editing model: selectedPos names the one grid item
 * every action button works on, and each action returns early while it is -1.
 */
public class ActivityMainSlideshow extends ActivityMain {
	public static final String TAG = "ActivityMainSlideshow";
	private MediaController controller;
	/**
	 * Range bar for the trim window; its absolute bounds become 0..clip duration in milliseconds
	 * once the clip is prepared.
	 */
	public RangeSeekBar<Integer> trimVideoSeekBar;
	/**
	 * Drives trimVideoRunnable on the main thread; every exit path from the trimmer calls
	 * removeCallbacksAndMessages(null) to stop the polling loop.
	 */
	public Handler trimVideoHandler;
	public Runnable trimVideoRunnable;
	/**
	 * Clip length in milliseconds, used as the divisor that turns a playback position into the
	 * 0..1 fraction passed to setCurrentThumb.
	 */
	public int trimVideoDuration;
	public View trim_video_button, change_video_speed_button,
			trimvideoContainer;
	/**
	 * videoIsSeeking stays true from a seekTo until onSeekComplete, and the poll loop ignores
	 * positions while it is set; videoRequireSeeking allows the loop one corrective seek back to
	 * trimStart.
	 */
	public boolean videoRequireSeeking, videoIsSeeking;
	/**
	 * The VideoSelection last opened for trimming or speed change; the prepared listener reads its
	 * stored trim, and the speed dialog writes to it directly.
	 */
	private VideoSelection currentVideo;
	/**
	 * Trim window in milliseconds; the range bar listener and the prepared listener both write it,
	 * and trimvideodone copies it onto the selected video entry.
	 */
	public int trimStart = 0, trimEnd = 0;
	public View set_text_button, delete_photo_button, rotate_photo_button,
			duplicate_photo_button;
	public VideoView videoview;
	public TextView trimvideo_start_text, trimvideo_end_text;
	/**
	 * Grid position of the selected item, or -1 for none; click toggles it, and long click, delete
	 * and a repeat click reset it.
	 */
	private int selectedPos = -1;

	/**
	 * Back closes an open trimmer without calling trimvideodone, so the range chosen in that
	 * session is not stored; with the trimmer closed the inherited back handling runs.
	 */
	@Override
	public void onBackPressed() {
		if (trimvideoContainer.getVisibility() == View.VISIBLE) {
			if (videoview != null)
				videoview.stopPlayback();
			trimVideoHandler.removeCallbacksAndMessages(null);
			trimvideoContainer.setVisibility(View.GONE);
		} else
			super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
		// A resume closes an open trimmer and writes its trimStart/trimEnd onto the selected
		// item's video entry; a closed one has nothing to store.
		if (trimvideoContainer.getVisibility() == View.VISIBLE)
			trimvideodone(null);
	}

	/**
	 * Builds the slideshow layout, hiding the views the parent screen uses for other modes, then
	 * wires the trimmer, the media controller, the range bar, the poll loop and the dynamic grid.
	 * All item action buttons start disabled and are enabled only by a grid click.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		findViewById(R.id.question_mark_button).setVisibility(View.INVISIBLE);
		findViewById(R.id.question_mark_button).setEnabled(false);

		delete_photo_button = findViewById(R.id.delete_photo_button);
		delete_photo_button.setEnabled(false);
		duplicate_photo_button = findViewById(R.id.duplicate_photo_button);
		duplicate_photo_button.setEnabled(false);
		rotate_photo_button = findViewById(R.id.rotate_photo_button);
		rotate_photo_button.setEnabled(false);
		set_text_button = findViewById(R.id.set_text_button);
		set_text_button.setEnabled(false);

		// On devices reporting an x86 ABI the caption button is removed from the layout entirely.
		if (Build.CPU_ABI.equals("x86")) {
			set_text_button.setVisibility(View.GONE);
		}

		trim_video_button = findViewById(R.id.trim_video_button);
		trim_video_button.setEnabled(false);
		change_video_speed_button = findViewById(R.id.change_video_speed_button);
		change_video_speed_button.setEnabled(false);
		findViewById(R.id.pager_container).setVisibility(View.GONE);
		findViewById(R.id.top_controls2).setVisibility(View.GONE);
		findViewById(R.id.maincontrols).setPadding(UtilsBellaLia.dpToPx(appResources, 5), UtilsBellaLia.dpToPx(appResources, 5), UtilsBellaLia.dpToPx(appResources, 5), UtilsBellaLia.dpToPx(appResources, 5));
		findViewById(R.id.bottom_controls).setVisibility(View.VISIBLE);
		findViewById(R.id.gridview).setVisibility(View.GONE);
		findViewById(R.id.gridview_dynamic).setVisibility(View.VISIBLE);

		((TextView) findViewById(R.id.activity_main_title))
				.setText(getResources().getString(
						R.string.select_pictures_slideshow));
		trimvideo_start_text = (TextView) findViewById(R.id.trimvideo_start_text);
		trimvideo_end_text = (TextView) findViewById(R.id.trimvideo_end_text);
		videoview = (VideoView) findViewById(R.id.playvideo);
		trimvideoContainer = findViewById(R.id.trimvideocontainer);
		trimvideoContainer.setVisibility(View.GONE);
		// Runs each time a clip set by trimVideo finishes preparing; it sizes the range bar to the
		// clip, restores or defaults the trim window, seeks to its start and starts the poll loop.
		OnPreparedListener onPreparedListener = new OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				trimVideoSeekBar.setAbsoluteMinValue(0);
				trimVideoSeekBar.setAbsoluteMaxValue(videoview.getDuration());
				trimVideoDuration = videoview.getDuration();
				// A stored trimStart of 0 or more restores the saved range; otherwise the whole
				// clip is selected, e.g. a 12000 ms clip gives 0..12000.
				if (currentVideo != null && currentVideo.trimStart >= 0) {
					trimStart = currentVideo.trimStart;
					trimEnd = currentVideo.trimEnd;
				} else {
					trimStart = 0;
					trimEnd = videoview.getDuration();
				}
				// Clamps a negative start to 0 and replaces a non-positive end with the full
				// duration, so a stored end of 0 means "to the end of the clip".
				if (trimStart < 0)
					trimStart = 0;
				if (trimEnd <= 0)
					trimEnd = videoview.getDuration();
				// A window of 20000 ms or longer shows a warning toast; 5000..25000 is exactly
				// 20000 and so triggers it.
				if ((trimEnd - trimStart) >= 20000) {
					ToastCustomed toastCustomed = ToastCustomed.makeText(
							ActivityMainSlideshow.this,
							getString(R.string.bestbit_long_video_warning),
							Toast.LENGTH_LONG);
					toastCustomed.show();
				}
				trimVideoSeekBar.setSelectedMinValue(trimStart);
				trimVideoSeekBar.setSelectedMaxValue(trimEnd);
				trimVideoSeekBar.setCurrentThumb(trimStart);
				trimvideo_start_text.setText(UtilsBellaLia
						.milliseconds2TimeString(trimStart));
				trimvideo_end_text.setText(UtilsBellaLia
						.milliseconds2TimeString(trimEnd));
				Log.i(TAG, "OnPreparedListener seekTo");
				// Both flags are set so the poll loop skips positions until the seek lands and may
				// reseek once if playback still sits before trimStart.
				videoview.seekTo(trimStart);
				videoIsSeeking = true;
				videoRequireSeeking = true;
				controller.hide();
				trimVideoHandler.post(trimVideoRunnable);
				// Playback begins only after the first seek completes, and the same listener then
				// clears videoIsSeeking after every later seek as well.
				mp.setOnSeekCompleteListener(new OnSeekCompleteListener() {
					@Override
					public void onSeekComplete(MediaPlayer mp) {
						videoview.start();
						videoIsSeeking = false;
					}
				});
			}
		};
		videoview.setOnPreparedListener(onPreparedListener);
		// The controller's hide, show and setMediaPlayer overrides only delegate to the
		// superclass.
		controller = new MediaController(this, true) {
			@Override
			public void hide() {
				super.hide();
			}

			@Override
			public void show() {
				super.show();
			}

			@Override
			public void setMediaPlayer(MediaPlayerControl player) {
				super.setMediaPlayer(player);
			}

			// Returns true for every key, so key events delivered to the controller never reach
			// other handlers; Back additionally closes the trimmer, the same way onBackPressed
			// does, without storing the range.
			@Override
			public boolean dispatchKeyEvent(KeyEvent event) {
				if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
						&& trimvideoContainer.getVisibility() == View.VISIBLE) {
					if (videoview != null)
						videoview.stopPlayback();
					trimVideoHandler.removeCallbacksAndMessages(null);
					controller.hide();
					trimvideoContainer.setVisibility(View.GONE);
				}
				return true;
			}
		};
		videoview.setMediaController(controller);
		controller.setMediaPlayer(videoview);
		controller.setAnchorView(videoview);
		// Created with a placeholder 0..100 range; onPrepared replaces the bounds with the real
		// clip duration before the user can drag.
		trimVideoSeekBar = new RangeSeekBar<Integer>(0, 100, this);
		trimVideoSeekBar.setNotifyWhileDragging(true);
		// Each change updates both time labels and trimStart/trimEnd; a seek to the new start
		// happens only when the change does not come from a drag, so dragging does not trigger
		// repeated seeks.
		trimVideoSeekBar
				.setOnRangeSeekBarChangeListener(new OnRangeSeekBarChangeListener<Integer>() {
					@Override
					public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar,
							Integer minValue, Integer maxValue,
							boolean triggeredByDragging) {
						trimvideo_start_text.setText(UtilsBellaLia
								.milliseconds2TimeString(minValue));
						trimvideo_end_text.setText(UtilsBellaLia
								.milliseconds2TimeString(maxValue));
						trimStart = minValue;
						trimEnd = maxValue;
						if (!triggeredByDragging) {
							Log.i(TAG, "onRangeSeekBarValuesChanged");
							videoview.seekTo(minValue);
							videoIsSeeking = true;
							videoRequireSeeking = true;
						}
					}
				});
		// add RangeSeekBar to pre-defined layout
		RelativeLayout.LayoutParams layoutParamsSeekBar = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT,
				RelativeLayout.LayoutParams.MATCH_PARENT);
		layoutParamsSeekBar.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		((ViewGroup) findViewById(R.id.trimvideoseekbarcontainer)).addView(
				trimVideoSeekBar, layoutParamsSeekBar);
		// The handler is created on the UI thread in onCreate, so the runnable below runs there
		// and may touch the VideoView and range bar directly.
		trimVideoHandler = new Handler();
		// Polling loop that keeps playback inside the trim window and moves the range bar's
		// position thumb; it reschedules itself forever until a caller removes the handler's
		// callbacks.
		trimVideoRunnable = new Runnable() {
			int current;

			@Override
			public void run() {
				// While the clip plays the loop reschedules every 40 ms (25 checks per second);
				// while paused or stopped it backs off to 100 ms.
				if (videoview.isPlaying()) {
					if (!videoIsSeeking) {
						current = videoview.getCurrentPosition();
						// Example with trimStart 3000: a reported position of 1200 means the seek
						// has not taken effect, so the thumb is parked at the start, 3000 / 10000
						// = 0.3 for a 10000 ms clip.
						if (trimStart > current) {
							// The reseek is allowed only once per requested seek; clearing the
							// flag keeps the loop from issuing a new seekTo on every tick.
							if (videoRequireSeeking) {
								Log.i(TAG, "trimVideoRunnable videoRequireSeeking");
								videoview.seekTo(trimStart);
								videoIsSeeking = true;
								videoRequireSeeking = false;
							}
							trimVideoSeekBar
									.setCurrentThumb(trimStart * 1.0F / trimVideoDuration);
							Log.i(TAG, "videoview [trimStart > current] trimStart = " + trimStart + " || getCurrentPosition = " + current);
						} else if (trimEnd <= current) {
							trimVideoSeekBar
							.setCurrentThumb(trimEnd * 1.0F / trimVideoDuration);
							videoview.pause();
							Log.i(TAG, "videoview [trimEnd <= current] trimStart = " + trimStart + " || getCurrentPosition = " + current);
						} else {
							trimVideoSeekBar
									.setCurrentThumb(current * 1.0F / trimVideoDuration);
							Log.i(TAG, "videoview [trimStart <= current <= trimEnd] trimStart = " + trimStart + " || getCurrentPosition = " + current);
						}
					}
					trimVideoHandler.postDelayed(this, 40);
				} else {
					trimVideoHandler.postDelayed(this, 100);
				}
			}
		};

		// The grid uses three columns, and the parent's pager is emptied because this screen hides
		// it.
		gridview = (DynamicGridView) findViewById(R.id.gridview_dynamic);
		adapterGrid = new ImageGridDynamicAdapter(this, 3);
		gridview.setAdapter(adapterGrid);
		pager.setAdapter(null);
		((DynamicGridView) gridview)
				.setOnDropListener(new DynamicGridView.OnDropListener() {
					// Dropping a dragged item ends edit mode and persists the adapter's new order
					// through imageFiles.
					@Override
					public void onActionDrop() {
						((DynamicGridView) gridview).stopEditMode();
						saveOrderFromDynamicGrid();
					}
				});
		((DynamicGridView) gridview)
				.setOnDragListener(new DynamicGridView.OnDragListener() {

					@Override
					public void onDragStarted(int position) {
					}

					@Override
					public void onDragPositionsChanged(int oldPosition,
							int newPosition) {
					}
				});
		// Long press starts drag mode for that item and clears the selection, disabling every
		// action button, so no action can target a position that the drag is about to move;
		// returning false leaves the event unconsumed.
		gridview.setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				((DynamicGridView) gridview).startEditMode(position);
				selectedPos = -1;
				delete_photo_button.setEnabled(false);
				duplicate_photo_button.setEnabled(false);
				rotate_photo_button.setEnabled(false);
				set_text_button.setEnabled(false);
				trim_video_button.setEnabled(false);
				change_video_speed_button.setEnabled(false);
				return false;
			}
		});
		gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
			}
		});
		// Click toggles selection: clicking another item moves the highlight to it, clicking the
		// selected item again clears it.
		gridview.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Log.v(TAG, "clicked pos: " + position);

				// The old highlight is cleared through the visible child view; if that row is
				// scrolled off screen the helper returns null and the adapter's getView resets the
				// mask when the row is rebound.
				if (selectedPos >= 0) {
					View previousView = getViewFromGridViewByPosition(selectedPos);
					if (previousView != null) {
						((RelativeLayout) previousView).findViewById(
								R.id.selected_mask).setVisibility(View.GONE);
					}
				}

				// A new selection enables every action, then narrows them by item kind below.
				if (selectedPos != position) {
					selectedPos = position;
					((RelativeLayout) view).findViewById(R.id.selected_mask)
							.setVisibility(View.VISIBLE);

					delete_photo_button.setEnabled(true);
					duplicate_photo_button.setEnabled(true);
					rotate_photo_button.setEnabled(true);
					set_text_button.setEnabled(true);
					trim_video_button.setEnabled(true);
					change_video_speed_button.setEnabled(true);

					// Thumbnails whose name ends in ".mp4.jpg" stand for video clips; they cannot
					// be rotated, while still pictures cannot be trimmed or have their speed
					// changed.
					if (imageFiles.get(selectedPos).getName()
							.endsWith(".mp4.jpg")) {
						rotate_photo_button.setEnabled(false);

						String key = imageFiles.get(selectedPos).getName();
						// When the clip has no videos entry or its file is gone, only delete stays
						// enabled, so a stale thumbnail can still be removed.
						if (!videos.containsKey(key)
								|| !new File(videos.get(key).path).exists()) {
							ToastCustomed toastCustomed = ToastCustomed
									.makeText(
											ActivityMainSlideshow.this,
											getString(R.string.video_is_not_available),
											Toast.LENGTH_SHORT);
							toastCustomed.show();
							duplicate_photo_button.setEnabled(false);
							set_text_button.setEnabled(false);
							trim_video_button.setEnabled(false);
							change_video_speed_button.setEnabled(false);
						}
					} else {
						trim_video_button.setEnabled(false);
						change_video_speed_button.setEnabled(false);
						rotate_photo_button.setEnabled(true);
					}
				} else {
					// Reselecting the current item drops the selection and disables every action
					// again.
					selectedPos = -1;
					delete_photo_button.setEnabled(false);
					duplicate_photo_button.setEnabled(false);
					rotate_photo_button.setEnabled(false);
					set_text_button.setEnabled(false);
					trim_video_button.setEnabled(false);
					change_video_speed_button.setEnabled(false);
				}
			}
		});
	}

	/**
	 * Maps an adapter position to the grid child that currently shows it, because the grid only
	 * keeps views for visible rows; returns null when the position is scrolled out.
	 */
	public View getViewFromGridViewByPosition(int position) {
		int firstPosition = gridview.getFirstVisiblePosition(); // This is the same as child #0
		int wantedChild = position - firstPosition;
		// Say, first visible position is 8, you want position 10, wantedChild
		// will now be 2
		// So that means your view is child #2 in the ViewGroup:
		if (wantedChild < 0 || wantedChild >= gridview.getChildCount()) {
			// Callers must handle this null; the item click listener simply skips clearing the
			// mask.
			Log.w(TAG, "Unable to get view for desired position, because it's not being displayed on screen.");
			return null;
		}
		View wantedView = gridview.getChildAt(wantedChild);
		return wantedView;
	}

	/**
	 * Asks for confirmation, then deletes the selected thumbnail file, drops its selection flag
	 * and adapter entry, persists the new order and selections, and clears the selection.
	 */
	public void deletePhoto(View v) {
		if (selectedPos < 0)
			return;

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setIcon(android.R.drawable.ic_dialog_info)
				.setMessage(
						getResources().getString(R.string.delete_photo_button)
								+ "?")
				.setPositiveButton(getResources().getString(R.string.yes),
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								// The file is removed from disk first; imageFiles still lists it
								// at selectedPos here, which is what lets the adapter call below
								// find the same File object.
								imageFiles.get(selectedPos).delete();
								imageSelecteds.remove(selectedPos);
								
								((ImageGridDynamicAdapter) adapterGrid)
									.remove(imageFiles.get(selectedPos));
								// Rebuilding imageFiles from the adapter must come after the
								// adapter removal, so the two lists agree again before saveSelects
								// runs.
								saveOrderFromDynamicGrid();
								
								saveSelects();

								adapterGrid.notifyDataSetChanged();

								selectedPos = -1;
								delete_photo_button.setEnabled(false);
								duplicate_photo_button.setEnabled(false);
								rotate_photo_button.setEnabled(false);
								set_text_button.setEnabled(false);
								trim_video_button.setEnabled(false);
								change_video_speed_button.setEnabled(false);
							}
						})
				.setNegativeButton(getResources().getString(R.string.cancel),
						null).show();
	}

	/**
	 * Rotates the selected picture by -90 degrees into a new file, swaps it in at the same grid
	 * position, and carries its caption over to the new name.
	 */
	public void rotatePhoto(View v) {
		if (selectedPos < 0)
			return;

		File file = imageFiles.get(this.selectedPos);
		// Pixel budget handed to scaleImageToBitmap, 600 * 3000 = 1,800,000.
		int targetPixel = 600 * 3000; // 1800000
		Bitmap bmp = UtilsBellaLia.scaleImageToBitmap(file, targetPixel);
		if (bmp == null) {
			ToastCustomed toast = ToastCustomed.makeText(this,
					appResources.getString(R.string.rotate_failed),
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		// A failed load or rotation shows the same toast and leaves the original file and grid
		// untouched.
		Bitmap bmpRotated = UtilsBellaLia.rotateBitmap(bmp, -90);
		if (bmpRotated == null) {
			ToastCustomed toast = ToastCustomed.makeText(this,
					appResources.getString(R.string.rotate_failed),
					Toast.LENGTH_SHORT);
			toast.show();
			return;
		}

		// The new name inserts "-left" before ".jpg", e.g. "photo.jpg" becomes "photo-left.jpg";
		// because replace covers every ".jpg", rotating it again gives "photo-left-left.jpg".
		File fileRotated = new File(Global().tempProjectFolder, file.getName()
				.replace(".jpg", "-left.jpg"));
		try {
			UtilsBellaLia.saveBitmapToFile(bmpRotated, fileRotated);

			// Both bitmaps are recycled once the rotated copy is on disk, since neither is used
			// afterwards.
			if (!bmp.isRecycled())
				bmp.recycle();
			if (!bmpRotated.isRecycled())
				bmpRotated.recycle();

			// The original file is deleted only after the save succeeded; an IOException from the
			// save skips this and every later step.
			file.delete();

			// Captions are keyed by file name, so the entry moves to the new name; without this
			// the caption would be lost.
			if (texts.containsKey(file.getName())) {
				texts.put(fileRotated.getName(), texts.get(file.getName()));
				texts.remove(file.getName());
				saveText();
			}

			// handle image replace
			((ImageGridDynamicAdapter) adapterGrid).remove(file);
			((ImageGridDynamicAdapter) adapterGrid)
					.add(selectedPos, fileRotated);
			// Remove then add at selectedPos keeps the rotated picture in the old slot, and
			// imageFiles is rebuilt from that adapter order.
			saveOrderFromDynamicGrid();

			// The selection flags are rebuilt as one true per file so their count matches
			// imageFiles after the swap.
			if (imageSelecteds != null) {
				imageSelecteds.clear();
				imageSelecteds = null;
			}

			imageSelecteds = new ArrayList<>();
			for (int i = 0; i < imageFiles.size(); i++) {
				imageSelecteds.add(Global.trueObject);
			}

			selectAllAndSave();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Copies the selected thumbnail to a new randomly prefixed file, inserts it right after the
	 * original, and copies any video settings and caption to the new name.
	 */
	public void duplicatePhoto(View v) {
		if (selectedPos < 0)
			return;

		File file = imageFiles.get(this.selectedPos);
		File duplicateFile;
		File videoFile;
		VideoSelection voo;

		// For a clip, the new thumbnail name is six random characters, a hyphen, the video file's
		// own name and ".jpg", e.g. "aB3x9Q-clip.mp4.jpg", which keeps the ".mp4.jpg" ending that
		// marks video items.
		if (videos.containsKey(file.getName())) {
			voo = videos.get(file.getName());
			videoFile = new File(voo.path);
			duplicateFile = new File(Global().tempProjectFolder,
					UtilsBellaLia.getRandomString(6) + "-" + videoFile.getName()
							+ ".jpg");
			try {
				UtilsBellaLia.copyFile(file, duplicateFile);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
			// The copy points at the same video path but is a separate VideoSelection, so later
			// trim or speed changes on one item do not affect the other.
			VideoSelection element = new VideoSelection(voo.path);
			element.setTrim(voo.trimStart, voo.trimEnd);
			element.keepAudio = voo.keepAudio;
			element.speed = voo.speed;
			videos.put(duplicateFile.getName(), element);
			saveVideos();
		} else {
			// For a picture, the first 8 characters of the source name are dropped and six random
			// characters plus a hyphen are prepended; a name shorter than 8 characters makes
			// substring throw.
			duplicateFile = new File(Global().tempProjectFolder,
					UtilsBellaLia.getRandomString(6) + "-"
							+ file.getName().substring(8));
			try {
				UtilsBellaLia.copyFile(file, duplicateFile);
			} catch (IOException e) {
				e.printStackTrace();
				return;
			}
		}

		// The caption is copied, not moved, so both items keep the same text.
		if (texts.containsKey(file.getName())) {
			texts.put(duplicateFile.getName(), texts.get(file.getName()));
			saveText();
		}

		((ImageGridDynamicAdapter) adapterGrid).add(selectedPos + 1,
				duplicateFile);
		// Inserting at selectedPos + 1 places the copy right after the original; selectedPos
		// itself is not changed.
		saveOrderFromDynamicGrid();

		// As in rotatePhoto, the selection flags are rebuilt as one true per file so their count
		// matches the longer list.
		if (imageSelecteds != null) {
			imageSelecteds.clear();
			imageSelecteds = null;
		}

		imageSelecteds = new ArrayList<>();
		for (int i = 0; i < imageFiles.size(); i++) {
			imageSelecteds.add(Global.trueObject);
		}

		selectAllAndSave();
	}

	/**
	 * Opens a dialog whose seek bar edits the selected clip's speed string in place; Save persists
	 * the change, while cancelling restores the value shown when the dialog opened.
	 */
	public void changeVideoSpeed(View v) {
		if (selectedPos < 0 || videos == null)
			return;

		String key = imageFiles.get(this.selectedPos).getName();
		if (videos.containsKey(key)) {
			currentVideo = videos.get(key);
			File file = new File(currentVideo.path);
			if (!file.exists())
				return;
		} else {
			return;
		}

		final Dialog d = new Dialog(ActivityMainSlideshow.this);
		d.requestWindowFeature(Window.FEATURE_NO_TITLE);
		d.setContentView(R.layout.dialog_set_speed_video);

		d.setCanceledOnTouchOutside(true);
		d.setCancelable(true);

		final TextView set_speed_text = (TextView) d
				.findViewById(R.id.set_speed_text);
		final SeekBar speed = (SeekBar) d
				.findViewById(R.id.set_speed);

		// The stored speed is turned into a seek bar position, then read back, so the value shown
		// and stored is always one the seek bar can produce.
		speed.setProgress(UtilsBellaLia
				.getProgressFromVideoSpeedProgress(currentVideo.speed));
		currentVideo.speed = UtilsBellaLia
				.mapChangedVideoSpeedProgressToString(speed.getProgress());
		set_speed_text.setText(currentVideo.speed);
		// Cancel (the button, back or a touch outside) puts the speed back.
		final String speedBefore = currentVideo.speed;
		// Cancel comes from the Cancel button, Back or an outside touch; the Save button uses
		// dismiss instead, so this restore does not run after saving.
		d.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				currentVideo.speed = speedBefore;
			}
		});

		speed.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {

			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				currentVideo.speed = UtilsBellaLia
						.mapChangedVideoSpeedProgressToString(progress);
				set_speed_text.setText(currentVideo.speed);
			}
		});

		((Button) d.findViewById(R.id.button_set_speed))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// Saving writes the videos map; the speed was already set on currentVideo
						// as the seek bar moved.
						d.dismiss();
						saveVideos();
					}
				});
		((Button) d.findViewById(R.id.button_set_speed_cancel))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						d.cancel();
					}
				});
		d.show();
	}

	/**
	 * Opens the trimmer for the selected clip; only the URI is set and playback requested here,
	 * while range setup waits for the prepared listener.
	 */
	public void trimVideo(View v) {
		if (selectedPos < 0 || videos == null)
			return;

		String key = imageFiles.get(this.selectedPos).getName();
		File file;
		if (videos.containsKey(key)) {
			currentVideo = videos.get(key);
			file = new File(currentVideo.path);
			if (!file.exists())
				return;
		} else {
			return;
		}

		// The container is shown before loading so the VideoView is visible when the clip starts.
		trimvideoContainer.setVisibility(View.VISIBLE);
		videoview.setVideoURI(Uri.fromFile(file));
		videoview.start();
	}

	/**
	 * Closes the trimmer and stores trimStart and trimEnd on the selected item's video entry, then
	 * saves the videos map; onResume also calls this with a null view.
	 */
	public void trimvideodone(View v) {
		if (videoview != null)
			videoview.stopPlayback();

		videoview.setVideoURI(null);
		trimVideoHandler.removeCallbacksAndMessages(null);
		controller.hide();
		trimvideoContainer.setVisibility(View.GONE);

		// The player is stopped and the poll loop removed before the selection checks, so the
		// trimmer always closes even when nothing is stored.
		if (selectedPos < 0 || videos == null)
			return;

		String key = imageFiles.get(this.selectedPos).getName();
		if (videos.containsKey(key)) {
			currentVideo = videos.get(key);
			// The entry is looked up again by the selected item's key rather than reusing
			// currentVideo, so the range goes to whichever item is selected now.
			currentVideo.setTrim(trimStart, trimEnd);
			Log.d(TAG, "==> save trim for " + currentVideo.path);
			Log.d(TAG, "==> start: " + trimStart + ", end: " + trimEnd);

			saveVideos();
		} else {
			return;
		}
	}

	/**
	 * Edits the selected item's caption in a one-line dialog; saving a blank or whitespace-only
	 * value removes the caption instead of storing it.
	 */
	public void setText(View v) {
		if (selectedPos < 0 || texts == null)
			return;

		final String key = imageFiles.get(this.selectedPos).getName();

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(getResources().getString(R.string.set_photo_text));

		final EditText input = new EditText(this);
		input.setInputType(InputType.TYPE_CLASS_TEXT);
		input.setMaxLines(1);
		// Captions are capped at 50 characters by the input filter.
		InputFilter[] filterArray = new InputFilter[1];
		filterArray[0] = new InputFilter.LengthFilter(50);
		input.setFilters(filterArray);

		if (texts.containsKey(key)) {
			input.setText(texts.get(key));
		}

		builder.setView(input);
		builder.setPositiveButton(R.string.save,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String value = input.getText().toString();
						// Whitespace-only input counts as empty, e.g. "   " removes the entry,
						// while " hi " is stored with its spaces.
						if (value.trim().isEmpty()) {
							texts.remove(key);
						} else {
							texts.put(key, value);
						}
						saveText();
					}
				});
		builder.setNegativeButton(R.string.cancel,
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		// The focus listener is attached after show() because it needs the dialog window, to keep
		// the soft keyboard visible while the field has focus.
		final AlertDialog alertDialog = builder.show();

		input.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					alertDialog.getWindow().setSoftInputMode(
							WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});

		input.requestFocus();
	}

	/**
	 * Adapts the parent's create-video dialog for slideshows, then wires one export button and one
	 * preview button per animation style. Export buttons pass false to runTaskCombine and preview
	 * buttons pass true; each click also logs an event with the selected picture count.
	 */
	@Override
	public Dialog showDialogCreateVideo() {
		final Dialog d = super.showDialogCreateVideo();

		// Shows the slideshow controls and hides the shape, duration and GIF controls that the
		// parent dialog shows for other modes.
		create_video_title.setVisibility(View.VISIBLE);
		d.findViewById(R.id.create_slideshow_container).setVisibility(
				View.VISIBLE);
		d.findViewById(R.id.slideshow_buttons).setVisibility(View.VISIBLE);
		d.findViewById(R.id.shape_container).setVisibility(View.GONE);
		if (create_video_duration != null)
			create_video_duration.setVisibility(View.GONE);

		d.findViewById(R.id.font_hint).setVisibility(View.VISIBLE);

		((Button) d.findViewById(R.id.button_startCreateVideo))
				.setText(R.string.button_export_video_for_slideshow);
		d.findViewById(R.id.button_startCreateGIF).setVisibility(View.GONE);

		((Button) d.findViewById(R.id.button_startCreateSlideshowZoomy))
				.setOnClickListener(new OnClickListener() {
					// zoomy, slidy and slidyup export with no purchase check.
					@Override
					public void onClick(View v) {
						runTaskCombine(d, false,
								Global.SlideShowAnimation.zoomy);
						trackEvent("create-slideshow",
								"create-slideshow-zoomy",
								"create-slideshow-zoomy-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidy))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d, false,
								Global.SlideShowAnimation.slidy);
						trackEvent("create-slideshow",
								"create-slideshow-slidy",
								"create-slideshow-slidy-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidyUp))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						runTaskCombine(d, false,
								Global.SlideShowAnimation.slidyup);
						trackEvent("create-slideshow",
								"create-slideshow-slidyup",
								"create-slideshow-slidyup-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidyRandom))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// slidyrandom, zoomy2, slidy2, slidyup2, slidyrandom2 and swingy export
						// only when Global().hasPro is set; otherwise the upgrade dialog opens and
						// nothing is started.
						if (!Global().hasPro) {
							popDialogForUpgrade();
							return;
						}
						runTaskCombine(d, false,
								Global.SlideShowAnimation.slidyrandom);
						trackEvent("create-slideshow",
								"create-slideshow-slidyrandom",
								"create-slideshow-slidyrandom-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowZoomy2))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Global().hasPro) {
							popDialogForUpgrade();
							return;
						}
						runTaskCombine(d, false,
								Global.SlideShowAnimation.zoomy2);
						trackEvent("create-slideshow",
								"create-slideshow-zoomy2",
								"create-slideshow-zoomy2-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidy2))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Global().hasPro) {
							popDialogForUpgrade();
							return;
						}
						runTaskCombine(d, false,
								Global.SlideShowAnimation.slidy2);
						trackEvent("create-slideshow",
								"create-slideshow-slidy2",
								"create-slideshow-slidy2-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidyUp2))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(final View v) {
						if (!Global().hasPro) {
							popDialogForUpgrade();
							return;
						}
						runTaskCombine(d, false,
								Global.SlideShowAnimation.slidyup2);
						trackEvent("create-slideshow",
								"create-slideshow-slidyup2",
								"create-slideshow-slidyup2-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidyRandom2))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Global().hasPro) {
							popDialogForUpgrade();
							return;
						}
						runTaskCombine(d, false,
								Global.SlideShowAnimation.slidyrandom2);
						trackEvent("create-slideshow",
								"create-slideshow-slidyrandom2",
								"create-slideshow-slidyrandom2-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSwingy))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Global().hasPro) {
							popDialogForUpgrade();
							return;
						}
						runTaskCombine(d, false,
								Global.SlideShowAnimation.swingy);
						trackEvent("create-slideshow",
								"create-slideshow-swingy",
								"create-slideshow-swingy-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowShaky))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						// shaky, shiny, shinyzoom, darky and random require the style pack
						// purchase unless enableProForDebug is set.
						if (!Global().hasBestBitStylePack2 && !enableProForDebug) {
							popDialogForPurchaseBestBitStylePack();
							return;
						}
						runTaskCombine(d, false,
								Global.SlideShowAnimation.shaky);
						trackEvent("create-slideshow",
								"create-slideshow-shaky",
								"create-slideshow-shaky-numberOfPictures",
								numSelected);
					}
				});

		((Button) d.findViewById(R.id.button_startCreateSlideshowShiny))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Global().hasBestBitStylePack2 && !enableProForDebug) {
							popDialogForPurchaseBestBitStylePack();
							return;
						}
						runTaskCombine(d, false,
								Global.SlideShowAnimation.shiny);
						trackEvent("create-slideshow",
								"create-slideshow-shiny",
								"create-slideshow-shiny-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowShinyZoom))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Global().hasBestBitStylePack2 && !enableProForDebug) {
							popDialogForPurchaseBestBitStylePack();
							return;
						}
						runTaskCombine(d, false,
								Global.SlideShowAnimation.shinyzoom);
						trackEvent("create-slideshow",
								"create-slideshow-shinyzoom",
								"create-slideshow-shinyzoom-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowDarky))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Global().hasBestBitStylePack2 && !enableProForDebug) {
							popDialogForPurchaseBestBitStylePack();
							return;
						}
						runTaskCombine(d, false,
								Global.SlideShowAnimation.darky);
						trackEvent("create-slideshow",
								"create-slideshow-darky",
								"create-slideshow-darky-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowRandom))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						if (!Global().hasBestBitStylePack2 && !enableProForDebug) {
							popDialogForPurchaseBestBitStylePack();
							return;
						}
						runTaskCombine(d, false,
								Global.SlideShowAnimation.random);
						trackEvent("create-slideshow",
								"create-slideshow-swingy",
								"create-slideshow-random-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowZoomyPreview))
		.setOnClickListener(new OnClickListener() {
			// Preview buttons call runTaskCombine with true and check no purchase for any style.
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.zoomy);
				trackEvent("create-slideshow",
						"create-slideshow-zoomy" + "-Preview",
						"create-slideshow-zoomy" + "-Preview" + "-numberOfPictures",
						numSelected);
			}
		});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidyPreview))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d, true, Global.SlideShowAnimation.slidy);
						trackEvent("create-slideshow", "create-slideshow-slidy" + "-Preview",
								"create-slideshow-slidy" + "-Preview" + "-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidyUpPreview))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d,
								true,
								Global.SlideShowAnimation.slidyup);
						trackEvent("create-slideshow",
								"create-slideshow-slidyup" + "-Preview",
								"create-slideshow-slidyup" + "-Preview"
										+ "-numberOfPictures", numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidyRandomPreview))
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.slidyrandom);
				trackEvent("create-slideshow",
						"create-slideshow-slidyrandom" + "-Preview",
						"create-slideshow-slidyrandom" + "-Preview" + "-numberOfPictures",
						numSelected);
			}
		});

		((Button) d.findViewById(R.id.button_startCreateSlideshowZoomy2Preview))
		.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				runTaskCombine(d, true, Global.SlideShowAnimation.zoomy2);
				trackEvent("create-slideshow",
						"create-slideshow-zoomy2" + "-Preview",
						"create-slideshow-zoomy2" + "-Preview" + "-numberOfPictures",
						numSelected);
			}
		});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidy2Preview))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d, true, Global.SlideShowAnimation.slidy2);
						trackEvent("create-slideshow", "create-slideshow-slidy2" + "-Preview",
								"create-slideshow-slidy2" + "-Preview" + "-numberOfPictures",
								numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidyUp2Preview))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d, true, Global.SlideShowAnimation.slidyup2);
						trackEvent("create-slideshow", "create-slideshow-slidyup2" + "-Preview",
								"create-slideshow-slidyup2" + "-Preview" + "-numberOfPictures", numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSlidyRandom2Preview))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d, true, Global.SlideShowAnimation.slidyrandom2);
						trackEvent("create-slideshow", "create-slideshow-slidyrandom2" + "-Preview",
								"create-slideshow-slidyrandom2" + "-Preview" + "-numberOfPictures", numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowShakyPreview))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d, true, Global.SlideShowAnimation.shaky);
						trackEvent("create-slideshow", "create-slideshow-shaky" + "-Preview",
								"create-slideshow-shaky" + "-Preview" + "-numberOfPictures", numSelected);
					}
				});

		((Button) d.findViewById(R.id.button_startCreateSlideshowShinyPreview))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d, true, Global.SlideShowAnimation.shiny);
						trackEvent("create-slideshow", "create-slideshow-shiny" + "-Preview",
								"create-slideshow-shiny" + "-Preview" + "-numberOfPictures", numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowShinyZoomPreview))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d, true, Global.SlideShowAnimation.shinyzoom);
						trackEvent("create-slideshow", "create-slideshow-shinyzoom" + "-Preview",
								"create-slideshow-shinyzoom" + "-Preview" + "-numberOfPictures", numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowDarkyPreview))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d, true, Global.SlideShowAnimation.darky);
						trackEvent("create-slideshow", "create-slideshow-darky" + "-Preview",
								"create-slideshow-darky" + "-Preview" + "-numberOfPictures", numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowSwingyPreview))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d, true, Global.SlideShowAnimation.swingy);
						trackEvent("create-slideshow", "create-slideshow-swingy" + "-Preview",
								"create-slideshow-swingy" + "-Preview" + "-numberOfPictures", numSelected);
					}
				});
		((Button) d.findViewById(R.id.button_startCreateSlideshowRandomPreview))
				.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						runTaskCombine(d, true, Global.SlideShowAnimation.random);
						trackEvent("create-slideshow", "create-slideshow-random" + "-Preview",
								"create-slideshow-random" + "-Preview" + "-numberOfPictures", numSelected);
					}
				});
		// The dialog comes from the parent's showDialogCreateVideo; this method only changes its
		// views and listeners before returning it.
		return d;
	}

	/**
	 * Replaces imageFiles with a fresh list of the adapter's items in their current order, then
	 * persists that order; every path that changes the adapter calls this afterwards to keep the
	 * two lists in step.
	 */
	@SuppressWarnings("unchecked")
	public void saveOrderFromDynamicGrid() {
		List<Object> _items = ((ImageGridDynamicAdapter) adapterGrid)
				.getItems();
		ArrayList<File> itemsToFiles = new ArrayList<File>();
		for (File i : (List<File>) (List<?>) _items) {
			itemsToFiles.add(i);
		}

		// The old list is cleared and replaced, not reused, so any other holder of the old list
		// reference sees it empty.
		if (imageFiles != null) {
			imageFiles.clear();
			imageFiles = null;
		}
		imageFiles = itemsToFiles;

		// saveOrder is inherited and works from the newly assigned imageFiles.
		saveOrder();
	}

	/**
	 * Caches the child views of one grid cell so a recycled cell skips repeated findViewById
	 * lookups.
	 */
	static class GridViewHolder {
		ImageView imageView;
		TextView frameNumber;
		View selected_mask, transition, text_on_photo, video_mask,
				video_mask_not_available, edit;
	}

	/**
	 * Grid adapter whose items are thumbnail File objects; the dynamic grid reorders these items
	 * directly when the user drags.
	 */
	public class ImageGridDynamicAdapter extends BaseDynamicGridAdapter {
		public ImageGridDynamicAdapter(Context context, int columnCount) {
			super(context, columnCount);
		}

		/**
		 * Binds one cell: loads the thumbnail, then sets every overlay from the current state,
		 * since a recycled view still shows whatever the previous item set.
		 */
		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			View view;
			final GridViewHolder holder;
			// First use of a view inflates the cell and stores a holder in its tag; the edit
			// overlay is hidden once here and never shown again.
			if (convertView == null) {
				holder = new GridViewHolder();
				view = getLayoutInflater().inflate(R.layout.item_grid_image,
						parent, false);
				holder.imageView = (ImageView) view.findViewById(R.id.image);
				holder.frameNumber = (TextView) view
						.findViewById(R.id.frame_number);
				holder.selected_mask = view.findViewById(R.id.selected_mask);
				holder.transition = view.findViewById(R.id.frame_transition);
				holder.text_on_photo = view.findViewById(R.id.text_on_photo);
				holder.video_mask = view.findViewById(R.id.video_mask);
				holder.video_mask_not_available = view
						.findViewById(R.id.video_mask_not_available);
				holder.edit = view.findViewById(R.id.frame_edit);
				holder.edit.setVisibility(View.GONE);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (GridViewHolder) convertView.getTag();
			}

			// Items are File objects because only files are added to this adapter.
			File file = (File) getItem(position);

			imageLoader.displayImage("file://" + file.getAbsolutePath(),
					holder.imageView, imageloaderOptions);
			// Drawing the mask from selectedPos keeps the highlight right after scrolling, when
			// the click listener could not reach an off-screen view.
			if (selectedPos == position) {
				holder.selected_mask.setVisibility(View.VISIBLE);
			} else {
				holder.selected_mask.setVisibility(View.GONE);
			}

			// The "not available" overlay is reset first and turned on only for a clip with no
			// videos entry or a missing video file.
			holder.video_mask_not_available.setVisibility(View.GONE);
			// This test uses contains, while the click handler uses endsWith, so a name with
			// ".mp4.jpg" in the middle gets the video overlay here but is handled as a picture on
			// click.
			if (file.getName().contains(".mp4.jpg")) {
				holder.video_mask.setVisibility(View.VISIBLE);

				String key = file.getName();
				if (videos.containsKey(key)) {
					File videoFile = new File(videos.get(key).path);
					if (!videoFile.exists()) {
						holder.video_mask_not_available
								.setVisibility(View.VISIBLE);
					}
				} else {
					holder.video_mask_not_available.setVisibility(View.VISIBLE);
				}
			} else {
				holder.video_mask.setVisibility(View.GONE);
			}

			// Marks cells that have a caption in the texts map.
			if (texts.containsKey(file.getName())) {
				holder.text_on_photo.setVisibility(View.VISIBLE);
			} else {
				holder.text_on_photo.setVisibility(View.GONE);
			}
			// The transition and frame number overlays are always hidden on this screen; the
			// number is still set, one-based, e.g. position 0 shows "1".
			holder.transition.setVisibility(View.GONE);
			holder.frameNumber.setVisibility(View.GONE);
			holder.frameNumber.setText(position + 1 + "");
			return view;
		}
	}

}
