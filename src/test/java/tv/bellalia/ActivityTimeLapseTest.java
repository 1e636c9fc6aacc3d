/*
 * Drives the time-lapse, stop-motion and back/front camera activities under Robolectric, with two
 * shadow cameras registered (back as id 0, front as id 1), and checks the frames they write to
 * disk and the intent they hand to the editor. Each test opens an activity through open and moves
 * its timers with idle or later. It fakes a finished autofocus with focused, then waits with
 * counted or Host.idleUntil until the saved-frame count matches. Media players created during a
 * test collect in beeps, so a test can read the state of the latest beep. The Microphone shadow is
 * enabled only in the sound test and makes the recorder report a level the test sets.
 */
package tv.bellalia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.commonsware.cwac.camera.CameraView;

import de.keyboardsurfer.android.widget.crouton.Crouton;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowToast;

/**
 * The camera screens: time-lapse and stop-motion shooting into a new project or the editor's, and
 * back/front capture, on the device's two cameras.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w800dp-h480dp-land")
public class ActivityTimeLapseTest {
    /** The microphone: the loudest level it heard, as MediaRecorder reports it. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        /**
         * Static so a test can set it without reaching the shadow instance; each read sets it back
         * to 0.
         */
        static int level;

        /** The loudest since the last call: a clap is heard once. */
        @Implementation
        protected int getMaxAmplitude() {
            // Read and clear, so one level set by the test is reported once: with 30000 set, the
            // first call returns 30000 and the next returns 0 until the test sets it again.
            int heard = level;
            level = 0;
            return heard;
        }
    }

    /**
     * The shared application; tests read its interval, tempFolder and tempProjectFolder, and set
     * hasPro.
     */
    Global app;
    /**
     * Filled by the create listener below; JUnit builds a new test instance per test, so each test
     * starts with an empty list.
     */
    List<ShadowMediaPlayer> beeps = new ArrayList<>();

    @Before
    public void setUp() {
        app = (Global) RuntimeEnvironment.getApplication();
        // Two cameras are registered so switching has a second one to open;
        // withoutACameraNothingIsShot clears both.
        camera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        camera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        // Camera and storage access let the activity open the preview and write frames; single
        // tests later deny or grant single permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE);
        // Every media source reports a 1000 ms duration, so a started beep completes once the
        // clock passes a second, which aTapWhileFocusIsLockedOnlyFocuses relies on.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> beeps.add(shadow));
    }

    @After
    public void tearDown() {
        // Croutons still queued by one test would otherwise carry into the next.
        Crouton.cancelAllCroutons();
    }

    static void camera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        ShadowCamera.addCameraInfo(id, info);
    }

    static void idle() {
        // Runs tasks already due without moving the clock; later moves the clock by ms and runs
        // the delayed tasks that fall due in that span.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void later(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static CameraView camera(Activity a) {
        // The preview is the first child of the camera container; the casts fail if that layout
        // changes.
        return (CameraView) ((ViewGroup) a.findViewById(R.id.camera)).getChildAt(0);
    }

    /** The camera has focused: the picture is taken and saved. */
    static void focused(Activity a) {
        Camera c = camera(a).camera;
        // Completes the pending autofocus as successful, and idle lets the picture that follows
        // focus be taken and saved.
        shadowOf(c).invokeAutoFocusCallback(true, c);
        idle();
    }

    ActivityTimeLapse open(Intent intent) {
        // setup runs the activity through create, start, resume and visible; idle then drains what
        // those steps posted.
        ActivityTimeLapse a = Robolectric.buildActivity(ActivityTimeLapse.class, intent).setup().get();
        idle();
        return a;
    }

    /** Waits for the picture to be saved and counted. */
    static void counted(ActivityTimeLapse a, int count) throws InterruptedException {
        Host.idleUntil(() -> a.timelapseCount == count);
        // The label must show the same count as the field, e.g. "2" once the second frame is
        // counted.
        assertEquals("" + count, ((TextView) a.findViewById(R.id.timelapse_number)).getText().toString());
    }

    static List<String> frames(File folder) {
        // Only .jpg files count, sorted by name so indexes are stable and match the order the
        // editor check compares against.
        String[] names = folder.list((dir, name) -> name.endsWith(".jpg"));
        Arrays.sort(names);
        return Arrays.asList(names);
    }

    @Test
    public void timeLapseShootsAtTheChosenIntervalAndSizeThenTheEditorOpensTheFrames() throws Exception {
        ActivityTimeLapse a = open(new Intent());
        ((Spinner) a.findViewById(R.id.pictureIntervalSpinner)).setSelection(2);
        ((Spinner) a.findViewById(R.id.pictureSizeSpinner)).setSelection(1);
        // The spinner selections take effect through callbacks run as the clock moves: index 2
        // gives "5 secs" and index 1 a 640-pixel-wide picture, as the next two lines check.
        later(300);
        assertEquals("5 secs", app.timelapse_interval);
        assertEquals(640, camera(a).camera.getParameters().getPictureSize().width);
        // Turns the beep on so each shot plays one, checked after the second frame.
        a.findViewById(R.id.beep).performClick();

        a.findViewById(R.id.timelapse_start).performClick();
        focused(a);
        counted(a, 1);
        later(2500);
        // At 2.5 s into the 5 s interval the countdown reads 1.x or 2.x, and no refocus has been
        // asked for yet.
        assertTrue(((TextView) a.findViewById(R.id.timelapse_countdown)).getText().toString().matches("[12]\\.\\d"));
        assertFalse(shadowOf(camera(a).camera).hasRequestedAutoFocus());
        Host.shot(a, "timelapse-running");
        // Another 2500 ms reaches the 5 s mark, when the camera focuses again for the second
        // frame.
        later(2500);
        focused(a);
        counted(a, 2);
        assertEquals(ShadowMediaPlayer.State.STARTED, beeps.get(beeps.size() - 1).getState());
        // Pausing and then waiting 10 s, two whole intervals, asks for no focus.
        a.findViewById(R.id.timelapse_pause).performClick();
        later(10000);
        assertFalse(shadowOf(camera(a).camera).hasRequestedAutoFocus());

        a.findViewById(R.id.timelapse_stop).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(ActivityMain.class.getName(), edit.getComponent().getClassName());
        // The project folder lies in tempFolder and its name ends with the picture size and the
        // interval.
        File project = new File(((Uri) edit.getParcelableExtra("previous_project_uri")).getPath());
        assertEquals(app.tempFolder, project.getParentFile());
        assertTrue(project.getName().endsWith("-timelapse[640 x 480][5 secs]"));
        List<String> shot = frames(project);
        assertEquals(2, shot.size());
        // The saved JPEG keeps the chosen 640 x 480 size.
        BitmapFactory.Options jpeg = UtilsBellaLia.getImageProperties(new File(project, shot.get(1)));
        assertEquals(640, jpeg.outWidth);
        assertEquals(480, jpeg.outHeight);

        // The editor opened with the same intent loads both frames in name order.
        ActivityMain editor = Robolectric.buildActivity(ActivityMain.class, edit).setup().get();
        Host.idleUntil(() -> editor.imageFiles != null);
        assertEquals(Arrays.asList(new File(project, shot.get(0)), new File(project, shot.get(1))), editor.imageFiles);
    }

    static View frame(Activity a) {
        return a.findViewById(R.id.previous_frame);
    }

    static Bitmap overlay(Activity a) {
        // Requires the previous-frame view to be an ImageView holding a BitmapDrawable.
        return ((BitmapDrawable) ((ImageView) frame(a)).getDrawable()).getBitmap();
    }

    @Test
    public void stopMotionShootsByButtonAndKeysOverTheLastFrameThenTheEditorOpensThem() throws Exception {
        ActivityTimeLapse a = open(new Intent());
        // Stop-motion mode hides the start button, and Done stays disabled until a frame exists.
        a.findViewById(R.id.switch_mode_button).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.timelapse_start).getVisibility());
        View done = a.findViewById(R.id.timelapse_manual_done);
        assertFalse(done.isEnabled());

        a.findViewById(R.id.timelapse_manual_shoot).performClick();
        counted(a, 1);
        assertTrue(done.isEnabled());
        // the onion skin: the last frame over the camera, faint
        assertEquals(800, overlay(a).getWidth());
        assertEquals(0.2f, frame(a).getAlpha(), 0);
        Host.shot(a, "timelapse-onion");
        // Volume down shoots on release; dispatchKeyEvent returning true means the key was
        // consumed.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
        assertTrue(a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN)));
        counted(a, 2);

        // With the onion skin off a toast says so, and the overlay becomes a one-pixel-wide
        // picture, which stays after the next shot.
        a.findViewById(R.id.toggle_onion).performClick();
        assertEquals(a.getString(R.string.onion_disabled), Host.toast());
        assertEquals(1, overlay(a).getWidth()); // the empty picture
        // Only an ENTER press is sent, and that alone shoots.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        counted(a, 3);
        assertEquals(1, overlay(a).getWidth());

        // Done hands over the project holding all three frames.
        done.performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        File project = new File(((Uri) edit.getParcelableExtra("previous_project_uri")).getPath());
        assertEquals(3, frames(project).size());
    }

    @Test
    @Config(shadows = Microphone.class)
    public void aLoudSoundTakesAPicture() throws Exception {
        ActivityTimeLapse a = open(new Intent());
        a.findViewById(R.id.switch_mode_button).performClick();
        View sound = a.findViewById(R.id.toggle_voice_control);
        // Tapping without RECORD_AUDIO leaves the toggle off; once the permission is granted, the
        // second tap turns it on.
        sound.performClick();
        // the microphone is asked for first
        assertFalse(((android.widget.ToggleButton) sound).isChecked());
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        sound.performClick();
        assertEquals(a.getString(R.string.sound_control_on), ShadowToast.getTextOfLatestToast());

        // The test expects 20000 to be ignored and 30000 to shoot within 250 ms; since each read
        // clears the level, the single clap gives a single frame.
        Microphone.level = 20000; // talking
        later(250);
        assertEquals(0, a.timelapseCount);
        Microphone.level = 30000; // a clap
        later(250);
        counted(a, 1);
        // With sound control off, a loud level held over a whole second shoots nothing.
        sound.performClick();
        Microphone.level = 30000;
        later(1000);
        assertEquals(1, a.timelapseCount);
    }

    @Test
    public void intervalsInMinutesWaitMinutes() throws Exception {
        ActivityTimeLapse a = open(new Intent());
        ((Spinner) a.findViewById(R.id.pictureIntervalSpinner)).setSelection(5);
        idle();
        a.findViewById(R.id.timelapse_start).performClick();
        focused(a);
        counted(a, 1);
        later(59000);
        assertFalse(shadowOf(camera(a).camera).hasRequestedAutoFocus());
        later(1000);
        assertTrue(shadowOf(camera(a).camera).hasRequestedAutoFocus());
    }

    @Test
    public void aTapWhileFocusIsLockedOnlyFocuses() throws Exception {
        ActivityTimeLapse a = open(new Intent());
        ((Spinner) a.findViewById(R.id.pictureIntervalSpinner)).setSelection(3);
        idle();
        a.findViewById(R.id.beep).performClick();
        // With focus locked, the first frame is counted without any autofocus callback.
        a.findViewById(R.id.lock_focus).performClick();
        a.findViewById(R.id.timelapse_start).performClick(); // a frame now, then every 10 secs
        counted(a, 1);
        // 1500 ms passes the beep's 1000 ms duration, so it has completed.
        later(1500);
        ShadowMediaPlayer beep = beeps.get(beeps.size() - 1);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, beep.getState());
        // A touch on the frame view at (300, 200) asks for focus; completing it leaves the beep
        // completed, so no picture was taken.
        a.findViewById(R.id.previous_frame).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 300, 200, 0));
        focused(a);
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, beep.getState()); // no beep: no shot
        // 1500 + 8500 = 10000 ms after the start, the interval's second frame arrives.
        later(8500);
        counted(a, 2);
    }

    @Test
    public void theWarningShowsUntilTappedOnce() {
        ActivityTimeLapse a = open(new Intent());
        View warning = Host.withText(a.getWindow().getDecorView(), a.getString(R.string.timelapse_warning));
        // Climbs from the warning text to the first ancestor with a click listener, the part that
        // dismisses it.
        while (!warning.hasOnClickListeners())
            warning = (View) warning.getParent();
        warning.performClick();
        idle();
        // A freshly opened screen shows no warning, so the dismissal persists between activities.
        assertNull(Host.withText(open(new Intent()).getWindow().getDecorView(), a.getString(R.string.timelapse_warning)));
    }

    @Test
    public void withoutACameraNothingIsShot() {
        // With no cameras registered, opening, starting and switching each toast an error, and no
        // project folder is created.
        ShadowCamera.clearCameraInfo();
        ActivityTimeLapse a = open(new Intent());
        assertEquals("Sorry, but you cannot use the camera now!", Host.toast());
        a.findViewById(R.id.timelapse_start).performClick();
        assertEquals(a.getString(R.string.camera_preview_not_started), Host.toast());
        Host.withText(a.getWindow().getDecorView(), a.getString(R.string.switch_camera)).performClick();
        assertEquals(a.getString(R.string.camera_only_one), Host.toast());
        assertNull(app.tempProjectFolder);
    }

    static void addWithTheCamera(ActivityMain editor) {
        // Opens the add-photos dialog on the editor and picks its camera option.
        Host.withText(editor.getWindow().getDecorView(), editor.getString(R.string.add_photos)).performClick();
        Host.withText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                editor.getString(R.string.add_timelapse_photos)).performClick();
    }

    @Test
    public void addPhotosModeHandsTheNewFramesToTheEditor() throws Exception {
        // Two 320 x 240 red frames in a project whose name carries a size and an interval.
        File project = new File(app.getExternalFilesDir(null), "p[1234 x 360][2]");
        for (String name : new String[]{"a.jpg", "b.jpg"}) {
            Bitmap b = Bitmap.createBitmap(320, 240, Bitmap.Config.ARGB_8888);
            b.eraseColor(Color.RED);
            UtilsBellaLia.saveBitmapToFile(b, new File(project, name));
        }
        UtilsBellaLia.setPreference(app, "hasPopupDialogNewFeaturePaintPhoto", true);
        // With the camera denied, the first attempt asks for the permission under
        // MY_PERMISSIONS_REQUEST_CAMERA; the second, once granted, starts the camera for a result.
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        ActivityMain editor = Robolectric.buildActivity(ActivityMain.class,
                new Intent(app, ActivityMain.class).putExtra("previous_project_uri", Uri.fromFile(project))).setup().get();
        Host.idleUntil(() -> editor.imageFiles != null);
        // Set after the editor has loaded and before the camera option is picked.
        app.hasPro = true;
        addWithTheCamera(editor);
        assertEquals(ActivityIAPBase.MY_PERMISSIONS_REQUEST_CAMERA, shadowOf(editor).getNextStartedActivityForResult().requestCode);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        addWithTheCamera(editor);
        ShadowActivity.IntentForResult asked = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(3885, asked.requestCode);

        ActivityTimeLapse a = open(asked.intent);
        // The counter continues from the project's two frames, and the overlay is the last of them
        // at 320 pixels wide.
        assertEquals("2", ((TextView) a.findViewById(R.id.timelapse_number)).getText().toString());
        assertEquals(320, overlay(a).getWidth()); // the last frame under the camera
        a.findViewById(R.id.switch_mode_button).performClick();
        a.findViewById(R.id.timelapse_manual_shoot).performClick();
        counted(a, 3);
        a.findViewById(R.id.timelapse_manual_shoot).performClick();
        counted(a, 4);
        a.findViewById(R.id.timelapse_manual_done).performClick();
        // In this mode Done finishes the camera screen with a result instead of starting the
        // editor.
        assertTrue(a.isFinishing());

        // Feeding the result back gives the editor four frames, the new ones in the same project,
        // with one order.txt line per frame.
        shadowOf(editor).receiveResult(asked.intent, shadowOf(a).getResultCode(), shadowOf(a).getResultIntent());
        idle();
        assertEquals(4, editor.imageFiles.size());
        assertEquals(project, editor.imageFiles.get(3).getParentFile());
        assertEquals(4, frames(project).size());
        assertEquals(4, java.nio.file.Files.readAllLines(new File(project, "order.txt").toPath()).size());
    }

    @Test
    public void backFrontAlternatesTheCamerasIntoOneProject() throws Exception {
        // The activity writes its project under tempFolder, so a folder must be set before it
        // opens.
        app.tempFolder = app.getExternalFilesDir(null); // as the home hub that opens it sets
        ActivityController<ActivityBackFront> c = Robolectric.buildActivity(ActivityBackFront.class).setup();
        ActivityBackFront a = c.get();
        idle();
        // Read once after setup; every later frame count is taken from this folder.
        File project = app.tempProjectFolder;
        // the back camera focuses before its picture, the front one shoots at once
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        focused(a);
        Host.idleUntil(() -> frames(project).size() == 1);
        later(5000);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Host.idleUntil(() -> frames(project).size() == 2);
        later(5000);
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());
        focused(a);
        Host.idleUntil(() -> frames(project).size() == 3);
        Host.shot(a, "backfront");
        // Switching by hand opens the front camera for the fourth frame; the counter label reads
        // "2" here.
        Host.withText(a.getWindow().getDecorView(), a.getString(R.string.switch_camera)).performClick();
        idle();
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        Host.idleUntil(() -> frames(project).size() == 4);
        assertEquals("2", ((TextView) a.findViewById(R.id.timelapse_number)).getText().toString());

        // Start shoots at a 1-second interval, each frame after a focus, adding frames five and
        // six.
        a.findViewById(R.id.timelapse_start).performClick();
        focused(a);
        Host.idleUntil(() -> frames(project).size() == 5);
        later(1000); // the next frame of the 1-second interval
        focused(a);
        Host.idleUntil(() -> frames(project).size() == 6);
        // Stop hands the editor the same project.
        a.findViewById(R.id.timelapse_stop).performClick();
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(Uri.fromFile(project), edit.getParcelableExtra("previous_project_uri"));
        // Pausing, stopping and saving state leave all six frames in place.
        c.pause().stop().saveInstanceState(new android.os.Bundle());
        assertEquals(6, frames(project).size());
    }
}
