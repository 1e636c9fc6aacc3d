/*
 * Shows the objects of a ProjectCanvas and lets the user select, drag, resize, rotate, reorder and
 * transform them with touch and with calls from the hosting ActivityAnimate. onTouchEvent passes
 * each event to the gesture detectors first and then handles down, move and up itself, while
 * MyGestureListener handles taps, the trash handle and double taps. The shared fields current,
 * currentSelection and mode carry selection and gesture state between these paths. Each edit is
 * recorded as an Operation on projectCanvas, followed by activity.onOperationsChange. setActivity
 * must run before addImage or any touch, and projectCanvas must be set before the first draw.
 */
package tv.bellalia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import androidx.core.view.GestureDetectorCompat;

import java.util.Date;
import java.util.Random;

import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.UtilsBellaLia;
import tv.bellalia.gallezo.ActivityAnimate;
import tv.bellalia.gallezo.ProjectCanvas;

/**
 * Registers as the listener of its own RotationGestureDetector, but both rotation callbacks are
 * empty, so rotation comes only from the resize handle and from updateObject.
 */
public class CanvasView extends View implements RotationGestureDetector.OnRotationGestureListener {

    public ActivityAnimate activity;


    /**
     * Tags each recorded Operation. add, delete, top, down, change and move are recorded by their
     * own methods, while every transform mode is passed to updateObject and recorded there as
     * update.
     */
    public enum OperationMode {
        add,
        delete,
        top,
        down,
        change,
        move,
        update,
        bigger,
        smaller,
        rotate_left,
        rotate_right,
        rotate_reset,
        text_bigger,
        text_smaller,
        flip,
        biggerX,
        smallerX,
        biggerY,
        smallerY,
        scaleXYReset,
        skewXLeft,
        skewXRight,
        skewYUp,
        skewYDown,
        skewReset,
        opacityAdd,
        opacityMinus,
        opacity100,
        opacity0
    }


    /**
     * An undo record for one edit. before is null for add and after is null for delete; other
     * modes store clones, except top and down, which store the live object in both fields.
     */
    public static class Operation {
        public OperationMode mode;
        public CanvasImageRon before;
        public CanvasImageRon after;
        /**
         * Index of the object in objectList when the operation was recorded.
         */
        public int indexBefore;
        public int indexAfter; //used by down operation

        /**
         * Used for every mode except down, so indexAfter stays 0 here.
         */
        public Operation(OperationMode mode, CanvasImageRon before, CanvasImageRon after, int index) {
            this.mode = mode;
            this.before = before;
            this.after = after;
            this.indexBefore = index;
        }

        public Operation(OperationMode mode, CanvasImageRon before, CanvasImageRon after, int indexBefore, int indexAfter) {
            this.mode = mode;
            this.before = before;
            this.after = after;
            this.indexBefore = indexBefore;
            this.indexAfter = indexAfter;
        }
    }

    @Override
    public void OnRotation(RotationGestureDetector rotationDetector) {
    }

    @Override
    public void OnRotationBegin(RotationGestureDetector rotationDetector) {
    }

