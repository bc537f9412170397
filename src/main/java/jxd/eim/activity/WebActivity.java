/*
 * Shows a web page in a WebView, loading the intent's URL with the access token appended, with
 * JavaScript on, a bridge object exposed to page scripts, and a progress bar that follows loading.
 * When the page asks for a file, the WebView callback is parked in one of two fields and a
 * camera-or-gallery dialog opens; permissions are requested when needed, and the chosen image's
 * Uri is returned from onActivityResult. Dismissal, denied permission and cancelled results all
 * answer the parked callback with null and clear it. With the "app" extra, a toolbar button opens
 * a popup linking to the public account's detail screen.
 */
package jxd.eim.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.logger.MLog;

import java.io.File;
import java.io.IOException;

import jxd.eim.R;
import jxd.eim.base.BaseActivity;
import jxd.eim.callback.JavaScriptinterface;
import jxd.eim.customView.dialog.SelectDialog;
import jxd.eim.utils.DensityUtil;
import jxd.eim.utils.IntentUtil;
import jxd.eim.utils.PublicTools;
import jxd.eim.utils.ToastUtil;

@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends BaseActivity {
    /**
     * 网页加载进度
     */
    private ProgressBar progressBar;

    private WebView webView;

    /**
     * URL
     */
    private String urlPath;
    /**
     * 是否应用
     */
    private boolean isApp = false;
    /**
     * 标题
     */
    private String title;
    private String subTitle;
    private String pubId;

    private View select;
    private TextView detail, share;
    private PopupWindow popupWindow;

    @Override
    protected void setListener() {

    }

    @Override
    public void onBackPressed() {
        // Back first walks the WebView's own page history; the activity closes only when there is
        // no page to go back to.
        if (webView.canGoBack()) {
            webView.goBack();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void findView() {
        webView = findViewById(R.id.webView_eim);
        progressBar = findViewById(R.id.progress_eim);
    }

    @Override
    protected void getExras() {
        isApp = getIntent().getBooleanExtra("app", false);
        urlPath = getIntent().getStringExtra("url");
        // A null or empty URL gets no token and stays empty, so initWebView ends up loading an
        // empty string.
        if (!TextUtils.isEmpty(urlPath)) {
            // The separator depends on whether a query string already exists: "page" becomes
            // "page?access_token=" plus the token, while "page?a=1" becomes
            // "page?a=1&access_token=" plus the token.
            urlPath += urlPath.contains("?") ? "&" : "?";
            urlPath += "access_token=" + PublicTools.getToken();
        }
        pubId = getIntent().getStringExtra("pubId");
        title = getIntent().getStringExtra("title");
        subTitle = getIntent().getStringExtra("subTitle");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        MLog.d(getClass().getName(), " onCreate Start");
        setContentView(R.layout.activity_web);
        super.onCreate(savedInstanceState);

        // title is assigned only in getExras, so getExras must have run by this point or the title
        // set here is null.
        setTitle(title);
        initView();
        initWebView();
        MLog.d(getClass().getName(), " onCreate End");
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected boolean onKeyBack() {
        return false;
    }

    @Override
    protected boolean onKeyMenu() {
        return false;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    private void initView() {
        MLog.d(getClass().getName(), " initView Start");
        // Opened as an app, the right toolbar text becomes a folder icon that opens the popup;
        // otherwise it is hidden. The right image is hidden in both cases.
        if (isApp) {
            getRightText().setText("");
            getRightText().setVisibility(View.VISIBLE);
            getRightText().setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.mipmap.mx_icon_title_bar_folder),
                    null, null, null);
            getRightText().setOnClickListener(view -> {
                // The popup content and its detail listener are set up once on the first click;
                // later clicks reuse the same view.
                if (select == null) {
                    select = LayoutInflater.from(this).inflate(R.layout.cordova_select, null);
                    detail = select.findViewById(R.id.show_detail);
                    detail.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Opens the detail screen for the public account from the "pubId"
                            // extra with isAdd false, then closes the popup.
                            Intent intent = new Intent(WebActivity.this, GeneralPublicSignalActivity.class);
                            intent.putExtra("isAdd", false);
                            intent.putExtra("pubId", pubId);
                            startActivity(intent);
                            popupWindow.dismiss();
                        }
                    });
                }
                initPopWindow(select, getToolbar());
            });

        } else {
            getRightText().setVisibility(View.GONE);
        }
        getRightImage().setVisibility(View.GONE);
        MLog.d(getClass().getName(), " initView End");
    }

    /**
     * The PopupWindow is built around the given view on the first call and reused afterwards. It
     * is focusable and outside-touchable, so a tap elsewhere closes it, and it shows at the top
     * right, 80dp down after DensityUtil converts that to pixels.
     */
    protected void initPopWindow(View view, View tv_add) {
        MLog.d(getClass().getName(), " initPopWindow Start：");
        if (popupWindow == null) {
            popupWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
        popupWindow.setTouchable(true);
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // Together with setOutsideTouchable, a non-null background lets taps outside the popup
        // dismiss it.
        popupWindow.setBackgroundDrawable(new BitmapDrawable());
        popupWindow.setAnimationStyle(R.style.customAnimation);
        popupWindow.showAtLocation(view, Gravity.RIGHT | Gravity.TOP, 0, DensityUtil.dip2px(this, 80f));

        MLog.d(getClass().getName(), " initPopWindow End：");
    }

    /**
     * Turns on DOM storage, database, file access and an app cache, then the bridge, JavaScript
     * and zoom. It installs the navigation, progress, file-chooser and download handlers before
     * the first loadUrl, so that load already reports progress.
     */
    private void initWebView() {
        MLog.d(getClass().getName(), " initWebView Start");
        webView.getSettings().setDomStorageEnabled(true);
        // 1024 * 1024 * 8 bytes, an 8 MiB app cache kept under the application's cache directory.
        webView.getSettings().setAppCacheMaxSize(1024 * 1024 * 8);
        String appCachePath = getApplicationContext().getCacheDir().getAbsolutePath();
        webView.getSettings().setAppCachePath(appCachePath);
        webView.getSettings().setAllowFileAccess(true);
        webView.getSettings().setAppCacheEnabled(true);
        webView.getSettings().setDatabaseEnabled(true);


        // Page scripts reach the bridge object under the name jqxWebActivity; it only works
        // because JavaScript is enabled just below.
        webView.addJavascriptInterface(new JavaScriptinterface(this), "jqxWebActivity");
        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setSupportZoom(true);      //支持缩放
        webSettings.setBuiltInZoomControls(true); //显示放大缩小
        webSettings.setDisplayZoomControls(false);//不显示webview缩放按钮

        webView.setWebViewClient(new WebViewClient() {
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Each link followed in the page switches the WebView to LOAD_NO_CACHE for later
                // loads; the default result is false, so the WebView still loads the URL itself.
                view.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
                return super.shouldOverrideUrlLoading(view, url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                //证书校验失败时不加载页面
                handler.cancel();
            }

        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // At 100 the bar is hidden; any other value shows it at that value, so 40 shows
                // the bar at 40.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            @Override
            public boolean onShowFileChooser(
                    WebView webView,
                    ValueCallback<Uri[]> filePathCallback,
                    FileChooserParams fileChooserParams) {

                // Returning true tells the WebView the app will answer filePathCallback itself;
                // the callback is parked and the source dialog opened.
                openFileChooserImplForAndroid5(filePathCallback);
                return true;
            }

            // These overloads all take the single-Uri callback and ignore acceptType and capture,
            // routing every call through openFileChooserImpl.
            public void openFileChooser(ValueCallback<Uri> valueCallback) {
                openFileChooserImpl(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType) {
                openFileChooserImpl(valueCallback);
            }

            public void openFileChooser(ValueCallback<Uri> valueCallback, String acceptType, String capture) {
                openFileChooserImpl(valueCallback);
            }

        });
        //打开下载页面
        webView.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String s1, String s2, String s3, long l) {
                // Downloads are not handled in the app: the URL goes to the intent from
                // IntentUtil.getSystemBrowser, and the mime type and length are ignored.
                Intent intent = IntentUtil.getSystemBrowser(url);
                startActivity(intent);
            }
        });
        String url;
        if (TextUtils.isEmpty(urlPath)) {
            url = "";
        } else {
            url = urlPath;
        }
        webView.loadUrl(url);
        MLog.d(getClass().getName(), " initWebView Start");
    }

    /**
     * Request code for the camera capture started by takePhoto; REQUEST_SELECT_FILE below is the
     * one for the gallery pick in chosePic.
     */
    private static final int FILECHOOSER_RESULTCODE = 2;
    /**
     * Pending single-Uri callback from openFileChooser, null while no request waits.
     */
    private ValueCallback<Uri> mUploadMessage;
    /**
     * Pending Uri-array callback from onShowFileChooser, null while no request waits.
     */
    private ValueCallback<Uri[]> mUploadCallbackAboveL;
    /**
     * Absolute path of the last file made by createImageFile, read back when the camera result
     * arrives.
     */
    String mCurrentPhotoPath = null;
    /**
     * Subdirectory under the DCIM folder where captured photos are written.
     */
    String FileName = "forum";//照片保存的子目录
    public static final int REQUEST_SELECT_FILE = 100;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the two chooser request codes answer a parked callback; results for any other code
        // are left to the base class.
        if (requestCode == FILECHOOSER_RESULTCODE || requestCode == REQUEST_SELECT_FILE) {
            if (null == mUploadMessage && null == mUploadCallbackAboveL) return;
            // result is null for a non-OK result or missing data, and is used only for the
            // single-Uri callback.
            Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
            // The array callback gets null on a non-OK result and is cleared, or on success is
            // resolved by onActivityResultAboveL; failing that, the single-Uri callback receives
            // result and is cleared.
            if (mUploadCallbackAboveL != null && resultCode != RESULT_OK) {
                mUploadCallbackAboveL.onReceiveValue(null);
                mUploadCallbackAboveL = null;
            } else if (mUploadCallbackAboveL != null) {
                onActivityResultAboveL(requestCode, data);
            } else if (mUploadMessage != null) {
                mUploadMessage.onReceiveValue(result);
                mUploadMessage = null;
            }


        }
    }

    /**
     * 选择框是否因点击按钮而关闭
     */
    private boolean activDismiss = false;

    /**
     * For the camera code the answer is the file at mCurrentPhotoPath, announced to the media
     * scanner first; for the gallery code it is the returned intent's data. A missing answer is
     * sent as null rather than an empty array, and the callback is cleared in every case.
     */
    private void onActivityResultAboveL(int requestCode, Intent intent) {
        if (mUploadCallbackAboveL == null)
            return;

        Uri results = null;
        if (requestCode == FILECHOOSER_RESULTCODE) {

            // If mCurrentPhotoPath is null, new File throws NullPointerException, which is caught
            // below and leaves results null.
            try {
                File image = new File(mCurrentPhotoPath);
                Uri contentUri = Uri.fromFile(image);
                Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, contentUri);
                sendBroadcast(mediaScanIntent);

                results = Uri.fromFile(image);
            } catch (Exception e) {
                results = null;
                String s = e.getMessage();

            }
        } else if (requestCode == REQUEST_SELECT_FILE) {
            if (intent != null) {
                results = intent.getData();
            }
        }

        if (results == null) {
            mUploadCallbackAboveL.onReceiveValue(null);
        } else {
            // A single chosen image is wrapped in a one-element array, as the array callback
            // expects.
            mUploadCallbackAboveL.onReceiveValue(new Uri[]{results});
        }
        mUploadCallbackAboveL = null;
    }

    /**
     * The dialog is built on the first call and shown on every call. Its dismiss listener answers
     * any pending callback with null, unless activDismiss shows that a button closed it; then it
     * only resets the flag and leaves the callback for the camera, gallery or permission path to
     * answer.
     */
    private void selectImgDialog() {

        if (selectDialog == null) {
            selectDialog = new SelectDialog(this, true);
            selectDialog.setOnDissmissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    if (mUploadCallbackAboveL != null) {
                        if (activDismiss) {
                            activDismiss = false;
                        } else {
                            mUploadCallbackAboveL.onReceiveValue(null);
                            mUploadCallbackAboveL = null;
                        }
                    }
                    if (mUploadMessage != null) {
                        if (activDismiss) {
                            activDismiss = false;
                        } else {
                            mUploadMessage.onReceiveValue(null);
                            mUploadMessage = null;
                        }
                    }
                }
            });
            selectDialog.setSelectText1("照相机");
            selectDialog.setSelectText2("媒体库");
            selectDialog.setTiltleColor(Color.parseColor("#ff53c0e8"));
            selectDialog.setmTitle("请选择图片来源");
            selectDialog.setButtonListener(new SelectDialog.OnButtonListener() {
                @Override
                public void onOneButtonClick(SelectDialog dialog) {
                    // From Android M on, a missing camera permission is requested with code 222
                    // and onRequestPermissionsResult continues from there; below M the photo is
                    // taken at once.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(WebActivity.this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(WebActivity.this, new String[]{Manifest.permission.CAMERA}, 222);
                        } else {
                            takePhoto();
                        }
                    } else {
                        takePhoto();
                    }
                    // The flag is set before cancel so the dismiss listener keeps the pending
                    // callback instead of answering it with null.
                    activDismiss = true;
                    selectDialog.cancel();
                }

                @Override
                public void onSecondButtonClick(SelectDialog dialog) {
                    // Same pattern as the camera button, using READ_EXTERNAL_STORAGE and request
                    // code 224.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (ContextCompat.checkSelfPermission(WebActivity.this,
                                android.Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                            ActivityCompat.requestPermissions(WebActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                    224);
                        } else {
                            chosePic();
                        }
                    } else {
                        chosePic();
                    }
                    activDismiss = true;
                    selectDialog.cancel();
                }
            });
        }
        selectDialog.onLyshow();
    }

    /**
     * Built lazily by selectImgDialog and reused for the rest of the activity's life.
     */
    private SelectDialog selectDialog;

    /**
     * Both entry points only park their callback and open the dialog; what the user picks decides
     * how the callback is answered.
     */
    private void openFileChooserImpl(ValueCallback<Uri> uploadMsg) {
        mUploadMessage = uploadMsg;
        dispatchTakePictureIntent();

    }

    private void openFileChooserImplForAndroid5(ValueCallback<Uri[]> uploadMsg) {

        mUploadCallbackAboveL = uploadMsg;
        dispatchTakePictureIntent();
    }

    private void dispatchTakePictureIntent() {
        selectImgDialog();
    }

    /**
     * Starts capture only if some app can handle ACTION_IMAGE_CAPTURE; the output target is a new
     * file from createImageFile, and if creating it throws, EXTRA_OUTPUT is put as null. The
     * result comes back under FILECHOOSER_RESULTCODE.
     */
    private void takePhoto() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();

            } catch (IOException ex) {
                ex.printStackTrace();
            }
            Uri photoURI = photoFile != null ? Uri.fromFile(photoFile) : null;
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            startActivityForResult(takePictureIntent, FILECHOOSER_RESULTCODE);
        }
    }

    /**
     * Lets the user pick any image type through a system chooser with no title; the result returns
     * under REQUEST_SELECT_FILE.
     */
    private void chosePic() {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("image/*");
        startActivityForResult(Intent.createChooser(i, null), REQUEST_SELECT_FILE);
    }

    //在照片目录下创建图片文件
    private File createImageFile() throws IOException {
        // The folder is DCIM plus FileName, from PublicTools.getSDCardDCIM, and is created when
        // missing. The file is named by the current time in milliseconds, so 1234 gives
        // "1234.jpg", and its path is saved in mCurrentPhotoPath as a side effect.
        File f = new File(PublicTools.getSDCardDCIM(this) + File.separator + FileName);
        if (!f.exists()) {
            f.mkdirs();
        }

        File image = new File(PublicTools.getSDCardDCIM(this) + File.separator + FileName + "/", System.currentTimeMillis() + ".jpg");

        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Codes 222 and 224 match the requests made by the dialog buttons. On grant the camera or
     * gallery step proceeds; on denial, or an empty grantResults from an interrupted request,
     * every pending callback gets null and is cleared, then a toast explains. Other codes go to
     * the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 222:
                //取消授权
                if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    if (mUploadCallbackAboveL != null) {
                        mUploadCallbackAboveL.onReceiveValue(null);
                        mUploadCallbackAboveL = null;
                    }
                    if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }

                    Toast.makeText(this, "很遗憾你把相机权限禁用了。请务必开启相机权限享受我们提供的服务吧。", Toast.LENGTH_SHORT).show();
                } else {
                    takePhoto();
                }
                break;
            case 224:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    chosePic();
                } else {
                    if (mUploadCallbackAboveL != null) {
                        mUploadCallbackAboveL.onReceiveValue(null);
                        mUploadCallbackAboveL = null;
                    }
                    if (mUploadMessage != null) {
                        mUploadMessage.onReceiveValue(null);
                        mUploadMessage = null;
                    }
                    ToastUtil.showLongToast(WebActivity.this, "很遗憾你禁用了读取存储卡的权限，请打开权限后再进行操作。");
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
    }

}
