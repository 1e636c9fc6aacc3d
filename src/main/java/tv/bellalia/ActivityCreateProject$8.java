package tv.bellalia;

import android.media.MediaScannerConnection;
import android.net.Uri;

class ActivityCreateProject$8 implements MediaScannerConnection.MediaScannerConnectionClient {
	final ActivityCreateProject this$0;

	ActivityCreateProject$8(ActivityCreateProject this$0) {
		this.this$0 = this$0;
	}

	/**
	 * Processing starts only when the scan returned a URI; a null result is dropped without
	 * notice.
	 */
	public void onScanCompleted(String path, Uri uri) {
		if (uri != null) {
			this.this$0.startVideoProcessing(uri);
		}
	}

	public void onMediaScannerConnected() {
	}
}
