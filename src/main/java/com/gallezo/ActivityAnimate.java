/*
 * Lets the user edit a sequence of frames, each a list of CanvasImageRon objects, and keeps that
 * sequence in the current project folder between visits. onCreate builds the views and two
 * horizontal RecyclerViews; onResume calls loadState and onPause calls saveState, so the frames
 * are read from and written to story.ser around each visit. Each handler points canvas.list at the
 * frames entry at frameIndex, so the canvas and frames share that list and edits on the canvas
 * change that frame in place. The previous, next, add and delete handlers move frameIndex, repoint
 * canvas.list, redraw and refresh the page counter.
 */
package com.gallezo;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Iterator;

import tv.bellalia.ActivityIAPBase;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.AnimateObject;
import tv.bellalia.view.CanvasImageRon;
import tv.bellalia.view.CanvasRon;
import tv.bellalia.view.ImageViewSquare;

public class ActivityAnimate extends ActivityIAPBase {

    TextView pageCounter = null;
    CanvasRon canvas = null;
    View snapshotView = null;
    ImageViewSquare backgroundImage = null;
    private float scale = 0;

    /**
     * One inner list per frame; frameIndex is the zero-based position of the frame whose list is
     * handed to canvas.list.
     */
    ArrayList<ArrayList<CanvasImageRon>> frames = new ArrayList<>();
    int frameIndex = 0;

    // library
    public ArrayList<AnimateObject> animateObjects;
    public ArrayList<AnimateObject> recentObjects;
    private LinearLayoutManager objectLayoutManager;
    private LinearLayoutManager thumbnailLayoutManager;
    private AnimateFrameAdapter objectAdapter;
    AnimateFrameAdapter thumbnailAdapter;
    RecyclerView objectRecycler;
    RecyclerView thumbnailRecycler;

    // loading
    public ArrayList<File> exportedFiles;
    public View loadingPanel;
    public ProgressBar progressBar;
    public TextView loadingText;

    AnimateObject placeholderObject = new AnimateObject(-1, null);

    @Override
    public void onPause() {
        super.onPause();
        saveState();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadState();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_animate);

        // The library list is read before the object adapter is built, because the adapter is
        // constructed with this list.
        animateObjects = LibraryFiles.listObjects(Global());

        // loading
        loadingPanel = findViewById(R.id.loadingPanel);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        loadingText = (TextView) findViewById(R.id.loading_text);
        // The loading panel starts hidden.
        loadingPanel.setVisibility(View.GONE);

        // background image
        snapshotView = findViewById(R.id.snapshotView);
        backgroundImage = (ImageViewSquare) findViewById(R.id.bg_image);
        Bitmap b = UtilsBellaLia.getBitmapFromAsset(this, "bg66.jpg");
        backgroundImage.setImageBitmap(b);

        // canvas
        pageCounter = (TextView) findViewById(R.id.page_counter);
        canvas = (CanvasRon) findViewById(R.id.canvas);
        // The canvas gets a reference back to this activity.
        canvas.setActivity(this);

        // object library
        objectRecycler = (RecyclerView) findViewById(R.id.recycler);
        objectLayoutManager = new LinearLayoutManager(this);
        objectLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        objectRecycler.setLayoutManager(objectLayoutManager);
        objectAdapter = new AnimateFrameAdapter(this, animateObjects);
        // Each adapter is registered as its own listener, here and for the thumbnail adapter
        // below.
        objectAdapter.setListener(objectAdapter);
        objectRecycler.setAdapter(objectAdapter);

