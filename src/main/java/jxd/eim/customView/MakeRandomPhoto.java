/*
 * Draws placeholder avatar tiles: a rounded rectangle coloured from the text, with a few
 * characters centred on it. It can also tile four bitmaps into a 2x2 group picture. One shared
 * instance holds the size, font and mode settings. The setters chain, treat 0 as a reset to the
 * default, and change what every later caller draws. makeRandomPhotoDrawable trims the name and
 * checks the image memory cache, then calls makeRandomPhotoBp only on a miss.
 */
package jxd.eim.customView;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;

import jxd.eim.base.BaseApplication;
import jxd.eim.utils.ColorUtils;
import jxd.eim.utils.ImageLoadManager;
import jxd.eim.utils.PublicTools;

/**
 * 随机颜色参数的i随意改变值，可获得不同的颜色。
 */
public class MakeRandomPhoto {
    /**
     * Created lazily by getInstance(); the public field stays null until that first call.
     */
    public static MakeRandomPhoto instance;
    private final int DEFAULT_FONT_SIZE = 20;
    private final int DEFAULT_FONT_COLOR = Color.WHITE;
    private final int DEFAULT_WIDTH = 60;
    private final int DEFAULT_HEIGHT = 60;
    private final int DEFAULT_SHOW_NUM = 2;
    private final int DEFAULT_COLOR = Color.BLUE;
    private int width = DEFAULT_WIDTH;
    private int height = DEFAULT_HEIGHT;
    private int color = DEFAULT_COLOR;
    private int fontSize = DEFAULT_FONT_SIZE;
    private int fontColor = DEFAULT_FONT_COLOR;
    private int showNum = DEFAULT_SHOW_NUM;
    private Paint bgPaint, mPaint;
    private Paint.FontMetrics fm;
    private boolean front = false;

    public static MakeRandomPhoto getInstance() {
        // The second null check inside the lock stops two threads that both saw null from each
        // creating an instance.
        if (instance == null) {
            synchronized (MakeRandomPhoto.class) {
                if (instance == null) instance = new MakeRandomPhoto();
            }
        }
        return instance;
    }

