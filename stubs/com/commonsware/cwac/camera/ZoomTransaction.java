// Stand-in for CommonsWare cwac-camera's ZoomTransaction (not served; a camera is a device): sets
// the camera's zoom level, then runs the completion.
package com.commonsware.cwac.camera;

import android.hardware.Camera;

public class ZoomTransaction {
    private final Camera camera;
    private final int level;
    private Runnable onComplete;

    ZoomTransaction(Camera camera, int level) {
        this.camera = camera;
        this.level = level;
    }

    public ZoomTransaction onComplete(Runnable onComplete) {
        this.onComplete = onComplete;
        return this;
    }

    public void go() {
        Camera.Parameters params = camera.getParameters();
        params.setZoom(level);
        camera.setParameters(params);
        if (onComplete != null) {
            onComplete.run();
        }
    }
}
