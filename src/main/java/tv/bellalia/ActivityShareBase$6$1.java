/*
 * When a media scan finishes, marks the activity reached through the enclosing object as saved and
 * replaces its share URI with the URI the scan reports.
 */
package tv.bellalia;

import android.media.MediaScannerConnection;
import android.net.Uri;

class ActivityShareBase$6$1 implements MediaScannerConnection.MediaScannerConnectionClient {
    final ActivityShareBase$6 outer;

    ActivityShareBase$6$1(ActivityShareBase$6 outer) {
        this.outer = outer;
    }

    public void onMediaScannerConnected() {
    }

    public void onScanCompleted(String path, Uri uri) {
        outer.activity.hasSave = true;
        outer.activity.shareVideoUri = uri;
    }
}