    /**
     * onScaleBegin returns true so the detector keeps tracking a pinch, but no callback changes
     * any object or the scaleFactor field.
     */
    private class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
            return true;
        }

        @Override
        public boolean onScale(ScaleGestureDetector scaleGestureDetector) {


            return true;
        }

        @Override
        public void onScaleEnd(ScaleGestureDetector scaleGestureDetector) {

        }
    }

    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private static final String DEBUG_TAG = "MyGestureListener";
        private int swipe_Min_Distance = 100;
        private int swipe_Max_Distance = 400;
        private int swipe_Min_Velocity = 2000;

        @Override
        public boolean onDown(MotionEvent event) {
            return true;
        }

        @Override
        public boolean onFling(MotionEvent event1, MotionEvent event2,
                               float velocityX, float velocityY) {
            return true;
        }

        /**
         * Marks a long press, and the flag is cleared on ACTION_UP or ACTION_POINTER_UP in
         * onTouchEvent.
         */
        @Override
        public void onLongPress(MotionEvent e) {
            isInGesture = true;
        }

        /**
         * Called on the second tap's ACTION_DOWN, before the switch in onTouchEvent runs, so that
         * switch sees DOUBLETAP and returns before resetting mode to DRAG or re-picking current.
         * The later ACTION_UP then sets mode back to NONE without recording a move.
         */
        @Override
        public boolean onDoubleTap(MotionEvent event) {
            mode = DOUBLETAP;
            float x = getTouchX(event);
            float y = getTouchY(event);

            current = getTarget(x, y, event);
            if (current != -1 && projectCanvas.objectList.size() > current) {
                moveCurrentObjectToTop();
            }
            return true;
        }

        /**
         * Runs inside mDetector before the ACTION_UP case of onTouchEvent, so a tap leaves mode at
         * SINGLETAP instead of DRAG and no move is recorded for it. current was set by this tap's
         * ACTION_DOWN, so the trash check applies to the object pressed, even if the handle lies
         * outside every object's bounds.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent event) {

            mode = SINGLETAP;
            float touchX = getTouchX(event);
            float touchY = getTouchY(event);

            int target = getTarget(touchX, touchY, event);


            CanvasImageRon currentObject = getCurrentObject();
            if (currentObject != null) {
                currentObject.checkIfTouchingHandles(touchX, touchY);
                if (currentObject.isTouchingHandleTrash) { //trash handle touch -> delete element
                    deleteImage();
                    return true;
                }
            }
            // tapping the selected object again deselects it, otherwise the tapped object (or none) becomes current
            if (target != -1 && target == currentSelection) {
                resetCurrent();
            } else {
                // Tapping empty space sets both fields to -1 without refreshing the activity's
                // buttons, unlike resetCurrent.
                current = target;
                currentSelection = target;
            }
            invalidate();
            return true;
        }

    }


    //sens parameters for scaling, rotating, alpha, skew
    public static int[] location;
    /**
     * A multiplicative step, so one bigger step followed by one smaller step returns to the same
     * scale, for example 1.0 to 1.1 and back. All four steps are static, so they are shared by
     * every CanvasView.
     */
    public static float SCALE_DELTA = 1.1f;
    public static int ROTATE_DELTA = 10; //in degrees
    /**
     * An additive step, so 20 steps cover the full 0 to 1 alpha range.
     */
    public static float ALPHA_DELTA = 0.05f;
    public static float SKEW_DELTA = 0.05f;

    /**
     * defStyle is ignored and construction goes through the two-argument constructor.
     */
    public CanvasView(Context context, AttributeSet attrs, int defStyle) {
        this(context, attrs);
    }

    /**
     * Only builds the detectors and paints. The activity, the handle bitmaps and projectCanvas
     * stay null until setActivity is called and projectCanvas is assigned from outside.
     */
    public CanvasView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mDetector = new GestureDetectorCompat(context, new MyGestureListener());
        matrix = new Matrix();
        projectCanvas = null;
        paintDrawing = new Paint(); //draw on bitmap
        paintBorder = new Paint(); //draw on canvas

        paintBorder.setStrokeWidth(5);
        paintBorder.setColor(Color.BLACK);
        paintBorder.setStyle(Paint.Style.STROKE);
        paintBorder.setAntiAlias(true);
        paintBorder.setDither(true);
        paintBorder.setStrokeJoin(Paint.Join.ROUND);
        paintBorder.setStrokeCap(Paint.Cap.ROUND);
        // Round the corners of the border path.
        CornerPathEffect cornerPathEffect =
                new CornerPathEffect(2);
        paintBorder.setPathEffect(cornerPathEffect);


    }

    public String TAG = "CanvasRon";
    /**
     * The gesture state. ACTION_DOWN sets DRAG, the tap callbacks set SINGLETAP or DOUBLETAP, and
     * every up event resets it to NONE.
     */
    int mode = NONE;
    static final int NONE = 0;
    static final int DRAG = 1;
    static final int ZOOM = 2;
    static final int SINGLETAP = 3;
    static final int DOUBLETAP = 4;

    /**
     * The object the user has chosen, kept apart from current, which follows the latest press.
     * Tapping the chosen index again clears both fields.
     */
    int currentSelection = -1;
    /**
     * Index into projectCanvas.objectList, or -1 for none. It can point past the end after the
     * list changes, which is why the methods below compare it with the list size.
     */
    public int current = -1;
    private float scaleFactor = 1.f;
    Random rnd = null;
    Matrix matrix = null;
    Paint paintDrawing = null;
    Paint paintBorder = null;
    LinearGradient gradient = null;
    Path bordersPath = null;

    public Bitmap borderbitmap = null;
    public Bitmap handleResizeBitmap = null;
    public Rect handleResizeDst = null;
    public Bitmap handleTrashBitmap = null;
    public Rect handleTrashDst = null;
    public Bitmap transitionIconBitmap = null;
    public Rect transitionIconDst = null;

    /**
     * Snapshot of the pressed object taken on ACTION_DOWN. Move events add the finger offset to
     * these values instead of adding up small per-event steps.
     */
    int mStartIndex = 0;
    int mMoveIndex = 0;
    float mStartX = 0;
    float mStartY = 0;
    float mStartTop = 0;
    float mStartLeft = 0;
    double mStartScale = 0;
    double mStartRotation = 0;

    /**
     * Geometry for handle drags. The start and new radius and angle are measured from the object
     * centre fixed at ACTION_DOWN.
     */
    float startX, startY, startR, startA, startScale, startRotation, centerX, centerY, newR, newA, newScale, newRotation;

    public ProjectCanvas projectCanvas;

    boolean isInGesture = false;
    /**
     * Clone taken on ACTION_DOWN before any change, and used as the before state of the move or
     * update recorded on ACTION_UP.
     */
    CanvasImageRon dragObjectStart = null;
    double mRotateStart = 0;

    /**
     * Field initialisers run after the super constructor, so getContext() already returns the
     * context passed in.
     */
    private ScaleGestureDetector scaleDetector = new ScaleGestureDetector(getContext(), new ScaleListener());
    private RotationGestureDetector rotationDetector = new RotationGestureDetector(this);

    private GestureDetectorCompat mDetector;


    /**
     * Seeds rnd from the current time for addImage's random start rotation. Each drawable is
     * decoded, then scaled to 64 or 100 pixels square, and the decoded original is recycled only
     * when scaleBitmap returned a different bitmap, so the kept bitmap is never recycled.
     */
    public void setActivity(ActivityAnimate activity) {
        this.activity = activity;
        rnd = new Random(new Date().getTime());

        Bitmap tmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.resize_handle);
        handleResizeBitmap = UtilsBellaLia.scaleBitmap(tmp, 64, 64); //resize it
        if (tmp != handleResizeBitmap) {
            tmp.recycle();
        }
        handleResizeDst = new Rect();

        tmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.trash_handle);
        handleTrashBitmap = UtilsBellaLia.scaleBitmap(tmp, 64, 64); //resize it
        if (tmp != handleTrashBitmap) {
            tmp.recycle();
        }
        handleTrashDst = new Rect();


        tmp = BitmapFactory.decodeResource(activity.getResources(), R.drawable.auto_transition_highlight);
        transitionIconBitmap = UtilsBellaLia.scaleBitmap(tmp, 100, 100); //resize it
        if (tmp != transitionIconBitmap) {
            tmp.recycle();
        }
        transitionIconDst = new Rect();


    }

    /**
     * The image starts small at the bottom edge with a random rotation and is animated to rotation
     * 0, scale 1 and the view centre. With a view height of 1000 and an image height of 400, the
     * top target is 500 - 0 - 200 = 300. With left 500 and width 200, the start left is 500 - 0.9
     * * 200 / 2 = 410.
     */
    public void addImage(CanvasImageRon newImage, float left, boolean isDraggedFromClipboard) {
        newImage.scaleReset = 1;
        newImage.scale = 0.1;
        newImage.scaleX = 1;
        newImage.scaleY = 1;
        newImage.rotation = rnd.nextInt(360); //randomize image rotation
        newImage.top = getHeight();
        newImage.left = (int) (left - (1 - newImage.scale) * newImage.width / 2);
        newImage.isRecyclable = isDraggedFromClipboard;
        newImage.animateRotation(0);
        newImage.animateScale(newImage.scaleReset);
        newImage.animateTop((int) (getHeight() / 2 - (1 - newImage.scaleReset) * newImage.height / 2 - newImage.scaleReset * newImage.height / 2));
        newImage.animateLeft((int) (getWidth() / 2 - (1 - newImage.scaleReset) * newImage.width / 2 - newImage.scaleReset * newImage.width / 2));

        projectCanvas.objectList.add(newImage);
        // The clone is taken after the animate calls, and the index is the image's position at the
        // end of the list.
        projectCanvas.pushOperation(new Operation(OperationMode.add, null, (CanvasImageRon) newImage.clone(), projectCanvas.objectList.size() - 1));
        activity.onOperationsChange();
        invalidate();
        activity.currentCanvasUpdated();
    }

    /**
     * Renders the whole view at twice its size. The bitmap is 2W by 2H and the canvas matrix
     * scales by 2, so draw fills it exactly. The call to layout re-applies the current bounds
     * first, and the objects are drawn with isEditMode true through onDraw.
     */
    public Bitmap getBitmap() {
        layout(getLeft(), getTop(), getRight(), getBottom());

        final Bitmap b = Bitmap.createBitmap(getWidth() * 2, getHeight() * 2, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(b);
        canvas.save();
        Matrix m = new Matrix();
        m.postScale(2f, 2f);
        canvas.setMatrix(m);
        draw(canvas);
        canvas.restore();
        return b;
    }

    /**
     * Renders the given ProjectCanvas, not necessarily the one shown, at view size over a solid
     * background, with isEditMode false. A view with zero width or height makes
     * Bitmap.createBitmap throw IllegalArgumentException.
     */
    public Bitmap drawToBitmap(ProjectCanvas projectCanvas, int bgColor) {
        final Bitmap b = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(b);
        canvas.drawColor(bgColor);

        drawProjectCanvas(projectCanvas, canvas, false);

        return b;
    }

    /**
     * List order is draw order, so index 0 is painted first and the last element ends up on top.
     * Objects with a null text are drawn as images and the rest as text.
     */
    public void drawProjectCanvas(ProjectCanvas projectCanvas, Canvas canvas, boolean isEditMode) {
        for (int i = 0; i < projectCanvas.objectList.size(); i++) {
            CanvasImageRon object = projectCanvas.objectList.get(i);
            if (object.text == null) {
                object.drawImage(canvas, (Global) getContext().getApplicationContext(), paintDrawing, isEditMode);
            } else {
                object.drawText(canvas, isEditMode);
            }

        }
    }

    /**
     * isInEditMode is true only in a layout editor preview. The static location is filled on the
     * first real draw and then kept for every instance.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (isInEditMode()) return; //skip drawing in edit mode
        if (location == null) {
            location = new int[2];
            getLocationOnScreen(location);
            Log.d(TAG, "location: " + location[0] + " " + location[1]);
        }
        super.onDraw(canvas);
        drawProjectCanvas(projectCanvas, canvas, true);
    }

    /**
     * Logs each object's unrotated box from top, left, width and height times scale. x and y are
     * only logged, not compared.
     */
    public void showAllImagesBounds(float x, float y) {
        Log.i(TAG, "x = " + x + " || y = " + y);
        for (int i = 0; i < projectCanvas.objectList.size(); i++) {
            CanvasImageRon image = projectCanvas.objectList.get(i);
            Log.i(TAG, "image " + i + ": top " + image.top + " | left " + image.left + " bottom " + (image.top + image.height * image.scale) + " | right " + (image.left + image.width * image.scale));
        }
    }

    /**
     * Scans from the end of the list, so the object drawn on top wins. If objects 0 and 2 both
     * contain the point, the result is 2.
     */
    public int getTarget(float x, float y, MotionEvent event) {
        for (int i = projectCanvas.objectList.size() - 1; i >= 0; i--) {
            if (projectCanvas.objectList.get(i).contains(x, y)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Coordinates are relative to this view, which is the same space as the objects' top and left.
     */
    public float getTouchX(MotionEvent event) {
        return event.getX();
    }

    public float getTouchY(MotionEvent event) {
        return event.getY();
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {

        // While the speed panel is showing, any touch only hides it. The event is consumed before
        // the detectors see it, so no tap or drag starts.
        if (activity.change_speed_container.getVisibility() != GONE) {
            activity.hideChangeSpeedContainer(null);
            return true;
        }

        // Call the detector on every motion event.
        scaleDetector.onTouchEvent(event);
        // The detectors run before the switch below, so the tap callbacks can change mode and
        // current before the same event is handled here.
        rotationDetector.onTouchEvent(event);
        mDetector.onTouchEvent(event);
        CanvasImageRon currentObject;

        float x = getTouchX(event);
        float y = getTouchY(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mode == DOUBLETAP) {
                    return true;
                }
                mode = DRAG;
                mStartX = x;
                mStartY = y;
                current = getTarget(x, y, event);

                activity.updateOperationButtonStates();

                // A press on empty space leaves mode at DRAG with current -1, so the following up
                // event only resets mode.
                if (current == -1 || projectCanvas.objectList.size() <= current) {
                    return true; // no item selected, leave event
                }
                activity.onOperationsChange();
                currentObject = projectCanvas.objectList.get(current);
                mStartTop = currentObject.top;
                mStartLeft = currentObject.left;
                mStartScale = currentObject.scale;
                mStartRotation = currentObject.rotation;
                dragObjectStart = (CanvasImageRon) currentObject.clone();
                // Decides once per press whether the drag moves the object or resizes and rotates
                // it through its handle.
                currentObject.checkIfTouchingHandles(x, y);
                // The centre comes from the unscaled width and height plus left and top, and stays
                // fixed for the whole drag.
                centerX = currentObject.left + currentObject.width / 2;
                centerY = currentObject.top + currentObject.height / 2;
                startX = mStartX;
                startY = mStartY;
                startR = (float) Math.hypot(startX - centerX, startY - centerY);
                startA = (float) Math.toDegrees(Math.atan2(startY - centerY, startX - centerX));
                startScale = (float) mStartScale;
                startRotation = (float) mStartRotation;

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                break;

            case MotionEvent.ACTION_UP:
                if (mode != NONE) {
                    // Reached only by a press that the detector did not report as a tap. A handle
                    // drag is recorded as update and a plain drag as move, each with the clone
                    // from ACTION_DOWN as the before state.
                    if (mode == DRAG && current != -1) {
                        // record the drag only when an object was moved
                        if (projectCanvas.objectList.size() > current && dragObjectStart != null) {
                            currentSelection = current;
                            currentObject = projectCanvas.objectList.get(current);
                            if (!currentObject.isTouchingHandleResize) {
                                projectCanvas.pushOperation(new Operation(OperationMode.move, dragObjectStart, (CanvasImageRon) currentObject.clone(), current));
                                activity.onOperationsChange();
                            } else {
                                projectCanvas.pushOperation(new Operation(OperationMode.update, dragObjectStart, (CanvasImageRon) currentObject.clone(), current));
                                activity.onOperationsChange();
                            }
                        }
                    }
                    mode = NONE;

                    if (isInGesture){
                        isInGesture = false;
                    }
                }

                break;

            case MotionEvent.ACTION_POINTER_UP:
                // Ends the gesture, so later move events no longer drag and the next up event
                // records nothing.
                if (mode != NONE) {
                    mode = NONE;

                    if (isInGesture) {
                        isInGesture = false;
                    }
                }
                break;

            case MotionEvent.ACTION_MOVE:
                if (mode == DRAG && current != -1 && projectCanvas.objectList.size() > current) {
                    float mDx = x - mStartX;
                    float mDy = y - mStartY;

                    currentObject = projectCanvas.objectList.get(current);
                    // Offsets come from the press point, not the previous event. For example, a
                    // start left of 100 and a finger moved from x 300 to 350 give left 150.
                    if (!currentObject.isTouchingHandleResize) { //move
                        currentObject.top = (int) (mStartTop + mDy);
                        currentObject.left = (int) (mStartLeft + mDx);
                        invalidate();
                        activity.currentCanvasUpdated();

                    } else { //resize and rotate
                        // get new distance to the center and the angle around it
                        newR = (float) Math.hypot(event.getX() - centerX, event.getY() - centerY);
                        newA = (float) Math.toDegrees(Math.atan2(event.getY() - centerY, event.getX() - centerX));

                        // set transformation amount (difference between starting
                        // angle and current angle)
                        newScale = newR / startR * startScale;
                        // Screen y grows downward, so moving from angle 0 (right of the centre) to
                        // 90 (below it) lowers the rotation by 90 degrees. A flipped object gets
                        // the opposite sign.
                        if (!currentObject.flipped)
                            newRotation = (startA - newA) + startRotation;
                        else
                            newRotation = -(startA - newA) + startRotation;


                        currentObject.scale = newScale;
                        // Text objects take the new scale but keep their rotation.
                        if (currentObject.text == null) {
                            currentObject.rotation = newRotation;
                        }

                        invalidate();
                        activity.currentCanvasUpdated();
                        activity.updateCurrentObjectValues();
                    }

                }
                break;

            case MotionEvent.ACTION_CANCEL:
                break;
        }

        return true;
    }

    /**
     * Does not remove the object from objectList. It calls animateDelete on it and records a clone
     * with its index, so the delete can be undone, then clears the selection.
     */
    public void deleteImage() {
        if (current == -1 || projectCanvas.objectList.size() <= current) {
            return;
        }
        CanvasImageRon currentObject = projectCanvas.objectList.get(current);
        CanvasImageRon deletedObjectBackup = (CanvasImageRon) currentObject.clone();

        currentObject.animateDelete();
        projectCanvas.pushOperation(new Operation(OperationMode.delete, deletedObjectBackup, null, current));
        activity.onOperationsChange();
        resetCurrent();
        invalidate();
        activity.currentCanvasUpdated();
    }

    /**
     * Expects current to be a valid index. For example, [A, B, C] with current 0 becomes [B, C, A]
     * with current 2, and the top operation keeps the previous index 0 and the live object itself.
     */
    public void moveCurrentObjectToTop() {
        currentSelection = current;
        if (current == projectCanvas.objectList.size() - 1) return; //object is at top already, do nothing
        CanvasImageRon currentObject = projectCanvas.objectList.get(current);
        projectCanvas.objectList.remove(currentObject);
        projectCanvas.objectList.add(currentObject);
        //update zindexes
        for (int i = 0; i < projectCanvas.objectList.size() - 1; i++) {
            projectCanvas.objectList.get(i).zindex = i;
        }
        int prevIndex = current;
        current = projectCanvas.objectList.size() - 1; //set to top
        currentObject.animateScaleUpAndBack();
        activity.updateOperationButtonStates();

        invalidate();
        activity.currentCanvasUpdated();
        projectCanvas.pushOperation(new Operation(OperationMode.top, currentObject, currentObject, prevIndex));
        activity.onOperationsChange();
    }

    /**
     * Expects current to be a valid index. For example, [A, B, C, D] with current 3, where C does
     * not overlap D and B does, becomes [A, D, B, C] with current 1, and the down operation
     * records indexBefore 3 and indexAfter 1.
     */
    public void moveCurrentObjectDown() {
        currentSelection = current;
        if (current == 0) return; //object is at the bottom already, do nothing
        CanvasImageRon currentObject = projectCanvas.objectList.get(current);
        // move the object below the nearest lower object it overlaps
        int mostbottomOverlapIndex = -1;
        for (int i = current - 1; i >= 0; i--) {
            if (projectCanvas.objectList.get(i).isOverlapWith(currentObject)) {
                projectCanvas.objectList.remove(currentObject);
                projectCanvas.objectList.add(i, currentObject);
                mostbottomOverlapIndex = i;
                break;
            }
        }
        // currentSelection has already been set, so the object stays selected even when nothing
        // moves and no operation is recorded.
        if (mostbottomOverlapIndex == -1)
            return; //there are no overlapping elements under new position - do not move down
        //update zindexes
        for (int i = 0; i < projectCanvas.objectList.size() - 1; i++) {
            projectCanvas.objectList.get(i).zindex = i;
        }
        int prevIndex = current;
        current = mostbottomOverlapIndex;
        currentObject.animateScaleDownAndBack();
        activity.updateOperationButtonStates();
        invalidate();
        activity.currentCanvasUpdated();
        projectCanvas.pushOperation(new Operation(OperationMode.down, currentObject, currentObject, prevIndex, current));
        activity.onOperationsChange();
    }

    /**
     * Applies the one step chosen by mode to a backup-protected current object, then records
     * before and after clones as a single update. Each mode matches at most one branch across the
     * separate chains below.
     */
    public void updateObject(OperationMode mode) {
        if (current == -1 || projectCanvas.objectList.size() <= current) {
            return;
        }
        CanvasImageRon currentObject = projectCanvas.objectList.get(current);
        CanvasImageRon currentObjectBackup = (CanvasImageRon) currentObject.clone();

        if (mode == OperationMode.bigger) {
            // A zero scale is first treated as 1 so that multiplying cannot keep it at zero.
            if (currentObject.scale == 0) currentObject.scale = 1;
            // Refuses a step past 3000 pixels on either side with no change recorded. For example,
            // width 2800 at scale 1 gives 3080, so the step is refused.
            if (currentObject.width * (currentObject.scale * SCALE_DELTA) > 3000 || currentObject.height * (currentObject.scale * SCALE_DELTA) > 3000)
                return;
            currentObject.scale *= SCALE_DELTA;
        } else if (mode == OperationMode.smaller) {
            if (currentObject.scale == 0) currentObject.scale = 1;
            // Refuses a step that would go below 10 pixels. For example, width 10 at scale 1 gives
            // 9.09, so the step is refused.
            if (currentObject.width * (currentObject.scale / SCALE_DELTA) < 10 || currentObject.height * (currentObject.scale / SCALE_DELTA) < 10)
                return;
            currentObject.scale /= SCALE_DELTA;
        } else if (mode == OperationMode.biggerX) {
            // Stretches along one axis only, without the size limits applied to scale.
            if (currentObject.scaleX == 0) currentObject.scaleX = 1;
            currentObject.scaleX *= SCALE_DELTA;
        } else if (mode == OperationMode.smallerX) {
            if (currentObject.scaleX == 0) currentObject.scaleX = 1;
            currentObject.scaleX /= SCALE_DELTA;
        }

        if (mode == OperationMode.biggerY) {
            if (currentObject.scaleY == 0) currentObject.scaleY = 1;
            currentObject.scaleY *= SCALE_DELTA;
        } else if (mode == OperationMode.smallerY) {
            if (currentObject.scaleY == 0) currentObject.scaleY = 1;
            currentObject.scaleY /= SCALE_DELTA;
        } else if (mode == OperationMode.scaleXYReset) {
            currentObject.scaleX = 1;
            currentObject.scaleY = 1;
        }

        if (mode == OperationMode.rotate_left) {
            // A flipped object turns the other way, matching the sign inversion used for handle
            // drags in onTouchEvent.
            if (!currentObject.flipped)
                currentObject.rotation += ROTATE_DELTA;
            else
                currentObject.rotation -= ROTATE_DELTA;
        } else if (mode == OperationMode.rotate_right) {
            if (!currentObject.flipped)
                currentObject.rotation -= ROTATE_DELTA;
            else
                currentObject.rotation += ROTATE_DELTA;
        } else if (mode == OperationMode.rotate_reset) {
            currentObject.rotation = 0;
        }
        if (mode == OperationMode.text_smaller) {
            currentObject.scaleText /= SCALE_DELTA;
        } else if (mode == OperationMode.text_bigger) {
            currentObject.scaleText *= SCALE_DELTA;
        }
        if (mode == OperationMode.flip) {
            currentObject.flipped = !currentObject.flipped;
        }

        // Skew steps add up without bounds until skewReset sets both axes back to 0.
        if (mode == OperationMode.skewXLeft) {
            currentObject.skewX -= SKEW_DELTA;
        } else if (mode == OperationMode.skewXRight) {
            currentObject.skewX += SKEW_DELTA;
        } else if (mode == OperationMode.skewYUp) {
            currentObject.skewY -= SKEW_DELTA;
        } else if (mode == OperationMode.skewYDown) {
            currentObject.skewY += SKEW_DELTA;
        } else if (mode == OperationMode.skewReset) {
            currentObject.skewX = 0;
            currentObject.skewY = 0;
        }

        if (mode == OperationMode.opacityAdd) {
            currentObject.alpha += ALPHA_DELTA;
            // Crossing a bound clamps the value, for example 0.98 + 0.05 is stored as 1. Only a
            // step from the bound itself returns without a redraw or an undo step.
            if (currentObject.alpha > 1f) {
                currentObject.alpha = 1f;
                if (currentObjectBackup.alpha == 1f) return;
            }
        } else if (mode == OperationMode.opacityMinus) {
            currentObject.alpha -= ALPHA_DELTA;
            if (currentObject.alpha < 0) {
                currentObject.alpha = 0f;
                if (currentObjectBackup.alpha == 0f) return;
            }
        } else if (mode == OperationMode.opacity100) {
            // Setting alpha directly always records an operation, even when the value was already
            // at that bound.
            currentObject.alpha = 1f;
        } else if (mode == OperationMode.opacity0) {
            currentObject.alpha = 0f;
        }

        invalidate();
        activity.currentCanvasUpdated();
        activity.updateCurrentObjectValues();

        // Cloned after the change, so the recorded after state is independent of later edits to
        // the live object.
        CanvasImageRon currentObjectAfterChange = (CanvasImageRon) currentObject.clone();
        projectCanvas.pushOperation(new Operation(OperationMode.update, currentObjectBackup, currentObjectAfterChange, current));
        activity.onOperationsChange();
    }

    /**
     * Replaces the current object's content and records a change operation that holds clones of
     * the object before and after.
     */
    public void changeObject(Bitmap bitmap, String uriPath) {
        if (current == -1 || projectCanvas.objectList.size() <= current) {
            return;
        }
        // This is the live object in the list; the clone on the next line is the before state.
        CanvasImageRon currentObject = projectCanvas.objectList.get(current);
        CanvasImageRon beforeChange = (CanvasImageRon) currentObject.clone();
        currentObject.changeObject(bitmap, uriPath);
        CanvasImageRon afterChange = (CanvasImageRon) currentObject.clone();
        projectCanvas.pushOperation(new Operation(OperationMode.change, beforeChange, afterChange, current));
        activity.onOperationsChange();
        invalidate();
        activity.currentCanvasUpdated();
    }

    /**
     * objectBackup is stored as given while objectNew is cloned, so the caller must not change the
     * backup afterwards. current is recorded without a range check.
     */
    public void changeText(CanvasImageRon objectBackup, CanvasImageRon objectNew) {
        projectCanvas.pushOperation(new Operation(OperationMode.change, objectBackup, (CanvasImageRon) objectNew.clone(), current));
        activity.onOperationsChange();
        invalidate();
        activity.currentCanvasUpdated();
    }

    /**
     * Returns null when nothing is selected or the index is past the end of the list.
     */
    public CanvasImageRon getCurrentObject() {
        if (current == -1 || projectCanvas.objectList.size() <= current) {
            return null;
        }
        return projectCanvas.objectList.get(current);
    }

    /**
     * Image objects are those whose text is null, and getCurrentTextObject returns the opposite
     * kind.
     */
    public CanvasImageRon getCurrentImageObject() {
        if (current == -1 || projectCanvas.objectList.size() <= current) {
            return null;
        }
        CanvasImageRon object = projectCanvas.objectList.get(current);
        if (object.text != null) return null;
        return object;
    }

    public CanvasImageRon getCurrentTextObject() {
        if (current == -1 || projectCanvas.objectList.size() <= current) {
            return null;
        }
        CanvasImageRon object = projectCanvas.objectList.get(current);
        if (object.text == null) return null;
        return object;
    }

    /**
     * Clears both selection fields and refreshes the activity's buttons to match.
     */
    public void resetCurrent() {
        current = -1;
        currentSelection = -1;
        activity.updateOperationButtonStates();
    }
}
