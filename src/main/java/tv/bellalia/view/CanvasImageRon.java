/*
 * Represents one object on a drawing canvas, either a bitmap image or a text string drawn inside a
 * nine-patch bubble, with its position, rotation, scale, skew, flip and alpha. Each draw builds a
 * transform into one static Matrix and draws through it. The same transform is inverted to map
 * touch points back into the object's own coordinates for hit testing and handle detection. The
 * `borders` that hit tests read are only set by `drawImage` or `drawText`, so nothing is hit
 * before the first draw, and `checkIfTouchingHandles` reads the rectangle that `contains` last
 * built. `autoAnimate` and `copyLocationFrom` move the pose between keyframe copies that are
 * matched by `objectIDonCanvas`.
 */
package tv.bellalia.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.text.DynamicLayout;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.util.Log;

import androidx.core.content.ContextCompat;

import java.io.Serializable;
import java.util.Date;

import tv.bellalia.Global;
import tv.bellalia.R;
import tv.bellalia.gallezo.UtilsGalleZo;

/**
 * Transient fields such as the bitmap, paints, layout and bubble are rebuilt lazily when drawing,
 * and the bitmap is reloaded from `path`. `clone` is the shallow `Object.clone`, so a clone shares
 * every referenced object and keeps the same ID.
 */
public class CanvasImageRon implements Serializable, Cloneable {
    public static final transient String TAG = "CanvasImageRon";
    public boolean	isLocationReady = true;
    public transient Bitmap 				bitmap;
    public					int				zindex;

    private static final long serialVersionUID = 4473736891213216935L;

    public	int				width;
    public	int				height;
    public	int				top;
    public	int				left;
    /**
     * Set from the clock in milliseconds at construction. Two objects created in the same
     * millisecond get the same ID and therefore compare equal.
     */
    public	long objectIDonCanvas = -1;

    /**
     * Set by `checkIfTouchingHandles` from the most recent touch point.
     */
    public transient boolean isTouchingHandleResize = false;

    public transient boolean isTouchingHandleTrash = false;

    public static final transient int		ANIMATION_ICON_SIZE = 100;
    /**
     * `setTransformedMatrix` applies the negated value, so on Android's y-down canvas a positive
     * rotation turns the object counterclockwise on screen.
     */
    public								double 	rotation = 0.0;								// 0 means not rotated. Rotation is in degrees.
    public					double	scale	= 1.0;
    /**
     * Multiplied with `scale` by `getFinalScaleX`; zero or negative values count as 1 there and
     * are reset to 1 by `drawImage`.
     */
    public					double	scaleX	= 1.0;
    public					double	scaleY	= 1.0;
    /**
     * Only `setScaleFocus` uses the focus; `setTransformedMatrix` always scales about the object's
     * center.
     */
    public					int		scaleFocusX = 0;						// from top-left of object; saved
    public					int		scaleFocusY = 0;						// from top-left of object; saved

    /**
     * Static and shared by every instance, so each mapping or transform call overwrites it. A
     * mapped result is only valid until the next call on any object.
     */
    public static float[]	mapPoint;
    public static Matrix 	matrix;

    transient NinePatchDrawable bubble;
    public					String			text = null;
    transient DynamicLayout	mTextLayout;
    transient TextPaint		mTextPaint;
    /**
     * Text size before `scaleText`; for example, a `scaleText` of 2 gives 110.
     */
    final transient float					texsSizeBase	= 55;
    public					double	scaleText	= 1.0;								// only for text
    /**
     * Half the canvas width times `scale`, and never less than 50.
     */
    transient float					bubbleWidth;
    public					String			bubbleStyle = null;
    public					int				textColor = 0;
    /**
     * While true, the next `drawText` reloads the bubble drawable by the name in `bubbleStyle`.
     */
    public transient				boolean			toUpdateBubbleStyle = true;
    transient Rect			bubblePadding =	null;
    transient SpannableStringBuilder textSpannable = null;

    /**
     * Local-coordinate bounds written during drawing; they stay null until the object is first
     * drawn, and `contains` returns false until then.
     */
    transient				Rect	borders = null;
    /**
     * The borders enlarged to take in the handles. `contains` builds it and
     * `checkIfTouchingHandles` reads it.
     */
    transient				Rect	bordersIncludingHandle = null;

