/*
 * Runs a frame-by-frame animation editor: a list of ProjectCanvas frames, one bound at a time to a
 * CanvasView, with a horizontal thumbnail strip, an onion-skin image of the previous frame, a
 * library grid for adding or swapping images, a text dialog and a panel of per-object edit
 * buttons. currentCanvas indexes projectCanvases and is the state most methods read. Frame
 * switches go through saveUpdatedCanvasIfNecessaryAndGoToCanvas, which queues
 * TaskUpdateCanvasThumbnail for a frame flagged hasUpdated and then calls gotoCurrentCanvasFrom to
 * bind the frame and refresh the strip and counters. The frame list is written to story.json in
 * the global temp project folder on pause and read back on create. A timed preview loop, an auto
 * transition between two states of one object, and exports to the library, the gallery, a comic
 * page or an animation all work on the same list.
 */
package tv.bellalia.gallezo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.view.CanvasImageRon;
import tv.bellalia.view.CanvasView;
import tv.bellalia.view.CanvasView.Operation;
import tv.bellalia.view.CanvasView.OperationMode;
import tv.bellalia.view.ImageViewSquare;

/**
 * Extends ActivityGalleZoBase, which supplies Global(), the library list and the mRecyclerView and
 * mAdapter fields that onCreate fills in here.
 */
public class ActivityAnimate extends ActivityGalleZoBase {

    private static final String TAG = "ActivityAnimate";
    /**
     * Height-to-width factor applied by makeBitmapRectangle: a 1080 px high frame gives 607.5,
     * truncated to 607 and then raised to the even 608.
     */
    public static final float rectangle_ratio = 0.5625f; // 16:9

    public View frameExportContainer;
    ImageView frameExportImageView;

    public ArrayList<File> imageFiles;

    public View library_container;
    ImageView library_container_top_object;

    public View loadingContainer;
    public ProgressBar loadingProgress;
    public TextView loadingText;

    public View object_operation_buttons_container;

