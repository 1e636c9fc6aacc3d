/*
 * Robolectric tests of ActivityMainSlideshow, run with native graphics and a tall screen so that
 * all grid cells are laid out. setUp renders the media with ffmpeg through Host, registers the
 * clip's metadata with the shadow media retriever, and starts the editor with all four paths. It
 * then waits until the editor has all four items. Helpers turn touches, taps, trim drags and
 * dialog confirmations into looper-idled actions and read the editor's item names and the saved
 * order.txt. Each test then checks files, captions, video settings or exported output.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowVideoView;

import tv.bellalia.model.VideoSelection;

/**
 * The slideshow editor of BestBit (run with -Dapp.id=com.animatives.bestbit, as the README says):
 * three pictures (red, green, blue, 320x240) and a 4 s clip from the gallery, as
 * ActivitySelectPhotos starts it (ActivityProjectsBestBitTest follows the way there).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class ActivityMainSlideshowBestBitTest {
    Global app;
    /**
     * Kept so a test can drive the activity's lifecycle, such as pause and resume, after setUp.
     */
    ActivityController<ActivityMainSlideshow> editor;
    ActivityMainSlideshow a;
    /**
     * Tests compare the video player's URI with this file and delete it to make the clip
     * unavailable.
     */
    File clip;

    @Before
    public void setUp() throws Exception {
        app = (Global) RuntimeEnvironment.getApplication();
        UtilsBellaLia.setPreference(app, "hasPopupDialogNewFeaturePaintPhoto", true); // seen before
        ArrayList<String> paths = new ArrayList<>();
        for (String c : new String[]{"red", "green", "blue"}) {
            File f = new File(app.getCacheDir(), c + ".jpg");
            // Each call writes a one-frame solid image in the named colour; the paths keep red,
            // green, blue order, which names() reports.
            Host.ffmpeg("-f", "lavfi", "-i", "color=c=" + c + ":size=320x240", "-frames:v", "1", f.getPath());
            paths.add(f.getPath());
        }
        clip = new File(app.getCacheDir(), "clip.mp4");
        // A 4-second, 25 fps test pattern; the shadow retriever only returns data registered for a
        // path, so the size and duration are registered below.
        Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=320x240:rate=25", "-t", "4", "-pix_fmt", "yuv420p", clip.getPath());
        // what the system's media retriever finds in the clip
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "320");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "240");
        ShadowMediaMetadataRetriever.addMetadata(clip.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "4000");
        // Any frame requested at 2,000,000 µs (2 s) comes back as the blue picture's bitmap.
        ShadowMediaMetadataRetriever.addFrame(clip.getPath(), 2000000, BitmapFactory.decodeFile(paths.get(2)));
        paths.add(clip.getPath());
        // The clip goes last, so the editor's fourth item is the clip.
        editor = Robolectric.buildActivity(ActivityMainSlideshow.class,
                new Intent(app, ActivityMainSlideshow.class).putStringArrayListExtra("social-image", paths)).setup();
        a = editor.get();
        // The items are prepared asynchronously, so the tests begin only once numSelected reaches
        // 4.
        Host.idleUntil(() -> a.numSelected == 4);
    }

    /** A finger on the view v at x, y (in v), then the looper runs. */
    static void touch(View v, int action, float x, float y) {
        // Down time and event time are both now, with no meta state; the event is recycled after
        // dispatch, and idling the looper lets posted handlers run.
        long t = SystemClock.uptimeMillis();
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
        shadowOf(Looper.getMainLooper()).idle();
    }

    void touchCell(int action, int position) {
        // getChildAt counts visible children only; it matches positions here because all cells are
        // on screen, as the first test asserts.
        View cell = a.gridview.getChildAt(position);
        // Cell left and top are relative to the grid, so this is the cell's centre in the grid's
        // own coordinates.
        touch(a.gridview, action, cell.getLeft() + cell.getWidth() / 2f, cell.getTop() + cell.getHeight() / 2f);
    }

    void tap(int position) {
        // The position is passed as both position and id.
        a.gridview.performItemClick(a.gridview.getChildAt(position), position, position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The names of the items as the editor has them, without their random prefixes. */
    String names() {
        // The regex keeps the trailing lowercase name, with an optional -left and .mp4 before
        // .jpg; for example 8312red-left.jpg gives red-left.jpg and 8312clip.mp4.jpg gives
        // clip.mp4.jpg.
        String s = "";
        for (File f : a.imageFiles)
            s += f.getName().replaceFirst("^.*?([a-z]+(-left)?\\.(mp4\\.)?jpg)$", "$1") + " ";
        return s.trim();
    }

    /** Opens the selected clip in the trimmer and moves its start to this part of the bar. */
    int trim(float part) {
        // The shadow video view plays nothing, so the test sets a 4000 ms duration and fires the
        // prepared listener itself, after which the end label is expected to read 0:04.0.
        a.trim_video_button.performClick();
        ShadowVideoView player = shadowOf(a.videoview);
        assertEquals("file://" + clip.getPath(), player.getVideoURIString());
        player.setDuration(4000);
        player.getOnPreparedListener().onPrepared(new MediaPlayer()); // the clip is loaded
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0:04.0", a.trimvideo_end_text.getText().toString());
        View bar = a.trimVideoSeekBar;
        // Drags from the left end to the given fraction of the bar's width, at mid-height; for
        // example 0.25 of a 4000 ms clip lands near 1000 ms.
        touch(bar, MotionEvent.ACTION_DOWN, 0, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_MOVE, bar.getWidth() * part, bar.getHeight() / 2f);
        touch(bar, MotionEvent.ACTION_UP, bar.getWidth() * part, bar.getHeight() / 2f);
        // The start the editor recorded, in milliseconds.
        return a.trimStart;
    }

    /**
     * Confirms an alert dialog through its positive button, then idles the looper so the confirmed
     * action's posted work finishes.
     */
    static void yes(Dialog d) {
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> order() throws Exception {
        // One item file name per line, in the order compared against imageFiles.
        return Files.readAllLines(new File(app.tempProjectFolder, "order.txt").toPath());
    }

    @Test
    public void photosOpenInOrderAndADraggedOneKeepsItsNewPlace() throws Exception {
        assertEquals("red.jpg green.jpg blue.jpg clip.mp4.jpg", names());
        // The adapter is expected to hold items equal to the editor's imageFiles list.
        assertEquals(a.imageFiles, ((ActivityMainSlideshow.ImageGridDynamicAdapter) a.adapterGrid).getItems());
        assertEquals(4, a.gridview.getChildCount());

        touchCell(MotionEvent.ACTION_DOWN, 0); // held: a long press picks the red one up
        // Advances the clock a second with the finger still down, so the long press fires and the
        // drag can start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Passing over cells 1 and 2 and lifting on 2 drops red at position 2, shifting green and
        // blue left.
        touchCell(MotionEvent.ACTION_MOVE, 1);
        touchCell(MotionEvent.ACTION_MOVE, 2);
        touchCell(MotionEvent.ACTION_UP, 2);
        Host.shot(a, "slideshow-dragged");

        assertEquals("green.jpg blue.jpg red.jpg clip.mp4.jpg", names());
        // The new order is expected in order.txt straight away, one line per item.
        List<String> order = order();
        for (int i = 0; i < 4; i++)
            assertEquals(a.imageFiles.get(i).getName(), order.get(i));
        a.readOrder(); // as the project is read again
        assertEquals("green.jpg blue.jpg red.jpg clip.mp4.jpg", names());
        assertNull(ShadowDialog.getLatestDialog()); // a drag opens no frame dialog
    }

    @Test
    public void rotateCaptionDuplicateDeleteAPhotoTrimAndSpeedUpTheClip() throws Exception {
        File red = a.imageFiles.get(0);
        // Rotating the selected red picture replaces its file with a -left one and deletes the old
        // file; a width of 240 shows the 320x240 picture turned on its side.
        tap(0);
        a.rotate_photo_button.performClick();
        assertEquals("red-left.jpg green.jpg blue.jpg clip.mp4.jpg", names());
        assertFalse(red.exists());
        assertEquals(240, UtilsBellaLia.getImageProperties(a.imageFiles.get(0)).outWidth);

        tap(1);
        // The caption dialog's custom view holds the EditText as its first child; captions are
        // saved keyed by the item's file name.
        a.set_text_button.performClick();
        AlertDialog text = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) text.findViewById(android.R.id.custom)).getChildAt(0)).setText("Hello");
        yes(text);
        String green = a.imageFiles.get(1).getName();
        assertEquals("Hello", ActivityMain.readText(app).get(green));

        a.duplicate_photo_button.performClick(); // the green one, with its caption, after it
        shadowOf(Looper.getMainLooper()).idle();
        // The copy is expected right after the original, with the same caption under its own file
        // name and the caption marker shown on its cell.
        assertEquals("red-left.jpg green.jpg green.jpg blue.jpg clip.mp4.jpg", names());
        assertEquals("Hello", ActivityMain.readText(app).get(a.imageFiles.get(2).getName()));
        assertEquals(View.VISIBLE, a.gridview.getChildAt(2).findViewById(R.id.text_on_photo).getVisibility());

        tap(1); // unselect
        // Blue, now at position 3, is deleted after confirmation; its file is gone and order.txt
        // keeps the four remaining items.
        tap(3);
        File blue = a.imageFiles.get(3);
        a.delete_photo_button.performClick();
        yes(ShadowDialog.getLatestDialog());
        assertFalse(blue.exists());
        assertEquals("red-left.jpg green.jpg green.jpg clip.mp4.jpg", names());
        assertEquals(4, order().size());

        tap(3);
        // The clip is a video, so rotation is expected to be off for it.
        assertFalse(a.rotate_photo_button.isEnabled());
        int start = trim(0.25f);
        Host.shot(a, "slideshow-trim");
        // A quarter of the bar is expected near 1000 ms, and the start label shows the same value
        // through milliseconds2TimeString.
        assertTrue(start > 500 && start < 1500);
        assertEquals(UtilsBellaLia.milliseconds2TimeString(start), a.trimvideo_start_text.getText().toString());
        Host.withText(a.getWindow().getDecorView(), a.getString(R.string.done)).performClick();
        assertEquals(View.GONE, a.trimvideoContainer.getVisibility());

        a.change_video_speed_button.performClick();
        Dialog speed = ShadowDialog.getLatestDialog();
        ((SeekBar) speed.findViewById(R.id.set_speed)).setProgress(100);
        assertEquals("4x", ((TextView) speed.findViewById(R.id.set_speed_text)).getText().toString());
        speed.findViewById(R.id.button_set_speed).performClick();
        VideoSelection saved = ActivityMain.readVideos(app).get(a.imageFiles.get(3).getName());
        assertEquals(start, saved.trimStart);
        assertEquals(4000, saved.trimEnd);
        assertEquals("4x", saved.speed);
    }

    @Test
    public void exportsWithAFreeStyleAndOffersTheUpgradeForPaidOnes() throws Exception {
        Host.withText(a.getWindow().getDecorView(), a.getString(R.string.create_video)).performClick();
        Dialog d = ShadowDialog.getLatestDialog();
        // The create-video dialog shows the slideshow style buttons and hides the GIF option.
        assertEquals(View.VISIBLE, d.findViewById(R.id.slideshow_buttons).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.button_startCreateGIF).getVisibility());

        // A Pro style opens the upgrade dialog and a Style Pack 2 style opens its purchase alert;
        // neither starts the export task.
        d.findViewById(R.id.button_startCreateSlideshowSlidyRandom).performClick(); // Pro
        assertTrue(ShadowDialog.getLatestDialog().findViewById(R.id.purchase_pro_button).isShown());
        d.findViewById(R.id.button_startCreateSlideshowDarky).performClick(); // Style Pack 2
        AlertDialog pack = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(a.getString(R.string.dialog_purchase_bestbit_style2_title), shadowOf(pack).getTitle().toString());
        assertNull(a.taskCombineFramesToMovie);

        // as the editor leaves them: a caption on the green picture, the clip from 1 s to 3 s at
        // twice its speed
        a.texts.put(a.imageFiles.get(1).getName(), "Hello");
        // The caption and the clip settings are set directly on the editor's maps and saved,
        // without going through the editing views.
        a.saveText();
        a.videos.get(a.imageFiles.get(3).getName()).setTrim(1000, 3000);
        a.videos.get(a.imageFiles.get(3).getName()).speed = "2x";
        a.saveVideos();
        // The free Zoomy style runs the export; the test waits until it has started the audio and
        // music screen.
        d.findViewById(R.id.button_startCreateSlideshowZoomy).performClick();
        Host.idleUntil(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(ActivityAudioAndMusic.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        // the red picture 2 s, the two others 1 s each (their first second is the transition
        // into them), then the clip's 1 s
        File mp4 = new File(app.tempProjectFolder, "temp.mp4");
        // The first ffprobe line is expected to show one h264 stream at 480x360, and the file is
        // expected to last 5 s within 0.1 s.
        assertEquals("h264,480,360", Host.ffprobe(mp4.getPath(), "stream=codec_name,width,height").split("\n")[0]);
        assertEquals(5.0, Double.parseDouble(Host.ffprobe(mp4.getPath(), "format=duration")), 0.1);
        File png = new File(app.getCacheDir(), "frame.png");
        // Frames are taken at 0.5 s, during red, and at 2.2 s, during green. Only the later one
        // should give more than 50 from TaskCombineFramesToMovieTest.bright with these arguments.
        for (double t : new double[]{0.5, 2.2}) { // the caption shows with the green picture
            Host.ffmpeg("-ss", "" + t, "-i", mp4.getPath(), "-frames:v", "1", png.getPath());
            int text = TaskCombineFramesToMovieTest.bright(BitmapFactory.decodeFile(png.getPath()), 150, 0, 0.75, 0.5, 1);
            assertEquals(t > 1, text > 50);
        }
    }

    @Test
    public void aClipWhoseFileIsGoneCanOnlyBeDeletedAndASecondTapUnselects() throws Exception {
        tap(2);
        // Selecting the blue picture at position 2 enables rotation but not the video-only trim
        // and speed buttons.
        assertTrue(a.rotate_photo_button.isEnabled());
        assertFalse(a.trim_video_button.isEnabled() || a.change_video_speed_button.isEnabled());

        clip.delete();
        // With its file deleted, tapping the clip shows the not-available toast and leaves only
        // delete enabled; blue's selected mask is hidden, so the selection has moved off it.
        tap(3);
        assertEquals(a.getString(R.string.video_is_not_available), Host.toast());
        assertTrue(a.delete_photo_button.isEnabled());
        for (View b : new View[]{a.duplicate_photo_button, a.rotate_photo_button, a.set_text_button,
                a.trim_video_button, a.change_video_speed_button})
            assertFalse(b.isEnabled());
        assertEquals(View.GONE, a.gridview.getChildAt(2).findViewById(R.id.selected_mask).getVisibility());
        // A second tap unselects the clip, so delete turns off too.
        tap(3);
        assertFalse(a.delete_photo_button.isEnabled());
    }

    @Test
    public void aTrimLeftWithBackAndASpeedCancelledStayUnsavedAlsoWhenTheEditorIsResumed() throws Exception {
        tap(3);
        int start = trim(0.25f);
        Host.withText(a.getWindow().getDecorView(), a.getString(R.string.done)).performClick();
        // The first trim is kept with done; the second is dragged back to 0 and then left with
        // back, which closes the trimmer.
        trim(0);
        a.onBackPressed();
        assertEquals(View.GONE, a.trimvideoContainer.getVisibility());
        // The speed is set to the bottom of the bar and then cancelled.
        a.change_video_speed_button.performClick();
        ((SeekBar) ShadowDialog.getLatestDialog().findViewById(R.id.set_speed)).setProgress(0);
        ShadowDialog.getLatestDialog().findViewById(R.id.button_set_speed_cancel).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        editor.pause().resume(); // the home button, then back to the editor

        a.change_video_speed_button.performClick();
        Dialog speed = ShadowDialog.getLatestDialog();
        // After resume the speed still reads 1x, and confirming saves the first trim's start, so
        // neither the backed-out trim nor the cancelled speed was kept.
        assertEquals("1x", ((TextView) speed.findViewById(R.id.set_speed_text)).getText().toString());
        speed.findViewById(R.id.button_set_speed).performClick();
        VideoSelection saved = ActivityMain.readVideos(app).get(a.imageFiles.get(3).getName());
        assertEquals(start, saved.trimStart);
        assertEquals("1x", saved.speed);
    }
}
