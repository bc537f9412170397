/*
 * Reads screen size, density and orientation from a Context's display metrics and converts dp
 * values to pixels. The constructor copies width and height into public fields. getWidth and
 * getHeight refresh those fields from the same metrics object before returning.
 */
package jxd.eim.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.util.DisplayMetrics;

public class DensityUtil {

    private float dmDensityDpi = 0.0f;

    private DisplayMetrics dm;
    private float scale = 0.0f;
    private Context context;

    public int getHeight() {
        height = dm.heightPixels;
        return height;
    }

    public boolean getOrientation() {
        // True only for portrait; landscape and any other configuration give false.
        return (this.context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) ? true
                : false;
    }

    public int getWidth() {
        width = dm.widthPixels;
        return width;
    }

    public int width;
    public int height;

    public DensityUtil(Context context) {
        super();
        this.context = context;
        dm = new DisplayMetrics();
        dm = context.getApplicationContext().getResources()
                .getDisplayMetrics();

        setDmDensityDpi(dm.densityDpi);

        scale = context.getResources().getDisplayMetrics().density;

        width = dm.widthPixels;
        height = dm.heightPixels;
    }

    /**
     * dip转换为px
     *
     * @param pxValue float
     * @return int
     */
    public static int dip2px(Context context, float pxValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        // pxValue is multiplied by density, and adding 0.5 before truncation rounds to the nearest
        // pixel. For example, 3 at density 1.5 gives 4.5 + 0.5 = 5.
        return (int) (pxValue * scale + 0.5f);
    }

    public void setDmDensityDpi(float dmDensityDpi) {
        this.dmDensityDpi = dmDensityDpi;
    }

    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append(" dmDensityDpi:").append(dmDensityDpi);

        return sb.toString();
    }
}
