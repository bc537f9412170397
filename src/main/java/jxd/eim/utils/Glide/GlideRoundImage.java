/*
 * Glide bitmap transformation that redraws the source into a same-sized ARGB_8888 bitmap with
 * rounded corners. The dp radius is turned into pixels once, in the constructor, and is part of
 * the cache id from getId.
 */
package jxd.eim.utils.Glide;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * Glide transformation that rounds the corners by the given radius (dp).
 */
public class GlideRoundImage extends BitmapTransformation {
    private final float radius;

    public GlideRoundImage(Context context, int radiusDp) {
        super(context);
        // Converts dp to pixels by screen density, e.g. 8 dp at density 3 gives a 24 px radius.
        radius = context.getResources().getDisplayMetrics().density * radiusDp;
    }

    @Override
    protected Bitmap transform(BitmapPool pool, Bitmap source, int outWidth, int outHeight) {
        // Keeps the source's size and ignores outWidth and outHeight; the new bitmap is not taken
        // from the pool.
        Bitmap result = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(new BitmapShader(source, BitmapShader.TileMode.CLAMP, BitmapShader.TileMode.CLAMP));
        new Canvas(result).drawRoundRect(new RectF(0, 0, source.getWidth(), source.getHeight()), radius, radius, paint);
        return result;
    }

    @Override
    public String getId() {
        // Putting the radius in the id keeps Glide's cached results for different radii apart.
        return "GlideRoundImage" + radius;
    }
}