    /**
     * Saves before stopping the preview, so story.json and the thumbnails match the frame on
     * screen; stopping clears inPreview so the preview loop posts no further step.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveAnimateStates();
        animate_preview_stop(null);
    }

    /**
     * Re-syncs the undo and redo buttons, the frame counter, every strip item and the object panel
     * with the bound frame and the canvas selection.
     */
    @Override
    public void onResume() {
        super.onResume();

        onOperationsChange();
        showCurrentCanvasNumber();
        thumbnailAdapter.notifyDataSetChanged();
        updateOperationButtonStates();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.i(TAG, "-- onDestroy");

        // The interval thumbnail runnable posts itself again, so it is removed with the screen.
        saveThumbnailAtIntervalHandler.removeCallbacksAndMessages(null);

        // Clears the global snap library and runs the library update check off the main thread;
        // any exception there is only printed.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {

                try {
                    Global().clearSnapLibrary();
                    UtilsGalleZo.checkIfLocalLibraryNeedToUpdate(Global());
                }catch (Exception e){
                    e.printStackTrace();
                }

                return null;
            }
        }.execute();


        // The temp project folder is deleted only when nothing is worth keeping: no frame list, or
        // one frame with no objects. Any other state keeps the folder and the story.json that
        // onPause wrote.
        if (projectCanvases == null && Global().tempProjectFolder != null && Global().tempProjectFolder.exists()) {
            UtilsBellaLia.deleteDirectory(Global().tempProjectFolder);
            Log.i(TAG, "-- onDestroy - no canvases");
        } else if (projectCanvases != null && projectCanvases.size() == 1 && canvasView.projectCanvas.objectList.size() == 0) {
            if (Global().tempProjectFolder != null && Global().tempProjectFolder.exists()) {
                UtilsBellaLia.deleteDirectory(Global().tempProjectFolder);
                Log.i(TAG, "-- onDestroy - empty 1 canvas");
            }
        } else {
            Log.i(TAG, "-- onDestroy - NOT empty canvases");
        }
    }

    TextView canvas_number = null;
    public CanvasView canvasView = null;
    View canvas_container = null;
    View undoButton = null;
    View redoButton = null;
    View undoButton2 = null;
    View redoButton2 = null;
    ImageViewSquare background = null;

    View object_duplicate_to_next_frame = null;

    private RecyclerView thumbnailRecyclerView;
    private ThumbnailAdapter thumbnailAdapter;
    private LinearLayoutManager thumbnailLayoutManager;

    public View change_speed_container;
    SeekBar set_speed;
    TextView set_speed_text;

    SeekBar.OnSeekBarChangeListener setSpeedListener;
    /**
     * Preview frame rate in frames per second; the slider sets it to progress / 4 with a floor of
     * 1, and onCreate starts it at 5.
     */
    int speedCurrent = 1;

    ImageView image_selected;
    ImageView image_auto_transition;

    TextView text_selected;
    TextView text_auto_transition;

    TextView alpha_current_textview;
    TextView rotate_current_textview;

    ImageView onionSkin = null;
    ImageView toggle_onion = null;

    private float touchPositionXInHList = 0;

    /**
     * Frames in display order. The thumbnail adapter and frame counter read this list directly, so
     * each insert, removal or swap below is followed by the matching adapter notify call.
     */
    ArrayList<ProjectCanvas> projectCanvases = new ArrayList<ProjectCanvas>();
    /**
     * Index of the frame bound to canvasView; the add, delete, move and preview code each keep it
     * inside the list.
     */
    public int currentCanvas = 0;
    boolean use_onion = false;
    boolean use_shape_rectangle = false;

    LibraryObject addFirst = new LibraryObject(null, 0);

    Handler previewHandler;
    int canvasBeforePreview = 0;
    /**
     * True while the preview loop runs. updateOnionSkin skips loading while it is set, and
     * animate_preview_run posts no further step once it is false.
     */
    public boolean inPreview = false;

    /**
     * Reused by makeBitmapRectangle for the source band and the destination area, so no Rect is
     * allocated per crop.
     */
    Rect src = new Rect();
    Rect dst = new Rect();

    ImageView frame_add;
    ImageView frame_delete;
    ImageView frame_next;
    ImageView frame_previous;

    View shape_rectangle_container;
    ImageView toggle_shape_rectangle;

    public View frame_change_container;

    ImageView resultImageView;
    public View resultContainer;

    /**
     * Bitmap shown in the frame export overlay; it is recycled before a new one is drawn and again
     * when the overlay finishes fading out.
     */
    private Bitmap frameExportBitmap = null;

    /**
     * Set while the library is open to replace the selected image rather than add a new one;
     * hideLibrary clears it.
     */
    public boolean isChangingObject = false;
    /**
     * Canvas index of the object being replaced, kept so a selection lost while the library is
     * open can be restored when an item is picked.
     */
    int currentObjectSelectedToChange = -1;

    Handler saveThumbnailAtIntervalHandler;

    /**
     * Text object being edited by the text dialog, or null when the dialog adds a new text.
     */
    public CanvasImageRon textToUpdateObject = null;
    /**
     * Bubble style and text colour picked in the dialog; the OK handler reads them at the moment
     * it is pressed.
     */
    String selectedBubbleStyle = null;
    int selectedTextColor = 0;

    public int animationFrameStart = -1; // -1 for no animation start frame which is NOT ready, anything else between 0 and currentFrameIndex
    /**
     * Object chosen as the start state of an auto transition; getAnimationFrameStart finds its
     * frame by identity, not by ID.
     */
    public CanvasImageRon autoAnimateObjectStart = null;
    public CanvasImageRon autoAnimateObjectEnd = null;
    /**
     * Scratch reference overwritten by the auto transition loop and by getAnimationFrameStart.
     */
    public CanvasImageRon animateObject = null;

    private LinearLayoutManager mLayoutManager;

    private LinearLayoutManager mLayoutManager2;

    /**
     * Builds the screen in a set order: views first, then the canvas gets its activity, then the
     * adapters, then the frames are read, and only then does the thumbnail timer start.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Set Activity Content View
        setContentView(R.layout.activity_animate);

        //reset global library
        Global().clearSnapLibrary();

        // Feeds the library grid; it is read after the global snap library has been cleared.
        library = UtilsGalleZo.readLibrary(Global());
        library_container = findViewById(R.id.library_container);
        library_container_top_object = (ImageView) findViewById(R.id.library_container_top_object);

        loadingContainer = findViewById(R.id.loading_container);
        loadingProgress = (ProgressBar) findViewById(R.id.loading_progress);
        loadingText = (TextView) findViewById(R.id.loading_text);
        loadingContainer.setVisibility(View.GONE);

        frame_change_container = findViewById(R.id.frame_change_container);
        // The frame move buttons are shown only on big screens.
        if (UtilsBellaLia.isBigScreen(this)) {
            frame_change_container.setVisibility(View.VISIBLE);
        } else {
            frame_change_container.setVisibility(View.GONE);
        }

        onionSkin = (ImageView) findViewById(R.id.onionSkin);
        toggle_onion = (ImageView) findViewById(R.id.toggle_onion);
        use_onion = true; // by default on
        updateOnionSkin();

        shape_rectangle_container = findViewById(R.id.shape_rectangle_container);
        toggle_shape_rectangle = (ImageView) findViewById(R.id.toggle_shape_rectangle);
        use_shape_rectangle = false; // by default off
        updateShape();

        frame_add = (ImageView) findViewById(R.id.frame_add);
        frame_delete = (ImageView) findViewById(R.id.frame_delete);
        frame_next = (ImageView) findViewById(R.id.frame_next);
        frame_previous = (ImageView) findViewById(R.id.frame_previous);

        object_duplicate_to_next_frame = findViewById(R.id.object_duplicate_to_next_frame);

        image_selected = (ImageView) findViewById(R.id.image_selected);
        image_auto_transition = (ImageView) findViewById(R.id.image_auto_transition);

        text_selected = (TextView) findViewById(R.id.text_selected);
        text_auto_transition = (TextView) findViewById(R.id.text_auto_transition);

        alpha_current_textview = (TextView) findViewById(R.id.alpha_current_textview);
        rotate_current_textview = (TextView) findViewById(R.id.rotate_current_textview);

        object_operation_buttons_container = findViewById(R.id.object_operation_buttons_container);
        object_operation_buttons_container.setVisibility(View.GONE);

        resultContainer = findViewById(R.id.resultContainer);
        resultContainer.setVisibility(View.GONE);
        resultImageView = (ImageView) findViewById(R.id.resultImageView);

        frameExportContainer = findViewById(R.id.frameExportContainer);
        frameExportContainer.setVisibility(View.GONE);
        frameExportImageView = (ImageView) findViewById(R.id.frameExportImageView);

        canvas_container = findViewById(R.id.canvas_container);
        undoButton = findViewById(R.id.undoButton);
        redoButton = findViewById(R.id.redoButton);
        undoButton2 = findViewById(R.id.undoButton2);
        redoButton2 = findViewById(R.id.redoButton2);
        background = (ImageViewSquare) findViewById(R.id.bg_animate);
        canvas_number = (TextView) findViewById(R.id.canvas_number);
        canvasView = (CanvasView) findViewById(R.id.canvas_animate);
        // Done before any frame is bound; the text dialog later reaches resources through
        // canvasView.activity.
        canvasView.setActivity(this);

        mRecyclerView = (RecyclerView) findViewById(R.id.library_recyclerview);
        // Three-column library grid scrolling vertically.
        mLayoutManager = new GridLayoutManager(this, 3);
        mLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        mRecyclerView.setLayoutManager(mLayoutManager);
        mAdapter = new ImageGridAdapter();
        // The adapter acts as its own click listener, so grid taps reach
        // ImageGridAdapter.onItemClick below.
        mAdapter.setOnItemClickListener(mAdapter);
        mRecyclerView.setAdapter(mAdapter);

        thumbnailRecyclerView = (RecyclerView) findViewById(R.id.thumbnailRecyclerView);
        thumbnailRecyclerView.setHasFixedSize(true);
        thumbnailLayoutManager = new LinearLayoutManager(this);
        thumbnailLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailRecyclerView.setLayoutManager(thumbnailLayoutManager);
        thumbnailAdapter = new ThumbnailAdapter();
        thumbnailRecyclerView.setAdapter(thumbnailAdapter);
        // Paging touch slop makes the strip need a larger drag before it scrolls, so taps on
        // thumbnails are less likely to become scrolls.
        thumbnailRecyclerView.setScrollingTouchSlop(RecyclerView.TOUCH_SLOP_PAGING);

        change_speed_container = findViewById(R.id.change_speed_container);
        set_speed = (SeekBar) findViewById(R.id.set_speed);
        set_speed_text = (TextView) findViewById(R.id.set_speed_text);
        setSpeedListener = new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Progress 22 gives 22 / 4 = 5 fps. Progress 0 to 3 gives 0, which is raised to 1
                // so the preview delay 1000 / speedCurrent never divides by zero.
                speedCurrent = progress / 4 + 0;
                if (speedCurrent < 1) speedCurrent = 1;

                set_speed_text.setText("" + speedCurrent + " fps");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        };
        set_speed.setOnSeekBarChangeListener(setSpeedListener);
        // The initial rate is set directly, without moving the slider, so the label reads 5 fps at
        // start.
        speedCurrent = 5;
        set_speed_text.setText("" + speedCurrent + " fps");

        // Needs canvasView and the thumbnail adapter to exist, because it binds frame 0 to the
        // canvas; the interval saver started next reads projectCanvases.get(currentCanvas), which
        // needs at least one frame.
        readAnimateStatesOrCreate1stCanvas();
        doSaveThumbnailAtInterval();
    }


    /**
     * onion skin and several other buttons
     */
    public void toggleOnionClick(View v) {
        // Flips use_onion and then redraws both the toggle and the onion layer through
        // updateOnionSkin.
        if (!use_onion) {
            use_onion = true;
            updateOnionSkin();
        } else {
            use_onion = false;
            updateOnionSkin();
        }
    }

    /**
     * The toggle is dimmed to 0.4 when off. When on, the layer shows the previous frame's saved
     * thumbnail through Picasso, so it reflects only edits already written by
     * TaskUpdateCanvasThumbnail.
     */
    public void updateOnionSkin() {
        // update button appearance
        if (use_onion) {
            toggle_onion.setAlpha(1f);
            onionSkin.setVisibility(View.VISIBLE);
        } else {
            toggle_onion.setAlpha(0.4f);
            onionSkin.setVisibility(View.GONE);
        }

        // update onion skin bg image
        if (inPreview) return;
        // During preview the layer is hidden and the frame changes at every step, so no image is
        // loaded. Frame 0 has no previous frame and gets an empty image.
        if (currentCanvas == 0) {
            onionSkin.setImageDrawable(null);
        } else if (currentCanvas > 0) {
            Picasso
                    .with(this)
                    .load(projectCanvases.get(currentCanvas - 1).getThumbnailFile(Global()))
                    .into(onionSkin);
        }
    }



    /**
     * Flips use_shape_rectangle. The flag both shows the band overlay and makes frame exports go
     * through makeBitmapRectangle.
     */
    public void toggleShapeRectangle(View v) {
        if (!use_shape_rectangle) {
            use_shape_rectangle = true;
            updateShape();
        } else {
            use_shape_rectangle = false;
            updateShape();
        }
    }

    public void updateShape() {
        // update button appearance
        if (use_shape_rectangle) {
            toggle_shape_rectangle.setAlpha(1f);
            shape_rectangle_container.setVisibility(View.VISIBLE);
        } else {
            toggle_shape_rectangle.setAlpha(0.4f);
            shape_rectangle_container.setVisibility(View.GONE);
        }
    }



    /*
     * Canvas management
     */
    public void currentCanvasUpdated() {
        // Marks the bound frame as changed; the three-second saver or the next frame switch then
        // redraws its thumbnail and clears the flag.
        projectCanvases.get(currentCanvas).hasUpdated = true;
    }

    /**
     * Queues a thumbnail task for saveCvs, which draws only when that frame is flagged or
     * ignoreUpdateFlag is set; otherwise the task does nothing. When gotoCvs differs from
     * currentCanvas the canvas switches, and a flagged target also gets its thumbnail redrawn.
     * Passing the same index for both, as saveAnimateStates does, only saves. The undo and redo
     * buttons are refreshed last, for whichever frame is bound by then.
     */
    public void saveUpdatedCanvasIfNecessaryAndGoToCanvas(int saveCvs, int gotoCvs, boolean ignoreUpdateFlag) {
        new TaskUpdateCanvasThumbnail(projectCanvases.get(saveCvs).hasUpdated || ignoreUpdateFlag, saveCvs).execute();

        int current = currentCanvas;
        if (current != gotoCvs) {
            currentCanvas = gotoCvs;

            if (projectCanvases.get(gotoCvs).hasUpdated) {
                gotoCurrentCanvasFrom(current);
                new TaskUpdateCanvasThumbnail(true, currentCanvas).execute();
            } else {
                gotoCurrentCanvasFrom(current);
            }
        }

        onOperationsChange();
    }

    /**
     * Shows, for example, 3/7 for the third of seven frames. Delete, next and previous need at
     * least two frames. Add is disabled only while a single frame exists and it is still empty, so
     * an empty project cannot grow blank frames. The method also reloads the onion skin and
     * re-derives animationFrameStart, which becomes -1 once the start object is no longer in any
     * frame.
     */
    public void showCurrentCanvasNumber() {
        canvas_number.setText((currentCanvas + 1) + "/" + projectCanvases.size());

        if (projectCanvases.size() > 1) {
            frame_delete.setEnabled(true);
            frame_delete.setAlpha(1f);

            frame_next.setEnabled(true);
            frame_next.setAlpha(1f);

            frame_previous.setEnabled(true);
            frame_previous.setAlpha(1f);

        } else {
            frame_delete.setEnabled(false);
            frame_delete.setAlpha(0.4f);

            frame_next.setEnabled(false);
            frame_next.setAlpha(0.4f);

            frame_previous.setEnabled(false);
            frame_previous.setAlpha(0.4f);
        }

        // change frame_add state
        if (projectCanvases.size() == 1 && canvasView.projectCanvas.objectList.size() == 0) {
            frame_add.setEnabled(false);
            frame_add.setAlpha(0.4f);
        } else {
            frame_add.setEnabled(true);
            frame_add.setAlpha(1f);
        }

        updateOnionSkin();

        animationFrameStart = getAnimationFrameStart();
    }



    /**
     * The caller sets currentCanvas first; previousCanvas is used only to deselect that frame's
     * thumbnail. Binding the frame also clears the canvas selection through resetCurrent.
     */
    public void gotoCurrentCanvasFrom(int previousCanvas) {
        Log.i(TAG, "Goto canvas " + currentCanvas + " from " + previousCanvas);
        canvasView.projectCanvas = projectCanvases.get(currentCanvas);
        canvasView.resetCurrent();

        // with location imported
        for (CanvasImageRon object : canvasView.projectCanvas.objectList) {
            // An object not yet placed takes the location of the nearest earlier frame that holds
            // the same objectIDonCanvas with a ready location, or the canvas default when there is
            // none. Each object is placed only once, because the flag is set afterwards.
            if (!object.isLocationReady) {
                CanvasImageRon previousObject = findPreviousAvailableObject(object);
                if (previousObject != null) {
                    object.copyLocationFrom(previousObject);
                } else {
                    object.setDefaultLocation(canvasView.getWidth(), canvasView.getHeight());
                }
                object.isLocationReady = true;
            }
        }
        canvasView.invalidate();

        // update canvas_number
        showCurrentCanvasNumber();



        // select the item on thumbnail
        // deselect last one
        boolean isCurrentVisible = thumbnailLayoutManager.findFirstCompletelyVisibleItemPosition() <= currentCanvas
                && thumbnailLayoutManager.findLastCompletelyVisibleItemPosition() >= currentCanvas;
        // The strip scrolls only when the current item is not fully visible. When nothing is fully
        // visible the layout manager returns -1 for both ends, so the test fails and the strip
        // scrolls.
        if (!isCurrentVisible) {
            thumbnailRecyclerView.scrollToPosition(currentCanvas);
        }


        // After a delete the old index can equal the new size: deleting the last of three frames
        // passes 2 with a size of 2, and there is no item there to deselect.
        if (previousCanvas < projectCanvases.size()) {
            ThumbnailAdapter.ViewHolder thumbnailViewLastHolder = (ThumbnailAdapter.ViewHolder) thumbnailRecyclerView.findViewHolderForAdapterPosition(previousCanvas);
            if (thumbnailViewLastHolder != null) {
                thumbnailViewLastHolder.selected_mask.setVisibility(View.GONE);
                thumbnailViewLastHolder.frame_number_textview.setVisibility(View.GONE);
            } else {
                // A holder that is not bound is refreshed through the adapter instead, and
                // onBindViewHolder draws its mask from currentCanvas.
                thumbnailAdapter.notifyItemChanged(previousCanvas);
            }
        }



        // select current
        ThumbnailAdapter.ViewHolder thumbnailViewHolder = (ThumbnailAdapter.ViewHolder) thumbnailRecyclerView.findViewHolderForAdapterPosition(currentCanvas);
        // The new current item gets the same treatment: its mask is shown directly when its holder
        // is bound, otherwise onBindViewHolder shows it.
        if (thumbnailViewHolder != null) {
            thumbnailViewHolder.selected_mask.setVisibility(View.VISIBLE);
            thumbnailViewHolder.frame_number_textview.setVisibility(View.VISIBLE);
        } else {
                thumbnailAdapter.notifyItemChanged(currentCanvas);
        }
    }


    /*
     * At regular interval to save thumbnail
     */
    public void doSaveThumbnailAtInterval() {
        // Posts a one-shot runnable three seconds ahead. The runnable redraws the current frame's
        // thumbnail when it is flagged and then calls this method again, which forms a loop on the
        // main thread; onDestroy ends it by clearing the handler. The handler is created on the
        // first call and reused after that.
        if (saveThumbnailAtIntervalHandler == null) {
            saveThumbnailAtIntervalHandler = new Handler();
        }

        saveThumbnailAtIntervalHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                try {
                    if (projectCanvases.get(currentCanvas).hasUpdated) {
                        // Update thumbnail
                        new TaskUpdateCanvasThumbnail(true, currentCanvas).execute();
                    }

                    // Do this again
                    doSaveThumbnailAtInterval();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, 3 * 1000);
    }




    /*
     * Animation start/stop
     */
    public void animate_preview_start(View v) {
        // Needs at least two frames and is ignored while the preview is already running. The shown
        // frame is saved and the canvas jumps to frame 0 before the first timed step.
        if(projectCanvases.size()<=1){
            return;
        }

        if (inPreview) return;
        inPreview = true;

        if (previewHandler == null) {
            previewHandler = new Handler();
        }

        canvasBeforePreview = currentCanvas;
        saveUpdatedCanvasIfNecessaryAndGoToCanvas(canvasBeforePreview, 0, false);

        animate_preview_run();
    }

    /**
     * Each call posts one step after 1000 / speedCurrent ms, for example 200 ms at 5 fps. A step
     * advances currentCanvas, wraps from the last frame to 0, and posts the next step while
     * inPreview holds. speedCurrent is read at each posting, so moving the slider during preview
     * changes the pace from the next step on.
     */
    public void animate_preview_run() {
        if (onionSkin.getVisibility() == View.VISIBLE) {
            onionSkin.setVisibility(View.GONE);
        }

        // The onion layer is hidden before this check, so preview steps leave it off;
        // animate_preview_stop brings it back.
        if (!inPreview) return;

        previewHandler.postDelayed(new Runnable() {

            @Override

            public void run() {
                try {
                    currentCanvas++;
                    if (currentCanvas < projectCanvases.size()) {
                        gotoCurrentCanvasFrom(currentCanvas - 1);
                    } else {
                        // goto the first canvas
                        currentCanvas = 0;
                        gotoCurrentCanvasFrom(projectCanvases.size() - 1);
                    }

                    if (inPreview) {
                        animate_preview_run();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }, 1 * 1000 / speedCurrent);
    }

    /**
     * Only clears the flag, so the frame showing when the loop ends stays current. The onion layer
     * comes back only when it is enabled.
     */
    public void animate_preview_stop(View v) {
        inPreview = false;

        if (use_onion) {
            onionSkin.setVisibility(View.VISIBLE);
            updateOnionSkin();
        }
    }

    /*
     * called when the current operation on the canvas finishes
     */
    public void onOperationsChange() {
        // A negative index means no frame is bound, and no button is touched. Undo and redo follow
        // whether the bound frame's stacks are non-empty.
        if (currentCanvas < 0) return;
        ProjectCanvas projectCanvas = projectCanvases.get(currentCanvas);

        // change undoButton state
        if (projectCanvas.operations == null || projectCanvas.operations.size() == 0) {
            undoButton.setEnabled(false);
            undoButton.setAlpha(0.4f);
        } else {
            undoButton.setEnabled(true);
            undoButton.setAlpha(1f);
        }

        // change redoButton state
        if (projectCanvas.operationsRedo == null || projectCanvas.operationsRedo.size() == 0) {
            redoButton.setEnabled(false);
            redoButton.setAlpha(0.4f);
        } else {
            redoButton.setEnabled(true);
            redoButton.setAlpha(1f);
        }


        /*
         * Below are for undo2 and redo2 buttons
         */
        undoButton2.setEnabled(false);
        undoButton2.setAlpha(0.4f);

        // undoButton2 and redoButton2 act on the selected object only. Each is enabled when the
        // top entry of its stack has a before state with the selected object's objectIDonCanvas;
        // with no selection or no before state they stay dimmed.
        CanvasImageRon currentObject = canvasView.getCurrentObject();
        if (currentObject != null) {
            if (projectCanvas.operations != null && projectCanvas.operations.size() > 0) {
                Operation operation = projectCanvas.operations.get(projectCanvas.operations.size() - 1);
                if (operation.before != null && operation.before.objectIDonCanvas == currentObject.objectIDonCanvas) {
                    undoButton2.setEnabled(true);
                    undoButton2.setAlpha(1f);
                }
            }
        }

        redoButton2.setEnabled(false);
        redoButton2.setAlpha(0.4f);

        if (currentObject != null && projectCanvas.operationsRedo != null && projectCanvas.operationsRedo.size() > 0) {
            Operation operationRedo = projectCanvas.operationsRedo.get(projectCanvas.operationsRedo.size() - 1);
            if (operationRedo.before != null && operationRedo.before.objectIDonCanvas == currentObject.objectIDonCanvas) {
                redoButton2.setEnabled(true);
                redoButton2.setAlpha(1f);
            }
        }
    }

    /**
     * Walks the frames from currentCanvas - 1 down to 0 and returns the first object with the same
     * objectIDonCanvas and a ready location, so the nearest earlier placement wins; returns null
     * when there is none.
     */
    public CanvasImageRon findPreviousAvailableObject(CanvasImageRon object) {
        for (int i = currentCanvas - 1; i >= 0; i--) {
            for (CanvasImageRon objectOld : projectCanvases.get(i).objectList) {
                if (objectOld.objectIDonCanvas == object.objectIDonCanvas && objectOld.isLocationReady) {
                    return objectOld;
                }
            }
        }
        return null;
    }


    /***
     * Delete / Add / Duplicate animation frame
     */
    public void animation_delete(View v) {
        // Refused when only one frame remains. The frame and its thumbnail file are removed and
        // the focus moves to the preceding frame, or stays at 0 when frame 0 was deleted. Example:
        // deleting index 2 of 5 leaves currentCanvas at 1 and deselects index 2, which now holds
        // the former fourth frame.
        Log.i(TAG, "animation_delete");
        if (projectCanvases.size() <= 1) return;

        projectCanvases.get(currentCanvas).removeThumbnailFile(Global());
        projectCanvases.remove(currentCanvas);

        thumbnailAdapter.notifyItemRemoved(currentCanvas);

        // Frames after the removed one shift down by one, so the labels of the bound strip items
        // are rewritten.
        refreshFrameNumberOnThumbnails();

        currentCanvas = currentCanvas - 1;
        if (currentCanvas < 0) currentCanvas = 0;

        gotoCurrentCanvasFrom(currentCanvas + 1);
    }

    /**
     * Inserts an empty frame directly after the current one and moves to it, saving the current
     * frame first. Because the new frame is flagged, the switch draws its blank thumbnail.
     */
    public void animation_add(View v) {
        Log.i(TAG, "animation_add");
        ArrayList<CanvasImageRon> canvasImageRons = new ArrayList<CanvasImageRon>();
        ProjectCanvas projectCanvas = new ProjectCanvas(canvasImageRons);
        projectCanvas.hasUpdated = true; // just to regenerate the thumbnail
        projectCanvases.add(currentCanvas + 1, projectCanvas);

        thumbnailAdapter.notifyItemInserted(currentCanvas + 1);

        refreshFrameNumberOnThumbnails();

        saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas, currentCanvas + 1, false);
    }

    /**
     * Copies every object of the bound frame into a new frame inserted after it, then moves there.
     * Clones that have a library path but no bitmap load the bitmap from the project library.
     * Unlike animation_add, the new frame is not flagged, so arriving on it does not start a
     * thumbnail task.
     */
    public void animation_duplicate(View v) {
        Log.i(TAG, "animation_duplicate");
        ArrayList<CanvasImageRon> canvasImageRons = new ArrayList<CanvasImageRon>();
        for (CanvasImageRon object : canvasView.projectCanvas.objectList) {
            CanvasImageRon clone = (CanvasImageRon) object.clone();
            canvasImageRons.add(clone);

            // if needed, set the bitmap
            if (clone.bitmap == null && clone.path != null) {
                clone.bitmap = UtilsGalleZo.getBitmapFromLibrary(Global(), clone.path);
            }
        }

        projectCanvases.add(currentCanvas + 1, new ProjectCanvas(canvasImageRons));

        thumbnailAdapter.notifyItemInserted(currentCanvas + 1);

        refreshFrameNumberOnThumbnails();

        saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas, currentCanvas + 1, false);
    }

    /**
     * Only bound holders are rewritten here; items bound later get their label in
     * onBindViewHolder.
     */
    public void refreshFrameNumberOnThumbnails() {
        // update the frame number on the thumbnails currently bound
        for (int i = 0; i < projectCanvases.size(); i++) {
            RecyclerView.ViewHolder viewHolder = thumbnailRecyclerView.findViewHolderForAdapterPosition(i);
            if (viewHolder != null) {
                ThumbnailAdapter.ViewHolder thumbnailViewHolder = (ThumbnailAdapter.ViewHolder) viewHolder;
                thumbnailViewHolder.frame_number_textview.setText((i + 1) + "/" + projectCanvases.size());
            }
        }
    }


    /**
     * Swaps the current frame with its left neighbour and follows it, wrapping at the start. With
     * 4 frames and currentCanvas at 0, frames 0 and 3 are swapped and currentCanvas becomes 3. The
     * frame's content is unchanged; only its position moves.
     */
    public void frame_move_left(View v) {
        if (projectCanvases.size() <= 1) return;

        int leftIndex = currentCanvas > 0 ? currentCanvas - 1 : projectCanvases.size() - 1;

        thumbnailRecyclerView.scrollToPosition(leftIndex);

        Collections.swap(projectCanvases, currentCanvas, leftIndex);
        thumbnailAdapter.notifyItemChanged(currentCanvas);
        thumbnailAdapter.notifyItemChanged(leftIndex);

        currentCanvas = leftIndex;

        refreshFrameNumberOnThumbnails();

        showCurrentCanvasNumber();
    }

    /**
     * Mirror of frame_move_left: at the last index, the frame is swapped with frame 0 and
     * currentCanvas becomes 0.
     */
    public void frame_move_right(View v) {
        if (projectCanvases.size() <= 1) return;

        int rightIndex = currentCanvas < projectCanvases.size() - 1 ? currentCanvas + 1 : 0;

        thumbnailRecyclerView.scrollToPosition(rightIndex);

        Collections.swap(projectCanvases, currentCanvas, rightIndex);
        thumbnailAdapter.notifyItemChanged(currentCanvas);
        thumbnailAdapter.notifyItemChanged(rightIndex);

        currentCanvas = rightIndex;

        refreshFrameNumberOnThumbnails();

        showCurrentCanvasNumber();
    }


    /*
     * Library
     */
    public void onHideLibrary(View v) {
        // Reached from a view in the layout; it does nothing when the library is already hidden.
        if (library_container.getVisibility() == View.VISIBLE) {
            hideLibrary();
        }
    }


    /*
     * Back
     */
    @Override
    public void onBackPressed() {

        // Back closes one overlay at a time, in this order: library, result, object panel, frame
        // export, speed. Only when none of them is visible does the screen finish, with a
        // slide-right transition.
        if (library_container.getVisibility() == View.VISIBLE){

            hideLibrary();

            return;
        }

        if (resultContainer.getVisibility() == View.VISIBLE) {
            hideResultContainer(null);
            return;
        }

        if (object_operation_buttons_container.getVisibility() == View.VISIBLE) {

            // Passing null hides the panel but leaves the canvas selection as it is.
            hideOperationsWindowClicked(null);

            return;
        }


        if (frameExportContainer.getVisibility() == View.VISIBLE) {

            hideFrameExportContainer(null);

            return;
        }
        if (change_speed_container.getVisibility() == View.VISIBLE) {

            hideChangeSpeedContainer(null);

            return;
        }



        finish();
        overridePendingTransition(R.anim.fragment_slide_right_enter, R.anim.fragment_slide_right_exit);
    }



    /*
     * Save and read
     */
    public void saveAnimateStates() {
        // Clears the selection so no highlight is drawn into the thumbnail, forces a thumbnail
        // redraw of the bound frame, stores the canvas size on every frame, then writes the whole
        // list to story.json with Gson.
        canvasView.resetCurrent();
        canvasView.invalidate();

        try {
            saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas, currentCanvas, true);

            // set width/height of each canvas for a later use
            for (ProjectCanvas projectCanvas : this.projectCanvases) {
                // This stored width is what readAnimateStatesOrCreate1stCanvas compares on the
                // next launch to decide whether objects need rescaling.
                projectCanvas.width = canvasView.getWidth();
                projectCanvas.height = canvasView.getHeight();
            }

            Gson gson = new Gson();
            String json = gson.toJson(projectCanvases);
            Log.i(TAG, "===== saveAnimateStates Json start =====");

            File file = new File(Global().tempProjectFolder, "story.json");
            // PrintWriter throws FileNotFoundException, an IOException, when the file cannot be
            // created, for example when the temp folder is missing; the state is then not written
            // and the error is only printed.
            PrintWriter out = new PrintWriter(file);
            out.write(json);
            out.close();

            Log.i(TAG, "===== saveAnimateStates Json end =====");
            Log.i(TAG, "===== saveAnimateStates done =====");
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces the initial frame list with the contents of story.json when the file holds at least
     * one frame. A missing or empty file leads to one new empty frame; an unreadable one does too,
     * through the catch block.
     */
    public void readAnimateStatesOrCreate1stCanvas() {
        try {
            // read

            ArrayList<ProjectCanvas> animation_states = null;

            File file = new File(Global().tempProjectFolder, "story.json");
            Gson gson = new Gson();

            if (file.exists()) {
                animation_states = gson.fromJson(new FileReader(file), new TypeToken<ArrayList<ProjectCanvas>>() {
                }.getType());
            }

            if (animation_states != null && animation_states.size() > 0) {
                Log.i(TAG, " ===== readAnimateStatesOrCreate1stCanvas JSON ===== ");
            }

            // An empty or absent result keeps the list created with the field, which is still
            // empty at this point.
            if (animation_states == null || animation_states.size() == 0) {
                // Do nothing
            } else {
                projectCanvases = animation_states;
            }

            // Set the canvas
            for (ProjectCanvas projectCanvas : projectCanvases) {
                // Every object, whether loaded or not, is pointed at this screen's canvas view
                // before anything is drawn.
                for (CanvasImageRon object : projectCanvas.objectList) {
                    object.canvasView = canvasView;
                }
            }

            // render
            if (projectCanvases.size() > 0) {
                Log.i(TAG, " ===== canvases size: " + projectCanvases.size() + " ==== ");

                canvasView.projectCanvas = projectCanvases.get(0);
                currentCanvas = 0;
                canvasView.invalidate();
            } else {
                // create the first one
                projectCanvases.add(new ProjectCanvas(new ArrayList<CanvasImageRon>()));
                canvasView.projectCanvas = projectCanvases.get(0);
                currentCanvas = 0;
            }


            // once the canvas is laid out, scale the objects to its width
            canvasView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

                @Override
                public void onGlobalLayout() {
                    // Runs once, after layout, when the canvas width is known. Only frame 0's
                    // stored width is compared, but each frame's own stored width sets the zoom: a
                    // frame saved at 720 px and shown at 1080 px scales its objects by 1.5. A new
                    // empty frame has no objects, so nothing is scaled.
                    if (projectCanvases.size() > 0 && projectCanvases.get(0).width != canvasView.getWidth()) {
                        // fit the canvas for stuffs
                        Log.i(TAG, "+++++ Do fitting");
                        for (ProjectCanvas projectCanvas : projectCanvases) {
                            for (CanvasImageRon object : projectCanvas.objectList) {
                                float zoom = canvasView.getWidth() * 1.0f / projectCanvas.width;
                                object.fitObjectForScreen(zoom);
                            }
                        }
                    } else {
                        Log.i(TAG, "----- No fitting");
                    }
                    // The listener removes itself, so later layout passes do not rescale the
                    // objects again.
                    canvasView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }
            });

        } catch (Exception e) {

            e.printStackTrace();

            // create the first one
            projectCanvases.add(new ProjectCanvas(new ArrayList<CanvasImageRon>()));
            canvasView.projectCanvas = projectCanvases.get(0);
            currentCanvas = 0;
        }
    }


    /**
     * Square mode sets the height to the width when they differ. Otherwise the height is width *
     * 10 / 16, made even: 1080 gives 675, which becomes 676. requestLayout applies the new size.
     */
    public void setCanvasSize(boolean isSquare) {
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) canvasView.getLayoutParams();
        Log.i(TAG, "setCanvasSize: original size " + canvasView.getWidth() + " X " + canvasView.getHeight());
        if (isSquare && canvasView.getWidth() != canvasView.getHeight()) {

            params.height = canvasView.getWidth();
            canvasView.setLayoutParams(params);
            canvasView.requestLayout();
            canvasView.invalidate();

        }
        else if (!isSquare) {
            params.height = canvasView.getWidth() * 10 / 16;


            if (params.height % 2 == 1) params.height++;

            canvasView.setLayoutParams(params);
            canvasView.requestLayout();
            canvasView.invalidate();
        }
    }

    /*
     * Change speed
     */
    public void onBackClick(View v) {
        // The same as the hardware back key, so it also closes the top overlay first.
        onBackPressed();
    }

    /**
     * Fades the speed panel in over 200 ms and starts the preview, so speed changes are seen while
     * the slider moves.
     */
    public void showChangeSpeedContainer(View v) {
        change_speed_container.setAlpha(0f);
        change_speed_container.setVisibility(View.VISIBLE);
        change_speed_container.animate()
                .alpha(1f)
                .setDuration(200)
                .start();

        animate_preview_start(null);
    }

    /**
     * The preview stops even when the panel is already gone. The panel is set GONE only when the
     * 200 ms fade ends.
     */
    public void hideChangeSpeedContainer(View v) {
        animate_preview_stop(null);

        if (change_speed_container.getVisibility() == View.GONE) return;

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(change_speed_container, "alpha",
                0f);
        objectAnimator.setDuration(200);
        objectAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                change_speed_container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        objectAnimator.start();
    }


    /*
     * Crop the bitmap to the rectangle shape
     */
    public Bitmap makeBitmapRectangle(Bitmap in) {
        // Cuts a band from the vertical centre of the input at full width. For a 1080 x 1080 input
        // the height is 608 and the source rows run from 236 to 844. The input is recycled, so
        // callers must use only the returned bitmap.
        int width = in.getWidth();
        int height = (int) (in.getHeight() * rectangle_ratio);
        if(height%2==1){
            height+=1;
        }

        Bitmap rectangle = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(rectangle);

        //set the src
        src.set(0, (in.getHeight() - height) / 2, width, (in.getHeight() + height) / 2);
        dst.set(0, 0, width, height);
        canvas.drawBitmap(in, src, dst, null);
        in.recycle();

        return rectangle;
    }

    /**
     * Draws the bound frame with the selection cleared and shows it in the export overlay, cropped
     * when the band shape is on.
     */
    public void showFrameExportContainer(View v) {
        canvasView.resetCurrent();
        canvasView.invalidate();

        // The previous export is freed before drawing. The cropped result replaces the reference
        // because makeBitmapRectangle has already recycled the full bitmap.
        if (frameExportBitmap != null && !frameExportBitmap.isRecycled()) frameExportBitmap.recycle();
        frameExportBitmap = canvasView.drawToBitmap(canvasView.projectCanvas, -1);
        if (use_shape_rectangle) {
            frameExportBitmap = makeBitmapRectangle(frameExportBitmap);
        }

        frameExportImageView.setImageBitmap(frameExportBitmap);


        frameExportContainer.setAlpha(0f);
        frameExportContainer.setVisibility(View.VISIBLE);
        frameExportContainer.animate()
                .alpha(1f)
                .setDuration(200)
                .start();
    }

    /**
     * The bitmap is recycled only after the fade, so the image view keeps showing it until the
     * overlay is gone.
     */
    public void hideFrameExportContainer(View v) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(frameExportContainer, "alpha",
                0f);
        objectAnimator.setDuration(200);
        objectAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                frameExportContainer.setVisibility(View.GONE);
                if (frameExportBitmap != null && !frameExportBitmap.isRecycled()) {
                    frameExportBitmap.recycle();
                }
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    /**
     * The tapped view's tag picks the target. For library, the frame is drawn with 0 as the second
     * argument, saved as a PNG into a new library file, and recorded with an order one above the
     * current maximum. For gallery, it is drawn with -1 and written as a date-named .jpg in the
     * app's folder under public DCIM. Failures are only printed.
     */
    public void frameExportClick(View v) {
        String type = (String) v.getTag();

        if ("library".equals(type)) {
            try {
                File file = UtilsGalleZo.getNewObjectFile(Global());
                Bitmap exportBmp = canvasView.drawToBitmap(canvasView.projectCanvas, 0);
                if (use_shape_rectangle) {
                    exportBmp = makeBitmapRectangle(exportBmp);
                }
                UtilsBellaLia.saveBitmapToPNG(exportBmp, file);
                exportBmp.recycle();


                LibraryObject libraryObject = new LibraryObject(file.getName(), LibraryObject.getMaxOrder() + 1L);
                libraryObject.setStoreObjectId(null);
                libraryObject.saveOrUpdateToRealm();

                Toast.makeText(this, getString(R.string.ok), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        if ("gallery".equals(type)) {
            try {
                File pictureFolder = new File(
                        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                        getResources().getString(R.string.app_name));

                String filename = UtilsBellaLia.dateformat.format(new Date()) + ".jpg";
                File file = new File(pictureFolder, filename);

                Bitmap exportBmp = canvasView.drawToBitmap(canvasView.projectCanvas, -1);
                if (use_shape_rectangle) {
                    exportBmp = makeBitmapRectangle(exportBmp);
                }
                UtilsBellaLia.saveBitmapToFile(exportBmp, file);

                Toast.makeText(this, getString(R.string.ok) + "\n" + file.getAbsolutePath(), Toast.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Acts on the bound frame's own history. The buttons are refreshed afterwards because both
     * stacks may have changed.
     */
    public void undoOperationClick(View v) {
        projectCanvases.get(currentCanvas).undoOperation();
        onOperationsChange();
        canvasView.invalidate();
    }

    public void redoOperationClick(View v) {
        projectCanvases.get(currentCanvas).redoOperation();
        onOperationsChange();
        canvasView.invalidate();
    }

    /**
     * Needs a following frame: with 3 frames at index 2, the test 3 > 2 returns early. The clone
     * is marked as placed, so gotoCurrentCanvasFrom keeps its copied position instead of taking
     * one from an earlier frame.
     */
    public void duplicateObjectToNextFrame(View v) {
        if (currentCanvas + 1 > projectCanvases.size() - 1) return;

        ProjectCanvas projectCanvas_next = projectCanvases.get(currentCanvas + 1);

        CanvasImageRon object = canvasView.getCurrentObject();

        if (object == null) return;

        CanvasImageRon object_clone = (CanvasImageRon) object.clone();
        object_clone.isLocationReady = true;

        // Looks the clone up with the list's equals-based search; a match means the object is
        // already there, and nothing is added.
        if (projectCanvas_next.objectList.contains(object_clone)) {
            Toast.makeText(this, "Cannot add the same object again", Toast.LENGTH_SHORT).show();
            return;
        }

        projectCanvas_next.objectList.add(object_clone);
        projectCanvas_next.hasUpdated = true;
        // The next frame is the save index and the current one is the target, so the next frame's
        // thumbnail is redrawn while the canvas stays where it is.
        saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas + 1, currentCanvas, true);

        // The add is recorded in the next frame's own history with a further clone, at the index
        // the object now holds at the end of that list.
        projectCanvas_next.pushOperation(
                new Operation(OperationMode.add, null, (CanvasImageRon) object_clone.clone(), projectCanvas_next.objectList.size() - 1));

        Toast.makeText(this, "Added to the next frame", Toast.LENGTH_SHORT).show();
    }


    /*
     * Change Image and Text and change opacity/rotation
     */
    /**
     * CASE 1
     * change an image!!!
     */
    public void changeImageOrText(View v) {
        // An image selection opens the library in replace mode; otherwise the text dialog opens,
        // and it does nothing when no text is selected either.
        if (canvasView.getCurrentImageObject() != null) {
            showLibraryToChangeObject(v);
        } else {
            showChangeTextDialog(v);
        }
    }

    /**
     * showLibrary reads isChangingObject to choose between replace and add mode, so the flag must
     * be set before that call. canvasView.current is saved so onItemClick can restore it if the
     * selection is lost.
     */
    public void showLibraryToChangeObject(View v) {
        // check object first
        if (canvasView.getCurrentImageObject() == null) {
            return;
        }

        isChangingObject = true; // set flag FIRST!
        currentObjectSelectedToChange = canvasView.current;

        showLibrary(v);
    }

    /**
     * In replace mode the header shows the selected image over a transparency tile and the grid
     * highlights its library file. In add mode the header shows the objects icon and no item is
     * highlighted.
     */
    public void showLibrary(View v) {

        if (isChangingObject) {
            library_container_top_object.setImageBitmap(canvasView.getCurrentImageObject().bitmap);
            library_container_top_object.setBackgroundResource(R.drawable.transparent_bg_tile);

            highlightObjectInLibrary(canvasView.getCurrentImageObject().path);
        } else {
            library_container_top_object.setImageResource(R.drawable.sc_button_objects);
            library_container_top_object.setBackground(null);

            highlightObjectInLibrary(null);
        }

        library_container.setAlpha(0f);
        library_container.setVisibility(View.VISIBLE);
        library_container.animate()
                .alpha(1f)
                .setDuration(200)
                .start();
    }

    /**
     * The flag is reset at once, but the container becomes GONE only when the 200 ms fade ends.
     */
    public void hideLibrary() {
        isChangingObject = false; // reset flag regardless of everything

        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(library_container, "alpha",
                0f);
        objectAnimator.setDuration(200);
        objectAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                library_container.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        objectAnimator.start();
    }


    /**
     * When both are present, the image selection is what the preview shows. With no selection the
     * panel closes and the canvas selection is left as it is. Otherwise the panel opens,
     * duplicate-to-next is enabled only when a later frame exists, and the readouts and tagged
     * buttons are refreshed.
     */
    public void updateOperationButtonStates() {
        boolean hasImage = canvasView.getCurrentImageObject() != null;
        boolean hasText = canvasView.getCurrentTextObject() != null;

        if (hasImage) {
            image_selected.setVisibility(View.VISIBLE);
            image_selected.setImageBitmap(canvasView.getCurrentImageObject().bitmap);

            text_selected.setVisibility(View.GONE);
        } else if (hasText) {
            image_selected.setImageDrawable(null);
            image_selected.setVisibility(View.GONE);
            text_selected.setVisibility(View.VISIBLE);
            text_selected.setText(canvasView.getCurrentTextObject().text);
        }

        if (!hasImage && !hasText) {
            hideOperationsWindowClicked(null);
        } else {
            showOperationsWindow();

            // change button states
            if (currentCanvas < projectCanvases.size() - 1) {
                object_duplicate_to_next_frame.setEnabled(true);
                object_duplicate_to_next_frame.setAlpha(1f);
            } else {
                object_duplicate_to_next_frame.setEnabled(false);
                object_duplicate_to_next_frame.setAlpha(0.4f);
            }

            updateCurrentObjectValues();
            updateOperationButtonStates((ViewGroup) object_operation_buttons_container, hasImage, hasText);
        }
    }

    /**
     * Opacity is shown as a truncated percentage, so alpha 0.75 shows 75. Rotation is shown
     * negated and truncated, so -30.6 shows 30.
     */
    public void updateCurrentObjectValues() {
        if (canvasView.getCurrentObject() == null) {
            return;
        }
        alpha_current_textview.setText("" + (int) (canvasView.getCurrentObject().alpha * 100));
        rotate_current_textview.setText("" + (int) ((-1 * canvasView.getCurrentObject().rotation)));
    }

    /**
     * Walks the whole panel tree. For an ImageButton, the tag both needs any selection, image
     * needs an image and text needs a text. The two auto transition buttons also need a start
     * object, and the cancel button becomes INVISIBLE without one, which keeps its space in the
     * layout. The final enabled state sets alpha to 1 or 0.4, including on untagged buttons.
     */
    public void updateOperationButtonStates(ViewGroup parent, boolean hasImage, boolean hasText) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            if (childView instanceof ImageButton) {
                String tag = (String) childView.getTag();
                if ("both".equals(tag)) {
                    if (!(hasImage || hasText)) {
                        childView.setEnabled(false);
                    } else {
                        childView.setEnabled(true);
                    }
                } else if ("image".equals(tag)) {
                    if (hasImage) {
                        childView.setEnabled(true);
                    } else {
                        childView.setEnabled(false);
                    }
                } else if ("text".equals(tag)) {
                    if (hasText) {
                        childView.setEnabled(true);
                    } else {
                        childView.setEnabled(false);
                    }
                }

                // auto transition buttons depend on a chosen start object
                if (childView.getId() == R.id.autoAnimateObjectEndButton) {
                    if (autoAnimateObjectStart == null) {
                        childView.setEnabled(false);
                    } else {
                        childView.setEnabled(true);
                    }
                }

                if (childView.getId() == R.id.autoAnimateCancelButton) {
                    if (autoAnimateObjectStart == null) {
                        childView.setEnabled(false);
                        childView.setVisibility(View.INVISIBLE);
                    } else {
                        childView.setEnabled(true);
                        childView.setVisibility(View.VISIBLE);
                    }
                }

                if (childView.isEnabled()) {
                    childView.setAlpha(1f);
                } else {
                    childView.setAlpha(0.4f);
                }
            }
            if (childView instanceof ViewGroup) {
                updateOperationButtonStates((ViewGroup) childView, hasImage, hasText);
            }
        }
    }

    /**
     * Fades in over 100 ms only from GONE, so repeated calls while the panel is visible do not
     * restart the fade.
     */
    public void showOperationsWindow() {

        if (object_operation_buttons_container.getVisibility() == View.GONE) {
            object_operation_buttons_container.setAlpha(0f);
            object_operation_buttons_container.setVisibility(View.VISIBLE);
            object_operation_buttons_container.animate()
                    .alpha(1f)
                    .setDuration(100)
                    .start();
        }

    }

    /**
     * Hidden at once, without a fade. A click on the panel passes its view and also clears the
     * canvas selection; internal callers pass null and keep the selection.
     */
    public void hideOperationsWindowClicked(View v) {
        // check if it is already GONE
        if (object_operation_buttons_container.getVisibility() == View.GONE) return;

        object_operation_buttons_container.setVisibility(View.GONE);

        if (v != null) {
            canvasView.resetCurrent();
            canvasView.invalidate();
        }
    }


    /**
     * CASE 2
     * change an text!!!
     *
     * @param v
     */
    public void showChangeTextDialog(View v) {
        // Edit mode: the selected text object becomes the edit target, and the dialog does not
        // open when no text is selected.
        textToUpdateObject = canvasView.getCurrentTextObject();
        if (textToUpdateObject == null) return;

        showTextDialog(v);
    }

    /**
     * CASE 3
     * add a text!!!
     *
     * @param v
     */
    public void showAddTextDialog(View v) {
        // Add mode: a null target makes the OK handler create a new text object.
        textToUpdateObject = null;

        showTextDialog(v);
    }


    /**
     * One dialog handles both adding and editing, told apart by textToUpdateObject. Back closes
     * it; touches outside it do not.
     */
    public void showTextDialog(View view) {

        final Dialog dialog = new Dialog(ActivityAnimate.this);

        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_sc_add_text);

        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(true);

        final EditText add_text = (EditText) dialog.findViewById(R.id.add_text);
        final View add_text_container = dialog.findViewById(R.id.add_text_container);
        final View add_text_container_wrapper = dialog.findViewById(R.id.add_text_container_wrapper);

        if (textToUpdateObject != null) {
            add_text.getText().clear();
            add_text.getText().append(textToUpdateObject.text);
        }

        Button add_text_cancel = (Button) dialog.findViewById(R.id.add_text_cancel);
        add_text_cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        Button add_text_ok = (Button) dialog.findViewById(R.id.add_text_ok);
        add_text_ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissed before the input is checked, so an empty entry just closes the dialog
                // with nothing changed.
                dialog.dismiss();

                if (add_text.getText() == null) return;

                String text = add_text.getText().toString();

                if (text == null || text.length() == 0) return;

                // New text is centred horizontally on the canvas, then the frame is flagged and
                // the counter refreshed, which can enable frame_add once the only frame is no
                // longer empty.
                if (textToUpdateObject == null) {
                    CanvasImageRon object = new CanvasImageRon(text, canvasView);

                    // set class instance variables
                    object.bubbleStyle = selectedBubbleStyle;
                    object.toUpdateBubbleStyle = true;

                    object.textColor = selectedTextColor;

                    canvasView.addImage(object, (canvasView.getWidth() - object.width) / 2, false);
                    currentCanvasUpdated();

                    showCurrentCanvasNumber();
                } else {
                    // The clone keeps the pre-edit state, and both states are handed to changeText
                    // after the object is updated in place.
                    CanvasImageRon objectOld = (CanvasImageRon) textToUpdateObject.clone();


                    textToUpdateObject.bubbleStyle = selectedBubbleStyle;
                    textToUpdateObject.toUpdateBubbleStyle = true;

                    textToUpdateObject.textColor = selectedTextColor;
                    textToUpdateObject.text = text;


                    canvasView.changeText(objectOld, textToUpdateObject);

                    // update state
                    updateOperationButtonStates();
                }
            }
        });


        // The dialog opens on the edited text's style, or on bubble2 for new text or for a text
        // that has no style.
        if (textToUpdateObject != null && textToUpdateObject.bubbleStyle != null) {
            selectedBubbleStyle = textToUpdateObject.bubbleStyle;
        } else {
            selectedBubbleStyle = "bubble2";
        }

        // The style name is looked up as a drawable resource of the same name and cast to a
        // nine-patch. bubble0 also gets a transparency tile behind the bubble.
        int resId = canvasView.activity.getResources().getIdentifier(selectedBubbleStyle, "drawable", canvasView.activity.getPackageName());
        NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) ContextCompat.getDrawable(canvasView.activity, resId);
        add_text_container.setBackground(ninePatchDrawable);

        if (selectedBubbleStyle.equals("bubble0")) {
            add_text_container_wrapper.setBackgroundResource(R.drawable.transparent_bg_tile);
        } else {
            add_text_container_wrapper.setBackground(null);
        }

        // Each bubble button's String tag is a style name; picking one redraws the preview the
        // same way and stores the style for the OK handler.
        View.OnClickListener bubbleStyleClickListener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                selectedBubbleStyle = (String) v.getTag();
                int resId = canvasView.activity.getResources().getIdentifier(selectedBubbleStyle, "drawable", canvasView.activity.getPackageName());
                NinePatchDrawable ninePatchDrawable = (NinePatchDrawable) ContextCompat.getDrawable(canvasView.activity, resId);

                add_text_container.setBackground(ninePatchDrawable);
                if (selectedBubbleStyle.equals("bubble0")) {
                    add_text_container_wrapper.setBackgroundResource(R.drawable.transparent_bg_tile);
                } else {
                    add_text_container_wrapper.setBackground(null);
                }
            }
        };

        ViewGroup add_text_bubbles1 = (ViewGroup) dialog.findViewById(R.id.add_text_bubbles1);
        setBubbleStyleButtonsClickListeners(add_text_bubbles1, bubbleStyleClickListener);

        // Remembers the last picked button so its check mark can be cleared. The picked button's
        // tag is parsed as a colour string into selectedTextColor.
        final View.OnClickListener textColorClickListener = new View.OnClickListener() {

            Button selectedColorButton = null;

            @Override
            public void onClick(View v) {
                if (selectedColorButton != null) selectedColorButton.setText("");

                selectedColorButton = (Button) v;
                selectedColorButton.setText("\u2713");

                selectedTextColor = Color.parseColor((String) v.getTag());
            }
        };

        // New text starts on black and an edited text on its current colour. The wiring below
        // clicks the matching button, which sets both the check mark and selectedTextColor. If no
        // button matches, selectedTextColor keeps its value from the previous dialog.
        if (textToUpdateObject == null) {
            ViewGroup color_buttons = (ViewGroup) dialog.findViewById(R.id.color_buttons);
            setTextColorButtonsClickListeners(color_buttons, textColorClickListener, Color.BLACK);
        } else {
            ViewGroup color_buttons = (ViewGroup) dialog.findViewById(R.id.color_buttons);
            setTextColorButtonsClickListeners(color_buttons, textColorClickListener, textToUpdateObject.textColor);
        }

        dialog.show();
    }

    /**
     * Recursive. Only a Button or ImageButton whose String tag starts with bubble gets the
     * listener; other children are left untouched but are still searched when they are groups.
     */
    public void setBubbleStyleButtonsClickListeners(ViewGroup parent, View.OnClickListener clickListener) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            if ((childView instanceof Button || childView instanceof ImageButton) && childView.getTag() instanceof String) {
                String tag = (String) childView.getTag();
                if (tag.startsWith("bubble")) {
                    childView.setOnClickListener(clickListener);
                }
            }
            if (childView instanceof ViewGroup) {
                setBubbleStyleButtonsClickListeners((ViewGroup) childView, clickListener);
            }
        }
    }

    /**
     * Recursive. Every Button in the tree must carry a tag that Color.parseColor accepts, such as
     * #000000, or parsing throws. The button whose colour equals defaultColor is clicked in code
     * to preselect it.
     */
    public void setTextColorButtonsClickListeners(ViewGroup parent, View.OnClickListener clickListener, int defaultColor) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            View childView = parent.getChildAt(i);
            if (childView instanceof Button) {
                childView.setOnClickListener(clickListener);

                int color = Color.parseColor((String) childView.getTag());
                if (defaultColor == color) childView.performClick();
            }
            if (childView instanceof ViewGroup) {
                setTextColorButtonsClickListeners((ViewGroup) childView, clickListener, defaultColor);
            }
        }
    }

    /**
     * This handler and the ones that follow each pass one OperationMode to
     * canvasView.updateObject, which applies it to the selected object.
     */
    public void onSkewXLeftClicked(View v) {
        canvasView.updateObject(OperationMode.skewXLeft);
    }

    public void onSkewXRightClicked(View v) {
        canvasView.updateObject(OperationMode.skewXRight);
    }

    public void onSkewYUpClicked(View v) {
        canvasView.updateObject(OperationMode.skewYUp);
    }

    public void onSkewYDownClicked(View v) {
        canvasView.updateObject(OperationMode.skewYDown);
    }

    public void onSkewResetClicked(View v) {
        canvasView.updateObject(OperationMode.skewReset);
    }

    public void onOpacityAddClicked(View v) {
        canvasView.updateObject(OperationMode.opacityAdd);
    }

    public void onOpacityMinusClicked(View v) {
        canvasView.updateObject(OperationMode.opacityMinus);
    }

    public void onOpacity100Clicked(View v) {
        canvasView.updateObject(OperationMode.opacity100);
    }

    public void onOpacity0Clicked(View v) {
        canvasView.updateObject(OperationMode.opacity0);
    }

    public void onSizeBiggerClicked(View v) {
        canvasView.updateObject(OperationMode.bigger);
    }

    public void onSizeSmallerClicked(View v) {
        canvasView.updateObject(OperationMode.smaller);
    }

    public void onSizeBiggerXClicked(View v) {
        canvasView.updateObject(OperationMode.biggerX);
    }

    public void onSizeResetClicked(View v) {
        canvasView.updateObject(OperationMode.scaleXYReset);
    }

    public void onSizeSmallerXClicked(View v) {
        canvasView.updateObject(OperationMode.smallerX);
    }

    public void onSizeBiggerYClicked(View v) {
        canvasView.updateObject(OperationMode.biggerY);
    }

    public void onSizeSmallerYClicked(View v) {
        canvasView.updateObject(OperationMode.smallerY);
    }

    public void onSizeBiggerTextClicked(View v) {
        canvasView.updateObject(OperationMode.text_bigger);
    }

    public void onSizeSmallerTextClicked(View v) {
        canvasView.updateObject(OperationMode.text_smaller);
    }

    public void onRotateLeftClicked(View v) {
        canvasView.updateObject(OperationMode.rotate_left);
    }

    public void onRotateRightClicked(View v) {
        canvasView.updateObject(OperationMode.rotate_right);
    }

    public void onRotateResetClicked(View v) {
        canvasView.updateObject(OperationMode.rotate_reset);
    }

    public void onFlipClicked(View v) {
        canvasView.updateObject(OperationMode.flip);
    }

    /**
     * The two move handlers ask the canvas to change where the selected object sits among the
     * frame's objects.
     */
    public void onMoveUpClicked(View v) {
        canvasView.moveCurrentObjectToTop();
    }

    public void onMoveDownClicked(View v) {
        canvasView.moveCurrentObjectDown();
    }

    /**
     * The image object is read before it is deleted. When it came from the library, its file is
     * removed from the project library if no other object in any frame still uses it. With a text
     * selected, getCurrentImageObject gives null, so nothing is cleaned.
     */
    public void onDeleteObjectClicked(View v) {
        CanvasImageRon object = canvasView.getCurrentImageObject();
        canvasView.deleteImage();
        if (object != null && object.path != null) {
            cleanLocalLibraryIfNotUsed(object);
        }
    }

    /**
     * Expects a selected object. An image start shows its bitmap and a text start shows its text.
     * The current frame becomes the provisional start frame, and the button refresh then enables
     * the end and cancel buttons.
     */
    public void onAutoAnimateObjectStart(View v) {
        // retrieve the object from canvasView
        autoAnimateObjectStart = canvasView.getCurrentObject();

        if (autoAnimateObjectStart.text == null) {
            image_auto_transition.setVisibility(View.VISIBLE);
            image_auto_transition.setImageBitmap(autoAnimateObjectStart.bitmap);

            text_auto_transition.setVisibility(View.GONE);
        } else {
            image_auto_transition.setImageDrawable(null);
            image_auto_transition.setVisibility(View.GONE);

            text_auto_transition.setVisibility(View.VISIBLE);
            text_auto_transition.setText(autoAnimateObjectStart.text);
        }

        // Set animationFrameStart
        animationFrameStart = currentCanvas;

        // State update
        canvasView.invalidate();
        updateOperationButtonStates();
    }

    /**
     * The end state is the object selected in the current frame, and it must share
     * objectIDonCanvas with the start object; otherwise only a toast is shown.
     */
    public void onAutoAnimateObjectEnd(View v) {
        if (autoAnimateObjectStart == null) return;

        // retrieve the object from canvasView
        autoAnimateObjectEnd = canvasView.getCurrentObject();
        if (autoAnimateObjectEnd == null) return;

        if (autoAnimateObjectStart.objectIDonCanvas != autoAnimateObjectEnd.objectIDonCanvas) {
            Toast.makeText(ActivityAnimate.this, "Not applicable to this object", Toast.LENGTH_SHORT).show();
        } else {
            new AlertDialog.Builder(this)
                    .setMessage("Do you want to do the auto transition of this object? It will affect all frames in between.")
                    .setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The start frame is found again because frames may have been added,
                            // deleted or moved since the start was chosen; it is -1 if the start
                            // object is no longer in any frame.
                            animationFrameStart = getAnimationFrameStart();
                            if (animationFrameStart >= 0) {
                                // interpolate the object in every frame between start and current
                                ArrayList<Integer> updateCanvasIndexList = new ArrayList<Integer>();

                                // Only frames strictly between start and current change: with
                                // start 2 and current 6, frames 3, 4 and 5 are updated, each
                                // matching object getting step i. When the current frame is at or
                                // before the start, the loop body never runs.
                                for (int i = animationFrameStart + 1; i < currentCanvas; i++) {
                                    for (int j = 0; j < projectCanvases.get(i).objectList.size(); j++) {
                                        animateObject = projectCanvases.get(i).objectList.get(j);

                                        // animate this object
                                        if (animateObject.objectIDonCanvas == autoAnimateObjectStart.objectIDonCanvas) {
                                            animateObject.autoAnimate(autoAnimateObjectStart, autoAnimateObjectEnd, animationFrameStart, currentCanvas, i);
                                            updateCanvasIndexList.add(i);
                                        }
                                    }
                                }

                                // The changed frames' thumbnails are redrawn in one task. An index
                                // appears twice when one frame holds two objects with that ID.
                                if (updateCanvasIndexList.size() > 0) {
                                    new TaskUpdateCanvasThumbnail(true, updateCanvasIndexList).execute();
                                    Toast.makeText(ActivityAnimate.this, "Auto transition ok", Toast.LENGTH_SHORT).show();
                                }
                            }

                            // The transition state is cleared whether or not anything changed.
                            cancelAutoAnimation();

                        }
                    })
                    .setNegativeButton(getResources().getString(R.string.cancel), null)
                    .show();
        }
    }

    /**
     * Drops the start and end states and redraws the buttons without changing any frame.
     */
    public void onAutoAnimateCancel(View v) {
        cancelAutoAnimation();
    }

    /**
     * Resets all transition state, including the start frame index, clears the preview, and
     * refreshes the canvas and buttons so the end and cancel buttons are disabled.
     */
    public void cancelAutoAnimation() {
        autoAnimateObjectStart = null;
        autoAnimateObjectEnd = null;
        animationFrameStart = -1;

        image_auto_transition.setImageDrawable(null);
        text_auto_transition.setText("");

        // State update
        canvasView.invalidate();
        updateOperationButtonStates();
    }

    /**
     * Compares by identity, so the exact start object must still be in a frame; a clone with the
     * same ID does not count. Returns the first frame holding it, or -1.
     */
    public int getAnimationFrameStart() {
        if (autoAnimateObjectStart == null) return -1;
        for (int i = 0; i < projectCanvases.size(); i++) {
            for (int j = 0; j < projectCanvases.get(i).objectList.size(); j++) {
                animateObject = projectCanvases.get(i).objectList.get(j);
                if (animateObject == autoAnimateObjectStart) return i;
            }
        }
        return -1;
    }

    // called by onDeleteObjectClicked
    public void cleanLocalLibraryIfNotUsed(CanvasImageRon object) {
        // Needs object.path to be non-null. Scans every frame for a different object with the same
        // path, and if there is none, deletes the file of that name in the library folder of the
        // temp project. The identity check means the deleted object itself does not count as a
        // user if it is still in a list.
        boolean stillInUse = false;
        for (ProjectCanvas projectCanvas : projectCanvases) {
            if (stillInUse) break;
            for (CanvasImageRon objectTmp : projectCanvas.objectList) {
                // another object uses the same file
                if (object.path.equals(objectTmp.path) && object != objectTmp) {
                    stillInUse = true;
                    break;
                }
            }
        }

        // not used anymore
        if (!stillInUse) {
            File localLibrary = new File(Global().tempProjectFolder, "library");
            File objectFile = new File(localLibrary, object.path);
            if (objectFile.exists()) {
                objectFile.delete();
            }
        }
    }

    /**
     * Result
     */
    public void showResultContainer(File resultFile) {
        // The result file is loaded as a scaled bitmap before the overlay fades in over 200 ms.
        Bitmap bitmap = UtilsBellaLia.scaleImageToBitmap(resultFile, 2500000);
        resultImageView.setImageBitmap(bitmap);

        resultContainer.setAlpha(0f);
        resultContainer.setVisibility(View.VISIBLE);
        resultContainer.animate()
                .alpha(1f)
                .setDuration(200)
                .start();
    }

    /**
     * The bitmap reference is dropped from the image view only when the fade ends.
     */
    public void hideResultContainer(View v) {
        ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(resultContainer, "alpha",
                0f);
        objectAnimator.setDuration(200);
        objectAnimator.addListener(new Animator.AnimatorListener() {

            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                resultImageView.setImageBitmap(null);
                resultContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animation) {

            }
        });
        objectAnimator.start();
    }

    /**
     * The tag gives the column count. One column allows up to 9 frames, two up to 18 and three up
     * to 27, nine per column; other counts are not limited here. A non-numeric tag throws, and the
     * error is printed.
     */
    public void onCreateComicPhotoClicked(View v) {
        try {
            int column = Integer.parseInt((String) v.getTag());
            int projectCanvasesSize = projectCanvases.size();
            if (column == 1 && projectCanvasesSize > 9) {
                Toast.makeText(this, "Max " + 9 + " frames", Toast.LENGTH_SHORT).show();
                return;
            }
            if (column == 2 && projectCanvasesSize > 18) {
                Toast.makeText(this, "Max " + 18 + " frames", Toast.LENGTH_SHORT).show();
                return;
            }
            if (column == 3 && projectCanvasesSize > 27) {
                Toast.makeText(this, "Max " + 27 + " frames", Toast.LENGTH_SHORT).show();
                return;
            }
            new TaskCombineFramesToComicPhoto(this, column).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The slider's frame rate is used as the animation rate. The tag video clears
     * Global().toMakeGif and any other tag sets it, before the task starts.
     */
    public void onCreateComicAnimationClicked(View v) {
        try {
            int fps = speedCurrent;

            if ("video".equals(v.getTag())) {
                Global().toMakeGif = false;
            } else {
                Global().toMakeGif = true;
            }
            new TaskCombineFramesToAnimation(this, fps).execute();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onResultCancelClicked(View v) {
        hideResultContainer(null);
    }

    public void onResultSaveClicked(View v) {
        // save to gallery and hide all the things

        File jpg = new File(Global().tempProjectFolder, "comics.jpg");
        // Reads comics.jpg from the temp project folder, saves it to the gallery and closes the
        // overlay.
        UtilsBellaLia.saveImageToGallery(this, jpg);

        hideResultContainer(null);
    }


    public void onNextClick(View v) {
    }

    /**
     * Redraws frame thumbnails off the main thread in three phases: take the frames in
     * onPreExecute, draw and write the files in doInBackground, refresh the strip items in
     * onPostExecute. With needUpdate false, only the first phase does any work.
     */
    private class TaskUpdateCanvasThumbnail extends AsyncTask<Void, Void, Void> {
        private ArrayList<Integer> updateCanvasIndexList = null;
        private boolean needUpdate;

        /**
         * Single-frame form, used for frame switches and the interval saver.
         */
        TaskUpdateCanvasThumbnail(boolean update, int updateCanvasIndex) {
            this.updateCanvasIndexList = new ArrayList<Integer>();
            this.updateCanvasIndexList.add(updateCanvasIndex);
            this.needUpdate = update;
        }

        /**
         * List form, used after an auto transition; the list is used as passed, duplicates
         * included.
         */
        TaskUpdateCanvasThumbnail(boolean update, ArrayList<Integer> updateCanvasIndexList) {
            this.updateCanvasIndexList = updateCanvasIndexList;
            this.needUpdate = update;
        }

        private ArrayList<ProjectCanvas> updateCanvasList = new ArrayList<ProjectCanvas>();

        @Override
        protected void onPreExecute() {
            // The frames are taken on the main thread, so a frame deleted or moved before the
            // background step runs is still the one drawn.
            for (int index : updateCanvasIndexList) {
                updateCanvasList.add(projectCanvases.get(index));
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            if (needUpdate) {

                for (ProjectCanvas projectCanvas : updateCanvasList) {
                    // The flag is cleared before drawing, so an edit made while the bitmap is
                    // being drawn sets it again and the next pass redraws.
                    projectCanvas.hasUpdated = false;
                    Log.i(TAG, "Update thumbnail: " + projectCanvas.getThumbnailFileName());

                    // update thumbnail
                    Bitmap bitmap = canvasView.drawToBitmap(projectCanvas, -1);
                    File thumbnailFile = projectCanvas.getThumbnailFile(Global());
                    // The full frame is reduced by passing 300 by 300 to scaleBitmap before it is
                    // written; both bitmaps are recycled.
                    Bitmap scaledBitmap = UtilsBellaLia.scaleBitmap(bitmap, 300, 300);
                    bitmap.recycle();
                    try {
                        UtilsBellaLia.saveBitmapToFile(scaledBitmap, thumbnailFile);
                        // Picasso's cached copy of this file is dropped, so the strip and the
                        // onion layer load the new image.
                        Picasso.with(ActivityAnimate.this).invalidate(thumbnailFile);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    scaledBitmap.recycle();
                }

            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            if (needUpdate) {
                // For each thumbnail updated
                for (ProjectCanvas projectCanvas : updateCanvasList) {
                    // refresh the thumbnail item where the frame is now
                    int index = projectCanvases.indexOf(projectCanvas);
                    if (index >= 0) thumbnailAdapter.notifyItemChanged(index);
                }
            }
        }
    }

    /**
     * Handles taps in the library grid: the picked image is added to the bound frame, or in
     * replace mode it replaces the selected image.
     */
    public class ImageGridAdapter extends ActivityGalleZoBase.ImageGridAdapter {

        @Override
        public void onItemClick(View view, LibraryObject libraryObject) {
            Log.i(TAG, "item clicked: " + libraryObject.getFilename() + " || isChangingObject: " + isChangingObject);

            // Items without a filename are passed to the base class handling.
            if (libraryObject.getFilename() == null) {
                super.onItemClick(view, libraryObject);
                return;
            }

            // Group items are ignored on this screen.
            if (libraryObject.group != null) {
                return;
            }

            String filename = libraryObject.getFilename();

            //copy the image from the global library THEN
            //load it from the project library if possible
            UtilsGalleZo.copyImageFromGlobalLibraryToProjectLibrary((Global) ActivityAnimate.this.getApplicationContext(), filename);
            Bitmap bitmap = UtilsGalleZo.getBitmapFromLibrary((Global) ActivityAnimate.this.getApplicationContext(), filename);

            if (bitmap != null) {
                if (!isChangingObject) {
                    // The new object's ID is the frame's current object count, and it is placed
                    // horizontally centred.
                    CanvasImageRon object = new CanvasImageRon(bitmap, canvasView.projectCanvas.objectList.size(), bitmap.getWidth(), bitmap.getHeight(), canvasView, filename);

                    canvasView.addImage(object, (canvasView.getWidth() - object.width) / 2, true);

                    showCurrentCanvasNumber();
                } else {
                    // If the selection was lost while the library was open, the index saved by
                    // showLibraryToChangeObject is restored before the replacement.
                    if (canvasView.current == -1 && currentObjectSelectedToChange != -1) {
                        canvasView.current = currentObjectSelectedToChange;
                        Log.i(TAG, "item clicked: " + libraryObject.getFilename() + " || currentObjectSelectedToChange: " + currentObjectSelectedToChange);
                    }
                    image_selected.setImageBitmap(bitmap);
                    library_container_top_object.setImageBitmap(bitmap);

                    canvasView.changeObject(bitmap, filename);

                    // update state
                    updateOperationButtonStates();
                }

                // In both modes the frame is flagged and the library closes. When the load fails,
                // the library stays open and only a log line is written.
                currentCanvasUpdated();

                hideLibrary();
            } else {
                Log.i(TAG, "ActivityAnimate FAILED to load image - " + filename);
            }
        }
    }

    ///////////////////////////// thumbnail stuff /////////////////////////////////
    public class ThumbnailAdapter extends RecyclerView.Adapter<ThumbnailAdapter.ViewHolder> {

        /**
         * Stops the preview first so the loop does not keep moving away, then saves the current
         * frame and switches to the tapped position.
         */
        public void onThumbnailClick(ViewHolder holder) {
            animate_preview_stop(null);
            saveUpdatedCanvasIfNecessaryAndGoToCanvas(currentCanvas, holder.getAdapterPosition(), false);
        }

        @Override
        public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // create a new view
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_list_canvas_thumbnail, parent, false);

            return new ViewHolder(view);
        }

        @Override
        public void onBindViewHolder(ViewHolder holder, final int position) {
            holder.bind(position);
            // The thumbnail is loaded by Picasso when its file exists; a frame that has never been
            // drawn shows blank. The mask and the number are shown only on the current frame.
            if (projectCanvases.get(position).getThumbnailFile(Global()).exists()) {
                Picasso.with(ActivityAnimate.this)
                        .load(projectCanvases.get(position).getThumbnailFile(Global()))
                        .into(holder.imageView);
            } else {
                holder.imageView.setImageBitmap(null);
            }

            // set the frame number
            holder.frame_number_textview.setText((position + 1) + "/" + projectCanvases.size());
            if (currentCanvas == position) {
                holder.selected_mask.setVisibility(View.VISIBLE);
                holder.frame_number_textview.setVisibility(View.VISIBLE);
            } else {
                holder.selected_mask.setVisibility(View.GONE);
                holder.frame_number_textview.setVisibility(View.GONE);
            }
        }

        @Override
        public int getItemCount() {
            // Counts the frames, and a null list gives 0.
            return projectCanvases == null ? 0 : projectCanvases.size();
        }

        /**
         * Provide a reference to the views for each data item
         * Complex data items may need more than one view per item, and
         * you grant access to them by putting a reference in the ViewHolder
         */
        public class ViewHolder extends RecyclerView.ViewHolder {
            View container;
            ImageView imageView;
            ImageView selected_mask;
            TextView frame_number_textview;

            /**
             * Only the image view takes clicks. The position is read at click time through
             * getAdapterPosition, so an item that has moved reports its current index.
             */
            public ViewHolder(View container) {
                super(container);

                this.container = container;

                this.imageView = (ImageView) container.findViewById(R.id.image);

                this.selected_mask = (ImageView) container.findViewById(R.id.selected_mask);
                this.frame_number_textview = (TextView) container.findViewById(R.id.frame_number_textview);

                imageView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        onThumbnailClick(ViewHolder.this);
                    }
                });
            }

            public void bind(int position) {
            }
        }
    }
}
