/*
 * Draws a crop frame over the fitted picture and keeps the frame inside it. Each time a bitmap is
 * applied, the frame is rebuilt from getImageRect. ACTION_MOVE deltas, clamped to the image
 * rectangle, move it, and onDraw paints four dim bands around it plus a white outline. getCropRect
 * maps the frame back through the inverse base matrix into bitmap pixels for CropImageActivity.
 */
package jxd.eim.photo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;

/**
 * The crop screen's picture with the crop frame: the largest frame of the asked aspect ratio that
 * fits the picture, which the user drags into place; outside it the picture is dimmed.
 */
public class CropImageView extends ImageViewTouchBase {
    private final Paint dimPaint = new Paint();
    private final Paint framePaint = new Paint();
    /**
     * Kept in view coordinates. It is null until a bitmap is applied and again after clear, which
     * turns drawing and dragging off.
     */
    private RectF frame;
    private int aspectX;
    private int aspectY;
    /**
     * Updated on every event, so each move is measured from the previous touch position.
     */
    private float lastX;
    private float lastY;

    public CropImageView(Context context) {
        this(context, null);
    }

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        dimPaint.setColor(0x99000000);
        framePaint.setColor(0xFFFFFFFF);
        framePaint.setStyle(Paint.Style.STROKE);
        framePaint.setStrokeWidth(3);
    }

    /** 0 for either side: the frame is the whole picture. */
    public void setAspect(int aspectX, int aspectY) {
        this.aspectX = aspectX;
        this.aspectY = aspectY;
    }

    @Override
    void applyRotatedBitmap(RotateBitmap bitmap, boolean recycle) {
        super.applyRotatedBitmap(bitmap, recycle);
        RectF image = getImageRect();
        float width = image.width();
        float height = image.height();
        if (aspectX > 0 && aspectY > 0) {
            // For example, with a 900x600 image rectangle and 16:9, width = min(900, 600*16/9 =
            // 1066.7) = 900 and height = 506.25. With 1:1 the frame is 600x600.
            width = Math.min(image.width(), image.height() * aspectX / aspectY);
            height = width * aspectY / aspectX;
        }
        // The frame is centred on the image rectangle.
        frame = new RectF(image.centerX() - width / 2, image.centerY() - height / 2, image.centerX() + width / 2, image.centerY() + height / 2);
        invalidate();
    }

    @Override
    public void clear() {
        frame = null;
        super.clear();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (frame == null) {
            return;
        }
        // The top and bottom bands span the full width, while the side bands cover only the
        // frame's height, so no area is dimmed twice.
        canvas.drawRect(0, 0, getWidth(), frame.top, dimPaint);
        canvas.drawRect(0, frame.bottom, getWidth(), getHeight(), dimPaint);
        canvas.drawRect(0, frame.top, frame.left, frame.bottom, dimPaint);
        canvas.drawRect(frame.right, frame.top, getWidth(), frame.bottom, dimPaint);
        canvas.drawRect(frame, framePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (frame == null) {
            // Without a frame, touches go to the ImageView as usual.
            return super.onTouchEvent(event);
        }
        if (event.getAction() == MotionEvent.ACTION_MOVE) {
            RectF image = getImageRect();
            // dx stays between image.left - frame.left (at most 0) and image.right - frame.right
            // (at least 0). For example, with 5 px left on the right side, a 20 px move to the
            // right becomes 5.
            float dx = Math.max(image.left - frame.left, Math.min(image.right - frame.right, event.getX() - lastX));
            float dy = Math.max(image.top - frame.top, Math.min(image.bottom - frame.bottom, event.getY() - lastY));
            frame.offset(dx, dy);
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        // Every event is consumed, including ACTION_DOWN, so the later move events arrive here.
        return true;
    }

    /** The frame in the bitmap's own pixels. */
    public Rect getCropRect() {
        Matrix inverse = new Matrix();
        // baseMatrix includes the rotation, so its inverse maps the frame to unrotated bitmap
        // pixels.
        baseMatrix.invert(inverse);
        RectF rect = new RectF(frame);
        inverse.mapRect(rect);
        Rect crop = new Rect();
        rect.round(crop);
        // Rounding can put an edge a pixel past the bitmap; intersecting trims the rectangle to
        // the bitmap's bounds.
        crop.intersect(0, 0, rotateBitmap.getBitmap().getWidth(), rotateBitmap.getBitmap().getHeight());
        return crop;
    }
}
