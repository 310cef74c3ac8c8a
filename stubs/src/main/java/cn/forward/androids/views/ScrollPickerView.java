// Stand-in for 1993hzw/Androids ScrollPickerView (not served by a registry): a vertical, circular wheel of items.
package cn.forward.androids.views;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class ScrollPickerView<T> extends View {
    public interface OnSelectedListener {
        void onSelected(ScrollPickerView scrollPickerView, int position);
    }

    private static final int VISIBLE_ITEMS = 3;
    private List<T> data = new ArrayList<>();
    private int selected;
    private OnSelectedListener listener;
    /** Drag offset of the wheel in pixels, kept within half an item. */
    private float moveLength;
    private float lastY;
    private VelocityTracker velocityTracker;
    private ValueAnimator settleAnimator;

    public ScrollPickerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Replaces the items and selects the middle one. */
    public void setData(List<? extends T> data) {
        this.data = data == null ? new ArrayList<>() : new ArrayList<>(data);
        selected = this.data.size() / 2;
        moveLength = 0;
        invalidate();
    }

    public List<T> getData() {
        return data;
    }

    public T getSelectedItem() {
        return data.isEmpty() ? null : data.get(selected);
    }

    /** Out-of-range positions are ignored. */
    public void setSelectedPosition(int position) {
        if (position < 0 || position >= data.size()) {
            return;
        }
        selected = position;
        moveLength = 0;
        invalidate();
        notifySelected();
    }

    public void setOnSelectedListener(OnSelectedListener listener) {
        this.listener = listener;
    }

    private void notifySelected() {
        if (listener != null) {
            listener.onSelected(this, selected);
        }
    }

    /**
     * Draws one item in the slot starting at top; distance is how many items it is away from the
     * centre (0 for the centred one).
     */
    protected abstract void drawItem(Canvas canvas, T item, float top, float itemHeight, float distance);

    private float itemHeight() {
        return getHeight() / (float) VISIBLE_ITEMS;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (data.isEmpty()) {
            return;
        }
        float itemHeight = itemHeight();
        int half = VISIBLE_ITEMS / 2;
        for (int rel = -half - 1; rel <= half + 1; rel++) {
            float top = (half + rel) * itemHeight + moveLength;
            drawItem(canvas, data.get(Math.floorMod(selected + rel, data.size())), top, itemHeight,
                    Math.abs(top - half * itemHeight) / itemHeight);
        }
    }

    /** Turns whole items of drag into selection steps; dragging down brings earlier items to the centre. */
    private void normalize() {
        float itemHeight = itemHeight();
        if (itemHeight <= 0 || data.isEmpty()) {
            return;
        }
        while (moveLength >= itemHeight / 2) {
            moveLength -= itemHeight;
            selected = Math.floorMod(selected - 1, data.size());
        }
        while (moveLength <= -itemHeight / 2) {
            moveLength += itemHeight;
            selected = Math.floorMod(selected + 1, data.size());
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (data.isEmpty()) {
            return super.onTouchEvent(event);
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                if (settleAnimator != null) {
                    settleAnimator.cancel();
                }
                lastY = event.getY();
                break;
            case MotionEvent.ACTION_MOVE:
                moveLength += event.getY() - lastY;
                lastY = event.getY();
                normalize();
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getYVelocity();
                velocityTracker.recycle();
                velocityTracker = null;
                // A fling travels about 0.2 s of its speed, then the wheel snaps to a whole item.
                float fling = Math.abs(velocity) > 300 ? velocity * 0.2f : 0f;
                settle(Math.round((moveLength + fling) / itemHeight()) * itemHeight());
                if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    performClick();
                }
                break;
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }

    private void settle(float target) {
        float[] last = {moveLength};
        settleAnimator = ValueAnimator.ofFloat(moveLength, target);
        settleAnimator.setDuration((long) (200 + Math.min(600, Math.abs(target - moveLength) / itemHeight() * 50)));
        settleAnimator.addUpdateListener(a -> {
            float value = (float) a.getAnimatedValue();
            moveLength += value - last[0];
            last[0] = value;
            normalize();
            invalidate();
        });
        settleAnimator.addListener(new AnimatorListenerAdapter() {
            private boolean cancelled;

            @Override
            public void onAnimationCancel(Animator animation) {
                cancelled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                if (!cancelled) {
                    moveLength = 0;
                    invalidate();
                    notifySelected();
                }
            }
        });
        settleAnimator.start();
    }
}
