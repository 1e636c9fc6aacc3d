package tv.bellalia.view;

import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;

/**
 * A stroke of the paint view: a Path that also knows its first point and how many points it has,
 * so that a single tap still leaves a dot.
 */
public class Path extends android.graphics.Path {
	public float mStartX, mStartY;
	public int countPoints = 0;

	public void drawToCanvas(Canvas canvas, Paint paint) {
		if (countPoints <= 1)
			canvas.drawPoint(mStartX, mStartY, paint);
		else
			canvas.drawPath(this, paint);
	}

	@Override
	public void transform(Matrix matrix) {
		super.transform(matrix);
		float[] start = { mStartX, mStartY };
		matrix.mapPoints(start);
		mStartX = start[0];
		mStartY = start[1];
	}
}