    transient				Paint	paintBorder = null;
    transient				Paint	paintBorderTransition = null;
    transient				Paint	paintHandle = null;
    public transient static final int		HANDLE_SIZE = 64;		// width and height, in pixels

    public					boolean			isRecyclable = false;
    public					boolean			flipped	= false;								// flipped horizontally

    public					float	alpha = -1.0F; 								// negative until first drawn; then 0 (transparent) to 1 (opaque)
    public					double	scaleReset = 1.0;

    public					float	skewX = 0;
    public					float	skewY = 0;

    /**
     * When the transient bitmap is missing or recycled, `drawImage` uses this to reload it.
     */
    public					String	path = null;
    public transient		Uri		uri = null;

    public transient		CanvasView	canvasView	= null;

    /**
     * Image constructor. The ID comes from the current time and the scale focus starts at the
     * center; for example, a width of 400 gives `scaleFocusX` 200.
     */
    public CanvasImageRon(Bitmap bitmap,
                          int _zindex,
                          int _width,
                          int _height,
                          CanvasView cv,
                          String in_path) {
        canvasView = cv;
        path = in_path;
        this.bitmap = bitmap;
        zindex = _zindex;
        width = _width;
        height = _height;
        // The shared matrix and point buffer are created once, by whichever object is constructed
        // first.
        if (matrix == null) {
            matrix = new Matrix();
            mapPoint = new float[2];
        }

        scaleFocusX = width / 2;
        scaleFocusY = height / 2;

        objectIDonCanvas = new Date().getTime();

        isLocationReady = true;
    }

    /**
     * Text constructor. `width` and `height` stay 0 until `drawText` measures the layout.
     */
    public CanvasImageRon(String _text, CanvasView cv) {
        if (matrix == null) {
            matrix = new Matrix();
            mapPoint = new float[2];
        }

        scaleText = 1.0;
        scale = 1.0;
        scaleX = 1.0;
        scaleY = 1.0;

        objectIDonCanvas = new Date().getTime();

        canvasView = cv;
        text = _text;
    }

    /**
     * A clone keeps its source's ID and equals it; a new ID lets the two be told apart.
     */
    public void updateIDonCanvas() {
        objectIDonCanvas = new Date().getTime();
    }


    /**
     * Interpolates this object's pose linearly between two keyframe objects by how far the current
     * frame lies within the frame range. `flipped`, `bubbleStyle` and `path` are not interpolated.
     */
    public void autoAnimate(CanvasImageRon autoAnimateObjectStart, CanvasImageRon autoAnimateObjectEnd,
                            int animationFrameStart, int animationFrameEnd, int currentCanvas) {
        // An empty or reversed range leaves every value unchanged.
        if (animationFrameStart >= animationFrameEnd) {
            return;
        }
        if (currentCanvas < animationFrameStart) {
            return;
        }

        // For example, start 10, end 20 and current frame 15 give 0.5. There is no upper clamp, so
        // a frame past the end gives a fraction above 1.
        double animPercent = ((currentCanvas - animationFrameStart) * 1.0) / (animationFrameEnd - animationFrameStart);

        // The product is truncated to int; for example, tops of 100 and 300 at 0.5 give 200.
        top = autoAnimateObjectStart.top + (int)((autoAnimateObjectEnd.top - autoAnimateObjectStart.top) * animPercent);
        left = autoAnimateObjectStart.left + (int)((autoAnimateObjectEnd.left - autoAnimateObjectStart.left) * animPercent);
        rotation = autoAnimateObjectStart.rotation + (autoAnimateObjectEnd.rotation - autoAnimateObjectStart.rotation) * animPercent;
        scale = autoAnimateObjectStart.scale + (autoAnimateObjectEnd.scale - autoAnimateObjectStart.scale) * animPercent;
        scaleX = autoAnimateObjectStart.scaleX + (autoAnimateObjectEnd.scaleX - autoAnimateObjectStart.scaleX) * animPercent;
        scaleY = autoAnimateObjectStart.scaleY + (autoAnimateObjectEnd.scaleY - autoAnimateObjectStart.scaleY) * animPercent;
        skewX = autoAnimateObjectStart.skewX + (float) ((autoAnimateObjectEnd.skewX - autoAnimateObjectStart.skewX) * animPercent);
        skewY = autoAnimateObjectStart.skewY + (float) ((autoAnimateObjectEnd.skewY - autoAnimateObjectStart.skewY) * animPercent);
        scaleText = autoAnimateObjectStart.scaleText + (float) ((autoAnimateObjectEnd.scaleText - autoAnimateObjectStart.scaleText) * animPercent);
        // A color is blended channel by channel, not as one packed number.
        textColor = (int) new ArgbEvaluator().evaluate((float) animPercent, autoAnimateObjectStart.textColor, autoAnimateObjectEnd.textColor);
        alpha = autoAnimateObjectStart.alpha + (float) ((autoAnimateObjectEnd.alpha - autoAnimateObjectStart.alpha) * animPercent);

    }

