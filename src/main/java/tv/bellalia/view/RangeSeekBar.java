/*
 * Keeps the selection and the position marker as fractions from 0 to 1, turning them into pixels
 * for drawing and touch, and back into the caller's number type only when the listener is told.
 * Every setter and every drag clamps one thumb against the other, so the minimum fraction never
 * exceeds the maximum. Changing the absolute bounds keeps the stored fractions, so the selected
 * values shift with the bounds. Set the bounds before the selected values, because normalize
 * measures against the bounds as they are at that moment.
 */
package tv.bellalia.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * A bar with two thumbs that choose a range between an absolute minimum and maximum (the trim of a
 * clip, in milliseconds), and a marker for the current position. Touching the bar moves the
 * nearer thumb. The listener hears of each change: while a thumb is dragged (when
 * notifyWhileDragging is set) with triggeredByDragging true, and once it is let go with false.
 */
public class RangeSeekBar<T extends Number> extends View {

	public interface OnRangeSeekBarChangeListener<T> {
		void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, T minValue, T maxValue, boolean triggeredByDragging);
	}

	private static final int COLOR_LINE = Color.GRAY;
	private static final int COLOR_RANGE = 0xFF33B5E5;
	private static final int COLOR_THUMB = 0xFF2E5E8C;
	private static final int COLOR_THUMB_PRESSED = 0xFFF2A03D;
	private static final int COLOR_CURRENT = Color.RED;

	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final float thumbRadius;
	private final float lineHeight;

	private T absoluteMinValue, absoluteMaxValue;
	/** The selected range and the current position, as parts (0 to 1) of the whole bar. */
	private double normalizedMinValue = 0d, normalizedMaxValue = 1d;
	private float currentThumb = 0f;

	private boolean notifyWhileDragging = false;
	/** The thumb being dragged: 1 the minimum, 2 the maximum, 0 none. */
	private int pressedThumb = 0;
	private OnRangeSeekBarChangeListener<T> listener;

	public RangeSeekBar(T absoluteMinValue, T absoluteMaxValue, Context context) {
		super(context);
		this.absoluteMinValue = absoluteMinValue;
		this.absoluteMaxValue = absoluteMaxValue;
		float density = context.getResources().getDisplayMetrics().density;
		thumbRadius = 12 * density;
		lineHeight = 4 * density;
		setMinimumHeight((int) (thumbRadius * 2));
	}

	public void setNotifyWhileDragging(boolean flag) {
		notifyWhileDragging = flag;
	}

	public void setOnRangeSeekBarChangeListener(OnRangeSeekBarChangeListener<T> listener) {
		this.listener = listener;
	}

	public void setAbsoluteMinValue(T value) {
		absoluteMinValue = value;
		invalidate();
	}

	public void setAbsoluteMaxValue(T value) {
		absoluteMaxValue = value;
		invalidate();
	}

	public void setSelectedMinValue(T value) {
		// Clamped between 0 and the current maximum fraction, so a minimum above the selected
		// maximum sticks at it; when moving the whole range to the right, set the maximum first.
		normalizedMinValue = Math.max(0d, Math.min(normalizedMaxValue, normalize(value)));
		invalidate();
	}

	public void setSelectedMaxValue(T value) {
		// The mirror of setSelectedMinValue: clamped between the current minimum and 1.
		normalizedMaxValue = Math.min(1d, Math.max(normalizedMinValue, normalize(value)));
		invalidate();
	}

	/** The marker of the current position, as a part (0 to 1) of the whole bar. */
	public void setCurrentThumb(float value) {
		currentThumb = value;
		invalidate();
	}

	private double normalize(T value) {
		double min = absoluteMinValue.doubleValue(), max = absoluteMaxValue.doubleValue();
		// Equal bounds give 0 instead of dividing by zero. With bounds 0 and 10000 ms, a value of
		// 2500 gives 0.25; values outside the bounds give fractions outside 0..1, which the
		// setters clamp.
		return max == min ? 0d : (value.doubleValue() - min) / (max - min);
	}

	@SuppressWarnings("unchecked")
	private T denormalize(double normalized) {
		double min = absoluteMinValue.doubleValue();
		double value = min + normalized * (absoluteMaxValue.doubleValue() - min);
		// Integer bounds round back to whole numbers, e.g. 0.25 of 0..10001 is 2500.25 and returns
		// 2500; any other type comes back as a Double.
		if (absoluteMinValue instanceof Integer)
			return (T) Integer.valueOf((int) Math.round(value));
		return (T) Double.valueOf(value);
	}

	private float toScreen(double normalized) {
		// The track starts and ends one thumb radius in from each edge, so a thumb at 0 or 1 is
		// drawn whole: on a 300 px view with a 24 px radius, 0.5 maps to 24 + 0.5 × 252 = 150.
		return (float) (thumbRadius + normalized * (getWidth() - 2 * thumbRadius));
	}

	private double toNormalized(float x) {
		double width = getWidth() - 2 * thumbRadius;
		// The inverse of toScreen, clamped to 0..1 so a finger past either end pins the thumb
		// there; a view no wider than two radii gives 0.
		return width <= 0 ? 0d : Math.max(0d, Math.min(1d, (x - thumbRadius) / width));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float centerY = getHeight() / 2f;
		float minX = toScreen(normalizedMinValue), maxX = toScreen(normalizedMaxValue);

		// Drawn back to front: the full track, the selected span over it, the marker, and the
		// thumbs last so they stay on top.
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(COLOR_LINE);
		canvas.drawRect(thumbRadius, centerY - lineHeight / 2, getWidth() - thumbRadius, centerY + lineHeight / 2, paint);
		paint.setColor(COLOR_RANGE);
		canvas.drawRect(minX, centerY - lineHeight / 2, maxX, centerY + lineHeight / 2, paint);

		paint.setColor(COLOR_CURRENT);
		// The marker is clamped to the track here, because setCurrentThumb stores any value it is
		// given.
		float currentX = toScreen(Math.max(0f, Math.min(1f, currentThumb)));
		canvas.drawRect(currentX - lineHeight / 4, centerY - thumbRadius, currentX + lineHeight / 4, centerY + thumbRadius, paint);

		paint.setColor(pressedThumb == 1 ? COLOR_THUMB_PRESSED : COLOR_THUMB);
		canvas.drawCircle(minX, centerY, thumbRadius * 0.8f, paint);
		paint.setColor(pressedThumb == 2 ? COLOR_THUMB_PRESSED : COLOR_THUMB);
		canvas.drawCircle(maxX, centerY, thumbRadius * 0.8f, paint);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled())
			return false;
		float x = event.getX();
		switch (event.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// Distances are in pixels; a finger exactly halfway between two separate thumbs takes
			// the maximum.
			float minX = toScreen(normalizedMinValue), maxX = toScreen(normalizedMaxValue);
			// thumbs on one spot: left of it takes the minimum
			if (Math.abs(x - minX) < Math.abs(x - maxX) || (minX == maxX && x < minX))
				pressedThumb = 1;
			else
				pressedThumb = 2;
			setPressed(true);
			// Stops a scrolling parent from taking over the gesture once a thumb is held.
			if (getParent() != null)
				getParent().requestDisallowInterceptTouchEvent(true);
			// The chosen thumb jumps to the touch point at once, before any move.
			moveThumb(x);
			break;
		case MotionEvent.ACTION_MOVE:
			if (pressedThumb != 0) {
				moveThumb(x);
				// With notifyWhileDragging off, the listener hears nothing until the finger lifts.
				if (notifyWhileDragging)
					notifyListener(true);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// An up or cancel with no thumb held sends no report.
			if (pressedThumb != 0) {
				pressedThumb = 0;
				setPressed(false);
				invalidate();
				notifyListener(false);
			}
			break;
		}
		// While enabled, every event is consumed, so the view keeps receiving the rest of the
		// gesture after the down.
		return true;
	}

	private void moveThumb(float x) {
		double value = toNormalized(x);
		// Dragging the minimum past the maximum, or the reverse, leaves both thumbs on the same
		// spot.
		if (pressedThumb == 1)
			normalizedMinValue = Math.min(value, normalizedMaxValue);
		else
			normalizedMaxValue = Math.max(value, normalizedMinValue);
		invalidate();
	}

	private void notifyListener(boolean triggeredByDragging) {
		if (listener != null)
			listener.onRangeSeekBarValuesChanged(this, denormalize(normalizedMinValue), denormalize(normalizedMaxValue), triggeredByDragging);
	}
}
