/*
 * Draws progress as a faint full ring with a bright arc over it, running clockwise from twelve
 * o'clock. setProgerss clamps the value, stores whether the percentage text is shown, and triggers
 * onDraw.
 */
package jxd.eim.customView.videoview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

/**
 * A download's progress as a ring that fills clockwise from the top, with the percentage in its
 * middle when asked for.
 */
public class LoadingCircleView extends View {
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF oval = new RectF();
    private int progress;
    private boolean showText;

    public LoadingCircleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The stroke is 4dp, converted to pixels with the display density.
        float stroke = 4 * getResources().getDisplayMetrics().density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(stroke);
        // The 0x66 alpha makes the background ring a translucent white under the opaque progress
        // arc.
        ringPaint.setColor(0x66FFFFFF);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(stroke);
        progressPaint.setColor(0xFFFFFFFF);
        textPaint.setColor(0xFFFFFFFF);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().scaledDensity);
    }

    /** progress in percent (0..100). */
    public void setProgerss(int progress, boolean showText) {
        // Out-of-range values are clamped: 150 gives 100 and -5 gives 0.
        this.progress = Math.max(0, Math.min(100, progress));
        this.showText = showText;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Insetting by half the stroke keeps the ring's outer edge inside the view.
        float inset = ringPaint.getStrokeWidth() / 2;
        oval.set(inset, inset, getWidth() - inset, getHeight() - inset);
        canvas.drawOval(oval, ringPaint);
        // -90 degrees is the top, and each percent is 3.6 degrees, so 25 draws a 90-degree quarter
        // arc.
        canvas.drawArc(oval, -90, progress * 3.6f, false, progressPaint);
        if (showText) {
            // Subtracting half of descent plus ascent moves the baseline so the text is vertically
            // centred.
            canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
        }
    }
}
