/*
 * Draws a horizontal strip of text items around a framed centre slot and turns touches into a
 * selection. ACTION_DOWN anchors the drag at the current selection. Each ACTION_MOVE shifts the
 * drawn row and reports every newly centred item. ACTION_UP either keeps the dragged selection or,
 * for a tap, picks the item under the finger, then snaps the row and reports the final choice.
 */
package cz.galdato.flashlight;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.Collections;
import java.util.List;

/**
 * A row of items with the selected one centred and framed. A drag moves the row under the finger
 * and a tap picks the item under it; the item is selected when the finger lifts.
 */
public class WheelView extends View {

    public interface OnWheelItemSelectedListener {
        /** Called each time a drag brings another item to the centre. */
        void onWheelItemChanged(WheelView view, int position);

        /** Called once when the finger lifts on an item. */
        void onWheelItemSelected(WheelView view, int position);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Every item slot is 56 dp wide; App.wheelTo in the tests repeats this figure.
     */
    private final float itemWidth;
    private final int touchSlop;
    /**
     * Empty by default, so onDraw draws only the frame and clamp returns 0.
     */
    private List<String> items = Collections.emptyList();
    private OnWheelItemSelectedListener listener;
    /**
     * Package-private so the tests can read the current selection.
     */
    int selected;
    /**
     * The selection when the finger went down, and how far it has moved since.
     */
    private int downIndex;
    private float downX;
    /**
     * Pixel shift of the row during a drag; selectIndex resets it to 0.
     */
    private float offset;

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public WheelView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        float density = getResources().getDisplayMetrics().density;
        itemWidth = 56 * density;
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(22 * density);
    }

    public void setItems(List<String> items) {
        this.items = items;
        invalidate();
    }

    /**
     * Moves the selection without calling the listener.
     */
    public void selectIndex(int index) {
        selected = index;
        // onDraw lays items out from downIndex, so resetting it together with the offset puts the
        // chosen item in the centre slot.
        downIndex = index;
        offset = 0;
        invalidate();
    }

    public void setOnWheelItemSelectedListener(OnWheelItemSelectedListener listener) {
        this.listener = listener;
    }

    private int clamp(int index) {
        // With five items, 7 becomes 4 and -2 becomes 0; an empty list gives 0.
        return Math.max(0, Math.min(items.size() - 1, index));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downIndex = selected;
                break;
            case MotionEvent.ACTION_MOVE:
                offset = event.getX() - downX;
                // Dragging right lowers the index. With 112 px items, downIndex 3 and an offset of
                // +230 px, round(2.05) is 2 and the index becomes 1; the listener hears only real
                // changes.
                int index = clamp(downIndex - Math.round(offset / itemWidth));
                if (index != selected) {
                    selected = index;
                    if (listener != null) {
                        listener.onWheelItemChanged(this, index);
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                // Under touch slop the gesture is a tap. The item is found from the finger's
                // distance to the centre, counted from downIndex, so tapping 120 px right of
                // centre with 112 px items picks downIndex + 1.
                if (Math.abs(event.getX() - downX) < touchSlop) {
                    selected = clamp(downIndex + Math.round((event.getX() - getWidth() / 2f) / itemWidth));
                    performClick();
                }
                // Snaps the row and reports the selection on every lift, even when it is
                // unchanged.
                selectIndex(selected);
                if (listener != null) {
                    listener.onWheelItemSelected(this, selected);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A cancelled gesture snaps back without telling the listener.
                selectIndex(selected);
                break;
        }
        invalidate();
        // Returning true keeps the move and up events of the gesture coming to this view.
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float centre = getWidth() / 2f;
        // ascent is negative, so subtracting half of ascent plus descent centres the text
        // vertically.
        float baseline = getHeight() / 2f - (paint.ascent() + paint.descent()) / 2;
        paint.setColor(Color.DKGRAY);
        canvas.drawRect(centre - itemWidth / 2, 0, centre + itemWidth / 2, getHeight(), paint);
        for (int i = 0; i < items.size(); i++) {
            paint.setColor(i == selected ? Color.YELLOW : Color.LTGRAY);
            // While dragging, positions come from downIndex plus the offset, so the row follows
            // the finger smoothly even as selected changes.
            canvas.drawText(items.get(i), centre + (i - downIndex) * itemWidth + offset, baseline, paint);
        }
    }
}
