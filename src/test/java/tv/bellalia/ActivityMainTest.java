/*
 * Robolectric tests drive the frame editor activity through its real widgets and dialogs, on media
 * files that ffmpeg makes once per class in a temporary folder. Each test opens the activity
 * through open with a video or project-folder extra. It waits for background work by idling the
 * main looper or by polling with Host.idleUntil. It then acts through the helpers tap, action,
 * click and answer, and checks the activity's fields, the project folder's files and its order.txt
 * and select.txt lists. setUp resets the static state that one test could otherwise leave for the
 * next.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaScannerConnection;

/**
 * The frame editor, from a video (picked, or a file that the camera made) or a project folder, on
 * clips and pictures made with ffmpeg.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "h1200dp")
public class ActivityMainTest {
    /**
     * Static because a class rule must be; the folder lives for the whole class, so the media made
     * in makeMedia is shared by every test and removed after the last one.
     */
    @ClassRule
    public static TemporaryFolder tmp = new TemporaryFolder();
    /**
     * clip640 is 2 s at 640x360, clip320 is 3 s at 320x240, longClip is 90 s at 320x240, notVideo
     * is a text file with a video name, and red and blue are 200x150 pictures.
     */
    static File clip640, clip320, longClip, notVideo, red, blue;

    /** The media store as the pickers query it: row i is the file Media.paths[i]. */
    public static class Media extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates and the test read the same
         * list; setUp clears it, since a static list would otherwise outlast each test.
         */
        static List<String> paths = new ArrayList<>();

        /**
         * If the URI's last segment is a number, only the row with that index matches; otherwise
         * every row does. For example, .../video/media/0 returns just paths[0], while a URI ending
         * in a word returns them all. The _id is the index, and datetaken falls by one millisecond
         * per row, so row 0 is the newest. Projection, selection and order are ignored.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[]{"_data", "_id", "datetaken"});
            for (int i = 0; i < paths.size(); i++)
                if (!uri.getLastPathSegment().matches("\\d+") || uri.getLastPathSegment().equals("" + i))
                    c.addRow(new Object[]{paths.get(i), i, System.currentTimeMillis() - i});
            return c;
        }

        /**
         * The remaining members fill in ContentProvider's abstract methods and change nothing.
         */
        public boolean onCreate() { return true; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    /**
     * Encodes a yuv420p test-pattern clip at 25 frames a second, so a clip has 25 × seconds
     * frames; longClip, for example, has 25 × 90 = 2250.
     */
    static File clip(String name, String size, int seconds) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Host.ffmpeg("-f", "lavfi", "-i", "testsrc=size=" + size + ":rate=25", "-t", "" + seconds,
                "-pix_fmt", "yuv420p", "-preset", "ultrafast", f.getPath());
        return f;
    }

    /**
     * One frame of a flat colour; ffmpeg picks the format from the extension, so red.jpg is a JPEG
     * and blue.png is a PNG.
     */
    static File picture(String name, String colour) throws Exception {
        File f = new File(tmp.getRoot(), name);
        Host.ffmpeg("-f", "lavfi", "-i", "color=c=" + colour + ":size=200x150", "-frames:v", "1", f.getPath());
        return f;
    }

    @BeforeClass
    public static void makeMedia() throws Exception {
        clip640 = clip("clip640.mp4", "640x360", 2);
        clip320 = clip("clip320.mp4", "320x240", 3);
        longClip = clip("long.mp4", "320x240", 90);
        // Content that is plain text under a video name, for the extraction that must end with no
        // frames.
        notVideo = tmp.newFile("notes.mp4");
        new FileWriter(notVideo).append("not a video").close();
        red = picture("red.jpg", "red");
        blue = picture("blue.png", "blue");
    }

    Global app;
    ActivityController<ActivityMain> controller;
    ActivityMain a;

    @Before
    public void setUp() {
        app = (Global) RuntimeEnvironment.getApplication();
        // The field is static, so it is set again before every test; a value left by an earlier
        // test would otherwise carry into this one.
        Global.framerate_extract = "2";
        // the one-time "new feature" note has been read
        UtilsBellaLia.setPreference(app, "hasPopupDialogNewFeaturePaintPhoto", true);
        Media.paths.clear();
    }

    static void idle() {
        // Runs every task already due on the main looper, such as the dialogs and adapter updates
        // the activity posts; the clock does not move, so delayed tasks keep waiting.
        shadowOf(Looper.getMainLooper()).idle();
    }

    ActivityMain open(String extra, Uri uri) {
        // setup() takes the activity through create, start, resume and visible; the extra key
        // decides whether the URI is a video to extract ("uri") or a project folder to reopen
        // ("previous_project_uri").
        controller = Robolectric.buildActivity(ActivityMain.class,
                new Intent(app, ActivityMain.class).putExtra(extra, uri)).setup();
        a = controller.get();
        idle();
        return a;
    }

    /** Opens the video and starts its extraction as the dialog is set. */
    void extract(Uri video, int speed) {
        open("uri", video);
        Dialog d = ShadowDialog.getLatestDialog();
        // A negative speed keeps the seek bar at its default.
        if (speed >= 0)
            ((SeekBar) d.findViewById(R.id.extract_speed)).setProgress(speed);
        d.findViewById(R.id.button_startExtraction).performClick();
    }

    /** A project folder of 6 frames (320x240) from the small clip, opened as the project list does. */
    File project() throws Exception {
        File folder = new File(app.getExternalFilesDir(null), "p[1234 x 360][2]");
        folder.mkdirs();
        // clip320 lasts 3 s, so fps=2 gives six files, f01.jpg to f06.jpg.
        Host.ffmpeg("-i", clip320.getPath(), "-vf", "fps=2", folder + "/f%02d.jpg");
        reopen(folder);
        return folder;
    }

    void reopen(File folder) throws Exception {
        open("previous_project_uri", Uri.fromFile(folder));
        // imageFiles stays null until the activity has loaded the folder, so this waits out the
        // background load.
        Host.idleUntil(() -> a.imageFiles != null);
    }

    View cell(int position) {
        // Idles first so the grid has laid out its cells after the last change; getChildAt counts
        // laid-out children, so it matches the adapter position only while the grid shows its
        // first item at the top.
        idle();
        return a.gridview.getChildAt(position);
    }

    void tap(int position) {
        // The position also serves as the item id.
        a.gridview.performItemClick(cell(position), position, position);
    }

    /** Clicks the button showing this text, on the screen or in the dialog on top. */
    void click(View root, int text) {
        // Idles after the click so the dialog or change it causes is in place for the next step.
        Host.withText(root, a.getString(text)).performClick();
        idle();
    }

    View dialog() {
        return ShadowDialog.getLatestDialog().getWindow().getDecorView();
    }

    void action(int position, int text) {
        // Each cell's edit button opens that frame's action dialog; the action is then chosen by
        // its label.
        cell(position).findViewById(R.id.frame_edit).performClick();
        click(dialog(), text);
    }

    /**
     * which is one of DialogInterface.BUTTON_POSITIVE, BUTTON_NEGATIVE or BUTTON_NEUTRAL of the
     * latest alert dialog.
     */
    void answer(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        idle();
    }

    List<String> lines(File folder, String name) throws Exception {
        // Reads one of the project's lists, such as order.txt or select.txt, one file name per
        // line.
        return Files.readAllLines(new File(folder, name).toPath());
    }

    @Test
    public void extractsAPickedVideoAtTheChosenSizeAndRateAndReopensItWithoutExtracting() throws Exception {
        // Registers Media under the authority "media" so that the content URI below resolves to
        // it, with row 0 being clip640.
        Robolectric.setupContentProvider(Media.class, "media");
        Media.paths.add(clip640.getPath());
        open("uri", Uri.parse("content://media/external/video/media/0"));
        Dialog d = ShadowDialog.getLatestDialog();
        Spinner size = d.findViewById(R.id.size);
        // Without Pro this choice does not hold: the spinner falls back to 0 and a purchase offer
        // appears.
        size.setSelection(1);
        idle();
        // 480p is for Pro
        assertEquals(0, size.getSelectedItemPosition());
        assertNotNull(dialog().findViewById(R.id.purchase_pro_button));
        app.hasPro = true;
        size.setSelection(1);
        ((SeekBar) d.findViewById(R.id.extract_speed)).setProgress(40);
        idle();
        // Progress 40 shows "4 secs", and the 2 s clip then yields 8 frames.
        assertEquals("Extraction speed: 4 secs", ((TextView) d.findViewById(R.id.set_extract_speed_text)).getText());
        d.findViewById(R.id.button_startExtraction).performClick();
        Host.idleUntil(() -> a.imageFiles != null);

        // A picked video is extracted into a folder directly under tempFolder.
        File folder = app.tempProjectFolder;
        assertEquals(app.tempFolder, folder.getParentFile());
        assertEquals(8, a.adapterGrid.getCount()); // 2 seconds at 4 frames a second
        assertNotNull(cell(7));
        BitmapFactory.Options frame = UtilsBellaLia.getImageProperties(a.imageFiles.get(7));
        // The 640x360 source is scaled up to 854x480, keeping its 16:9 shape.
        assertEquals(854, frame.outWidth);
        assertEquals(480, frame.outHeight);
        assertEquals(View.GONE, a.loadingContainer.getVisibility());
        // Frame 2 is selected before the activity is destroyed, so the reopen below can check that
        // the selection was saved.
        tap(2);
        controller.pause().stop().destroy();

        open("previous_project_uri", Uri.fromFile(folder));
        Host.idleUntil(() -> a.imageFiles != null);
        // With no new extraction started, the frames and the selection come from the folder alone.
        assertNull(a.ffmpegExtract);
        assertEquals(8, a.imageFiles.size());
        assertEquals(1, a.numSelected);
        assertTrue(a.imageSelecteds.get(2));
    }

    @Test
    public void aFileThatIsNoVideoGivesAnEmptyProject() throws Exception {
        // Speed -1 leaves the dialog's default rate.
        extract(Uri.fromFile(notVideo), -1);
        Host.idleUntil(() -> a.imageFiles != null);
        assertEquals(0, a.adapterGrid.getCount());
        assertEquals(View.GONE, a.loadingContainer.getVisibility());
        // With no frames there is nothing to select, and the hint stays shown.
        assertEquals(View.VISIBLE, a.select_frame_hint.getVisibility());
    }

    @Test
    public void aVideoWhoseFolderWasLeftWithoutFramesIsExtractedAgain() throws Exception {
        Uri video = Uri.fromFile(clip320);
        open("uri", video);
        // an extraction of this video that stopped before its first frame
        File folder = new File(app.tempFolder, app.getVideoExtractProjectFolderName(video));
        folder.mkdirs();
        ShadowDialog.getLatestDialog().findViewById(R.id.button_startExtraction).performClick();
        Host.idleUntil(() -> a.imageFiles != null);
        assertEquals(folder, app.tempProjectFolder);
        assertTrue(a.imageFiles.size() > 0);
    }

    @Test
    public void stopEndsARunningExtractionAndKeepsTheFramesMade() throws Exception {
        extract(Uri.fromFile(longClip), 100); // 25 frames a second: 2250 frames
        // Waits until the progress text reports at least one frame, so the ffmpeg process is
        // running when stop is pressed.
        Host.idleUntil(() -> a.loadingText.getText().toString().matches("[1-9]\\d* frames extracted"));
        assertEquals(View.VISIBLE, a.loadingContainer.getVisibility());
        assertEquals(View.VISIBLE, a.loadingProgress.getVisibility());
        assertNotNull(a.ffmpegExtract.process);

        // Stopping clears the process and loads the frames already written, more than none and
        // fewer than the full 2250.
        a.loadingStop.performClick();
        Host.idleUntil(() -> a.imageFiles != null);
        assertNull(a.ffmpegExtract.process);
        assertTrue(a.imageFiles.size() > 0 && a.imageFiles.size() < 2250);
        assertEquals(a.imageFiles.size(), a.adapterGrid.getCount());
        assertEquals(View.GONE, a.loadingContainer.getVisibility());
    }

    @Test
    public void selectsFramesCountsThemPlaysThemAndSetsTheSpeed() throws Exception {
        project();
        // Selecting frames 1 and 3 puts both in the pager, which shows its place as "1/2"; tapping
        // frame 1 again deselects it.
        tap(1);
        tap(3);
        assertEquals(View.VISIBLE, cell(1).findViewById(R.id.selected_mask).getVisibility());
        assertEquals(2, a.adapterPager.getCount());
        idle();
        assertNotNull(Host.withText(a.pager, "1/2"));
        assertEquals(View.GONE, a.select_frame_hint.getVisibility());
        tap(1);
        assertEquals(1, a.numSelected);

        click(a.getWindow().getDecorView(), R.string.select_frames);
        // Every-2nd marks positions 0, 2 and 4 of the six and replaces the earlier selection.
        click(dialog(), R.string.select_every_2nd);
        assertEquals(Arrays.asList(true, false, true, false, true, false), a.imageSelecteds);
        click(a.getWindow().getDecorView(), R.string.select_frames);
        click(dialog(), R.string.select_all);
        assertEquals(6, a.numSelected);

        click(a.getWindow().getDecorView(), R.string.speed);
        // Progress 30 gives one second a frame, stored in framerate_video as "1/1".
        Dialog speed = ShadowDialog.getLatestDialog();
        ((SeekBar) speed.findViewById(R.id.set_speed)).setProgress(30);
        assertEquals("Duration of each frame:\n1 sec", ((TextView) speed.findViewById(R.id.set_speed_text)).getText());
        assertEquals("Video length: about 7 secs", ((TextView) speed.findViewById(R.id.create_video_duration)).getText());
        assertEquals("1/1", app.framerate_video);
        speed.findViewById(R.id.button_set_speed).performClick();

        // At one second a frame, 2.1 seconds of clock move the preview from frame 0 to frame 2.
        a.findViewById(R.id.preview_play).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100)); // a second a frame
        assertEquals(2, a.pager.getCurrentItem());
        // The first-frame button goes back to 0 and ends the preview.
        click(a.getWindow().getDecorView(), R.string.first_frame);
        assertEquals(0, a.pager.getCurrentItem());
        assertFalse(a.isPreviewing);
    }

    /** The duration of each frame that the speed dialog shows at this place of its bar. */
    String speed(int progress) {
        // Applies the progress, then returns the text's second line, e.g. "1 sec" from "Duration
        // of each frame:\n1 sec".
        click(a.getWindow().getDecorView(), R.string.speed);
        Dialog d = ShadowDialog.getLatestDialog();
        ((SeekBar) d.findViewById(R.id.set_speed)).setProgress(progress);
        d.findViewById(R.id.button_set_speed).performClick();
        return ((TextView) d.findViewById(R.id.set_speed_text)).getText().toString().split("\n")[1];
    }

    @Test
    public void theShortestFrameForAFadeHoldsOnlyWhileTheFadingFrameIsSelected() throws Exception {
        project();
        a.selectAllAndSave();
        action(0, R.string.fade_out);
        // While frame 0 carries a fade and is selected, progress 30 gives the shortest duration,
        // "0.2 secs"; deselecting or deleting that frame brings back the "1 sec" that progress 30
        // gives otherwise.
        assertEquals("0.2 secs", speed(30));
        tap(0);
        assertEquals("1 sec", speed(30));
        tap(0);
        assertEquals("0.2 secs", speed(30));
        action(0, R.string.delete_image);
        assertEquals("1 sec", speed(30));
    }

    @Test
    public void frameActionsEditTheFilesTheirOrderAndSelection() throws Exception {
        File folder = project();
        a.selectAllAndSave();
        // A copy of the list as it was, so files can be checked by their first index after the
        // edits.
        List<File> f = new ArrayList<>(a.imageFiles);

        // Deleting removes the file from disk, from order.txt and from the selection, so six
        // become five.
        action(0, R.string.delete_image);
        assertFalse(f.get(0).exists());
        assertEquals(5, a.numSelected);
        assertEquals(5, lines(folder, "order.txt").size());

        // The frames are now f1 to f5; duplicating frame 0 inserts an unselected, byte-for-byte
        // copy right after it.
        action(0, R.string.duplicate_image);
        assertEquals(f.get(1), a.imageFiles.get(0));
        assertFalse(a.imageSelecteds.get(1));
        assertTrue(Arrays.equals(Files.readAllBytes(f.get(1).toPath()), Files.readAllBytes(a.imageFiles.get(1).toPath())));

        cell(0).findViewById(R.id.frame_edit).performClick();
        // Nothing has been cut yet, so paste-before is disabled.
        assertFalse(dialog().findViewById(R.id.paste_before).isEnabled());
        click(dialog(), R.string.cut_image);
        action(5, R.string.paste_after); // there is no frame after the last one
        assertEquals(a.getString(R.string.paste_fail), Host.toast());
        assertEquals(f.get(1), a.imageFiles.get(0));
        // Cutting f5 and pasting it before 0 gives f5, f1, copy, f2, f3, f4; cutting f5 again and
        // pasting it after position 1 gives f1, f5, copy, f2, f3, f4. Each selection moves with
        // its frame.
        action(5, R.string.cut_image);
        action(0, R.string.paste_before);
        action(0, R.string.cut_image);
        action(1, R.string.paste_after);
        assertEquals(Arrays.asList(f.get(1), f.get(5)), a.imageFiles.subList(0, 2));
        assertEquals(Arrays.asList(true, true, false, true, true, true), a.imageSelecteds);
        // select.txt lists the five selected frames.
        assertEquals(5, lines(folder, "select.txt").size());

        // Each rotation writes a new file and deletes the old one, turning 320x240 into 240x320,
        // and the folder still holds six images.
        action(0, R.string.rotate_left);
        action(1, R.string.rotate_right);
        for (int i = 0; i < 2; i++) {
            assertFalse(f.get(i == 0 ? 1 : 5).exists());
            assertEquals(240, UtilsBellaLia.getImageProperties(a.imageFiles.get(i)).outWidth);
            assertEquals(320, UtilsBellaLia.getImageProperties(a.imageFiles.get(i)).outHeight);
        }
        assertEquals(6, folder.list(UtilsBellaLia.filterImage).length);

        // Starting from zero lets the check below see the fade raise speedCurrent to the minimum a
        // transition needs.
        a.speedCurrent = 0;
        action(3, R.string.fade_out);
        // A fade renames the file, putting the transition between ^ marks.
        assertTrue(a.imageFiles.get(3).getName().endsWith("^Fade out^.jpg"));
        assertEquals(View.VISIBLE, cell(3).findViewById(R.id.frame_transition).getVisibility());
        assertEquals(a.getString(R.string.use_frame_transition_warning), Host.toast());
        assertEquals(UtilsBellaLia.getFrameTransitionMinProgress(), a.speedCurrent);
        // the renamed frame stays in the project, selected, when it is opened again
        List<File> frames = new ArrayList<>(a.imageFiles);
        controller.pause().stop().destroy();
        reopen(folder);
        assertEquals(frames, a.imageFiles);
        // Clearing the transition renames the file without the marks; the new name and the
        // selection survive another reopen.
        action(3, R.string.clear_transition);
        assertFalse(a.imageFiles.get(3).getName().contains("^"));
        assertTrue(a.imageFiles.get(3).exists());
        frames = new ArrayList<>(a.imageFiles);
        reopen(folder);
        assertEquals(frames, a.imageFiles);
        assertEquals(Arrays.asList(true, true, false, true, true, true), a.imageSelecteds);

        // Saved copies go to DCIM/Stop Motion and are passed to the media scanner.
        action(2, R.string.save_image_to_gallery);
        action(3, R.string.save_image_to_gallery);
        File[] saved = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                "Stop Motion").listFiles();
        assertEquals(2, saved.length);
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(saved[0].getPath()));
    }

    @Test
    public void removesSelectedOrUnselectedFramesAndReversesTheOrder() throws Exception {
        File folder = project();
        List<File> f = new ArrayList<>(a.imageFiles);
        // With frames 0 and 1 selected, a confirmed reverse moves f0 to the end; the selection
        // becomes the last two, and select.txt lists them in the new order, f1 before f0.
        tap(0);
        tap(1);
        click(a.getWindow().getDecorView(), R.string.reverse);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals(f.get(0), a.imageFiles.get(5));
        assertEquals(Arrays.asList(false, false, false, false, true, true), a.imageSelecteds);
        assertEquals(Arrays.asList(f.get(1).getName(), f.get(0).getName()), lines(folder, "select.txt"));

        click(a.getWindow().getDecorView(), R.string.remove);
        // This leaves f5, f4, f3 and f2.
        answer(DialogInterface.BUTTON_NEUTRAL); // remove selected
        assertEquals(4, a.imageFiles.size());
        assertFalse(f.get(0).exists() || f.get(1).exists());
        assertEquals(0, a.numSelected);
        assertEquals(4, lines(folder, "order.txt").size());

        // Tapping 0 selects f5, so removing the unselected leaves only f5; once it is deselected,
        // removing the unselected takes every frame, deletes the folder and finishes the activity.
        tap(0);
        click(a.getWindow().getDecorView(), R.string.remove);
        answer(DialogInterface.BUTTON_POSITIVE); // remove unselected
        assertEquals(Arrays.asList(f.get(5)), a.imageFiles);
        tap(0);
        click(a.getWindow().getDecorView(), R.string.remove);
        answer(DialogInterface.BUTTON_POSITIVE); // nothing is left
        assertFalse(folder.exists());
        assertTrue(a.isFinishing());
    }

    @Test
    public void addsPhotosFromTheGalleryForPro() throws Exception {
        File folder = project();
        // The two pictures become rows 0 and 1 of the media store that the gallery picker reads.
        Robolectric.setupContentProvider(Media.class, "media");
        Media.paths.addAll(Arrays.asList(red.getPath(), blue.getPath()));
        click(a.getWindow().getDecorView(), R.string.add_photos);
        click(dialog(), R.string.add_local_photos);
        // Without Pro no picker starts, and the purchase offer appears instead.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertNotNull(dialog().findViewById(R.id.purchase_pro_button));

        app.hasPro = true;
        click(a.getWindow().getDecorView(), R.string.add_photos);
        click(dialog(), R.string.add_local_photos);
        ShadowActivity.IntentForResult picker = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(ActivitySelectPhotos.class.getName(), picker.intent.getComponent().getClassName());
        ActivitySelectPhotos gallery = Robolectric.buildActivity(ActivitySelectPhotos.class, picker.intent).setup().get();
        Host.idleUntil(() -> gallery.photos != null);
        gallery.gridview.performItemClick(gallery.gridview.getChildAt(0), 0, 0);
        gallery.gridview.performItemClick(gallery.gridview.getChildAt(1), 1, 1);
        gallery.findViewById(R.id.next_button).performClick();
        // Hands the gallery's result back to the editor, as the system would when the picker
        // finishes.
        shadowOf(a).receiveResult(picker.intent, shadowOf(gallery).getResultCode(), shadowOf(gallery).getResultIntent());
        Host.idleUntil(() -> a.imageSelecteds.size() == 8);

        // The two photos are appended after the six frames and are the only ones selected, so the
        // pager holds just them; each is stored as a JPEG at its own 200-pixel width.
        assertEquals(Arrays.asList(false, false, false, false, false, false, true, true), a.imageSelecteds);
        assertEquals(2, a.adapterPager.getCount());
        assertTrue(a.imageFiles.get(6).getName().endsWith("-blue.jpg"));
        assertEquals(200, UtilsBellaLia.getImageProperties(a.imageFiles.get(6)).outWidth);
        assertEquals(8, lines(folder, "order.txt").size());

        // a picked file that is gone by the time it is copied adds no frame and no selection
        new TaskCopyPhotosToProject(a, true).execute(new ArrayList<>(Arrays.asList(red.getPath(), "/gone.jpg")));
        // Only red is copied, so both lists go from 8 to 9.
        Host.idleUntil(() -> a.imageSelecteds.size() > 8);
        assertEquals(9, a.imageFiles.size());
        assertEquals(9, a.imageSelecteds.size());
    }

    @Test
    public void helpOpensItsPageFromTheServer() {
        // Points the help link at a fixed local address so that the loaded URL can be checked; the
        // page's path is appended to it.
        UtilsBellaLia.setPreference(app, "server_url", "http://127.0.0.1:7171");
        open("uri", Uri.fromFile(clip320));
        // Dismisses the extraction dialog so that the help button behind it can be clicked.
        ShadowDialog.getLatestDialog().dismiss();
        click(a.getWindow().getDecorView(), R.string.help);
        Intent help = shadowOf(a).getNextStartedActivity();
        ActivityWebView web = Robolectric.buildActivity(ActivityWebView.class, help).setup().get();
        assertEquals("http://127.0.0.1:7171/help-select-pictures", shadowOf(web.myWebView).getLastLoadedUrl());
    }
}
