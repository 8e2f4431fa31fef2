/*
 * Spins a white quarter ring by drawing it at a moving start angle and scheduling its own next
 * frame, so no caller has to drive the animation.
 */
package com.rallaria.pandora.srp.ui.component;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A spinning quarter ring shown while a recording is being encoded.
 */
public class RoundProgressView extends View {
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int mAngle;

    public RoundProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(2f, getWidth() / 12f);
        mPaint.setStrokeWidth(stroke);
        canvas.drawArc(stroke / 2, stroke / 2, getWidth() - stroke / 2, getHeight() - stroke / 2, mAngle, 90, false, mPaint);
        // Advances 10 degrees per frame and wraps at 360, so 350 becomes 0.
        mAngle = (mAngle + 10) % 360;
        // Runs at about 20 frames a second, and the loop stops posting once the view is no longer
        // visible.
        if (getVisibility() == VISIBLE) postInvalidateDelayed(50);
    }
}
