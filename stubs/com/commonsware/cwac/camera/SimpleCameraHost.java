// Stand-in for CommonsWare cwac-camera's SimpleCameraHost (not served; a camera is a device): the
// CameraHost whose defaults the app's hosts extend (only the defaults that they use are here). It
// picks the first camera facing the asked way and the preview size shaped most like the view, and
// writes JPEG bytes to getPhotoPath().
package com.commonsware.cwac.camera;

import android.content.Context;
import android.hardware.Camera;
import android.media.MediaScannerConnection;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public abstract class SimpleCameraHost implements CameraHost {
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
    public Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters) {
        return CameraUtils.getBestAspectPreviewSize(displayOrientation, width, height, parameters);
    }

    @Override
    public void onCameraFail(FailureReason reason) {
        Log.e(TAG, "Camera access failed: " + reason);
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

    public boolean mirrorFFC() {
        return false;
    }

    protected abstract boolean useFrontFacingCamera();

    protected abstract File getPhotoPath();

    protected abstract boolean scanSavedImage();
}
