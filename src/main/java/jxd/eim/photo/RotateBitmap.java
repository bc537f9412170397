package jxd.eim.photo;

import android.graphics.Bitmap;
import android.graphics.Matrix;

/**
 * A bitmap with the rotation (0, 90, 180 or 270 degrees) it is shown in, as the camera notes it
 * in the photo's EXIF orientation.
 */
public class RotateBitmap {
    private final Bitmap bitmap;
    private final int rotation;

    public RotateBitmap(Bitmap bitmap, int rotation) {
        this.bitmap = bitmap;
        // The remainder keeps the sign: 450 becomes 90, but -90 stays -90.
        this.rotation = rotation % 360;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public int getRotation() {
        return rotation;
    }

    private boolean isOrientationChanged() {
        // Only odd quarter turns swap the sides. 90 and 270 give 1 and 3, -90 gives -1, while 0
        // and 180 keep width and height.
        return rotation / 90 % 2 != 0;
    }

    /** Width as shown. */
    public int getWidth() {
        return isOrientationChanged() ? bitmap.getHeight() : bitmap.getWidth();
    }

    /** Height as shown. */
    public int getHeight() {
        return isOrientationChanged() ? bitmap.getWidth() : bitmap.getHeight();
    }

    /** Turns the bitmap about its centre and moves it back to the origin. */
    public Matrix getRotateMatrix() {
        Matrix matrix = new Matrix();
        if (rotation != 0) {
            // The order matters. The centre goes to the origin, the turn is about it, and the
            // centre then moves to the shown centre. A 400x300 bitmap at 90 fills 300x400.
            matrix.preTranslate(-bitmap.getWidth() / 2f, -bitmap.getHeight() / 2f);
            matrix.postRotate(rotation);
            matrix.postTranslate(getWidth() / 2f, getHeight() / 2f);
        }
        return matrix;
    }
}
