/*
 * Draws a translucent dark backdrop and, once a caller assigns sourceBitmap and touchX/touchY
 * through the public fields, a twofold magnification of that bitmap centred on the touch point.
 * onSizeChanged records the width that onDraw uses, and init must run first so the matrix exists.
 */
package tv.bellalia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

public class CanvasPreview extends View {
    private Context context;
    public static final String TAG = "CanvasPreview";

    public Paint mPaint;
    public Paint mPaintMask;
    public Paint mPaintDashed;
    public Matrix matrix;
    public Matrix matrixInversed;

    public CanvasCropping source = null;
    public Bitmap sourceBitmap = null;
    public int offsetX;
    public int offsetY;
    public float touchX = 0;
    public float touchY = 0;
    public float fitScale;

    private static final float ZOOM_LEVEL = 2;
    /**
     * This view's width, set by onSizeChanged. onDraw centres both axes on it.
     */
    private float width= 100;

    public CanvasPreview(Context context) {
        super(context);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public CanvasPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (!isInEditMode()) {
            init(context);
        }
    }

    public CanvasPreview(Context context, AttributeSet attrs,
                         int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        if (!isInEditMode()) {
            init(context);
        }
    }


    public void init(Context context) {
        this.context = context;
        matrix = new Matrix();
        // Disabled, so the view does not take touch input itself.
        setEnabled(false);

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {

        super.onSizeChanged(w, h, oldw, oldh);
        width = w;
    }




    @Override
    protected void onDraw(Canvas canvas) {

        // Painted before the null check, so the backdrop shows even without a bitmap.
        canvas.drawColor(0x44000000);

        if (isInEditMode() || sourceBitmap == null) {
            return;
        }
        // Without the reset, each frame's transforms would pile onto the previous ones.
        matrix.reset();

        // Shift so the touched point lands at the view centre after zooming
        matrix.postTranslate(-touchX + (width / 2)/ZOOM_LEVEL, -touchY+ (width / 2)/ZOOM_LEVEL);

        // Scaling comes after translating, so the offset is in bitmap units, hence divided by
        // ZOOM_LEVEL; with width 400 and touch (100,50), translate (0,50) then scale places the
        // touch at (200,200).
        matrix.postScale(ZOOM_LEVEL, ZOOM_LEVEL);
        canvas.drawBitmap(sourceBitmap, matrix, null);

    }

}
