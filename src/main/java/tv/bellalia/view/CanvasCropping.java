/*
 * Shows a bitmap fitted and centered in the view, lets the finger trace a free, rectangular or
 * oval crop shape over it, and on lift maps that shape back into bitmap pixels to cut it out.
 * initBitmap builds the fit matrix and its inverse, which touch_up uses to turn the on-screen path
 * into bitmap coordinates; it reads the view's current size, so it has to run after layout. While
 * a finger moves, zoomCropping hands a snapshot of image plus outline to crop_zoom. touch_up hides
 * that snapshot, masks original into result, cuts the shape's bounding box into cropped and writes
 * it as a PNG in the activity's temp folder.
 */
package tv.bellalia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.IOException;

import tv.bellalia.UtilsBellaLia;
import tv.bellalia.gallezo.ActivityAnimateCrop;

public class CanvasCropping extends View {

	public static final String TAG = "CanvasCropping";

	private static final float MINP = 0.25f;
	private static final float MAXP = 0.75f;

	/**
	 * Minimum movement in view pixels along either axis before a move event changes the shape;
	 * smaller jitter is ignored.
	 */
	private static final float TOUCH_TOLERANCE = 4;

	/**
	 * Maps bitmap pixels to view pixels (scale by fitScale, then shift by offsetX/offsetY);
	 * matrixInversed maps touches back, and both are rebuilt in initBitmap.
	 */
	public Matrix			matrix;
	public Matrix			matrixInversed;

	public Bitmap			original;
	/**
	 * Same size as original; after each lift it holds only the original's pixels inside the traced
	 * shape, and everything else is transparent.
	 */
	public Bitmap			result;
	public Canvas			resultCanvas;

	public int				offsetX;
	public int				offsetY;
	public float			fitScale;

	private Context			context;

	/**
	 * Optional magnifier; when null, no zoom snapshot is produced.
	 */
	public CanvasPreview	crop_zoom					= null;

	// crop area
	public android.graphics.Path	mPath;
	/**
	 * Copy of mPath in bitmap coordinates, rebuilt on each lift; mPath itself stays in view
	 * coordinates for drawing.
	 */
	public android.graphics.Path	mPathTransformed;

	/**
	 * Bounding box of the shape in bitmap pixels, clamped to result; cropped is cut from result by
	 * this box.
	 */
	public RectF			cropped_bounds				= new RectF();

	public Bitmap			cropped;

	public enum CropMode {
		free, rectangle, oval
	};

	public CropMode			cropMode					= CropMode.rectangle;

	public Paint			mBitmapPaint;

	public Paint			mPaint;
	public Paint			mPaintDashed;

	public Paint			mPaintMask;

	RectF					cropRectF					= new RectF();

	private Canvas			offscreenCanvasForZoom;
	private Bitmap			offscreenBitmapForZoom;

	public CanvasCropping(Context context) {
		super(context);

		if (!isInEditMode()) {
			init(context);
		}
	}