    /**
     * Copies pose and style only. Size, ID, path, bitmap and text stay as they are.
     */
    public void copyLocationFrom(CanvasImageRon autoAnimateObjectStart) {
        top = autoAnimateObjectStart.top;
        left = autoAnimateObjectStart.left;
        rotation = autoAnimateObjectStart.rotation;
        scale = autoAnimateObjectStart.scale;
        scaleX = autoAnimateObjectStart.scaleX;
        scaleY = autoAnimateObjectStart.scaleY;
        skewX = autoAnimateObjectStart.skewX;
        skewY = autoAnimateObjectStart.skewY;
        scaleText = autoAnimateObjectStart.scaleText;
        flipped = autoAnimateObjectStart.flipped;
        bubbleStyle = autoAnimateObjectStart.bubbleStyle;
        // The style name may have changed, so the drawable must be reloaded on the next draw.
        toUpdateBubbleStyle = true;
        textColor = autoAnimateObjectStart.textColor;
        alpha = autoAnimateObjectStart.alpha;

    }

    /**
     * Centers the object with integer division and resets rotation and scales; skew, flip and
     * alpha are kept. For example, a 1080x1920 canvas and a 400x300 object give top 810 and left
     * 340.
     */
    public void setDefaultLocation(int canvasWidth, int canvasHeight) {
        top = (int) (canvasHeight/2 - height/2);
        left = (int) (canvasWidth/2 - width /2);
        rotation = 0;
        scale = 1;
        scaleX = 1;
        scaleY = 1;
    }

    /**
     * Text objects are ignored. For images, the old bitmap is recycled before it is replaced, the
     * size is taken from `b` (so `b` must not be null), and the focus is reset to the new center.
     */
    public void changeObject(Bitmap b, String in_path) {
        if (text != null) {
                // only for image objects
            return;
        }
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
        bitmap = b;
        width = b.getWidth();
        height = b.getHeight();
        scaleFocusX = width / 2;	// from top-left of object; saved;		default to center of object
        scaleFocusY = height / 2;
        isLocationReady = true;

        path = in_path;
    }

    /**
     * Builds a rotate-then-scale-about-the-old-focus transform, inverts it, and maps the given
     * screen point back into unscaled local coordinates. That local point becomes the new scale
     * focus.
     */
    public void setScaleFocus(float xPrev, float yPrev) { 		// xPrev is previous X, on old scaling factor and focal point
        float[] tempPt = mapPoint;			// from CanvasImageRon class static

        tempPt[0] = xPrev;
        tempPt[1] = yPrev;

        matrix.reset();
        matrix.postRotate((float) -rotation, width/2, height/2);		// rotate first, then scale
        matrix.postScale((float)scale, (float)scale, scaleFocusX, scaleFocusY);
        matrix.postTranslate(left, top);

        // The matrix is inverted in place, so the forward transform is lost until it is rebuilt.
        matrix.invert(matrix);
        matrix.mapPoints(tempPt);
        scaleFocusX = (int)tempPt[0];
        scaleFocusY = (int)tempPt[1];
    }

    /**
     * Leaves the local coordinates of the screen point in the static `mapPoint`, and callers read
     * them immediately. It inverts the same transform that drawing uses.
     */
    public void convertXYtoLocalMapPoints(float x, float y) {
        if (mapPoint == null) {
            mapPoint = new float[2];
        }
        mapPoint[0] = x;
        mapPoint[1] = y;
        setTransformedMatrix();
        matrix.invert(matrix);
        matrix.mapPoints(mapPoint);
    }

