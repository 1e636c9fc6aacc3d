/*
 * Lets the finger paint strokes, rectangles, ovals, straight blocky bars or filled free shapes
 * over a bitmap fitted into the view. Each touch-down appends a new Path and a copy of mPaint to
 * the index-aligned lists mPaths and mPathPaints, kept in view coordinates, and onDraw replays
 * them all into a view-sized offscreen bitmap. initBitmap sets the bitmap and defers building the
 * fit matrix until layout; drawToResultCanvas replays the same lists in bitmap pixels to produce
 * the output. Changes to paintColor, paintStrokeWidth or the mode reach new strokes only after
 * updatePaint.
 */
package tv.bellalia.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import tv.bellalia.ActivityPaint;

public class CanvasPainting extends View {

	public enum DrawMode {
		free, rectangle, oval, blocky, free_filled
	};

	public static final String	TAG					= "CanvasPainting";

	DrawMode					drawMode			= DrawMode.free;

	private static final float	MINP				= 0.25f;
	private static final float	MAXP				= 0.75f;

	/**
	 * Read by updatePaint; setting these fields alone does not change mPaint.
	 */
	public int					paintColor			= Color.WHITE;
	public int					paintStrokeWidth	= 12;

	public Matrix				matrix;
	public Matrix				matrixInversed;

	/**
	 * Non-null only in the GalleZo case set up in initBitmap; onDraw and drawToResultCanvas draw
	 * it beneath the strokes.
	 */
	public Bitmap				bitmapForErase		= null;

	public Bitmap				originalBitmap;
	/**
	 * Bitmap-sized layer that drawToResultCanvas clears and redraws from the stroke lists on each
	 * call.
	 */
	public Bitmap				pathsBitmap;
	public Canvas				pathsCanvas;

	/**
	 * View-sized buffer, rebuilt in onSizeChanged, that onDraw fills and then copies to the
	 * screen.
	 */
	public Bitmap				offscreenBitmap;
	public Canvas				offscreenCanvas;

	public int					offsetX;
	public int					offsetY;
	public float				fitScale;

	private Context				context;

	public Paint				mBitmapPaint;
	public Paint				mPaint;

	/**
	 * Entry i of mPaths is drawn with entry i of mPathPaints, so both lists must grow and shrink
	 * together.
	 */
	public ArrayList<Path>		mPaths;
	public ArrayList<Paint>		mPathPaints;
	public Path					mPath;

	RectF						drawRectF			= new RectF();

	private static final int	BLOCKY_DEGREE_GAP	= 30;

