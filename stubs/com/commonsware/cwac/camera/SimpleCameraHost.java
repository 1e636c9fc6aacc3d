// Stand-in for CommonsWare cwac-camera's SimpleCameraHost (not served; a camera is a device): the
// CameraHost whose defaults the app's hosts override. It picks the first camera facing the asked
// way, takes the largest picture size and the preview size shaped most like the view, and writes
// JPEG bytes to getPhotoPath().
package com.commonsware.cwac.camera;

import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class SimpleCameraHost implements CameraHost {
    private static final String TAG = "CWAC-Camera";
    private final Context ctxt;

    public SimpleCameraHost(Context ctxt) {
        this.ctxt = ctxt.getApplicationContext();
    }

    @Override
    public Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters) {
        return parameters;
    }

    @Override
    public Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters) {
        return parameters;
    }

    @Override
    public void autoFocusAvailable() {
    }

    @Override
    public void autoFocusUnavailable() {
    }

    /** The first camera facing the way useFrontFacingCamera asks, or -1 when there is none. */
    @Override
    public int getCameraId() {
        int facing = useFrontFacingCamera() ? Camera.CameraInfo.CAMERA_FACING_FRONT
                : Camera.CameraInfo.CAMERA_FACING_BACK;
        Camera.CameraInfo info = new Camera.CameraInfo();
        for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
            Camera.getCameraInfo(i, info);
            if (info.facing == facing) {
                return i;
            }
        }
        return -1;
    }

    @Override
    public Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters) {
        return CameraUtils.getLargestPictureSize(this, parameters);
    }

    @Override
    public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        return CameraUtils.getBestAspectPreviewSize(displayOrientation, width, height, parameters);
    }

    @Override
    public RecordingHint getRecordingHint() {
        return RecordingHint.ANY;
    }

    @Override
    public Camera.ShutterCallback getShutterCallback() {
        return null;
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e(TAG, "Camera access failed: " + reason);
    }

    @Override
    public void onAutoFocus(boolean success, Camera camera) {
    }

    @Override
    public void saveImage(PictureTransaction xact, Bitmap bitmap) {
    }

    /** Writes the JPEG to getPhotoPath(), then has the media scanner read it if scanSavedImage(). */
    @Override
    public void saveImage(PictureTransaction xact, byte[] image) {
        File photo = getPhotoPath();
        try (FileOutputStream out = new FileOutputStream(photo)) {
            out.write(image);
        } catch (IOException e) {
            Log.e(TAG, "Exception in saveImage()", e);
            return;
        }
        if (scanSavedImage()) {
            MediaScannerConnection.scanFile(ctxt, new String[] {photo.getPath()}, new String[] {"image/jpeg"}, null);
        }
    }

    @Override
    public boolean useSingleShotMode() {
        return false;
    }

    @Override
    public boolean useFullBleedPreview() {
        return false;
    }

    @Override
    public boolean mirrorFFC() {
        return false;
    }

    protected boolean useFrontFacingCamera() {
        return false;
    }

    /** A time-stamped JPEG in the shared pictures folder of the camera (DCIM). */
    protected File getPhotoPath() {
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
        dir.mkdirs();
        return new File(dir, "Photo_" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".jpg");
    }

    protected boolean scanSavedImage() {
        return true;
    }
}
