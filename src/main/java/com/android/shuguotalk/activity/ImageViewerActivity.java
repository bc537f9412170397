/*
 * Shows one image passed by path or URL in the intent extras, scales it to fit the screen and lets
 * the user download a remote image into the DCIM storage folder. onCreate reads the screen size
 * and path, then loadImage decodes a local file or hands a URL to the FinalBitmap cache; both
 * routes end in resizeImageViewRecord. The save button starts saveFile on a worker thread, which
 * reports back through the handler. On success the handler calls loadImage again, which now finds
 * the downloaded copy and shows it as a local file.
 */
package com.android.shuguotalk.activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.storage.StoragePaths;
import com.android.shuguotalk.view.photoview.ImageViewAttacher;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.FinalBitmap;
import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.bitmap.display.Displayer;

public class ImageViewerActivity extends BaseActivity implements View.OnClickListener {

    private static final String TAG = "ImageViewerActivity";

    /**
     * Message codes sent from the download thread; the handler maps each code to its toast and
     * follow-up.
     */
    private static final int MSG_SAVE_SUCCESS = 1000;

    private static final int MSG_SAVE_FAILED = 1001;

    public static final String IMAGE_PATH = "image_path";

    private ImageView showImage;
    
    private RelativeLayout showImgLayout;

    private TextView btn_save;

    private String mImagePath;

    private Context mContext;
    
    /**
     * Screen width in pixels, set in onCreate and used as the fitting bound for wide images.
     */
    private int maxWidth;
    
    /**
     * Screen height minus the title bar height, used as the fitting bound for tall or square
     * images.
     */
    private int maxHeight;
     
    private ImageViewAttacher mAttacher ;

    /**
     * Created as a field while the activity is built on the main thread, so handleMessage runs
     * there and can touch views and toasts for results posted by the worker thread.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SAVE_SUCCESS:
                String path = (String) msg.obj;
                Toast.makeText(ImageViewerActivity.this, getString(R.string.image_saved, path),
                        Toast.LENGTH_LONG).show();
                // Reloading after a save swaps a URL path for the downloaded local file, which
                // also hides the save button.
                loadImage();
                break;
            case MSG_SAVE_FAILED:
                Toast.makeText(ImageViewerActivity.this, (String) msg.obj, Toast.LENGTH_LONG).show();
                // A failed download closes the viewer entirely rather than leaving the remote
                // image shown.
                finish();
                break;
            default:
                break;
            }
        }

    };

    private void loadImage() {
        MLog.v(TAG, "loadImage() path:" + mImagePath);
        
        if (mImagePath.startsWith("http") && AppUtil.isSdCardMounted()) {
            String imgName = mImagePath.substring(mImagePath.lastIndexOf("/"));
            if (imgName.contains("?")) {
                imgName = imgName.substring(0, imgName.indexOf("?"));
            }

            File imgFile = new File(StoragePaths.dcimDir, imgName);
            if (imgFile.exists()) {
                mImagePath = imgFile.getPath();
            }
        }

        MLog.v(TAG, "loadImage() path:" + mImagePath);

        // Any path not starting with "http" is treated as a file path and decoded synchronously.
        if (!mImagePath.startsWith("http")) {
            Bitmap bitmap = BitmapFactory.decodeFile(mImagePath);
            if (bitmap == null) {
                // A null decode means a missing or unreadable file; dismissing the dialog by any
                // means finishes the activity.
                Dialog dialog = new AlertDialog.Builder(ImageViewerActivity.this).setMessage(R.string.image_load_failed)
                        .setTitle(R.string.str_tip)
                        .setPositiveButton(getString(R.string.menu_ok), new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        }).create();
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface arg0) {
                        ImageViewerActivity.this.finish();
                    }
                });
                dialog.show();
            } else {
                resizeImageViewRecord(showImage, bitmap);
            }
        } else {
            FinalBitmap bitmapLoader = AppUtil.createImageCache(mContext);
            // The same placeholder serves as the loading image and the failure image.
            Bitmap loadingBitmap = BitmapFactory.decodeResource(getResources(), R.drawable.loading01);
            bitmapLoader.configLoadingImage(loadingBitmap);
            bitmapLoader.configLoadfailImage(loadingBitmap);
            bitmapLoader.configDisplayer(new Displayer() {
                @Override
                public void loadCompletedisplay(View view, Bitmap bitmap, BitmapDisplayConfig p) {
                    ImageView imageView = (ImageView) view;
                    imageView.setImageBitmap(bitmap);
                    resizeImageViewRecord(imageView, bitmap);
                }

                @Override
                public void loadFailDisplay(View v, Bitmap bmp) {
                    v.setBackgroundResource(R.drawable.loading01);
                }
            });
            bitmapLoader.display(showImage, mImagePath);
            // If the bitmap is already cached, it is resized at once, because the displayer
            // callback may not run for a cache hit.
            Bitmap bm = bitmapLoader.getBitmapFromCache(mImagePath);
            if (bm != null) {
                resizeImageViewRecord(showImage, bm);
            }
        }

        showImage.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Only remote images can be saved; for local files the button stays hidden even though
        // resizeImageViewRecord may have shown it just before.
        if (mImagePath.startsWith("http")) {
            Toast.makeText(ImageViewerActivity.this, R.string.str_image_save_tip, Toast.LENGTH_SHORT).show();
        } else {
            btn_save.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Scales by the bound of the longer side. For a 1080x1800 bound, a 2160x1080 bitmap gets 0.5
     * and becomes 1080x540. A 400x5000 bitmap would get 0.36, which is raised to the 0.4 floor,
     * giving 160x2000. Small images are enlarged, so 300x200 gets 3.6.
     */
    private void resizeImageViewRecord(ImageView v, Bitmap b) {
        MLog.i(TAG, "resizeImageViewRecord " + showImgLayout);
        // The callback can fire with a null bitmap, or before the layout is found, so it does
        // nothing then.
        if (b == null || showImgLayout == null) {
            return;
        }

        float maxRatio = 0;
        if (b.getWidth() > b.getHeight()) {
            maxRatio = ((float) maxWidth) / ((float) b.getWidth());
        } else {
            maxRatio = ((float) maxHeight) / ((float) b.getHeight());
        }

        float normalRatio = 0.4f;
        float scaleRatio = maxRatio >= normalRatio ? maxRatio : normalRatio;

        Matrix matrix = new Matrix();
        matrix.postScale(scaleRatio, scaleRatio); //长和宽放大缩小的比例
        Bitmap resizeBmp = Bitmap.createBitmap(b, 0, 0, b.getWidth(), b.getHeight(), matrix, true);
        v.setImageBitmap(resizeBmp);
        // The save button is shown after every successful display unless AppUtil reports work
        // mode.
        if (!AppUtil.isWorkMode(this)) {
            btn_save.setVisibility(View.VISIBLE);
        }
    }

