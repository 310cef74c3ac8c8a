/*
 * View that draws expanding, fading rings. startPlay runs an endless two-second animator whose
 * phase drives onDraw. stopPlay, or detaching from the window, cancels the animator and clears the
 * drawing.
 */
package com.app.ral.views;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

/**
 * Radar animation: rings grow from the centre and fade out while playing.
 */
public class SpeechRadarView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Non-null exactly while the animation plays; onDraw draws nothing when it is null.
     */
    private ValueAnimator animator;
    private float phase;
    /**
     * The rings are spread evenly over one cycle of the animator.
     */
    private int rings = 1;

    public SpeechRadarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(4);
        paint.setColor(Color.parseColor("#1C62F7"));
    }

    /** Starts the rings; count is how many are in flight at once (at least 1). */
    public void startPlay(int count) {
        // Any running animator is cancelled first, so two animators never update phase at the same
        // time.
        stopPlay();
        rings = Math.max(1, count);
        animator = ValueAnimator.ofFloat(0f, 1f);
        animator.setDuration(2000);
        animator.setRepeatCount(ValueAnimator.INFINITE);
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(a -> {
            phase = (float) a.getAnimatedValue();
            invalidate();
        });
        animator.start();
    }

    public void stopPlay() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
        // Redraws so that rings left on screen are erased.
        invalidate();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animator so it does not keep invalidating a detached view.
        stopPlay();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (animator == null) {
            return;
        }
        float cx = getWidth() / 2f, cy = getHeight() / 2f;
        // The largest ring fits within the shorter side.
        float maxR = Math.min(cx, cy);
        for (int i = 0; i < rings; i++) {
            // Ring i lags by i/rings of a cycle: with 4 rings at phase 0.3, the fractions are 0.3,
            // 0.55, 0.8 and 0.05.
            float f = (phase + (float) i / rings) % 1f;
            // Alpha falls from 255 to 0 as the radius grows, so each ring fades out at the edge;
            // at a fraction of 0.5, alpha is 127.
            paint.setAlpha((int) ((1 - f) * 255));
            canvas.drawCircle(cx, cy, f * maxR, paint);
        }
    }
}
