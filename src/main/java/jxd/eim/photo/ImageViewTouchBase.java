package jxd.eim.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that shows a RotateBitmap upright and fitted into its centre (the base matrix). A
 * bitmap given before the view is laid out is shown after the layout; a replaced bitmap goes to
 * the Recycler.
 */
public class ImageViewTouchBase extends ImageView {

    public interface Recycler {
        void recycle(Bitmap bitmap);
    }

    protected final Matrix baseMatrix = new Matrix();
    protected RotateBitmap rotateBitmap;
    private Recycler recycler;
    private Runnable onLayoutRunnable;

    public ImageViewTouchBase(Context context) {
        super(context);
        // MATRIX scale type, so the matrix set in applyRotatedBitmap is what places the picture.
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    public void setRecycler(Recycler recycler) {
        this.recycler = recycler;
    }

    public RotateBitmap getRotateBitmap() {
        return rotateBitmap;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // Cleared before running, so a runnable that sets a new pending bitmap is not dropped.
        Runnable pending = onLayoutRunnable;
        if (pending != null) {
            onLayoutRunnable = null;
            pending.run();
        }
    }

    /**
     * Shows the bitmap; with recycle the one shown so far is recycled.
     */
    public void setImageRotateBitmapResetBase(RotateBitmap bitmap, boolean recycle) {
        // Before layout the width is 0 and the scale would be 0; only the latest bitmap given
        // waits for the layout.
        if (getWidth() <= 0) {
            onLayoutRunnable = new ApplyRotatedBitmapRunnable(recycle, this, bitmap);
            return;
        }
        applyRotatedBitmap(bitmap, recycle);
    }

    void applyRotatedBitmap(RotateBitmap bitmap, boolean recycle) {
        Bitmap old = rotateBitmap == null ? null : rotateBitmap.getBitmap();
        rotateBitmap = bitmap;
        setImageBitmap(bitmap.getBitmap());
        // E.g. view 1080x1920, bitmap 3000x4000: scale min(0.36, 0.48) = 0.36, shown 1080x1440 and
        // moved 240 px down to centre it.
        float scale = Math.min(getWidth() / (float) bitmap.getWidth(), getHeight() / (float) bitmap.getHeight());
        // Rotate, then scale, then centre; another order puts the picture elsewhere.
        baseMatrix.set(bitmap.getRotateMatrix());
        baseMatrix.postScale(scale, scale);
        baseMatrix.postTranslate((getWidth() - bitmap.getWidth() * scale) / 2f, (getHeight() - bitmap.getHeight() * scale) / 2f);
        setImageMatrix(baseMatrix);
        // A bitmap shown again is never recycled.
        if (recycle && old != null && old != bitmap.getBitmap() && recycler != null) {
            recycler.recycle(old);
        }
    }

    /** Where the bitmap is shown, in view coordinates. */
    protected RectF getImageRect() {
        // The bitmap's own size through baseMatrix, so rotation is included; rotateBitmap must be
        // set.
        RectF rect = new RectF(0, 0, rotateBitmap.getBitmap().getWidth(), rotateBitmap.getBitmap().getHeight());
        baseMatrix.mapRect(rect);
        return rect;
    }

    /** Shows nothing any more and hands the bitmap to the Recycler. */
    public void clear() {
        Bitmap old = rotateBitmap == null ? null : rotateBitmap.getBitmap();
        rotateBitmap = null;
        // Cleared before recycling, so the view never draws a recycled bitmap.
        setImageDrawable(null);
        if (old != null && recycler != null) {
            recycler.recycle(old);
        }
    }
}