    private void saveFile() {
        // Checked before the progress dialog is shown, so a missing card only produces a toast.
        if (!AppUtil.isSdCardMounted()) {
            Toast.makeText(this, getString(R.string.sdcard_absent), Toast.LENGTH_LONG).show();
            return;
        }

        showProgressDialog(R.string.tip_waiting_option_finish);

        // The network download must not run on the main thread; its outcome returns through the
        // handler.
        new Thread(new Runnable() {

            @Override
            public void run() {
                saveFile(mImagePath);
            }
        }).start();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_save) {
            saveFile();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_viewer);

        showImage = (ImageView) findViewById(R.id.showImage);
        btn_save = (TextView) findViewById(R.id.btn_save);
        showImgLayout = (RelativeLayout) findViewById(R.id.showImgLayout);

        btn_save.setOnClickListener(this);

        mContext = this;
        
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        
        maxWidth = metrics.widthPixels;
        // Subtracts the title bar so that tall images fit in the area below it.
        maxHeight = metrics.heightPixels - (int) getResources().getDimension(R.dimen.common_title_height);
        
        Bundle bundle = getIntent().getExtras();
        // Assumes the launching intent carries extras with IMAGE_PATH set.
        mImagePath = bundle.getString(IMAGE_PATH);
        
        mAttacher = new ImageViewAttacher(showImage);
        loadImage();

        // The folder is created after the first load; loadImage only checks whether a file exists
        // there, so it does not need the folder yet.
        if(!StoragePaths.dcimDir.exists()){
            StoragePaths.dcimDir.mkdirs();
        }
    }

    /**
     * Writes the drawable's bitmap as JPEG at quality 100, but only when the target file is
     * absent. The media scan broadcast is sent and the path is returned either way. The drawable
     * must be a BitmapDrawable.
     */
    public String saveFile(Drawable drawable, String savePath, String fileName) throws IOException {
        BitmapDrawable bd = (BitmapDrawable) drawable;
        Bitmap bm = bd.getBitmap();
        File fileDir = new File(savePath);
        if (!fileDir.exists()) {
            fileDir.mkdirs();
        }
        File file = new File(fileDir, fileName);
        if (!file.exists()) {
            BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(file));
            bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
            bos.flush();
            bos.close();
        }

        // update to gallery
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);

        return file.getPath();
    }

    /**
     * The local file name comes from mImagePath, not p_url; the only caller passes mImagePath, so
     * both are the same. Any existing file of that name is replaced.
     */
    public void saveFile(String p_url) {
        URL myFileUrl = null;

        HttpURLConnection conn = null;
        InputStream is = null;
        FileOutputStream fos = null;
        File imgFile = null;
        try {
            String imgName = mImagePath.substring(mImagePath.lastIndexOf("/"));
            if (imgName.contains("?")) {
                imgName = imgName.substring(0, imgName.indexOf("?"));
            }
            
            imgFile = new File(StoragePaths.dcimDir, imgName);
            if (imgFile.exists()) {
                imgFile.delete();
            }
            imgFile.createNewFile();
            myFileUrl = new URL(p_url);
            conn = (HttpURLConnection) myFileUrl.openConnection();

            is = conn.getInputStream();

            fos = new FileOutputStream(imgFile);

            // Copies in 4 KB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[4*1024];
            int ch;
            while ((ch = is.read(buffer)) != -1) {
                fos.write(buffer, 0, ch);
            }

            fos.flush();
            handler.sendMessage(handler.obtainMessage(MSG_SAVE_SUCCESS, imgFile.getPath()));
        } catch (Exception e) {
            e.printStackTrace();
            // Removes the partial or empty file, so a later loadImage does not take it for a
            // finished download.
            if (imgFile != null) {
                imgFile.delete();
            }
            handler.sendMessage(handler.obtainMessage(MSG_SAVE_FAILED, getString(R.string.tip_option_failed)));
        } finally {
            // The progress dialog is hidden on both outcomes, before the streams and the
            // connection are released.
            hideProgressDialog(R.string.tip_waiting_option_finish);

            try {
                if (fos != null) {
                    fos.close();
                }

                if (is != null) {
                    is.close();
                }

                if (conn != null) {
                    conn.disconnect();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }
}
