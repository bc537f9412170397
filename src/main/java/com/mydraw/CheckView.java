/*
 * Shows a random four-digit code as text. Each getValidataAndSetImage call replaces the code, asks
 * for a redraw, and returns the code so the caller can compare it with what is typed.
 */
package com.mydraw;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import java.util.Random;

/**
 * Verification-code view: draws a random four-digit code; getValidataAndSetImage() makes and
 * shows a new one and returns it.
 */
public class CheckView extends View {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Random random = new Random();
    /**
     * Empty until the first call, so until then the view draws no text.
     */
    private String code = "";

    public CheckView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.DKGRAY);
    }

    public String getValidataAndSetImage() {
        StringBuilder sb = new StringBuilder();
        // Each of the four digits is 0 to 9 and leading zeros stay, so "0472" is possible.
        for (int i = 0; i < 4; i++) {
            sb.append(random.nextInt(10));
        }
        code = sb.toString();
        invalidate();
        return code;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The text is 60% of the view height, with its baseline at 75% of the height and its start
        // at 10% of the width.
        paint.setTextSize(getHeight() * 0.6f);
        canvas.drawText(code, getWidth() * 0.1f, getHeight() * 0.75f, paint);
    }
}
