package tv.bellalia.gallezo;

import java.io.File;

/**
 * Told on the UI thread when a downloaded project has been unpacked into its folder; a failed
 * download tells a null folder.
 */
public interface ProjectDownloadListener {
    void onProjectDownloaded(File folder);
}
