// Stand-in for CommonsWare cwac-camera's CameraFragment (not served; a camera is a device): a
// platform Fragment whose view is a CameraView bound to the host that setCameraHost gave; it
// opens the camera on resume and releases it on pause.
package com.commonsware.cwac.camera;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class CameraFragment extends Fragment {
    protected CameraView cameraView;
    private CameraHost host;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        cameraView = new CameraView(getActivity());
        cameraView.setHost(host);
        return cameraView;
    }

    @Override
    public void onResume() {
        super.onResume();
        cameraView.onResume();
    }

    @Override
    public void onPause() {
        cameraView.onPause();
        super.onPause();
    }

    public void setCameraHost(CameraHost host) {
        this.host = host;
    }

    public CameraHost getCameraHost() {
        return host;
    }

    public void takePicture(PictureTransaction xact) {
        cameraView.takePicture(xact);
    }

    public void autoFocus() {
        cameraView.autoFocus();
    }

    public ZoomTransaction zoomTo(int level) {
        return cameraView.zoomTo(level);
    }

    public void lockToLandscape(boolean enable) {
        cameraView.lockToLandscape(enable);
    }
}
