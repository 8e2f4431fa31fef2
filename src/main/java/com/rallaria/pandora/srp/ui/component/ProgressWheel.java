/*
 * Draws a red ring arc whose sweep follows the last setProgress value. Each call invalidates the
 * view, and every draw recomputes the stroke and bounds from the current size.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A ring that fills clockwise from the top as the progress goes from 0 to 360 degrees.
 */
public class ProgressWheel extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mBounds = new RectF();
    private int mProgress;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.RED);
    }

    public void setProgress(int degrees) {
        mProgress = degrees;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The stroke is a twelfth of the width but at least 2 px, so a 120 px wide view gets a 10
        // px stroke.
        float stroke = Math.max(2f, getWidth() / 12f);
        mPaint.setStrokeWidth(stroke);
        // Insetting by half the stroke keeps the whole line inside the view.
        mBounds.set(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2);
        canvas.drawArc(mBounds, -90, mProgress, false, mPaint);
    }
}
