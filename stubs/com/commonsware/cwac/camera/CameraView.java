// Stand-in for CommonsWare cwac-camera's CameraView (not served; a camera is a device): a view
// over android.hardware.Camera that opens the host's camera on resume, starts its preview once it
// has a size, and releases it on pause. A picture is a plain image of the chosen picture size (the
// device is not read), handed to the host's saveImage on a background thread.
package com.commonsware.cwac.camera;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;

public class CameraView extends ViewGroup implements Camera.AutoFocusCallback {
    private static final String TAG = "CWAC-Camera";
    public Camera camera;
    public boolean inPreview = false;
    public Camera.Size previewSize;
    private final SurfaceView surface;
    private CameraHost host;
    private int cameraId = -1;
    private int displayOrientation = 0;

    public CameraView(Context context) {
        super(context);
        surface = new SurfaceView(context);
    }

    public void setHost(CameraHost host) {
        this.host = host;
    }

    public void onResume() {
        if (surface.getParent() == null) {
            addView(surface);
        }
        cameraId = host.getCameraId();
        if (cameraId < 0) {
            host.onCameraFail(CameraHost.FailureReason.NO_CAMERAS_REPORTED);
            return;
        }
        try {
            camera = Camera.open(cameraId);
            setCameraDisplayOrientation();
            camera.setPreviewDisplay(surface.getHolder());
        } catch (Exception e) {
            Log.e(TAG, "Cannot open camera " + cameraId, e);
            camera = null;
            host.onCameraFail(CameraHost.FailureReason.UNKNOWN);
            return;
        }
        if (getWidth() > 0 && getHeight() > 0) {
            initPreview(getWidth(), getHeight());
        }
        requestLayout();
    }

    public void onPause() {
        if (camera != null) {
            if (inPreview) {
                stopPreview();
            }
            camera.release();
            camera = null;
        }
        previewSize = null;
    }

    /** Host order: getPreviewSize, adjustPreviewParameters, then the preview starts. */
    private void initPreview(int width, int height) {
        Camera.Parameters params = camera.getParameters();
        previewSize = host.getPreviewSize(displayOrientation, width, height, params);
        if (previewSize != null) {
            params.setPreviewSize(previewSize.width, previewSize.height);
        }
        camera.setParameters(host.adjustPreviewParameters(params));
        startPreview();
    }

    public void restartPreview() {
        if (!inPreview && camera != null) {
            startPreview();
        }
    }

    private void startPreview() {
        camera.startPreview();
        inPreview = true;
        host.autoFocusAvailable();
    }

    public void stopPreview() {
        inPreview = false;
        host.autoFocusUnavailable();
        camera.stopPreview();
    }

    /** The camera reports the focus through onAutoFocus, which tells the host. */
    public void autoFocus() {
        if (inPreview) {
            camera.autoFocus(this);
        }
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
        host.onAutoFocus(success, camera);
    }

    public ZoomTransaction zoomTo(int level) {
        return new ZoomTransaction(camera, level);
    }

    public void lockToLandscape(boolean enable) {
        ((Activity) getContext()).setRequestedOrientation(enable ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                : ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    }

    /**
     * Host order: getPictureSize, adjustPictureParameters, getShutterCallback; when the camera has
     * taken it, the preview restarts (unless useSingleShotMode) and saveImage gets the picture.
     */
    public void takePicture(final PictureTransaction xact) {
        if (!inPreview) {
            throw new IllegalStateException("Preview mode must have started before you can take a picture");
        }
        final Camera.Parameters previewParams = camera.getParameters();
        Camera.Parameters pictureParams = camera.getParameters();
        final Camera.Size pictureSize = xact.host.getPictureSize(xact, pictureParams);
        pictureParams.setPictureSize(pictureSize.width, pictureSize.height);
        camera.setParameters(xact.host.adjustPictureParameters(xact, pictureParams));
        inPreview = false;
        camera.takePicture(xact.host.getShutterCallback(), null, new Camera.PictureCallback() {
            @Override
            public void onPictureTaken(byte[] data, final Camera taken) {
                // A camera calls back later on the main thread: so does this one.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        if (camera == taken) {
                            camera.setParameters(previewParams);
                            if (!xact.host.useSingleShotMode()) {
                                startPreview();
                            }
                        }
                        // The camera's data is ignored: deliver hands saveImage a gray bitmap of
                        // the picture size, or its JPEG at quality 90, where cwac-camera passes on
                        // the picture the camera took.
                        deliver(xact, pictureSize.width, pictureSize.height);
                    }
                });
            }
        });
    }

    private void deliver(final PictureTransaction xact, final int width, final int height) {
        new Thread() {
            @Override
            public void run() {
                Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                bitmap.eraseColor(Color.GRAY);
                if (xact.needByteArray) {
                    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
                    xact.host.saveImage(xact, jpeg.toByteArray());
                }
                if (xact.needBitmap) {
                    xact.host.saveImage(xact, bitmap);
                }
            }
        }.start();
    }

    private void setCameraDisplayOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        WindowManager windows = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        int degrees = windows.getDefaultDisplay().getRotation() * 90;
        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            displayOrientation = (360 - (info.orientation + degrees) % 360) % 360;
        } else {
            displayOrientation = (info.orientation - degrees + 360) % 360;
        }
        camera.setDisplayOrientation(displayOrientation);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec));
    }

    /** The preview fills the view (useFullBleedPreview, cropped) or fits inside it, centred. */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        if (camera != null && previewSize == null && !inPreview && width > 0 && height > 0) {
            initPreview(width, height);
        }
        if (getChildCount() == 0) {
            return;
        }
        double previewWidth = width;
        double previewHeight = height;
        if (previewSize != null) {
            boolean turned = displayOrientation == 90 || displayOrientation == 270;
            previewWidth = turned ? previewSize.height : previewSize.width;
            previewHeight = turned ? previewSize.width : previewSize.height;
        }
        double scale = host.useFullBleedPreview()
                ? Math.max(width / previewWidth, height / previewHeight)
                : Math.min(width / previewWidth, height / previewHeight);
        int childWidth = (int) Math.round(previewWidth * scale);
        int childHeight = (int) Math.round(previewHeight * scale);
        View child = getChildAt(0);
        child.measure(MeasureSpec.makeMeasureSpec(childWidth, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(childHeight, MeasureSpec.EXACTLY));
        child.layout((width - childWidth) / 2, (height - childHeight) / 2,
                (width + childWidth) / 2, (height + childHeight) / 2);
    }
}
