/*
 * Receives the media scan of a video the camera just recorded and, when the scan yields a
 * media-store uri, passes it to ActivityCreateProject.startVideoProcessing; a null uri starts
 * nothing.
 */
package tv.bellalia;

import android.media.MediaScannerConnection;
import android.net.Uri;

class CapturedVideoScanClient implements MediaScannerConnection.MediaScannerConnectionClient {
	final ActivityCreateProject activity;

	CapturedVideoScanClient(ActivityCreateProject activity) {
		this.activity = activity;
	}

	public void onScanCompleted(String path, Uri uri) {
		if (uri != null) {
			this.activity.startVideoProcessing(uri);
		}
	}

	public void onMediaScannerConnected() {
	}
}
