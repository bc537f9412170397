/*
 * onCreate reads the Intent, wires the two buttons and starts a background job. That job waits on
 * a latch until the view's posted runnable has run, then decodes the picture and its EXIF rotation
 * and posts the bitmap back to showBitmap. Tapping done snapshots the shown bitmap and the crop
 * rectangle. A second job then cuts, scales and writes them in performCrop and posts the outcome
 * to applyBitmap, which sets the result. The handler is created on the UI thread, so everything
 * the jobs post runs there.
 */
package jxd.eim.photo;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.CountDownLatch;

import jxd.eim.R;
import jxd.eim.utils.ToastUtil;

/**
 * TakePhoto's crop: shows the picture (the Intent's data) with a frame of the aspect ratio
 * aspectX:aspectY; "确定" cuts the framed part, scales it to outputX x outputY and writes it as JPEG
 * to the Uri in MediaStore.EXTRA_OUTPUT (RESULT_OK), "取消" gives up (RESULT_CANCELED).
 */
public class CropImageActivity extends AppCompatActivity {
    /**
     * Created with the activity on the UI thread, so posts from the worker threads land on it.
     */
    private final Handler handler = new Handler();
    private CropImageView imageView;
    private Uri sourceUri;
    private Uri saveUri;
    private int outputX;
    private int outputY;
    /**
     * Written by the background read and used by showBitmap after the post.
     */
    private int exifRotation;
    /**
     * cropSource and cropRect are captured on the UI thread in onClickTwo, so performCrop works on
     * fixed values even if the frame moves later.
     */
    private RotateBitmap cropSource;
    private Rect cropRect;
    /**
     * True while a save job runs; only applyBitmap clears it.
     */
    private boolean saving;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.eim_activity_crop);
        Intent intent = getIntent();
        sourceUri = intent.getData();
        saveUri = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // A missing extra gives 0, and then performCrop writes the cut at its own size instead of
        // scaling it.
        outputX = intent.getIntExtra("outputX", 0);
        outputY = intent.getIntExtra("outputY", 0);
        imageView = (CropImageView) findViewById(R.id.crop_image);
        // Missing aspect extras give 0, which CropImageView treats as a frame over the whole
        // picture.
        imageView.setAspect(intent.getIntExtra("aspectX", 0), intent.getIntExtra("aspectY", 0));
        imageView.setRecycler(new BitmapRecycler());
        findViewById(R.id.crop_cancel).setOnClickListener(new CropImageClickListenerOne(this));
        findViewById(R.id.crop_done).setOnClickListener(new CropImageClickListenerTwo(this));
        // the picture is read once the view has its size, which the sampling goes by
        final CountDownLatch laidOut = new CountDownLatch(1);
        imageView.post(new Runnable() {
            @Override
            public void run() {
                laidOut.countDown();
            }
        });
        // AwaitLatchRunnable calls awaitLatch on the worker thread, and the progress dialog closes
        // when it returns.
        CropUtil.startBackgroundJob(this, "请稍候", new AwaitLatchRunnable(this, laidOut), handler);
    }

    @Override
    protected void onDestroy() {
        // The view hands its current bitmap to the BitmapRecycler set in onCreate.
        imageView.clear();
        super.onDestroy();
    }

    /**
     * Background: after the latch, reads the picture sampled down by powers of two while it stays
     * at least as large as the view and the output, and its EXIF orientation.
     */
    void awaitLatch(CountDownLatch latch) {
        Bitmap bitmap = null;
        try {
            // Blocks only the worker thread, until the runnable posted to the view counts the
            // latch down.
            latch.await();
            BitmapFactory.Options options = new BitmapFactory.Options();
            // This first pass reads only the picture's size and allocates no pixels.
            options.inJustDecodeBounds = true;
            try (InputStream in = getContentResolver().openInputStream(sourceUri)) {
                BitmapFactory.decodeStream(in, null, options);
            }
            // For example, a 1080x1500 view and a 300x300 output give least = 1500.
            int least = Math.max(Math.max(imageView.getWidth(), imageView.getHeight()), Math.max(outputX, outputY));
            int sample = 1;
            // For example, a 4000x3000 picture with least 1500: halving gives 2000x1500, both at
            // least 1500, so sample becomes 2. Halving again gives 1000, which is too small, so
            // the picture is decoded at 2000x1500.
            while (options.outWidth / (sample * 2) >= least && options.outHeight / (sample * 2) >= least) {
                sample *= 2;
            }
            options = new BitmapFactory.Options();
            options.inSampleSize = sample;
            // A new stream is opened because the bounds pass has consumed the first one.
            try (InputStream in = getContentResolver().openInputStream(sourceUri)) {
                bitmap = BitmapFactory.decodeStream(in, null, options);
            }
            // A third stream is read for the EXIF tag. Orientations other than the three plain
            // rotations count as 0.
            try (InputStream in = getContentResolver().openInputStream(sourceUri)) {
                switch (new ExifInterface(in).getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        exifRotation = 90;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_180:
                        exifRotation = 180;
                        break;
                    case ExifInterface.ORIENTATION_ROTATE_270:
                        exifRotation = 270;
                        break;
                    default:
                        exifRotation = 0;
                }
            }
        } catch (IOException | InterruptedException e) {
            // Any read failure leaves bitmap null, and showBitmap turns that into a toast and
            // RESULT_CANCELED.
            bitmap = null;
        }
        handler.post(new ShowBitmapRunnable(this, bitmap));
    }

    void showBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            ToastUtil.showShortToast(this, "图片读取失败");
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // CropImageView recomputes its frame from the new image rectangle when the bitmap is
        // applied.
        imageView.setImageRotateBitmapResetBase(new RotateBitmap(bitmap, exifRotation), true);
    }

    void onClickOne(View view) {
        setResult(RESULT_CANCELED);
        finish();
    }

    void onClickTwo(View view) {
        // Ignores taps during a save and before a picture is shown.
        if (saving || imageView.getRotateBitmap() == null) {
            return;
        }
        saving = true;
        cropSource = imageView.getRotateBitmap();
        cropRect = imageView.getCropRect();
        CropUtil.startBackgroundJob(this, "正在保存", new CropImagePerformRunnable(this), handler);
    }

    /**
     * Background: cuts the frame out, turns it upright, scales it to the output size and writes
     * it; the written bitmap (null when writing failed) goes back to the UI thread.
     */
    void performCrop() {
        Matrix rotate = new Matrix();
        rotate.setRotate(cropSource.getRotation());
        // The rotation is applied while cutting, so the cut comes out upright even though cropRect
        // is in unrotated bitmap pixels. For example, a 300x400 region rotated 90 degrees yields a
        // 400x300 bitmap.
        Bitmap cut = Bitmap.createBitmap(cropSource.getBitmap(), cropRect.left, cropRect.top, cropRect.width(), cropRect.height(), rotate, true);
        // With both sizes positive, the cut is scaled to exactly outputX x outputY whatever its
        // own ratio.
        Bitmap result = outputX > 0 && outputY > 0 ? Bitmap.createScaledBitmap(cut, outputX, outputY, true) : cut;
        boolean saved;
        try (OutputStream out = getContentResolver().openOutputStream(saveUri)) {
            saved = result.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            saved = false;
        }
        // createBitmap can return the source bitmap itself, which the view still draws. It is
        // recycled only when it is neither that bitmap nor the result.
        if (cut != result && cut != cropSource.getBitmap()) {
            recycleBitmap(cut);
        }
        // null tells applyBitmap that writing failed.
        handler.post(new ApplyBitmapRunnable(this, saved ? result : null));
    }

    void applyBitmap(Bitmap bitmap) {
        // Cleared first, so the user can try again after a failed save.
        saving = false;
        if (bitmap == null) {
            ToastUtil.showShortToast(this, "图片保存失败");
            return;
        }
        // The written bitmap is recycled only when it is not the one the view still shows.
        if (bitmap != cropSource.getBitmap()) {
            recycleBitmap(bitmap);
        }
        // The caller gets the output Uri back as the result's data.
        setResult(RESULT_OK, new Intent().setData(saveUri));
        finish();
    }

    /**
     * Skips null and already recycled bitmaps, so calling it twice on one bitmap does no harm.
     */
    static void recycleBitmap(Bitmap bitmap) {
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
        }
    }
}
