// Stand-in for CommonsWare cwac-camera's CameraHost (not served; a camera is a device): what a
// CameraView asks and tells the app, in the order that CameraView gives.
package com.commonsware.cwac.camera;

import android.graphics.Bitmap;
import android.hardware.Camera;

public interface CameraHost extends Camera.AutoFocusCallback {
    enum RecordingHint {
        STILL_ONLY
    }

    enum FailureReason {
        NO_CAMERAS_REPORTED, UNKNOWN
    }

    Camera.Parameters adjustPictureParameters(PictureTransaction xact, Camera.Parameters parameters);

    Camera.Parameters adjustPreviewParameters(Camera.Parameters parameters);

    void autoFocusAvailable();

    void autoFocusUnavailable();

    int getCameraId();

    Camera.Size getPictureSize(PictureTransaction xact, Camera.Parameters parameters);

    Camera.Size getPreviewSize(int displayOrientation, int width, int height, Camera.Parameters parameters);

    RecordingHint getRecordingHint();

    Camera.ShutterCallback getShutterCallback();

    void onCameraFail(FailureReason reason);

    void saveImage(PictureTransaction xact, Bitmap bitmap);

    void saveImage(PictureTransaction xact, byte[] image);

    boolean useSingleShotMode();

    boolean useFullBleedPreview();
}
