/*
 * Draws a 270-degree arc inside the view, inset by its stroke width. Once startSpinning is called,
 * each draw moves the start angle on by 6 degrees and asks for another frame.
 */
package com.lanlevio.socialmedia.videodownloader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A loading indicator: an arc that turns around the centre of the view once spinning.
 */
public class ProgressWheel extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF bounds = new RectF();
    private boolean spinning;
    private float angle;

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.rgb(21, 101, 192));
        paint.setStyle(Paint.Style.STROKE);
        // The stroke is 8 dp in pixels, e.g. 16 px at density 2.
        paint.setStrokeWidth(8 * getResources().getDisplayMetrics().density);
    }

    public void startSpinning() {
        spinning = true;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float inset = paint.getStrokeWidth();
        // The arc is inset by the full stroke width, so the stroke, which is centred on the arc,
        // stays inside the view.
        bounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawArc(bounds, angle, 270, false, paint);
        if (spinning) {
            // The modulo keeps the angle in 0 to 354; at 6 degrees a frame, a full turn takes 60
            // frames.
            angle = (angle + 6) % 360;
            postInvalidateOnAnimation();
        }
    }
}