    /**
     * Tests a screen point against the local borders, enlarged to take in the handle areas.
     */
    public boolean contains(float x, float y) {
        convertXYtoLocalMapPoints(x, y);

        x = mapPoint[0];	// replace parameter with local coordinates
        y = mapPoint[1];

        Rect r = getBorder();
        if (r != null) {
            if (bordersIncludingHandle == null) {
                bordersIncludingHandle = new Rect();
            }
            bordersIncludingHandle.set(borders);

            // Adds half a handle to the right and bottom. For images this is divided by the final
            // scale so the handle keeps its 64-pixel screen size; for example, at scale 2 that is
            // 32/2 = 16 local units. Text is not scaled by the matrix, so it uses 1.
            bordersIncludingHandle.right += HANDLE_SIZE/2 / ((text ==null)? getFinalScaleX()  : 1);
            bordersIncludingHandle.bottom += HANDLE_SIZE/2 / ((text ==null)? getFinalScaleY()  : 1);

            // The top edge is replaced rather than extended: it is set to half a handle above
            // local y 0, where the trash handle sits.
            bordersIncludingHandle.top = (int) -(HANDLE_SIZE/2 / ((text ==null)? getFinalScaleY()  : 1));	// trash handle at top
            if (bordersIncludingHandle.contains((int) x, (int) y) ) {
                return true;
            }
            return false;
        }
        else {
            return false;
        }
    }

    /**
     * Classifies the touch against the rectangle from the latest `contains` call. The resize
     * handle is the band within one handle of the right and bottom edges, and the trash handle is
     * the band at the right and top. For example, a right edge of 432 at scale 2 needs x >= 400.
     * Both flags can be true at once when the object is short.
     */
    public void checkIfTouchingHandles(float x, float y) {
        convertXYtoLocalMapPoints(x, y);
        x = mapPoint[0];
        y = mapPoint[1];

        isTouchingHandleResize = false;
        if (bordersIncludingHandle != null
                && ( x >= bordersIncludingHandle.right - HANDLE_SIZE / ((text ==null)? scale :1) )
                && ( y >= bordersIncludingHandle.bottom - HANDLE_SIZE / ((text ==null)? scale :1) )
            ) {
            isTouchingHandleResize = true;
        }
        isTouchingHandleTrash = false;
        if (bordersIncludingHandle != null
                && ( x >= bordersIncludingHandle.right - HANDLE_SIZE / ((text ==null)? scale :1) )
                && ( y <= bordersIncludingHandle.top + HANDLE_SIZE / ((text ==null)? scale :1) )
            ) {
            isTouchingHandleTrash = true;
        }
    }

    public void updateByHandle(double oldWidth, double oldHeight, float mediaWidth, float mediaHeight) {
        Log.i("CanvasImageRon", "updateByHandle new scale: " + scale);
    }

    /**
     * Maps each border into canvas coordinates and intersects the axis-aligned bounding boxes. A
     * rotated object is therefore compared by its bounding box, not its exact shape.
     */
    public boolean isOverlapWith(CanvasImageRon other) {

        Rect otherBorder = other.getBorder();
        RectF thisRect = new RectF(getBorder());
        // If the other object has not been drawn yet, this object's own local border is used in
        // its place.
        RectF otherRect = new RectF(otherBorder != null ? otherBorder : getBorder());

        // Each rectangle must be mapped right after its own transform is built, because
        // `setTransformedMatrix` overwrites the shared matrix.
        setTransformedMatrix();
        matrix.mapRect(thisRect);

        other.setTransformedMatrix();
        matrix.mapRect(otherRect);

        return thisRect.intersect(otherRect);
    }


    /**
     * Returns the live Rect that drawing fills in, or null before the first draw.
     */
    public Rect getBorder() {
        return borders;
    }

    /**
     * For example, scale 1.5 and scaleX 2 give 3; a scaleX of 0 gives 1.5.
     */
    public float getFinalScaleX() {
        return (float) (scale * ((scaleX>0) ? scaleX	: 1));
    }

    public float getFinalScaleY() {
        return (float) (scale * ((scaleY>0) ? scaleY	: 1));
    }

