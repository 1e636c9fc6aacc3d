/*
 * Robolectric tests that drive the frame editor the way a user does and then read its public
 * fields (frames, current frame, objects of the current frame) to check the result. setUp starts
 * the home, writes two solid-coloured PNGs into the app's temp library folder, and then builds the
 * editor from the intent that the home's first cell starts; every test works on the shared fields
 * e, content and ops. Gestures are sent as touch events or clicks on labelled views, and after
 * each one the main looper is advanced so that posted and delayed work runs before the assertions.
 * Some steps also save screenshots through Host.shot.
 */
package tv.bellalia.gallezo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import tv.bellalia.ActivityAudioAndMusic;
import tv.bellalia.ActivityShareGif;
import tv.bellalia.Global;
import tv.bellalia.Host;
import tv.bellalia.R;
import tv.bellalia.view.CanvasImageRon;

/** The frame editor, opened as the GalleZo home opens a new project, with two library objects. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ActivityAnimateGalleZoTest {
    Global app;
    ActivityStartGalleZo home;
    ActivityController<ActivityAnimate> editor;
    /**
     * e is the running editor; content is the window's content root, which is searched for button
     * labels; ops is the object operation panel, which becomes visible once an object is selected.
     */
    ActivityAnimate e;
    View content, ops;

    @Before
    public void setUp() throws Exception {
        app = (Global) RuntimeEnvironment.getApplication();
        Host.signApp(app);
        home = Robolectric.buildActivity(ActivityStartGalleZo.class).setup().get();
        // Written before the editor opens, so that its library list, which add() searches by file
        // name, can include both files.
        libraryObject("a-red.png", 0xFFE53935);
        libraryObject("b-blue.png", 0xFF1E88E5);
        editor = open(0);
        e = editor.get();
        content = e.findViewById(android.R.id.content);
        ops = e.object_operation_buttons_container;
    }

    void libraryObject(String name, int color) throws IOException {
        Bitmap b = Bitmap.createBitmap(120, 80, Bitmap.Config.ARGB_8888);
        b.eraseColor(color);
        try (FileOutputStream o = new FileOutputStream(new File(app.tempLibraryFolder, name))) {
            // PNG is lossless, so the quality argument has no effect and the decoded pixels keep
            // the exact colour.
            b.compress(Bitmap.CompressFormat.PNG, 100, o);
        }
    }

    /** The editor of the home's cell at this position (0: a new project). */
    ActivityController<ActivityAnimate> open(int cell) throws Exception {
        // The projects list binds its cells after layout. Until then the holder is null and the
        // click below would throw.
        Host.idleUntil(() -> home.projects_recyclerview.findViewHolderForAdapterPosition(cell) != null);
        home.projects_recyclerview.findViewHolderForAdapterPosition(cell).itemView.performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so the editor is built
        // with the extras the home really sent.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(ActivityAnimate.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(ActivityAnimate.class, intent).setup();
    }

    /**
     * Moves the clock one millisecond per step instead of jumping all at once, so that delayed
     * work which posts more delayed work runs in order as time passes. For example, idle(300)
     * makes 300 steps, and a 200 ms timer fires at step 200.
     */
    static void idle(long ms) {
        for (long t = 0; t < ms; t++)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
    }

    /** A finger put down at (x, y), moved to (toX, toY) and lifted. */
    static void drag(View v, float x, float y, float toX, float toY) {
        // All three events share the down time t; their event times are 0, 50 and 100 ms after it.
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // When the start and end points are the same, no move is sent, so the view sees a plain
        // press and release.
        if (x != toX || y != toY)
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, toX, toY, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, toY, 0));
        // Lets whatever the gesture posted finish before the caller checks the state.
        idle(500);
    }

    /** A tap through the window on the middle of the view. */
    static void tap(Activity a, View v) {
        int[] xy = new int[2];
        // Converts the view's centre into window coordinates and sends the touch to the decor
        // view, so normal hit testing picks whatever lies on top at that point. A view at (40,
        // 100) that is 80×60 is tapped at (80, 130).
        v.getLocationInWindow(xy);
        float x = xy[0] + v.getWidth() / 2f, y = xy[1] + v.getHeight() / 2f;
        drag(a.getWindow().getDecorView(), x, y, x, y);
    }

    /** Clicks the button showing this label (an image button lies under its label). */
    static void click(View root, String label) {
        View v = Host.withText(root, label);
        // When the view with the label cannot be clicked, the first child of its parent is taken
        // as the button.
        if (!v.isClickable())
            v = ((ViewGroup) v.getParent()).getChildAt(0);
        // A disabled view would ignore the click without any error, so the test fails here with
        // the label as its message.
        assertTrue(label, v.isEnabled());
        v.performClick();
        idle(300);
    }

    List<CanvasImageRon> objects() {
        return e.canvasView.projectCanvas.objectList;
    }

    /** Opens the library and taps the object of this file. */
    CanvasImageRon add(String file) {
        click(content, "Image");
        int position = 0;
        // A linear search by file name; the index found is also the cell's adapter position. A
        // file that is not in the library runs past the end of the list and throws.
        while (!file.equals(e.library.get(position).getFilename()))
            position++;
        e.mRecyclerView.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle(500);
        // A new object is appended, so it is the last object of the current frame.
        return objects().get(objects().size() - 1);
    }

    /** Leaves the editor as the device does: its frame's thumbnail is drawn before it is gone. */
    static void leave(ActivityController<ActivityAnimate> editor) throws Exception {
        // The controller is paused first, and stop and destroy are held back until the current
        // frame's thumbnail file exists on disk.
        ActivityAnimate a = editor.pause().get();
        Host.idleUntil(() -> a.projectCanvases.get(a.currentCanvas).getThumbnailFile(a.Global()).exists());
        editor.stop().destroy();
    }

    ActivityAnimate.ThumbnailAdapter.ViewHolder thumbnailHolder(int frame) {
        // Returns null when the frame's cell is not laid out, for example when it is scrolled out
        // of view.
        return (ActivityAnimate.ThumbnailAdapter.ViewHolder) ((RecyclerView) e.findViewById(R.id.thumbnailRecyclerView))
                .findViewHolderForAdapterPosition(frame);
    }

    void thumbnail(int frame) {
        thumbnailHolder(frame).imageView.performClick();
        idle(300);
    }

    @Test
    @Config(qualifiers = "large")
    public void framesAreAddedDuplicatedDeletedAndReordered() throws Exception {
        // Both buttons start disabled while the only frame is empty.
        assertFalse(e.findViewById(R.id.frame_add).isEnabled());
        assertFalse(e.findViewById(R.id.frame_delete).isEnabled());
        add("a-red.png");
        // Add appends an empty frame and makes it the current frame (index 1, no objects).
        click(content, "Add");
        assertEquals(1, e.currentCanvas);
        assertEquals(0, objects().size());
        add("b-blue.png");
        // Duplicate appends a copy of the current frame and moves to it. The counter is one-based,
        // current/total.
        click(content, "Duplicate");
        assertEquals(3, e.projectCanvases.size());
        assertEquals(2, e.currentCanvas);
        assertEquals("3/3", ((TextView) e.findViewById(R.id.canvas_number)).getText().toString());
        ProjectCanvas red = e.projectCanvases.get(0), blue = e.projectCanvases.get(1), copy = e.projectCanvases.get(2);
        // The lists are equal by value while the objects are separate instances, so changing the
        // copy leaves the blue frame alone.
        assertEquals(blue.objectList, copy.objectList);
        assertNotSame(blue.objectList.get(0), copy.objectList.get(0));

        Host.idleUntil(() -> blue.getThumbnailFile(app).exists());
        // Move left swaps the current frame with the previous one, and the index follows: [red,
        // blue, copy] at 2 becomes [red, copy, blue] at 1.
        click(content, "Move left");
        assertEquals(List.of(red, copy, blue), e.projectCanvases);
        assertEquals(1, e.currentCanvas);
        click(content, "Move left");
        // At index 0 the frame is swapped with the last one: [copy, red, blue] at 0 becomes [blue,
        // red, copy] at 2.
        click(content, "Move left");
        assertEquals(List.of(blue, red, copy), e.projectCanvases);
        assertEquals(2, e.currentCanvas);
        // the strip shows the frames in their order (a moved slot may get a new view)
        Host.idleUntil(() -> thumbnailHolder(0).imageView.getDrawable() != null);
        Bitmap shown = ((BitmapDrawable) thumbnailHolder(0).imageView.getDrawable()).getBitmap();
        // The mask keeps the top two bits of each channel, so 0x1E88E5 becomes 0x0080C0 even when
        // scaling shifts the colour a little; this checks that the blue frame's thumbnail is
        // first.
        assertEquals(0x0080C0, shown.getPixel(150, 150) & 0xC0C0C0);

        File thumbnail = copy.getThumbnailFile(app);
        Host.idleUntil(thumbnail::exists);
        // Deleting the current frame at index 2 leaves two frames, makes index 1 current and
        // removes the deleted frame's thumbnail file.
        click(content, "Delete");
        assertEquals(List.of(blue, red), e.projectCanvases);
        assertEquals(1, e.currentCanvas);
        assertFalse(thumbnail.exists());
        click(content, "Delete");
        // Once a single frame is left, Delete is disabled.
        assertFalse(e.findViewById(R.id.frame_delete).isEnabled());
    }

    @Test
    public void libraryObjectsAreMovedResizedTransformedAndLayered() throws Exception {
        CanvasImageRon red = add("a-red.png");
        assertEquals(View.GONE, e.library_container.getVisibility());
        assertEquals("a-red.png", red.path);
        // A library object is placed at (100, 120) and keeps its file name as a relative path.
        assertEquals(100, red.left);
        assertEquals(120, red.top);
        // Adding an object copies its file into the project's own library folder.
        assertTrue(new File(app.tempProjectFolder, "library/a-red.png").exists());
        Host.shot(e, "gallezo-editor");

        // A press inside the object moves it by the drag distance: (+30, +20) takes (100, 120) to
        // (130, 140).
        drag(e.canvasView, 160, 160, 190, 180);
        assertEquals(130, red.left);
        assertEquals(140, red.top);
        assertEquals(View.VISIBLE, ops.getVisibility());
        // The 120×80 object at (130, 140) has its middle at (190, 180). The handle's offset (60,
        // 40) becomes (120, 80) in the same direction, so the scale is 2 and there is no rotation.
        drag(e.canvasView, 250, 220, 310, 260); // the resize handle, twice as far from the middle
        assertEquals(2, red.scale, 0.01);
        assertEquals(0, red.rotation, 0.01);

        click(ops, "Bigger");
        click(ops, "Rot. left");
        click(ops, "Flip");
        click(ops, "Skew ←");
        click(ops, "Op. -");
        // Each button makes one step: scale 2 + 0.2, rotation +10, skew −0.05, alpha 1 − 0.05,
        // which the readout shows as the percentage 95.
        assertEquals(2.2, red.scale, 0.01);
        assertEquals(10, red.rotation, 0.01);
        assertTrue(red.flipped);
        assertEquals(-0.05f, red.skewX, 1e-6);
        assertEquals(0.95f, red.alpha, 1e-6);
        assertEquals("95", ((TextView) e.findViewById(R.id.alpha_current_textview)).getText().toString());
        click(content, "Undo");
        // The object is read again from the list rather than through red, so the check holds
        // whether or not undo restores a copy. Only the last step, the opacity change, is undone.
        assertEquals(1f, objects().get(0).alpha, 1e-6);
        click(content, "Redo");
        assertEquals(0.95f, objects().get(0).alpha, 1e-6);

        CanvasImageRon blue = add("b-blue.png");
        Host.shot(e, "gallezo-editor-objects");
        // (110, 130) lies inside blue, which was placed at (100, 120) on top of red, so blue gets
        // selected.
        drag(e.canvasView, 110, 130, 110, 130);
        assertEquals(blue, e.canvasView.getCurrentObject());
        // Down moves the object one place toward the start of the list, and Top moves it to the
        // end. The list order is the layer order.
        click(ops, "Down");
        assertEquals(blue, objects().get(0));
        click(ops, "Top");
        assertEquals(blue, objects().get(1));
        click(ops, "Delete");
        assertEquals(1, objects().size());
        // Deleting the object also removes its copied file from the project library. Undo brings
        // it back in its layer.
        assertFalse(new File(app.tempProjectFolder, "library/b-blue.png").exists());
        click(content, "Undo");
        assertEquals(blue, objects().get(1));
    }

    @Test
    public void aTextBubbleIsAddedAndEdited() throws Exception {
        click(content, "Text");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.add_text)).setText("Hi");
        click(d.getWindow().getDecorView(), "White");
        // The colour swatches are found by their tag.
        d.getWindow().getDecorView().findViewWithTag("#E53935").performClick();
        d.findViewById(R.id.add_text_ok).performClick();
        idle(500);
        CanvasImageRon text = objects().get(0);
        assertEquals("Hi", text.text);
        assertEquals("bubble1", text.bubbleStyle);
        assertEquals(0xFFE53935, text.textColor);
        Host.shot(e, "gallezo-editor-text");
        // The text object gets a non-zero width once it has been laid out.
        assertTrue(text.width > 0);

        drag(e.canvasView, text.left + 10, text.top + 10, text.left + 10, text.top + 10);
        // Selecting the text shows its full opacity as 100.
        assertEquals("100", ((TextView) e.findViewById(R.id.alpha_current_textview)).getText().toString());
        click(ops, "Change");
        d = ShadowDialog.getLatestDialog();
        EditText edit = d.findViewById(R.id.add_text);
        assertEquals("Hi", edit.getText().toString());
        edit.setText("Hello");
        // Nothing is idled after OK, so the object text and the selected-text label are updated at
        // once.
        d.findViewById(R.id.add_text_ok).performClick();
        assertEquals("Hello", objects().get(0).text);
        assertEquals("Hello", ((TextView) e.findViewById(R.id.text_selected)).getText().toString());
        click(content, "Undo");
        assertEquals("Hi", objects().get(0).text);
    }

    @Test
    public void objectsAreCopiedToTheNextFrameOverTheOnionSkinAndTweened() throws Exception {
        CanvasImageRon red = add("a-red.png");
        click(content, "Add");
        click(content, "Add");
        // With an earlier frame behind it, the third frame shows the onion skin; Onion hides and
        // shows it.
        assertEquals(View.VISIBLE, e.onionSkin.getVisibility());
        Host.idleUntil(() -> e.onionSkin.getDrawable() != null);
        click(content, "Onion");
        assertEquals(View.GONE, e.onionSkin.getVisibility());
        click(content, "Onion");
        assertEquals(View.VISIBLE, e.onionSkin.getVisibility());

        for (int frame = 0; frame < 2; frame++) {
            thumbnail(frame);
            Host.shot(e, "gallezo-editor-frame" + frame);
            // Selects red at its place in the frame before copying it.
            drag(e.canvasView, 160, 160, 160, 160);
            click(ops, "Copy to next frame");
            assertEquals("Added to the next frame", ShadowToast.getTextOfLatestToast());
            CanvasImageRon copy = e.projectCanvases.get(frame + 1).objectList.get(0);
            // The copy in the next frame equals the original and keeps its position (left 100).
            assertEquals(red, copy);
            assertEquals(100, copy.left);
        }
        // The current frame is still frame 1, whose next frame already holds the copy, so a second
        // copy is refused and frame 2 keeps one object.
        click(ops, "Copy to next frame");
        assertEquals("Cannot add the same object again", ShadowToast.getTextOfLatestToast());
        assertEquals(1, e.projectCanvases.get(2).objectList.size());

        thumbnail(0);
        Host.shot(e, "gallezo-editor-start");
        drag(e.canvasView, 160, 160, 160, 160);
        click(ops, "Transition start");
        thumbnail(2);
        Host.shot(e, "gallezo-editor-end");
        // The end pose is moved by (60, 80), from (100, 120) to (160, 200). The middle frame gets
        // the halfway point (130, 160).
        drag(e.canvasView, 160, 160, 220, 240);
        click(ops, "Transition end");
        // The positive button of the confirmation dialog fills in the frames in between.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle(300);
        assertEquals("Auto transition ok", ShadowToast.getTextOfLatestToast());
        CanvasImageRon between = e.projectCanvases.get(1).objectList.get(0);
        assertEquals(130, between.left);
        assertEquals(160, between.top);
        // After the transition, the start marker is reset to -1.
        assertEquals(-1, e.animationFrameStart);
    }

    @Test
    public void aTextColourIsTweenedChannelByChannel() {
        CanvasImageRon red = new CanvasImageRon("Hi", e.canvasView), blue = new CanvasImageRon("Hi", e.canvasView);
        red.textColor = 0xFFE53935;
        blue.textColor = 0xFF1E88E5;
        CanvasImageRon between = new CanvasImageRon("Hi", e.canvasView);
        // Every channel must lie between the two colours: red between 0x1E and 0xE5, green between
        // 0x39 and 0x88, blue between 0x35 and 0xE5. Halving the packed ints as whole numbers
        // would give about 0x81E10D, with green 0xE1 out of range.
        between.autoAnimate(red, blue, 0, 2, 1);
        int c = between.textColor;
        assertEquals(0xFF, Color.alpha(c));
        assertTrue(Integer.toHexString(c), Color.red(c) < 0xE5 && Color.red(c) > 0x1E
                && Color.green(c) >= 0x39 && Color.green(c) <= 0x88 && Color.blue(c) > 0x35 && Color.blue(c) < 0xE5);
    }

    @Test
    public void thePreviewPlaysAtTheChosenSpeed() {
        // Frames wait for idle() instead of moving the clock themselves, so a thumbnail that
        // another thread finishes early cannot move the preview on by an animation's length.
        ShadowChoreographer.setPaused(true);
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1));
        add("a-red.png");
        click(content, "Play");
        // A single frame does not start the preview.
        assertFalse(e.inPreview);
        click(e.change_speed_container, "Stop");
        click(content, "Duplicate");
        click(content, "Duplicate");

        click(content, "Play");
        assertEquals(View.VISIBLE, e.change_speed_container.getVisibility());
        // At 5 fps there is a frame every 200 ms.
        assertEquals("5 fps", ((TextView) e.findViewById(R.id.set_speed_text)).getText().toString());
        assertEquals(1, e.currentCanvas); // a frame each 200 ms from the first: 300 ms went by
        // After 150 ms more, 450 ms in total, the 400 ms step has passed, so the preview is on
        // frame 2. After 200 more (650) it has wrapped to frame 0.
        idle(150);
        assertEquals(2, e.currentCanvas);
        idle(200);
        assertEquals(0, e.currentCanvas);
        ((SeekBar) e.findViewById(R.id.set_speed)).setProgress(40);
        // A progress of 40 gives 10 fps, a frame every 100 ms. After 200 ms to settle, each
        // further 100 ms moves on one frame, from 2 back round to 0.
        assertEquals("10 fps", ((TextView) e.findViewById(R.id.set_speed_text)).getText().toString());
        idle(200);
        for (int frame : new int[]{2, 0}) {
            idle(100);
            assertEquals(frame, e.currentCanvas);
        }
        click(e.change_speed_container, "Stop");
        assertFalse(e.inPreview);
        // After Stop, the frame stays the same over two idle seconds.
        idle(1000);
        int frame = e.currentCanvas;
        idle(1000);
        assertEquals(frame, e.currentCanvas);
    }

    /** Both frames' objects, less the size and alpha that an object gets at its first draw. */
    private String poses() {
        // Compares the two frames by their text forms; the size and alpha fields are cut out with
        // a regular expression.
        return (e.projectCanvases.get(0).objectList + " " + e.projectCanvases.get(1).objectList)
                .replaceAll("width: \\S+ height: \\S+ alpha: \\S+", "");
    }

    @Test
    public void framesComeBackFromStoryJson() throws Exception {
        add("a-red.png");
        drag(e.canvasView, 160, 160, 200, 200);
        click(content, "Text");
        Dialog d = ShadowDialog.getLatestDialog();
        ((EditText) d.findViewById(R.id.add_text)).setText("Hi");
        d.findViewById(R.id.add_text_ok).performClick();
        idle(500);
        click(content, "Duplicate");
        String frames = poses();
        File project = app.tempProjectFolder;
        // Leaving writes the story to story.json in the project folder.
        leave(editor);
        assertTrue(new File(project, "story.json").exists());
        // the interval thumbnail stops with the screen (a posted runnable is a message 0)
        assertFalse(editor.get().saveThumbnailAtIntervalHandler.hasMessages(0));

        // A new home is built; cell 1 is the saved project, which comes after the new-project cell
        // at 0.
        home = Robolectric.buildActivity(ActivityStartGalleZo.class).setup().get();
        e = open(1).get();
        assertEquals(project, app.tempProjectFolder);
        assertEquals(frames, poses());
        Host.shot(e, "gallezo-editor-reopened");
        // The image of the reopened object is loaded again, not only its pose.
        assertNotNull(e.projectCanvases.get(0).objectList.get(0).bitmap);

        // an untouched new project leaves nothing behind; a broken story gives one empty frame
        ActivityController<ActivityAnimate> untouched = open(0);
        File empty = app.tempProjectFolder;
        leave(untouched);
        assertFalse(empty.exists());
        // A truncated JSON text stands for a broken story.
        Files.write(new File(project, "story.json").toPath(), "[{".getBytes());
        e = open(1).get();
        assertEquals(1, e.projectCanvases.size());
        assertEquals(0, objects().size());
    }

    @Test
    public void theFramesMakeAComicStripAVideoAndAGif() throws Exception {
        add("a-red.png");
        click(content, "Add");
        add("b-blue.png");
        click(content, "Add");

        // Three frames (red, blue, empty) are laid out on two columns. The tile centres are at 5 +
        // 76 = 81 and 5 + 152 + 5 + 76 = 238.
        click(content, "Comic 2 columns");
        Host.idleUntil(() -> e.resultContainer.getVisibility() == View.VISIBLE);
        Host.shot(e, "gallezo-comic");
        File comics = new File(app.tempProjectFolder, "comics.jpg");
        Bitmap page = BitmapFactory.decodeFile(comics.getPath());
        assertEquals(320, page.getWidth());
        assertEquals(319, page.getHeight()); // gutters of 5, tiles of 152
        // The mask E0C0C0 turns 0xE53935 into 0xE00000.
        assertEquals(0xE00000, page.getPixel(81, 81) & 0xE0C0C0); // red
        assertEquals(0x0080C0, page.getPixel(238, 81) & 0xC0C0C0); // blue
        assertEquals(0xF0F0F0, page.getPixel(81, 238) & 0xF0F0F0); // white
        click(e.resultContainer, "Save");
        File[] gallery = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM),
                e.getString(R.string.app_name)).listFiles();
        // The page saved to the DCIM folder has the same bytes as comics.jpg.
        assertArrayEquals(Files.readAllBytes(comics.toPath()), Files.readAllBytes(gallery[0].toPath()));

        click(content, "Video");
        // The video is made off the main thread, so the test waits until the next activity is
        // started.
        Host.idleUntil(() -> shadowOf(e).peekNextStartedActivity() != null);
        Intent next = shadowOf(e).getNextStartedActivity();
        File video = new File(app.tempProjectFolder, "temp.mp4");
        assertEquals(ActivityAudioAndMusic.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.fromFile(video), next.getParcelableExtra("uri"));
        assertEquals("h264,320,320", Host.ffprobe(video.getPath(), "stream=codec_name,width,height"));
        // Three frames at the default 5 fps last 3 × 0.2 = 0.6 s.
        assertEquals(0.6, Double.parseDouble(Host.ffprobe(video.getPath(), "format=duration")), 0.05);

        click(content, "GIF");
        Host.idleUntil(() -> shadowOf(e).peekNextStartedActivity() != null);
        next = shadowOf(e).getNextStartedActivity();
        File gif = new File(app.tempProjectFolder, "temp.gif");
        assertEquals(ActivityShareGif.class.getName(), next.getComponent().getClassName());
        assertEquals(Uri.fromFile(gif), next.getParcelableExtra("uri"));
        assertEquals("gif,320,320,3", Host.ffprobe(gif.getPath(), "stream=codec_name,width,height,nb_frames"));

        // Three frames and seven more make ten, one over the comic limit of nine.
        for (int i = 0; i < 7; i++)
            click(content, "Add");
        click(content, "Comic 1 column");
        assertEquals("Max 9 frames", ShadowToast.getTextOfLatestToast());
    }
}