	public CanvasPainting(Context context) {
		super(context);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public CanvasPainting(Context context, AttributeSet attrs) {
		super(context, attrs);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public CanvasPainting(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		if (!isInEditMode()) {
			init(context);
		}
	}

	public void init(Context context) {
		this.context = context;

		matrix = new Matrix();
		matrixInversed = new Matrix();

		mPaths = new ArrayList<Path>();
		mPathPaints = new ArrayList<Paint>();

		mPaint = new Paint();

		mPaint.setAntiAlias(true);
		mPaint.setDither(true);

		mPaint.setColor(paintColor);
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStrokeWidth(paintStrokeWidth);
	}

	public void updatePaint() {
		mPaint.setColor(paintColor);
		mPaint.setStrokeWidth(paintStrokeWidth);

		// Each call starts from the defaults, so leaving blocky mode restores tolerance, join, cap
		// and style.
		TOUCH_TOLERANCE = TOUCH_TOLERANCE_DEFAULT;
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setStyle(Paint.Style.STROKE);
		if (drawMode == DrawMode.rectangle || drawMode == DrawMode.oval) {
			// Rectangles and ovals are filled rather than outlined.
			mPaint.setStyle(Paint.Style.FILL);
			mPaint.setStrokeCap(Paint.Cap.BUTT);
		} else if (drawMode == DrawMode.blocky) {
			// Blocky bars are four times as wide, and the tolerance equals that width, which also
			// sets the snapping grid: a width of 12 gives 48-pixel bars on a 48-pixel grid.
			mPaint.setStrokeWidth(paintStrokeWidth * 4);
			TOUCH_TOLERANCE = paintStrokeWidth * 4;
			mPaint.setStrokeJoin(Paint.Join.MITER);
			mPaint.setStrokeCap(Paint.Cap.SQUARE);
		} else if (drawMode == DrawMode.free_filled) {
			// Together with closing the path in touch_up, this fills the traced region and also
			// outlines it.
			mPaint.setStyle(Paint.Style.FILL_AND_STROKE);
		}
	}

	public void initBitmap(Bitmap bmp) {
		if (originalBitmap != null && !originalBitmap.isRecycled()) {
			originalBitmap.recycle();
		}

		if (pathsBitmap != null && !pathsBitmap.isRecycled()) {
			pathsBitmap.recycle();
		}

		originalBitmap = bmp;

		// The layer matches the bitmap's pixel size, not the view's.
		pathsBitmap = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		pathsCanvas = new Canvas(pathsBitmap);

		// In this case the original is copied into the paths layer and also drawn under the
		// strokes on screen. bitmapForErase then refers to the same bitmap as originalBitmap;
		// otherwise it holds none, as the earlier original may have been recycled above.
		bitmapForErase = null;
		if (context instanceof ActivityPaint) {
			if (((ActivityPaint) context).Global().isGalleZo() && ((ActivityPaint) context).path != null) {
				bitmapForErase = originalBitmap;
				pathsCanvas.drawBitmap(bitmapForErase, 0, 0, null);
			}
		}

		// the view size is only known after layout
		ViewTreeObserver.OnGlobalLayoutListener listener = new ViewTreeObserver.OnGlobalLayoutListener() {

			public void onGlobalLayout() {
				// Removed at once so the matrix is built on the first layout only, when getWidth
				// and getHeight are valid.
				removeOnGlobalLayoutListener(this);
				prepareCanvasMatrixForScale();
			}

		};

		this.getViewTreeObserver().addOnGlobalLayoutListener(listener);
	}

	public void removeOnGlobalLayoutListener(ViewTreeObserver.OnGlobalLayoutListener listener) {
		// Below API 16 only the older method name exists.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			getViewTreeObserver().removeGlobalOnLayoutListener(listener);
		} else {
			getViewTreeObserver().removeOnGlobalLayoutListener(listener);
		}
	}

	public void prepareCanvasMatrixForScale() {

		// scale and center the bitmap inside the view
		matrix.reset();

		// Fit to width and center vertically, or fit to height if the width fit would overflow. A
		// 2000x1000 bitmap in a 1080x1920 view gives 0.54, which is below 1920/1000 = 1.92, so it
		// stays, and offsetY is (1920 - 540) / 2 = 690.
		fitScale = getWidth() * 1f / originalBitmap.getWidth();
		offsetX = 0;
		offsetY = (int) (getHeight() - fitScale * originalBitmap.getHeight()) / 2;

		if (fitScale > getHeight() * 1f / originalBitmap.getHeight()) {
			fitScale = getHeight() * 1f / originalBitmap.getHeight();
			offsetX = (int) (getWidth() - fitScale * originalBitmap.getWidth()) / 2;
			offsetY = 0;
		}
		Log.i(TAG, "fitScale: " + fitScale + ", offsetX: " + offsetX + ", offsetY: " + offsetY);

		matrix.postScale(fitScale, fitScale);
		matrix.postTranslate(offsetX, offsetY);

		matrix.invert(matrixInversed);

		invalidate();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);

		if (offscreenBitmap != null && !offscreenBitmap.isRecycled()) {
			offscreenBitmap.recycle();
		}

		offscreenBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		offscreenCanvas = new Canvas(offscreenBitmap);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (!isInEditMode()) {
			// Cleared every frame because all strokes are replayed from the lists, so removed
			// entries disappear.
			offscreenCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);// refresh

			if (bitmapForErase != null) {
				// Drawn through the matrix so it lines up with the strokes, which are in view
				// coordinates.
				offscreenCanvas.drawBitmap(bitmapForErase, matrix, null);
			}

			for (int i = 0; i < mPaths.size(); i++) {
				mPaths.get(i).drawToCanvas(offscreenCanvas, mPathPaints.get(i));
			}

			canvas.drawBitmap(offscreenBitmap, 0, 0, null);
		}
	}

	/////////////////////////////////////////////////////////////
	// mouse touch //
	/////////////////////////////////////////////////////////////

	private float	mX, mY;

	public float TOUCH_TOLERANCE_DEFAULT = 4;
	public float TOUCH_TOLERANCE = 4;

	private float snapBlockyPointToGrid(float value) {
		// Rounds toward zero to a multiple of TOUCH_TOLERANCE: with 48, x = 100 gives 96 and x =
		// -10 gives 0.
		return value - (value % TOUCH_TOLERANCE);
	}

	private void touch_start(float x, float y) {
		if (drawMode == DrawMode.blocky) {
			x = snapBlockyPointToGrid(x);
			y = snapBlockyPointToGrid(y);
		}
		mPath = new Path();
		mPath.reset();
		mPath.moveTo(x, y);
		mPaths.add(mPath);
		// A copy, so later updatePaint calls do not restyle strokes already made.
		mPathPaints.add(new Paint(mPaint));
		mX = x;
		mY = y;
		mPath.mStartX = x;
		mPath.mStartY = y;
		mPath.countPoints++;
	}

	private void touch_move(float x, float y) {
		if (drawMode == DrawMode.blocky) {
			x = snapBlockyPointToGrid(x);
			y = snapBlockyPointToGrid(y);
		}
		float dx = Math.abs(x - mX);
		float dy = Math.abs(y - mY);
		if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
			if (drawMode == DrawMode.free || drawMode == DrawMode.free_filled) {
				// The previous point serves as both start and control point, and the anchor
				// advances to the new point.
				mPath.quadTo(mX, mY, x, y);
				mX = x;
				mY = y;
				mPath.countPoints++;
			} else if (drawMode == DrawMode.blocky) {
				// Blocky keeps one straight bar from the press point to the snapped finger,
				// rebuilt on each move.
				mPath.reset();
				mPath.moveTo(mX, mY);
				mPath.lineTo(x, y);
				mPath.countPoints++;
			} else if (drawMode == DrawMode.rectangle) {
				// Rectangle and oval are rebuilt from the fixed press point on each move, so
				// dragging resizes the shape.
				mPath.reset();
				mPath.moveTo(mX, mY);
				drawRectF.set(mX, mY, x, y);
				mPath.addRect(drawRectF, android.graphics.Path.Direction.CW);
				mPath.countPoints++;
			} else if (drawMode == DrawMode.oval) {
				mPath.reset();
				mPath.moveTo(mX, mY);
				drawRectF.set(mX, mY, x, y);
				mPath.addOval(drawRectF, android.graphics.Path.Direction.CW);
				mPath.countPoints++;
			}
		}
	}

	private void touch_up() {
		if (drawMode == DrawMode.free_filled) {
			// Joins the last point back to the start so the fill covers a closed region.
			mPath.close();
		}
		if (context instanceof ActivityPaint) {
			((ActivityPaint) context).undoButton.setAlpha(1.0f);
		}
	}

	/**
	 * Transforms the stored paths and paint widths into bitmap pixels to draw them, then back, so
	 * that the screen and another try keep them. A width of 12 at fitScale 0.5 becomes 24. The
	 * paths layer is drawn anew each time, so a stroke undone after a failed try is left out.
	 */
	public Bitmap drawToResultCanvas() {
		pathsCanvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
		if (bitmapForErase != null) {
			pathsCanvas.drawBitmap(bitmapForErase, 0, 0, null);
		}
		for (int i = 0; i < mPaths.size(); i++) {
			mPaths.get(i).transform(matrixInversed);
			mPathPaints.get(i).setStrokeWidth(mPathPaints.get(i).getStrokeWidth() / fitScale);
			mPaths.get(i).drawToCanvas(pathsCanvas, mPathPaints.get(i));
			mPaths.get(i).transform(matrix);
			mPathPaints.get(i).setStrokeWidth(mPathPaints.get(i).getStrokeWidth() * fitScale);
		}
		// A fresh bitmap on every call, while the paths layer is reused.
		Bitmap result = Bitmap.createBitmap(originalBitmap.getWidth(), originalBitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas resultCanvas = new Canvas(result);
		// In stop-motion the original goes under the strokes; otherwise the result is the paths
		// layer alone, which holds the original only in the GalleZo case.
		if (context instanceof ActivityPaint && ((ActivityPaint) context).Global().isStopmotionInGeneral()) {
			resultCanvas.drawBitmap(originalBitmap, 0, 0, null);
		}
		resultCanvas.drawBitmap(pathsBitmap, 0, 0, null);
		return result;
	}

	float	mXNew;
	float	mYNew;

	/**
	 * Returning true keeps move and up events coming after the down event.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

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

		return true;
	}

	/**
	 * Does not restyle mPaint; call updatePaint afterwards so the mode's style, width and
	 * tolerance take effect.
	 */
	public void setDrawMode(DrawMode drawMode) {
		this.drawMode = drawMode;
	}
}
