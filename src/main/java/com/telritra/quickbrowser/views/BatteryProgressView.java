/*
 * Draws a filled rectangle from the left edge, with its width set by setPercent.
 */
package com.telritra.quickbrowser.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The fill of the battery frame: a bar as wide as the charge.
 */
public class BatteryProgressView extends View {

    private final Paint paint = new Paint();
    private int percent;

    public BatteryProgressView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(0xFF4CAF50);
    }

    public void setPercent(int percent) {
        // Clamped to 0..100, so 120 becomes 100 and -5 becomes 0, then the view is redrawn.
        this.percent = Math.max(0, Math.min(100, percent));
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Float division keeps the fraction: a width of 150 at 33 percent fills 49.5 px.
        canvas.drawRect(0, 0, getWidth() * percent / 100f, getHeight(), paint);
    }
}