    /**
     * Builds the local-to-canvas transform in the static matrix. For images the order is skew,
     * scale about the center, rotate about the center, then translate. Text skips skew and scale,
     * because `drawText` applies `scaleText` to the font size and `scale` to the bubble width.
     */
    public void setTransformedMatrix() {
        if (matrix == null) {
            matrix = new Matrix();
        }
        matrix.reset();

        if (text ==null) {

            if (skewX != 0 || skewY != 0) {
                matrix.postSkew(skewX, skewY);       // CAREFUL this affects other matrix factors after this
            }
            matrix.postScale(getFinalScaleX(), getFinalScaleY(), width / 2, height / 2);
            matrix.postRotate((float) -rotation, width / 2, height / 2);        // focal point at the center of the object
            matrix.postTranslate(left, top);

            // Mirroring x about the origin and then shifting by 2*left+width reflects about the
            // vertical line through the object's center. For example, with left 100 and width 200,
            // canvas x 100 maps to 300.
            if (flipped) {
                matrix.postScale(-1, 1);
                matrix.postTranslate(2 * left + width, 0);
            }
        }
        else {
            // text
            matrix.postRotate((float) -rotation, width / 2, height / 2);
            matrix.postTranslate(left, top);

            if (flipped) {
                matrix.postScale(-1, 1);
                matrix.postTranslate(2 * left + width, 0);
            }
        }
    }


    /**
     * `ObjectAnimator` calls this setter by reflection for the property "left"; invalidating
     * redraws each animation frame.
     */
    public void setLeft(int left) {
        this.left = left;
        if (canvasView != null) {
            canvasView.invalidate();
        }
    }

    /**
     * Animates from the current value to the target over 250 ms through `setLeft`.
     */
    public void animateLeft(int l) {
        ObjectAnimator animation = ObjectAnimator.ofInt(this, "left", left, l);
        animation.setDuration(250L);
        animation.start();
    }

    public void setTop(int t) {
        this.top = t;
        if (canvasView != null) { canvasView.invalidate();
        }
    }

    public void animateTop(int t) {
        ObjectAnimator animation = ObjectAnimator.ofInt(this, "top", top, t);
        animation.setDuration(250L);
        animation.start();
    }

    public void setScale(float s) {
        this.scale = s;
        if (canvasView != null) { canvasView.invalidate();
        }
    }

