/*
 * Lets the user pick a local photo from a horizontal strip, crop it on a drawing canvas in free,
 * rectangle or oval mode, preview the result and save it as a new library object. The superclass
 * loads the photos and calls onFinishLoading, which refreshes the adapter. A tap on a thumbnail
 * goes back through the adapter's own listener to onItemClick, which stores selectedPhoto and
 * starts two background tasks: one puts the plain scaled photo on the canvas, the other renders a
 * sketch-filtered preview into the sketch button. onCropClick, onSaveClick and onCancelClick share
 * one temp file in the library's temp folder and the fading result container.
 */
package tv.bellalia.gallezo;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PointF;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageBrightnessFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageColorInvertFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageFilterGroup;
import jp.co.cyberagent.android.gpuimage.GPUImageGrayscaleFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageLaplacianFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageToneCurveFilter;

import tv.bellalia.ActivityLoadLocalPhotosAbstract;
import tv.bellalia.GlobalGalleZo;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.model.LibraryObject;
import tv.bellalia.view.CanvasCropping;
import tv.bellalia.view.CanvasPreview;
import tv.bellalia.view.ToastCustomed;

public class ActivityAnimateCrop extends ActivityLoadLocalPhotosAbstract {
    public static final String TAG = "ActivityAnimateCrop";

    CanvasCropping canvasCropping;
    public View resultContainer;
    ImageView resultImageView;
    ProgressBar loading;
    /**
     * Zoom preview handed to the crop canvas in onCreate; hidden at start and whenever the result
     * is shown.
     */
    CanvasPreview crop_zoom = null;
    /**
     * Currently highlighted crop mode button; onCropModeClick dims the previous one to 0.3 alpha
     * and raises this one to full alpha.
     */
    public ImageButton selectedModeButton = null;

    private RecyclerView mRecyclerView;
    private RecyclerView.Adapter mAdapter;
    private RecyclerView.LayoutManager mLayoutManager;

    /**
     * Last photo tapped in the strip; it stays null until the first tap, and while null
     * onSketchFilterClick does nothing.
     */
    private LocalPhoto selectedPhoto;

    /**
     * Button whose image shows the small sketch preview of the tapped photo.
     */
    ImageButton thumbnail_sketchy;

    @Override
    public void onFinishLoading() {
        // The superclass fills photos and the adapter reads it directly, so it only needs a
        // refresh once loading ends; if photos is still null the strip stays empty because
        // getItemCount returns 0.
        if (photos != null ){
            mAdapter.notifyDataSetChanged();
            Log.i(TAG, "onFinishLoading: "+photos.size());
        }
        Log.i(TAG, "onFinishLoading done");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_animate_crop);

        GlobalGalleZo.showCoinsInToast(this);

        resultContainer = findViewById(R.id.resultContainer);
        resultContainer.setVisibility(View.GONE);

        resultImageView = (ImageView) findViewById(R.id.resultImageView);
        loading =  (ProgressBar) findViewById(R.id.loading);
        loading.setVisibility(View.GONE);

        canvasCropping = (CanvasCropping) findViewById(R.id.canvas_crop);
        crop_zoom = (CanvasPreview) findViewById(R.id.crop_zoom);
        // The crop canvas drives the zoom preview through this field, so the reference is set
        // before the preview is hidden.
        canvasCropping.crop_zoom = crop_zoom;
        crop_zoom.setVisibility(View.GONE);


        // Applies the default mode through the same handler the mode buttons use, so the default
        // button is highlighted and selectedModeButton is non-null from here on.
        onCropModeClick(findViewById(R.id.cropModeDefault));


        // RECYCLERVIEW LOCAL PHOTOS
        mRecyclerView = (RecyclerView) findViewById(R.id.photos_recyclerview);

        // use a linear layout manager
        mLayoutManager = new LinearLayoutManager(this);
        ((LinearLayoutManager) mLayoutManager).setOrientation(RecyclerView.HORIZONTAL);
        mRecyclerView.setLayoutManager(mLayoutManager);

