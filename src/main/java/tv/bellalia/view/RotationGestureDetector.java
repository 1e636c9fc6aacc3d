/*
 * Keeps a single flag, set when a pointer-down leaves exactly two fingers, cleared when any finger
 * lifts or the gesture is cancelled, and checked on each move. It computes no angle and passes
 * only itself to the listener.
 */
package tv.bellalia.view;

import android.view.MotionEvent;

/**
 * Reports a two-finger rotation to its listener: OnRotationBegin when the second finger comes
 * down, OnRotation for each move while two fingers are down.
 */
public class RotationGestureDetector {

    public interface OnRotationGestureListener {
        void OnRotation(RotationGestureDetector rotationDetector);
        void OnRotationBegin(RotationGestureDetector rotationDetector);
    }

    private OnRotationGestureListener mListener;
    private boolean inRotation = false;

    public RotationGestureDetector(OnRotationGestureListener listener) {
        mListener = listener;
    }

    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // A third finger does not begin again, since the count is then 3.
                if (event.getPointerCount() == 2) {
                    inRotation = true;
                    mListener.OnRotationBegin(this);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (inRotation && event.getPointerCount() >= 2) {
                    mListener.OnRotation(this);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // Lifting any finger ends the rotation, even with two still down, until a later
                // pointer-down leaves exactly two.
                inRotation = false;
                break;
        }
        return true;
    }
}