	public CanvasCropping(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public CanvasCropping(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public void clearPath() {
		mPath.reset();
		invalidate();
	}

	public void setCropMode(CropMode mode) {
		clearPath();
		this.cropMode = mode;
	}

	public void initBitmap(Bitmap bmp) {
		if (original != null && !original.isRecycled()) {
			original.recycle();
		}

		if (result != null && !result.isRecycled()) {
			result.recycle();
		}

		original = bmp;

		result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
		resultCanvas = new Canvas(result);

		// scale and center the bitmap inside the view
		matrix.reset();

		// Fit to width first and center vertically; if that makes the image taller than the view,
		// fit to height instead. A 1000x4000 bitmap in a 1080x1920 view gives 1.08, but 1920/4000
		// is 0.48, so fitScale becomes 0.48 and offsetX is (1080 - 480) / 2 = 300.
		fitScale = getWidth() * 1f / original.getWidth();
		offsetX = 0;
		offsetY = (int) (getHeight() - fitScale * original.getHeight()) / 2;

		if (fitScale > getHeight() * 1f / original.getHeight()) {
			fitScale = getHeight() * 1f / original.getHeight();
			offsetX = (int) (getWidth() - fitScale * original.getWidth()) / 2;
			offsetY = 0;
		}
		Log.i(TAG, "fitScale: " + fitScale + ", offsetX: " + offsetX + ", offsetY: " + offsetY);

		// Scaling before translating keeps the offsets in view pixels, so they are not scaled
		// themselves.
		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate(offsetX, offsetY);

		// matrixInversed is only updated when the matrix can be inverted, which needs a non-zero
		// fitScale and therefore a view that has been laid out.
		matrix.invert(matrixInversed);

		invalidate();
	}

	public void init(Context context) {
		this.context = context;

		matrix = new Matrix();
		matrixInversed = new Matrix();

		mPath = new android.graphics.Path();
		mPathTransformed = new android.graphics.Path();

		mBitmapPaint = new Paint(Paint.DITHER_FLAG);

		mPaint = new Paint();

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);
		mPaint.setColor(Color.RED);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(12);

		// Drawn over the red stroke along the same path, its yellow 10-on, 20-off dashes give the
		// outline alternating colors.
		mPaintDashed = new Paint();

		mPaintDashed.setAntiAlias(true);
		mPaintDashed.setDither(true);
		mPaintDashed.setColor(Color.YELLOW);
		mPaintDashed.setStyle(Paint.Style.STROKE);
		mPaintDashed.setStrokeJoin(Paint.Join.ROUND);
		mPaintDashed.setStrokeCap(Paint.Cap.ROUND);
		mPaintDashed.setStrokeWidth(12);
		mPaintDashed.setPathEffect(new DashPathEffect(new float[] { 10, 20 }, 0));

		// Used only in bitmap coordinates in touch_up, where its SRC_IN mode and STROKE style are
		// switched on only for the length of one mask pass.
		mPaintMask = new Paint();

		mPaintMask.setAntiAlias(true);
		mPaintMask.setDither(true);
		mPaintMask.setColor(Color.WHITE);
		mPaintMask.setStyle(Paint.Style.FILL);
		mPaintMask.setStrokeJoin(Paint.Join.ROUND);
		mPaintMask.setStrokeCap(Paint.Cap.ROUND);

		mPaintMask.setStrokeWidth(6);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// The snapshot is view-sized so it can be drawn with the same matrix and view-coordinate
		// path that onDraw uses.
		offscreenBitmapForZoom = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		offscreenCanvasForZoom = new Canvas(offscreenBitmapForZoom);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isInEditMode()) {
			if (original != null) {
				canvas.drawBitmap(original, matrix, null);
			}
			// The path is already in view coordinates, so it is drawn without the matrix.
			canvas.drawPath(mPath, mPaint);
			canvas.drawPath(mPath, mPaintDashed);
		}
	}