        // specify an adapter
        mAdapter = new LocalPhotoAdapter();
        ((LocalPhotoAdapter)mAdapter).setOnItemClickListener((LocalPhotoAdapter)mAdapter);
        mRecyclerView.setAdapter(mAdapter);

        thumbnail_sketchy = (ImageButton) findViewById(R.id.thumbnail_sketchy);


    }

    public void onCropClick(View view){
        // The result is shown only if the crop temp file already exists; this method never writes
        // that file, so without it the tap does nothing.
        File tempFile = new File(Global().tempLibraryFolder, ".crop-temp.png");
        if (tempFile.exists()) {
            showResultContainer(tempFile);
        }

    }

    public void onCloseClick(View view){
        // Returns RESULT_OK with an empty intent, unlike onBackPressed, which finishes without
        // setting a result.
        Intent resultIntent = new Intent();
        setResult(Activity.RESULT_OK, resultIntent);
        finish();
        overridePendingTransition(R.anim.push_down_out, 0);

    }

    public void onSaveClick(View view) {

        File tempFile = new File(Global().tempLibraryFolder, ".crop-temp.png");
        // Saving needs both the rendered temp file and a passing coin check with -1; otherwise
        // nothing is stored, but the container is still hidden below.
        if (tempFile.exists() && GlobalGalleZo.checkCoins(this, -1)) {

            File newObjectFile = UtilsGalleZo.getNewObjectFile(Global());
            try {
                UtilsBellaLia.copyFile(tempFile, newObjectFile);
                // The new object is ordered after every existing one: the current maximum order
                // plus one.
                LibraryObject object = new LibraryObject(newObjectFile.getName(),
                        LibraryObject.getMaxOrder() + 1);
                object.saveOrUpdateToRealm();
                // Coins are consumed and the crop count is raised only after the copy succeeds; an
                // IOException skips both and is only printed.
                GlobalGalleZo.consumeCoins(this, -1);
                ToastCustomed.makeText(this, getString(R.string.ok), Toast.LENGTH_SHORT).show();
                UtilsGalleZo.addCropObjectCount(this, 1);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }


        hideResultContainer(view);
    }

    public void onCancelClick(View view) {
        hideResultContainer(view);
    }

	  public void onCropModeClick(View view){
        if (selectedModeButton != null){
            selectedModeButton.setAlpha(0.3f);
        }
        selectedModeButton =(ImageButton) view;
        selectedModeButton.setAlpha(1f);


        // The button tag must be a numeric string: 1 is free, 2 rectangle, 3 oval. Any other
        // number leaves the mode unchanged while the button is still highlighted, and a
        // non-numeric tag throws NumberFormatException.
        int tag = Integer.parseInt((String)view.getTag());
        switch (tag){
            case 1:
                canvasCropping.setCropMode(CanvasCropping.CropMode.free);
                break;
            case 2:
                canvasCropping.setCropMode(CanvasCropping.CropMode.rectangle);
                break;
            case 3:
                canvasCropping.setCropMode(CanvasCropping.CropMode.oval);
                break;
        }
	}

    public void showResultContainer(File renderedFile) {
        crop_zoom.setVisibility(View.GONE);
        // Hides the zoom preview so it does not cover the result, then fades the container in from
        // alpha 0 over 200 ms.
        resultImageView.setImageBitmap(UtilsBellaLia.scaleImageToBitmap(renderedFile, 2500000));
        resultContainer.setAlpha(0);
        resultContainer.setVisibility(View.VISIBLE);
        resultContainer.animate().alpha(1).setDuration(200)
                .start();
    }

    public void hideResultContainer(View view) {
        // Fades out over 200 ms; the bitmap is cleared and the container removed only when the
        // animation ends, so the image stays visible during the fade and is released afterwards.
        ObjectAnimator animator = ObjectAnimator.ofFloat(resultContainer, "alpha", 0);
        animator.setDuration(200);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                resultImageView.setImageBitmap(null);
                resultContainer.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {
            }
        });
        animator.start();
    }


    public interface OnItemClickListener {
        void onItemClick(LocalPhoto item);
    }

    public class LocalPhotoAdapter extends RecyclerView.Adapter<LocalPhotoAdapter.ViewHolder> implements OnItemClickListener{


        public class ViewHolder extends RecyclerView.ViewHolder  {
            public ImageView image;
            /**
             * Photo currently bound to this recycled holder; the listener set once in the
             * constructor reads it at click time, so a tap reports whatever bind stored last.
             */
            private LocalPhoto clickedPhoto;
            public View selected_mask;
            public ViewHolder(View v) {
                super(v);
                image = (ImageView) v.findViewById(R.id.image);
                selected_mask = v.findViewById(R.id.selected_mask);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Triggering the item click event via interface
                        if (mOnItemClickListener != null) {
                            mOnItemClickListener.onItemClick(clickedPhoto);
                        }


                    }
                });
            }

            public void bind(LocalPhoto photo) {
                this.clickedPhoto = photo;

            }
        }


        private OnItemClickListener mOnItemClickListener;

        @Override
        public void onItemClick(LocalPhoto item) {
            // Each tap starts two tasks: the unfiltered image replaces the canvas content, and the
            // sketch task, given the thumbnail button, renders a small preview into that button
            // instead of the canvas.
            selectedPhoto = item;
            new TaskLoadImageNoFilter().execute(selectedPhoto);
            TaskLoadSketchy taskLoadSketchy = new TaskLoadSketchy();
            taskLoadSketchy.thumbnail = thumbnail_sketchy;
            taskLoadSketchy.execute(selectedPhoto);
        }

        // Create new views (invoked by the layout manager)
        @Override
        public LocalPhotoAdapter.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                               int viewType) {
            // create a new view
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.item_grid_localimage_gallezo, parent, false);

            return new LocalPhotoAdapter.ViewHolder(v);
        }

        // Replace the contents of a view (invoked by the layout manager)
        @Override
        public void onBindViewHolder(LocalPhotoAdapter.ViewHolder holder, int position) {
            // - get element from your dataset at this position
            // - replace the contents of the view with that element



            imageLoader.displayImage("file://"+photos.get(position).path,
                    holder.image, imageloaderOptions);

            // Binding the photo keeps the tap target in step with the image loaded for this
            // position when the holder is reused.
            holder.bind(photos.get(position));
        }

        // Return the size of your dataset (invoked by the layout manager)
        @Override
        public int getItemCount() {
            return photos == null ? 0:photos.size();
        }

        public void setOnItemClickListener(final OnItemClickListener mItemClickListener) {
            this.mOnItemClickListener = mItemClickListener;
        }
    }

    /**
     * Shared base for the image tasks: a photo in, a float progress used only to show the spinner,
     * a bitmap out; a non-null thumbnail sends the result to that button instead of the canvas.
     */
    public abstract class TaskFilter extends AsyncTask<LocalPhoto, Float, Bitmap> {
        public ImageButton thumbnail;
    }

    public class TaskLoadImageNoFilter extends TaskFilter {
        public static final String TAG = "TaskLoadNoFilter";

		
		@Override
        protected Bitmap doInBackground(LocalPhoto... params) {
			// publishProgress makes onProgressUpdate run on the UI thread, which is how the
			// spinner gets shown from background work.
			publishProgress(0f);
            Bitmap bitmap = null;
            try {
                // Any exception leaves bitmap null, which onPostExecute treats as a failed load.
                bitmap  = UtilsBellaLia.scaleImageToBitmap(new File(params[0].path), 1000000);
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }
        @Override
        protected void onProgressUpdate(Float... progress) {
			loading.setVisibility(View.VISIBLE);
		}
			

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A failed load leaves the canvas and its path as they were; the spinner is hidden
            // either way.
            if (bitmap != null) {
                canvasCropping.initBitmap(bitmap);
                canvasCropping.clearPath();
            }
            loading.setVisibility(View.GONE);
        }
    }


    public class TaskLoadSketchy extends TaskFilter {
        public static final String TAG = "TaskLoadSketchy";

        @Override
        protected Bitmap doInBackground(LocalPhoto... params) {
            publishProgress(0f);
            Bitmap bitmap = null;
            try {
                Bitmap photoBitmap;
                // Without a thumbnail the result goes to the canvas and uses the limit 1000000;
                // with one it uses 100 * 500 = 50000, a far smaller input for the button preview.
                if (thumbnail == null) {
                    photoBitmap  = UtilsBellaLia.scaleImageToBitmap(new File(params[0].path), 1000000);
                } else{
                    photoBitmap  = UtilsBellaLia.scaleImageToBitmap(new File(params[0].path),
                            (int) (100f * 500f));
                }


                GPUImage mGPUImage = new GPUImage(ActivityAnimateCrop.this);
                // Filters run in the order they are added: grayscale, Laplacian edges, colour
                // inversion, brightness, then the tone curve.
                GPUImageFilterGroup mFilterGroup = new GPUImageFilterGroup();
                GPUImageGrayscaleFilter greyScale = new GPUImageGrayscaleFilter();
                GPUImageLaplacianFilter sketch = new GPUImageLaplacianFilter();
                // range(50, 0, 5) gives (5 - 0) * 50 / 100 + 0 = 2.5 as the line size.
                sketch.setLineSize(range(50,0,5));
                GPUImageColorInvertFilter inverts = new GPUImageColorInvertFilter();
                GPUImageBrightnessFilter brightness = new GPUImageBrightnessFilter();
                // range(75, -1, 1) gives 2 * 75 / 100 - 1 = 0.5, a brightening step.
                brightness.setBrightness(range(75, -1f, 1f));
                GPUImageToneCurveFilter toneCurve = new GPUImageToneCurveFilter();
                // The curve keeps 0 and 1 fixed but maps input 0.5 to 0.2 and 0.75 to 0.5,
                // darkening the mid tones after the brightness step.
                PointF[] newPontFs = new PointF[4];
                newPontFs[0] = new PointF(0f,0f);
                newPontFs[1] = new PointF(0.5f,0.2f);
                newPontFs[2] = new PointF(0.75f,0.5f);
                newPontFs[3] = new PointF(1f,1f);
                toneCurve.setRgbCompositeControlPoints(newPontFs);
                mFilterGroup.addFilter(greyScale);
                mFilterGroup.addFilter(sketch);
                mFilterGroup.addFilter(inverts);
                mFilterGroup.addFilter(brightness);
                mFilterGroup.addFilter(toneCurve);
                mGPUImage.setFilter(mFilterGroup);
                // set values
                mGPUImage.setImage(photoBitmap);
                bitmap =  mGPUImage.getBitmapWithFilterApplied();
                // The source is recycled only once the filtered copy exists; if filtering throws,
                // this line is skipped and null is returned.
                photoBitmap.recycle();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bitmap;
        }
        @Override
        protected void onProgressUpdate(Float... progress) {
            loading.setVisibility(View.VISIBLE);
        }


        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (bitmap != null) {
                // thumbnail is null when the task comes from onSketchFilterClick, so the sketch
                // replaces the canvas image and its crop path is cleared.
                if (thumbnail == null) {
                    canvasCropping.initBitmap(bitmap);
                    canvasCropping.clearPath();
                } else{
                    thumbnail.setImageBitmap(bitmap);
                }
            }
            loading.setVisibility(View.GONE);
        }

    }


    /**
     * Linear interpolation from start to end by a 0 to 100 percentage, e.g. range(75, -1, 1) =
     * 0.5; percentages outside that range extrapolate without clamping.
     */
    protected float range(int percentage, float start, float end) {
        return (end - start) * percentage / 100.0f + start;
    }

    @Override
    public void onBackPressed() {
        // Uses the same slide-down transition as onCloseClick but sets no result.
        finish();
        overridePendingTransition(R.anim.push_down_out, 0);
    }

    public void onSketchFilterClick(View view) {
        // This task has no thumbnail, so its sketch goes onto the crop canvas in place of the
        // plain photo.
        if (selectedPhoto != null) {
            new TaskLoadSketchy().execute(selectedPhoto);
        }
    }
}
