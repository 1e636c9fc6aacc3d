// Replacement for askerov's dynamicgrid DynamicGridView (not served): a GridView with an edit
// mode. startEditMode(position) picks that item up; while the finger moves, the item moves to the
// cell under it (the adapter's list is reordered and the drag listener told); lifting the finger
// drops it and calls the drop listener. In edit mode a new touch on an item picks it up again.
package org.askerov.dynamicgrid;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.GridView;

public class DynamicGridView extends GridView {
    public interface OnDropListener {
        void onActionDrop();
    }

    public interface OnDragListener {
        void onDragStarted(int position);

        void onDragPositionsChanged(int oldPosition, int newPosition);
    }

    private OnDropListener dropListener;
    private OnDragListener dragListener;
    private boolean editMode;
    private int dragPosition = INVALID_POSITION;

    public DynamicGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnDropListener(OnDropListener dropListener) {
        this.dropListener = dropListener;
    }

    public void setOnDragListener(OnDragListener dragListener) {
        this.dragListener = dragListener;
    }

    public void startEditMode(int position) {
        editMode = true;
        if (position != INVALID_POSITION) {
            startDrag(position);
        }
    }

    public void stopEditMode() {
        editMode = false;
        dragPosition = INVALID_POSITION;
        keepTouches(false);
    }

    private void startDrag(int position) {
        dragPosition = position;
        keepTouches(true);
        if (dragListener != null) {
            dragListener.onDragStarted(position);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int action = event.getActionMasked();
        if (editMode && dragPosition == INVALID_POSITION && action == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION) {
                startDrag(position);
            }
        }
        if (dragPosition == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        if (action == MotionEvent.ACTION_MOVE) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            if (position != INVALID_POSITION && position != dragPosition) {
                ((BaseDynamicGridAdapter) getAdapter()).reorderItems(dragPosition, position);
                if (dragListener != null) {
                    dragListener.onDragPositionsChanged(dragPosition, position);
                }
                dragPosition = position;
            }
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // The list's own touch handling is cancelled, so lifting the finger clicks no item.
            MotionEvent cancel = MotionEvent.obtain(event);
            cancel.setAction(MotionEvent.ACTION_CANCEL);
            super.onTouchEvent(cancel);
            cancel.recycle();
            dragPosition = INVALID_POSITION;
            keepTouches(false);
            if (editMode && dropListener != null) {
                dropListener.onActionDrop();
            }
        }
        return true;
    }

    /** While an item is dragged, a scrolling parent does not take the touches. */
    private void keepTouches(boolean keep) {
        if (getParent() != null) {
            getParent().requestDisallowInterceptTouchEvent(keep);
        }
    }
}