    /**
     * Animated as a float, so it goes through `setScale(float)`.
     */
    public void animateScale(double s) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "scale", (float) scale, (float) s);
        animation.setDuration(250L);
        animation.start();
    }

    public void setScaleText(float s) {
        this.scaleText = s;
        if (canvasView != null) { canvasView.invalidate();
        }
    }

    public void animateScaleText(double s) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "scaleText", (float) scaleText, (float) s);
        animation.setDuration(250L);
        animation.start();
    }

    public void setRotation(float r) {
        this.rotation = r;
        if (canvasView != null) {
            canvasView.invalidate();
        }
    }

    public void animateRotation(double r) {
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "rotation", (float) rotation, (float) r);
        animation.setDuration(250L);
        animation.start();
    }

    public void animateJumpOutOfGrid() {
        // Three keyframes pulse the scale up by 20% and back to where it started.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "scale", (float) scale, (float) scale*1.2f, (float) scale);
        animation.setDuration(300L);
        animation.start();
    }

    public void animateJumpIntoGrid() {
        // Dips the scale to 80% and back over 150 ms.
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "scale", (float) scale, (float) scale*0.8f, (float) scale);
        animation.setDuration(150L);
        animation.start();
    }

    public void animateScaleUpAndBack() {
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "scale", (float) scale, (float) scale*1.2f, (float) scale);
        animation.setDuration(300L);
        animation.start();
    }

    public void animateScaleDownAndBack() {
        ObjectAnimator animation = ObjectAnimator.ofFloat(this, "scale", (float) scale, (float) scale*0.8f, (float) scale);
        animation.setDuration(300L);
        animation.start();
    }

    /**
     * Shrinks the image's `scale` or the text's `scaleText` to 0, then removes the object when the
     * animation ends.
     */
    public void animateDelete() {
        ObjectAnimator anim;
        final boolean isImage = (text == null);
        if (isImage) {
            anim = ObjectAnimator.ofFloat(this,
                    "scale",
                    (float) scale, 0);
        }
        else {
            anim = ObjectAnimator.ofFloat(this,
                    "scaleText",
                    (float) scaleText, 0);
        }

        anim.setDuration(250L);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {

                // `List.remove` matches by `equals`, so this removes the first entry with the same
                // ID.
                canvasView.projectCanvas.objectList.remove(CanvasImageRon.this);
                canvasView.invalidate();
                // Only the reference is dropped here; the bitmap is not recycled.
                if (isImage && isRecyclable) {
                    bitmap = null;
                }
            }
        });
        anim.start();
    }

    public void drawText(Canvas canvas, boolean drawHighlights) {
        // 0 doubles as "unset", so the transparent color 0 is drawn as opaque black.
        if (textColor ==0)
            textColor = Color.BLACK;
        // Alpha stays negative until first drawn, as for images.
        if (alpha < 0) {
            alpha = 1;
        }

        if (mTextPaint == null) {
            mTextPaint = new TextPaint();
            mTextPaint.setTextSize(texsSizeBase);
            mTextPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
        }
        mTextPaint.setColor(textColor);
        mTextPaint.setTextSize((float) (texsSizeBase * scaleText));
        // Maps alpha from 0–1 to 0–255; for example, 0.5 gives 127.
        mTextPaint.setAlpha((int)(alpha * 255));


        // The canvas width is halved with integer division before scaling; for example, 1080 gives
        // 540, and a scale of 0.05 gives 27, which is then raised to 50.
        float newBubbleWidth = canvas.getWidth()/2;		// base width before scaling
        bubbleWidth = (float) (newBubbleWidth * scale);
        if (bubbleWidth < 50) {
            bubbleWidth = 50;
        }
        // The builder is reused and refilled so that a `DynamicLayout` watching it picks up text
        // changes. If refilling throws, nothing is drawn this frame.
        if (textSpannable == null) {
            textSpannable = new SpannableStringBuilder(text);
        }
        else {
            try {
                textSpannable.clear();
                textSpannable.append(text);
            } catch (Exception e) {
                e.printStackTrace();
                return;
            }
        }
        // The layout is rebuilt only when the integer bubble width differs from the current layout
        // width; otherwise the existing one is reused.
        if (mTextLayout == null) {
            mTextLayout = new DynamicLayout(textSpannable, mTextPaint, (int)bubbleWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }
        else if ((int)bubbleWidth > mTextLayout.getWidth() ) {
            mTextLayout = new DynamicLayout(textSpannable, mTextPaint, (int)bubbleWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }
        else if ((int)bubbleWidth < mTextLayout.getWidth() ) {
            mTextLayout = new DynamicLayout(textSpannable, mTextPaint, (int)bubbleWidth, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);
        }
        // A text object's size comes from the measured layout, so hit tests before the first draw
        // see 0 by 0.
        width = mTextLayout.getWidth();
        height = mTextLayout.getHeight();
        if (bubbleStyle == null) {
            bubbleStyle = "bubble2";
            toUpdateBubbleStyle = true;
        }
        if (bubble == null || toUpdateBubbleStyle) {
            // The drawable is looked up by name at run time. An unknown name gives resource ID 0,
            // and `getDrawable` then throws; the drawable must also be a nine-patch for the cast
            // to succeed.
            int bubbleResourceID = canvasView.activity.getResources().getIdentifier(bubbleStyle, "drawable", canvasView.activity.getPackageName());
            bubble = (NinePatchDrawable) ContextCompat.getDrawable(canvasView.activity, bubbleResourceID);
            toUpdateBubbleStyle = false;
        }
        if (borders == null) {
            borders = new Rect();
            bubblePadding = new Rect();
        }
        bubble.getPadding(bubblePadding);
        // The borders reach past the text by the bubble's padding, so the text sits in the
        // bubble's content area. For example, padding of 20 on each side and a 540x100 layout give
        // (-20,-20,560,120).
        borders.set(-bubblePadding.left, -bubblePadding.top, width + bubblePadding.right, height + bubblePadding.bottom);
        bubble.setBounds(borders);
        bubble.setAlpha( (int)(alpha * 255) );

        // First pass: the bubble and highlights are drawn through the full transform, including
        // the flip.
        canvas.save();
        setTransformedMatrix();
        canvas.concat(matrix);
        bubble.draw(canvas);

        prepareDrawingStuffForBorderAndHandle();

        // A transition highlight is drawn when an auto-animation start frame is set, the current
        // frame is at or after it, and the start keyframe has this object's ID.
        if (canvasView.activity.animationFrameStart >= 0
                && canvasView.activity.currentCanvas >= canvasView.activity.animationFrameStart
                &&	canvasView.activity.autoAnimateObjectStart.objectIDonCanvas == objectIDonCanvas
                && drawHighlights
                ) {
            canvas.drawRect(borders, paintBorderTransition);
            // Transition symbol
            canvas.drawBitmap(canvasView.transitionIconBitmap, (borders.left + borders.right) / 2 - ANIMATION_ICON_SIZE/2, (borders.top - ANIMATION_ICON_SIZE/2), paintBorderTransition);
        }

        if (canvasView.getCurrentObject() == this && drawHighlights) {
            canvas.drawRect(borders, paintBorder);
            if (borders.right > HANDLE_SIZE && borders.bottom > HANDLE_SIZE) {		// prevent when borders is too small
                // For text, handles are centered on the bottom-right and top-right corners without
                // dividing by scale, because the matrix does not scale text.
                canvas.drawBitmap(canvasView.handleResizeBitmap, (borders.right -HANDLE_SIZE/2), (borders.bottom -HANDLE_SIZE/2), paintHandle);
                canvas.drawBitmap(canvasView.handleTrashBitmap, (borders.right -HANDLE_SIZE/2), (borders.top -HANDLE_SIZE/2), paintHandle);
            }
        }
        canvas.restore();
        // Second pass: the text is drawn without the mirror so it stays readable. When flipped,
        // the rotation sign is reversed to match the mirrored bubble's tilt, and because the
        // mirror is about the object's center, the unmirrored box lands in the same place.
        canvas.save();
        matrix.reset();

        if (!flipped) {
            matrix.postRotate((float) -rotation, width/2, height/2);
        }
        else {
            matrix.postRotate((float) rotation, width/2, height/2);
        }
        matrix.postTranslate( left, top);
        canvas.concat(matrix);
        try {
            mTextLayout.draw(canvas);
        } catch (Exception e) {
            e.printStackTrace();
        }
        canvas.restore();

    }

    /**
     * Creates the three fill paints once, with colors from the app resources; this requires
     * `canvasView.activity`.
     */
    private void prepareDrawingStuffForBorderAndHandle() {
        if (paintBorder == null) {
            paintBorder = new Paint();
            paintBorder.setStyle(Paint.Style.FILL);
            paintBorder.setColor(ContextCompat.getColor(canvasView.activity, R.color.gallezo_object_highlight_color));
        }
        if (paintBorderTransition == null) {
            paintBorderTransition = new Paint();
            paintBorderTransition.setStyle(Paint.Style.FILL);
            paintBorderTransition.setColor(ContextCompat.getColor(canvasView.activity, R.color.gallezo_object_highlight_transition_color));
        }

        if (paintHandle == null) {
            paintHandle = new Paint();
            paintHandle.setStyle(Paint.Style.FILL);
            paintHandle.setColor(ContextCompat.getColor(canvasView.activity, R.color.gallezo_object_handle_color));
        }

    }

    public void drawImage(Canvas canvas, Global global, Paint paint,
                          boolean drawHighlights) {
        // A transient bitmap is null after deserialization, so it is reloaded from the library by
        // path.
        if ((bitmap == null || bitmap.isRecycled()) && path != null){
            bitmap = UtilsGalleZo.getBitmapFromLibrary(global, path);
        }
        if (alpha < 0) {
            alpha = 1;
        }
        // Zero or negative scales are reset to 1 before drawing.
        if (scale <= 0) {
            scale = 1;
        }
        if (scaleX <= 0) {
            scaleX = 1;
        }
        if (scaleY <= 0) {
            scaleY = 1;
        }

        // With no bitmap, nothing is drawn and `borders` keeps its previous value (null if never
        // drawn).
        if (bitmap == null) {
            return;
        }
        canvas.save();
        setTransformedMatrix();
        canvas.concat(matrix);
        // The alpha is set on the caller's paint and stays on it after this call.
        paint.setAlpha((int)(alpha * 255));
        canvas.drawBitmap(bitmap, 0, 0, paint);

        // The borders use the `width` and `height` fields, while the bitmap itself is drawn at its
        // own pixel size.
        if (borders == null) {
            borders = new Rect();
        }
        borders.left = 0;
        borders.top = 0;
        borders.right = width;
        borders.bottom = height;
        prepareDrawingStuffForBorderAndHandle();

        if (canvasView.activity.animationFrameStart >= 0
                && canvasView.activity.currentCanvas >= canvasView.activity.animationFrameStart
                && canvasView.activity.autoAnimateObjectStart.objectIDonCanvas == objectIDonCanvas
                && drawHighlights
                ) {
            canvas.drawRect(borders, paintBorderTransition);
            // The icon rectangle is divided by the final scale so it shows at 100 screen pixels.
            // For example, at scale 2 with width 400 it is (175,-25,225,25), centered on the top
            // edge.
            canvasView.transitionIconDst.set((int)(borders.right / 2 - ANIMATION_ICON_SIZE/2 / getFinalScaleX()), (int)(-ANIMATION_ICON_SIZE/2 / getFinalScaleY()), (int)(borders.right / 2 + ANIMATION_ICON_SIZE/2 / getFinalScaleX()), (int)(ANIMATION_ICON_SIZE/2 / getFinalScaleY()));
            // Transition symbol
            canvas.drawBitmap(canvasView.transitionIconBitmap, null, canvasView.transitionIconDst, paintBorderTransition);
        }

        if (canvasView.getCurrentObject() == this && drawHighlights) {
            canvas.drawRect(borders, paintBorder);
            // This size check compares local, unscaled units.
            if (borders.right > HANDLE_SIZE && borders.bottom > HANDLE_SIZE) {		// prevent when borders is too small
                // The handle rectangles are centered on the corners and sized the same way; for
                // example, at scale 0.5 the half-width is 64 local units, which is 32 screen
                // pixels.
                canvasView.handleResizeDst.set((int)(borders.right -HANDLE_SIZE/2 / getFinalScaleX()), (int)(borders.bottom -HANDLE_SIZE/2 / getFinalScaleY() ), (int)(borders.right +HANDLE_SIZE/2 / getFinalScaleX()), (int)(borders.bottom +HANDLE_SIZE/2 / getFinalScaleY() ) );
                canvas.drawBitmap(canvasView.handleResizeBitmap, null, canvasView.handleResizeDst, paintHandle);
                canvasView.handleTrashDst.set((int)(borders.right -HANDLE_SIZE/2 / getFinalScaleX()), (int)(-HANDLE_SIZE/2 / getFinalScaleY()), (int)(borders.right +HANDLE_SIZE/2 / getFinalScaleX()), (int)(HANDLE_SIZE/2 / getFinalScaleY()));
                canvas.drawBitmap(canvasView.handleTrashBitmap, null, canvasView.handleTrashDst, paintHandle);
            }
        }
        canvas.restore();
    }

    // Objects are equal when they share the same canvas ID
    public boolean equals(Object obj) {
        if (obj == null || !(obj instanceof CanvasImageRon)) {
            return false;
        }
        // Only the ID is compared, so a clone equals its source until `updateIDonCanvas` is called
        // on one of them.
        long newID = ((CanvasImageRon) obj).objectIDonCanvas;
        return (objectIDonCanvas == newID);
    }

    /**
     * `super.clone` always succeeds for a `Cloneable` class, so the null return is not reached.
     */
    public Object clone() {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            e.printStackTrace();
        }
        return null;
    }

    public String toString() {
        // The text, `scaleText` and bubble style parts are included only for text objects.
        return
                "=====> id-"+objectIDonCanvas
                        +" ||||||"
                        +"\npath "+path
                        +", top: "+top
                        +", left: "+left
                        +", width: "+width
                        +", height: "+height
                        +", alpha: "+alpha
                        +", rotation: "+rotation
                        +", scale: "+scale

                        +", scaleX: "+scaleX
                        +", scaleY: "+scaleY
                        +( (text !=null) ? ", scaleText: "+scaleText : "")
                        +( (text !=null) ? "\ntext: "+text : "")
                        +( (text !=null) ? ", bubbleStyle: "+bubbleStyle : "")
                ;
    }

    /**
     * Scales the object's center about the canvas origin and places the object around the new
     * center, keeping its size fields. For example, top 100, height 200 and factor 0.5 give a
     * center of 200 → 100, so top becomes 0.
     */
    public void fitObjectForScreen(float scaleF2H) {
        this.top = (int) ( (this.top + height/2) * scaleF2H - height/2);
        this.left = (int) ( (this.left + width /2) * scaleF2H - width /2);
        this.scale *= scaleF2H;
        this.scaleText *= scaleF2H;
    }
}
