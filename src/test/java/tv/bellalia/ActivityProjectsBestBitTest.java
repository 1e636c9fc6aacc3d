/*
 * Drives the path from gallery to slideshow under Robolectric. ffmpeg writes a one-frame photo and
 * a one-second clip into the cache, the shadow media retriever is given the clip's size, length
 * and one frame, and a test content provider lists both files. Both grid items in the gallery
 * activity are tapped, and its next button starts the slideshow editor. The test then checks that
 * the editor's grid, its imageFiles list, order.txt and its videos map agree. The clip must appear
 * as a frame image that still records the source path.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Photos and videos from the gallery into a slideshow project, in BestBit (run with
 * -Dapp.id=com.animatives.bestbit, as the README says).
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityProjectsBestBitTest {
    @Test
    public void aPhotoAndAVideoFromTheGalleryBecomeASlideshowProject() throws Exception {
        Global app = (Global) RuntimeEnvironment.getApplication();
        File photo = new File(app.getCacheDir(), "photo.jpg"), clip = new File(app.getCacheDir(), "clip.mp4");
        Host.ffmpeg("-f", "lavfi", "-i", "color=c=green:size=320x240", "-frames:v", "1", photo.getPath());
        Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=10", "-t", "1", "-pix_fmt", "yuv420p", clip.getPath());
        // what the system's media retriever finds in the clip
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "1000");
        // The frame at 500000 microseconds, half of the 1000 ms duration, is the decoded 320x240
        // photo, so the clip's frame image in the project is 320 wide, as the outWidth assertion
        // below checks.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 500000, BitmapFactory.decodeFile(photo.getPath()));
        Robolectric.setupContentProvider(ActivityMainTest.Media.class, "media");
        // The provider's path list is static and shared with other tests, so it is emptied before
        // being filled; listing the clip first puts it at grid position 0.
        ActivityMainTest.Media.paths.clear();
        ActivityMainTest.Media.paths.addAll(Arrays.asList(clip.getPath(), photo.getPath())); // newest first

        ActivitySelectPhotos gallery = Robolectric.buildActivity(ActivitySelectPhotos.class).setup().get();
        Host.idleUntil(() -> gallery.photos != null);
        // Position 0 holds the clip, so only its row shows the video mask.
        assertEquals(View.VISIBLE, gallery.gridview.getChildAt(0).findViewById(R.id.video_mask).getVisibility());
        // Taps positions 0 and 1 in turn; the editor then holds the photo first and the clip
        // second, as the assertions below expect.
        for (int i = 0; i < 2; i++)
            gallery.gridview.performItemClick(gallery.gridview.getChildAt(i), i, i);
        gallery.findViewById(R.id.next_button).performClick();
        Intent next = shadowOf(gallery).getNextStartedActivity();
        assertEquals(ActivityMainSlideshow.class.getName(), next.getComponent().getClassName());
        ActivityMainSlideshow a = Robolectric.buildActivity(ActivityMainSlideshow.class, next).setup().get();
        // The editor fills its project after setup returns, so the checks below wait until
        // numSelected reaches 2.
        Host.idleUntil(() -> a.numSelected == 2);

        assertEquals(2, a.adapterGrid.getCount());
        assertEquals(a.imageFiles, ((ActivityMainSlideshow.ImageGridDynamicAdapter) a.adapterGrid).getItems());
        // order.txt lists the project's file names one per line, in the same order as imageFiles.
        assertEquals(Arrays.asList(a.imageFiles.get(0).getName(), a.imageFiles.get(1).getName()),
                java.nio.file.Files.readAllLines(new File(app.tempProjectFolder, "order.txt").toPath()));
        assertEquals(true, a.imageFiles.get(0).getName().endsWith("-photo.jpg"));
        // The second entry is the clip's frame image, and the videos map, keyed by that file name,
        // still points at the original clip path.
        assertEquals(clip.getPath(), a.videos.get(a.imageFiles.get(1).getName()).path);
        assertEquals(320, UtilsBellaLia.getImageProperties(a.imageFiles.get(1)).outWidth);
        // Runs pending main-looper work so the editor's grid has bound row 1 before its mask is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, a.gridview.getChildAt(1).findViewById(R.id.video_mask).getVisibility());
    }
}