	private void zoomCropping(float x, float y) {
		if (crop_zoom != null) {
			if (crop_zoom.getVisibility() == View.GONE) {
				crop_zoom.setVisibility(VISIBLE);
			}

			// The bitmap covers only the fitted area, so outlines drawn before (a rectangle or oval
			// is drawn anew on each move) could stay in the margins without this clear.
			offscreenCanvasForZoom.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);// refresh
			offscreenCanvasForZoom.drawBitmap(original, matrix, null);
			offscreenCanvasForZoom.drawPath(mPath, mPaint);
			offscreenCanvasForZoom.drawPath(mPath, mPaintDashed);

			// The touch point is passed in view coordinates, the same space as the snapshot.
			crop_zoom.source = this;
			crop_zoom.sourceBitmap = offscreenBitmapForZoom;
			crop_zoom.touchX = x;
			crop_zoom.touchY = y;
			crop_zoom.invalidate();
		}
	}

	private void zoomClear() {
		if (crop_zoom != null) {
			// A null sourceBitmap is how the magnifier is told there is nothing to show.
			crop_zoom.sourceBitmap = null;
			crop_zoom.invalidate();
		}
	}

	/////////////////////////////////////////////////////////////
	// mouse touch //
	/////////////////////////////////////////////////////////////

	private float	mX, mY;

	private void touch_start(float x, float y) {
		// A new press discards the previous shape; mX, mY become the fixed anchor for rectangle
		// and oval, and the last point in free mode.
		mPath.reset();
		mPath.moveTo(x, y);
		mX = x;
		mY = y;

		zoomCropping(x, y);
	}

	private void touch_move(float x, float y) {
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			if (cropMode == CropMode.free) {
				// Free mode curves through the previous point to the midpoint, smoothing the line;
				// only this mode moves the anchor.
				mPath.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
				mX = x;
				mY = y;
			} else if (cropMode == CropMode.rectangle) {
				// Rectangle and oval are rebuilt from the fixed press point to the current finger
				// on every move, so dragging resizes the shape instead of adding more.
				mPath.reset();
				mPath.moveTo(mX, mY);
				cropRectF.set(mX, mY, x, y);
				mPath.addRect(cropRectF, android.graphics.Path.Direction.CW);
			} else if (cropMode == CropMode.oval) {
				mPath.reset();
				mPath.moveTo(mX, mY);
				cropRectF.set(mX, mY, x, y);
				mPath.addOval(cropRectF, android.graphics.Path.Direction.CW);
			}

			zoomCropping(x, y);
		}
	}

	private void touch_up() {
		if (cropMode == CropMode.free) {
			// Closes the free outline back to its first point so it can be filled as a mask.
			mPath.lineTo(mX, mY);
			mPath.close();
		}
		zoomClear();

		if (resultCanvas == null) {
			return;
		}

		resultCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);// refresh

		// Copying first keeps mPath in view coordinates for onDraw.
		mPathTransformed.set(mPath);
		mPathTransformed.transform(matrixInversed);

		// The white fill marks the shape, then SRC_IN keeps the original only where that fill
		// lies. The stroke pass repaints a white edge along the inside of the outline, and the
		// paint is put back to plain FILL for the next lift.
		resultCanvas.drawPath(mPathTransformed, mPaintMask);
		mPaintMask.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		resultCanvas.drawBitmap(original, 0, 0, mPaintMask);
		mPaintMask.setStyle(Paint.Style.STROKE);
		resultCanvas.drawPath(mPathTransformed, mPaintMask);
		mPaintMask.setStyle(Paint.Style.FILL);
		mPaintMask.setXfermode(null);

		///////////////////////////////////////////////////////////////////
		// try compute bounds //
		///////////////////////////////////////////////////////////////////

		try {
			mPathTransformed.computeBounds(cropped_bounds, true);
			// Clamped to the bitmap because a shape traced into the view margins maps outside it;
			// for example, a left edge of -35 becomes 0.
			if (cropped_bounds.left < 0) {
				cropped_bounds.left = 0;
			}
			if (cropped_bounds.top < 0) {
				cropped_bounds.top = 0;
			}
			if (cropped_bounds.right > result.getWidth()) {
				cropped_bounds.right = result.getWidth();
			}
			if (cropped_bounds.bottom > result.getHeight()) {
				cropped_bounds.bottom = result.getHeight();
			}

			// A tap, or a shape entirely outside the image, gives a zero-sized box, which
			// createBitmap would reject, so no crop is made.
			if (cropped_bounds.width() > 0 && cropped_bounds.height() > 0) {

				if (cropped != null && !cropped.isRecycled()) {
					cropped.recycle();
				}

				cropped = Bitmap.createBitmap(result, (int) cropped_bounds.left, (int) cropped_bounds.top, (int) cropped_bounds.width(),
						(int) cropped_bounds.height());

				// The context must be an ActivityAnimateCrop; the crop goes into its Global temp
				// folder under a fixed name, replaced on each lift.
				UtilsBellaLia.saveBitmapToPNG(cropped, new File(((ActivityAnimateCrop) context).Global().tempLibraryFolder, ".crop-temp.png"));
			}

		} catch (IOException e) {
			e.printStackTrace();
			// No crop is left behind, so Crop and Save do not take an older one for this shape.
			new File(((ActivityAnimateCrop) context).Global().tempLibraryFolder, ".crop-temp.png").delete();
		}

	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Touches are consumed but ignored until a bitmap is set, since touch_up needs the
		// matrices and result.
		if (original == null) {
			return true;
		}

		float x = event.getX();
		float y = event.getY();

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			touch_start(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			touch_move(x, y);
			invalidate();
			break;
		case MotionEvent.ACTION_UP:
			touch_up();
			invalidate();
			break;
		}
		// Returning true for ACTION_DOWN is what keeps move and up events coming to this view.
		return true;
	}

}
