/*
 * Stand-in for the CircularSeekBar library, which no package registry here serves: a small view
 * with only the members that MainActivity and its layout use. It draws the track circle, the
 * progress arc for progress/max and the pointer at the arc's end, in the colours set.
 */
package com.devadvance.circularseekbar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * There is no onTouchEvent, so the pointer cannot be dragged, unlike the library, where touching
 * the circle moves the progress and tells a change listener.
 */
public class CircularSeekBar extends View {
    private final Paint circlePaint = stroke(0xFFCCCCCC);
    private final Paint progressPaint = stroke(0xFF0099CC);
    private final Paint pointerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint haloPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private int max = 100;
    private int progress;

    /**
     * attrs only reach View; the library reads its own XML attributes, such as colours, from them,
     * which this stub ignores.
     */
    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        pointerPaint.setColor(0xFF0099CC);
        haloPaint.setColor(0x00000000);
    }

    private static Paint stroke(int color) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(12f);
        paint.setColor(color);
        return paint;
    }

    public void setMax(int max) {
        this.max = max;
        invalidate();
    }

    public void setProgress(int progress) {
        this.progress = progress;
        invalidate();
    }

    public void setCircleColor(int color) {
        circlePaint.setColor(color);
        invalidate();
    }

    public void setCircleProgressColor(int color) {
        progressPaint.setColor(color);
        invalidate();
    }

    public void setPointerColor(int color) {
        pointerPaint.setColor(color);
        invalidate();
    }

    public void setPointerHaloColor(int color) {
        haloPaint.setColor(color);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float radius = Math.min(getWidth(), getHeight()) / 2f - 24f;
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        bounds.set(cx - radius, cy - radius, cx + radius, cy + radius);
        canvas.drawCircle(cx, cy, radius, circlePaint);
        float sweep = max > 0 ? 360f * Math.max(0, Math.min(progress, max)) / max : 0f;
        canvas.drawArc(bounds, -90f, sweep, false, progressPaint);
        double angle = Math.toRadians(sweep - 90f);
        float px = cx + (float) (radius * Math.cos(angle));
        float py = cy + (float) (radius * Math.sin(angle));
        canvas.drawCircle(px, py, 20f, haloPaint);
        canvas.drawCircle(px, py, 12f, pointerPaint);
    }
}