    /**
     * 字符转换成ASCLL码
     * @param value
     * @return
     */
    public static String stringToAscii(String value) {
        // Joins the decimal code of each char with commas, for example "ab" gives "97,98" and "A"
        // gives "65"; an empty string gives "" and null throws on toCharArray.
        StringBuffer sbu = new StringBuffer();
        char[] chars = value.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            if (i != chars.length - 1) {
                sbu.append((int) chars[i]).append(",");
            } else {
                sbu.append((int) chars[i]);
            }
        }
        return sbu.toString();
    }

    /**
     * 4个头像合并一个群头像
     */
    public Bitmap makeGroupPhotoBp(Bitmap bp1, Bitmap bp2, Bitmap bp3, Bitmap bp4) {
        // The canvas is twice the tile width and height. Each source is drawn at its own size from
        // a quadrant corner, so sources larger than width x height overlap and smaller ones leave
        // unfilled areas. RGB_565 keeps no alpha.
        Bitmap bitmap = Bitmap.createBitmap(width * 2, height * 2, Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        canvas.drawBitmap(bp1, 0, 0, paint);
        canvas.drawBitmap(bp2, width, 0, paint);
        canvas.drawBitmap(bp3, 0, height, paint);
        canvas.drawBitmap(bp4, width, height, paint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bitmap;
    }

    /**
     * 4个头像合并一个群头像
     */
    public Drawable makeGroupPhotoDrawable(Bitmap bp1, Bitmap bp2, Bitmap bp3, Bitmap bp4) {
        return new BitmapDrawable(makeGroupPhotoBp(bp1, bp2, bp3, bp4));
    }

    public Bitmap makeRandomPhotoBp(String name) {
        //生成Bitmap
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // CENTER alignment makes the x passed to drawText the horizontal middle of the text.
        mPaint = new Paint();
        // drawtext
        mPaint.setColor(fontColor);
        mPaint.setTextSize(fontSize);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setAntiAlias(true);
        fm = mPaint.getFontMetrics();
        // drawColor
        canvas.drawColor(Color.parseColor("#00ffffff"));
        bgPaint = new Paint();
        // Front mode ignores the text and uses one fixed colour.
        if (front) {
            bgPaint.setColor(Color.parseColor("#4da9eb"));
        } else {
            // Base64 of the name's default-charset bytes picks the colour. For example "ab"
            // encodes as "YWI=", its last char "=" becomes "61", and getRandomColor(61) is used.
            String base64 = Base64.encodeToString(name.getBytes(), Base64.NO_WRAP);
            // Only an empty name encodes to an empty string; this falls back to getRandomColor(0).
            if (TextUtils.isEmpty(base64)) {
                bgPaint.setColor(ColorUtils.getRandomColor(0));
            } else {
                // Keeps only the final Base64 char, so stringToAscii yields a single number with
                // no commas to parse.
                base64=base64.substring(base64.length()-1);
                String str = stringToAscii(base64);
                int s = 0;
                try {
                    s = Integer.parseInt(str);
                } catch (Exception e) {
                    e.getMessage();
                }
                bgPaint.setColor(ColorUtils.getRandomColor(s));
            }
        }
        bgPaint.setAntiAlias(true);
        // The float-coordinate drawRoundRect overload exists only from Lollipop, so older devices
        // pass a RectF; both draw 5dp corners.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            canvas.drawRoundRect(0, 0, width, height,
                    PublicTools.dip2px(BaseApplication.getInstance(), 5), PublicTools.dip2px(BaseApplication.getInstance(), 5), bgPaint);
        } else {
            canvas.drawRoundRect(new RectF(0, 0, width, height),
                    PublicTools.dip2px(BaseApplication.getInstance(), 5), PublicTools.dip2px(BaseApplication.getInstance(), 5), bgPaint);
        }
        // draw Text
        canvas.drawText(name, width / 2, height / 2 - fm.descent + (fm.descent - fm.ascent) / 2, mPaint);
        canvas.save(Canvas.ALL_SAVE_FLAG);
        canvas.restore();
        return bitmap;
    }

    public Drawable makeRandomPhotoDrawable(String name) {
        // Null or empty becomes four spaces. In non-front mode that is cut to showNum spaces,
        // which draws a blank tile.
        if (name == null || "".equals(name)) {
            name = "    ";
        }
        //front时取前showNum位，否则去掉数字后取后showNum位
        if (name.length() > showNum) {
            if (front) {
                name = name.substring(0, showNum);
            } else {
                name = name.replaceAll("\\d+", "");
                if (name.length() > showNum) {
                    name = name.substring(name.length() - showNum);
                }
            }
        }
        // Cache key is the trimmed name plus height, width, text colour, font size and front flag,
        // so changing any of them draws a new tile.
        String cacheKey = name + height + "_" + width + "_" + fontColor + "_" + fontSize + "_" + front;
        Drawable mDrawable = ImageLoadManager.getInstance().getDrawableFromMemCache(cacheKey);
        // Only a cache miss draws a new bitmap, which is then stored under the key for later
        // calls.
        if (mDrawable == null) {
            mDrawable = new BitmapDrawable(makeRandomPhotoBp(name));
            ImageLoadManager.getInstance().addDrawableToMemoryCache(cacheKey, mDrawable);
        }
        return mDrawable;
    }

    public MakeRandomPhoto setBackGroudColor(int color) {
        // Each setter treats 0 as a request to restore the matching default instead of storing 0.
        if (color == 0) {
            this.color = DEFAULT_COLOR;
        } else {
            this.color = color;
        }
        return this;
    }

    public MakeRandomPhoto setFront(boolean front) {
        this.front = front;
        return instance;
    }

    public MakeRandomPhoto setHeight(int height) {
        // Height sets the tile height and also the vertical quadrant offset in makeGroupPhotoBp.
        if (height == 0) {
            this.height = DEFAULT_HEIGHT;
        } else {
            this.height = height;
        }
        return this;
    }

    public MakeRandomPhoto setShowNum(int showNum) {
        if (showNum == 0) {
            this.showNum = DEFAULT_SHOW_NUM;
        } else {
            this.showNum = showNum;
        }
        return this;
    }

    public MakeRandomPhoto setTxtColor(int txtColor) {
        // 0 is Color.TRANSPARENT, so fully transparent text cannot be set; it falls back to white.
        if (txtColor == 0) {
            this.fontColor = DEFAULT_FONT_COLOR;
        } else {
            this.fontColor = txtColor;
        }
        return this;
    }

    public MakeRandomPhoto setTxtSize(int size) {
        if (size == 0) {
            this.fontSize = DEFAULT_FONT_SIZE;
        } else {
            this.fontSize = size;
        }
        return this;
    }

    public MakeRandomPhoto setWidth(int width) {
        if (width == 0) {
            this.width = DEFAULT_WIDTH;
        } else {
            this.width = width;
        }
        return instance;
    }
}