        // frame thumbnail
        thumbnailRecycler = (RecyclerView) findViewById(R.id.thumbnailRecycler);
        thumbnailLayoutManager = new LinearLayoutManager(this);
        thumbnailLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        thumbnailRecycler.setLayoutManager(thumbnailLayoutManager);
        thumbnailAdapter = new AnimateFrameAdapter(this, recentObjects);
        thumbnailAdapter.setListener(thumbnailAdapter);
        thumbnailRecycler.setAdapter(thumbnailAdapter);

    }

    /**
     * The counter is one-based: frameIndex 2 with 5 frames shows "3/5".
     */
    public void updatePageCounter() {
        pageCounter.setText((frameIndex+1) + "/" + frames.size());
    }

    /**
     * Wraps from the first frame to the last: frameIndex 0 with 4 frames becomes -1, then 3. This
     * needs at least one frame, since frames.get runs on the result.
     */
    public void animate_previous(View v) {
        frameIndex -= 1;
        if (frameIndex < 0) frameIndex = frames.size() - 1;
        Log.i("ActivityAnimate", "load canvas " + frameIndex);
        canvas.list = frames.get(frameIndex);
        canvas.invalidate();
        updatePageCounter();
    }

    /**
     * Wraps from the last frame to the first: frameIndex 3 with 4 frames becomes 4, then 0.
     */
    public void animate_next(View v) {
        frameIndex += 1;
        if (frameIndex >= frames.size()) frameIndex = 0;
        Log.i("ActivityAnimate", "load canvas " + frameIndex);
        canvas.list = frames.get(frameIndex);
        canvas.invalidate();
        updatePageCounter();
    }

    /**
     * Runs only when more than one frame exists, so at least one frame always stays. The index
     * steps back one: deleting frame 2 of 3 shows frame 1, and deleting frame 0 gives -1, which is
     * clamped to 0 and shows the frame that was at 1.
     */
    public void animation_delete(View v) {
        Log.i("ActivityAnimate", "animation_delete");
        if (frames.size() > 1) {
            frames.remove(frameIndex);
            frameIndex -= 1;
            if (frameIndex < 0) frameIndex = 0;
            Log.i("ActivityAnimate", "load canvas " + frameIndex);
            canvas.list = frames.get(frameIndex);
            canvas.invalidate();
            updatePageCounter();
        }

    }

    /**
     * Duplicates the shown frame by cloning each of its objects, inserts the copy right after it
     * and moves to the copy. With frameIndex 1 and 3 frames, the copy goes to position 2 and the
     * counter reads "3/4". The copy holds clones, not the same objects as the source frame.
     */
    public void animation_add(View v) {
        Log.i("ActivityAnimate", "animation_add");
        ArrayList<CanvasImageRon> copiedList = new ArrayList<>();
        for (CanvasImageRon object : canvas.list) {
            CanvasImageRon newObject = (CanvasImageRon)object.clone();
            copiedList.add(newObject);
            // A clone that has no bitmap but has a pathWhole gets its bitmap loaded from the
            // library.
            if (newObject.bitmap == null && newObject.pathWhole != null) {
                newObject.bitmap = UtilsBellaLia.getBitmapFromLibrary(Global(), newObject.pathWhole);
            }
        }
        frames.add(frameIndex + 1, copiedList);
        frameIndex += 1;
        Log.i("ActivityAnimate", "load canvas " + frameIndex);
        canvas.list = frames.get(frameIndex);
        canvas.invalidate();
        updatePageCounter();

    }

    /**
     * Writes the frame list to story.ser and then a JPEG of snapshotView, both in
     * Global().tempProjectFolder. It does nothing when the canvas or its list is not set.
     */
    public void saveState() {
        // Frames that are all empty leave any existing story.ser untouched.
        boolean empty = true;
        for (ArrayList<CanvasImageRon> frame : frames) if (frame.size() > 0) empty = false;
        if (canvas == null || canvas.list == null || empty) return; // don't need to save

        try {
            // The whole frames list is serialized, so every CanvasImageRon in it must be
            // serializable; a NotSerializableException is an IOException and ends in the catch
            // below.
            FileOutputStream fos = new FileOutputStream(new File(Global().tempProjectFolder, "story.ser"));
            ObjectOutputStream os = new ObjectOutputStream(fos);
            os.writeObject(frames);
            os.close();
            fos.close();

            // snapshot
            Bitmap b = UtilsBellaLia.createViewSnapshot(snapshotView);
            UtilsBellaLia.saveBitmapToFile(b, new File(Global().tempProjectFolder, "snapshot.jpg"));
            Log.i("ActivityAnimate", "saveAnimateStates done");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Restores frames from story.ser, or makes sure at least one empty frame exists. It does
     * nothing when the canvas or its list is not yet set, so in that case no frame is added.
     */
    public void loadState() {
        if (canvas == null || canvas.list == null) return;

        try {
            File pickleFile = new File(Global().tempProjectFolder, "story.ser");
            if (!pickleFile.exists()) {
                // With no saved file, an empty frame is added so there is a frame to edit, and the
                // canvas edits the frame shown.
                if (frames.size() == 0) frames.add(new ArrayList<CanvasImageRon>());
                // frameIndex is left as it is here.
                canvas.list = frames.get(frameIndex);
                updatePageCounter();
            } else {
                FileInputStream fis = new FileInputStream(pickleFile);
                ObjectInputStream is = new ObjectInputStream(fis);
                // A stream that does not hold a frame list throws, and the catch below leaves
                // frames as they were.
                ArrayList<ArrayList<CanvasImageRon>> savedFrames = (ArrayList<ArrayList<CanvasImageRon>>) is.readObject();
                // A saved but empty list is treated like a missing file.
                if (savedFrames == null || savedFrames.size() == 0) {
                    if (frames.size() == 0) frames.add(new ArrayList<CanvasImageRon>());
                    canvas.list = frames.get(frameIndex);
                    updatePageCounter();
                } else {
                    // The saved list replaces frames entirely.
                    this.frames = savedFrames;
                    is.close();
                    fis.close();

                    // recover bitmaps
                    Iterator it = this.frames.iterator();
                    while(it.hasNext()) {
                        ArrayList<CanvasImageRon> list = (ArrayList<CanvasImageRon>) it.next();
                        for (CanvasImageRon object: list) {
                            // Each restored object is linked to the live canvas, and objects with
                            // no bitmap but a pathWhole reload their image from the library.
                            object.canvas = canvas;
                            if (object.bitmap == null && object.pathWhole != null) {
                                object.bitmap = UtilsBellaLia.getBitmapFromLibrary(Global(), object.pathWhole);
                            }
                        }
                    }

                    // load canvases
                    if (frames.size() > 0) {
                        Log.i("ActivityAnimate", " ===== canvases size: " + frames.size() + " ==== ");
                        // Loading always restarts at the first frame: after a pause on frame 3 of
                        // 5, resuming shows "1/5".
                        canvas.list = frames.get(0);
                        frameIndex = 0;
                        canvas.invalidate();
                    }
                    updatePageCounter();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public void onBackClick(View v) {
        onBackPressed();
    }

    /**
     * exportedFiles is created or emptied before PhotoImportTask starts, so the task begins with
     * an empty list; the task is started with no URIs.
     */
    public void onNextClick(View v) {
        if (exportedFiles == null) {
            exportedFiles = new ArrayList<>();
        } else {
            exportedFiles.clear();
        }
        try {
            new PhotoImportTask(this).execute(new Uri[0]);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

}
