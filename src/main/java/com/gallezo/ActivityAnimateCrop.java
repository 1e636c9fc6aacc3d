/*
 * Crops a photo from the local photo list and adds the result to the library. The base class loads
 * the photos and then calls onFinishLoading, which refreshes the strip adapter. onCropClick copies
 * .crop-temp.png from the library temp folder into a new library file and returns RESULT_OK to the
 * caller.
 */
package com.gallezo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;

import tv.bellalia.ActivityLoadLocalPhotosAbstract;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.view.CanvasCropping;
import tv.bellalia.view.CanvasPreview;

public class ActivityAnimateCrop extends ActivityLoadLocalPhotosAbstract {

    CanvasCropping cropCanvas;
    private RecyclerView photoRecycler;
    private LinearLayoutManager photoLayoutManager;
    private CropPhotoAdapter photoAdapter;
    CanvasPreview previewCanvas = null;

    @Override
    public void onFinishLoading() {
        if (photos != null) {
            photoAdapter.notifyDataSetChanged();
            Log.i("ActivityAnimateCrop", "onFinishLoading: " + photos.size());
        }
        Log.i("ActivityAnimateCrop", "onFinishLoading done");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_animate_crop);

        cropCanvas = (CanvasCropping) findViewById(R.id.cropCanvas);
        previewCanvas = (CanvasPreview) findViewById(R.id.previewCanvas);
        // The cropping canvas keeps a reference to the preview canvas in crop_zoom.
        cropCanvas.crop_zoom = previewCanvas;

        // selection images recycler
        photoRecycler = (RecyclerView) findViewById(R.id.photoRecycler);
        photoLayoutManager = new LinearLayoutManager(this);
        photoLayoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        photoRecycler.setLayoutManager(photoLayoutManager);
        photoAdapter = new CropPhotoAdapter(this);
        photoAdapter.setListener(photoAdapter);
        photoRecycler.setAdapter(photoAdapter);

    }

    /**
     * If .crop-temp.png does not exist, nothing happens and the screen stays open. A failed copy
     * is only printed; the activity still finishes with RESULT_OK, which makes
     * ActivityComicLibrary reload its objects.
     */
    public void onCropClick(View v) {

        // copy from temp to animate.
        File temp = new File(Global().tempLibraryFolder, ".crop-temp.png");
        if (temp.exists()) {
            File newFile = LibraryFiles.newLibraryFile(Global());
            try {
                UtilsBellaLia.copyFile(temp, newFile);
            } catch (IOException e) {
                e.printStackTrace();
            }
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
            overridePendingTransition(R.anim.activity_pushleft_in, 0);
        }

    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.activity_pushleft_in, 0);
    }

}
