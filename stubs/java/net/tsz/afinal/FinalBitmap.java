// Stand-in for afinal's missing FinalBitmap (net.tsz.afinal): loads images from a URL or a file
// path (with afinal's DefaultByteLoader) on a few threads, keeps the bytes in a disk cache and
// the decoded bitmaps in a memory cache, and hands them on the main thread to the configured
// Displayer, else to afinal's DefaultImageDisplayer (fading the image in).
package net.tsz.afinal;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;
import net.tsz.afinal.display.DefaultImageDisplayer;
import net.tsz.afinal.display.ImageDisplayer;
import net.tsz.afinal.loader.ByteLoader;
import net.tsz.afinal.loader.DefaultByteLoader;
import net.tsz.afinal.util.CacheUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FinalBitmap {
    private final File diskCacheDir;
    private final LruCache<String, Bitmap> memoryCache;
    private final ExecutorService executor;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final ByteLoader loader = new DefaultByteLoader();
    /** The key each view waits for; a view bound again to another image drops the older load. */
    private final Map<View, String> pending = new WeakHashMap<>();
    private Bitmap loadingBitmap;
    private Bitmap loadfailBitmap;
    private ImageDisplayer displayer = new DefaultImageDisplayer();
    private final BitmapDisplayConfig displayConfig = new BitmapDisplayConfig();

    private FinalBitmap(Context context, String diskCachePath, int memoryCacheSize, int threadSize) {
        displayConfig.setAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        diskCacheDir = new File(diskCachePath);
        memoryCache = new LruCache<String, Bitmap>(memoryCacheSize) {
            @Override
            protected int sizeOf(String key, Bitmap value) {
                return CacheUtils.getBitmapSize(value);
            }
        };
        executor = Executors.newFixedThreadPool(threadSize);
    }

    public static FinalBitmap create(Context context, String diskCachePath, int memoryCacheSize, int threadSize) {
        return new FinalBitmap(context, diskCachePath, memoryCacheSize, threadSize);
    }

    public FinalBitmap configLoadingImage(Bitmap bitmap) {
        loadingBitmap = bitmap;
        return this;
    }

    public FinalBitmap configLoadfailImage(Bitmap bitmap) {
        loadfailBitmap = bitmap;
        return this;
    }

    public FinalBitmap configDisplayer(Displayer displayer) {
        this.displayer = displayer;
        return this;
    }

    public void display(View view, String uri) {
        display(view, uri, 0, 0, loadingBitmap, loadfailBitmap);
    }

    /** Shows the image at uri, decoded to about width x height (0 for full size). */
    public void display(final View view, final String uri, final int width, final int height,
                        Bitmap loading, final Bitmap loadfail) {
        final String key = uri + "@" + width + "x" + height;
        Bitmap cached = memoryCache.get(key);
        if (cached != null) {
            pending.remove(view);
            complete(view, cached);
            return;
        }
        if (loading != null) {
            // the loading image goes straight on the view, as afinal shows it
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(loading);
            } else {
                view.setBackground(new BitmapDrawable(view.getResources(), loading));
            }
        }
        pending.put(view, key);
        executor.execute(() -> {
            Bitmap bitmap = load(uri, width, height);
            main.post(() -> {
                if (!key.equals(pending.get(view))) {
                    return;
                }
                pending.remove(view);
                if (bitmap != null) {
                    memoryCache.put(key, bitmap);
                    complete(view, bitmap);
                } else {
                    displayer.loadFailDisplay(view, loadfail);
                }
            });
        });
    }

    /** The full-size bitmap of uri from the memory or disk cache, or null. */
    public Bitmap getBitmapFromCache(String uri) {
        Bitmap bitmap = memoryCache.get(uri + "@0x0");
        if (bitmap == null) {
            File file = cacheFile(uri);
            if (file.isFile()) {
                bitmap = BitmapFactory.decodeFile(file.getPath());
            }
        }
        return bitmap;
    }

    private void complete(View view, Bitmap bitmap) {
        displayer.loadCompletedisplay(view, bitmap, displayConfig);
    }

    private File cacheFile(String uri) {
        return new File(diskCacheDir, Long.toHexString(CacheUtils.crc64(CacheUtils.toBytes(uri))));
    }

    private Bitmap load(String uri, int width, int height) {
        File file = cacheFile(uri);
        boolean cached = file.isFile();
        byte[] data = loader.load(cached ? file.getPath() : uri);
        if (data == null) {
            return null;
        }
        if (!cached) {
            diskCacheDir.mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
            } catch (IOException e) {
                file.delete();
            }
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        if (width > 0 && height > 0) {
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(data, 0, data.length, opts);
            int sample = 1;
            while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
                sample *= 2;
            }
            opts = new BitmapFactory.Options();
            opts.inSampleSize = sample;
        }
        return BitmapFactory.decodeByteArray(data, 0, data.length, opts);
    }
}
