/*
 * Shows one image, video or sound recording picked for upload, takes a short description and sends
 * both to the upload API with a location fix. onCreate reads the "type" and "id" extras and loads
 * an existing record for a non-zero id. setupView then posts a runnable that measures the preview
 * box and runs the first display. Capture and gallery screens return a "file_path" extra through
 * onActivityResult, and onResume redraws once the box has a width. upload requests a location and
 * arms a ten-second fallback; either path posts EVENT_START_UPLOAD, whose handler starts
 * uploadThread to fill an UploadFileInfo, submit it and finish the activity.
 */
package com.android.shuguotalk.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.VideoView;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.TextLengthFilter;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.ConfirmDialog;
import com.android.shuguotalk.config.AppConfig;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.location.ILocationObserver;
import com.android.shuguotalk_lib.location.SGLocation;
import com.android.shuguotalk_lib.upload.UploadFileInfo;
import com.android.shuguotalk_lib.utils.TimeUtils;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.List;

import org.fenvavia.poc.configuration.Configuration;

public class UploadDetailActivity extends BaseActivity {
    private static final String TAG = "LocalUploadActivity";
    /**
     * Milliseconds that upload waits for a location fix before the queued EVENT_START_UPLOAD fires
     * anyway and the upload goes ahead without coordinates.
     */
    private static final long delayMillis = 10000;
    /**
     * Request codes passed to the capture and picker screens and matched again in onActivityResult
     * to decide how the returned "file_path" is handled.
     */
    private static final int REQUEST_CODE_PICK_PICTURE_OR_VIDEO = 100;
    private static final int REQUEST_CODE_TAKE_PHOTO_OR_VIDEO = 101;
    private static final int REQUEST_CODE_PICK_PICTURE_OR_VIDEO_FROM_AMBA = 102;

    private LinearLayout button_layout = null;
    private LinearLayout image_detail_layout = null;
    private TextView mFileIndicateView = null;
    private ImageView mImageView = null;
    private VideoView mVideoView = null;
    private TextView mFileDesIndicateView = null;
    private EditText mDesView = null;
    private Button mTakePhotoVideoBtn = null;
    private Button mPickPhotoVideoBtn = null;
    private Button mFileUploadBtn = null;
    private Button mFileDeleteBtn = null;
    private LinearLayout mDesLay = null;
    /**
     * Path of the file to preview and upload. Null means nothing is selected: display and
     * showImage then do nothing, and upload shows an error toast instead of starting.
     */
    private String mPhotoFilePath = null;
    private String mTempFilePath = null;

    private MediaPlayer mediaPlayer;
    /**
     * Replaced in onCreate by the "type" extra. The rest of the class compares it against the
     * three TYPE_ constants below, so any other value shows no preview and uploads with no file
     * type set.
     */
    private String uploadType = TYPE_IMAGE;
    /**
     * Decides in uploadThread whether a fresh UploadFileInfo is built and sent with newUpload or
     * the loaded record is resent with retryUpload. setupView clears it only for an existing
     * record whose state is 2.
     */
    private boolean isNewUpload = true;
    /**
     * Size of the measured preview box in pixels. Both stay 0 until the runnable posted in
     * setupView runs, and onResume uses a zero width to skip drawing before that.
     */
    private int width = 0;
    private int height = 0;

    public static final String TYPE_IMAGE = "image";
    public static final String TYPE_RECORDING = "recording";
    public static final String TYPE_VIDEO = "video";
    /**
     * Record id from the "id" extra. 0 means a new upload; any other value means an existing
     * record is shown for viewing or re-sending.
     */
    private long mFieldId;
    /**
     * Forced to false in onCreate. When true, setupView hides the description and buttons and
     * opens capture at once, and onActivityResult uploads straight after capture or finishes if
     * capture was cancelled.
     */
    private boolean featureUploadWithoutCheck = false;
    private UploadFileInfo mUploadResInfo = null;
    /**
     * Reset to false by upload. The location observer and uploadThread check it before starting or
     * submitting; when it is set, uploadThread finishes without submitting.
     */
    boolean stopUpload = false;
    private API api;
    private static final int EVENT_HIDEN_PROGRESS = 1001;
    private static final int EVENT_START_UPLOAD = 1002;
    private static final int EVENT_UPDATE_PRO_MSG = 1003;

    /**
     * Built during activity construction on the main thread, so its messages, including the
     * delayed fallback, are handled on the UI thread where the dialog calls run.
     */
    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // Reached either from the delayed fallback in upload with a null obj or from the
                // location observer with a location. In both cases the pending location request is
                // cancelled and the dialog hidden before the thread starts.
                case EVENT_START_UPLOAD:
                    api.cancelGetLocation(mLocationObserver);
                    hideProgressDialog(R.string.str_uploading);
                    if (msg.obj == null) {
                        uploadThread uT = new uploadThread(null);
                        uT.start();
                    } else {
                        SGLocation location = (SGLocation) msg.obj;
                        uploadThread uT = new uploadThread(location);
                        uT.start();
                    }
                    break;
                case EVENT_HIDEN_PROGRESS:
                    hideProgressDialog(R.string.str_uploading);
                    break;
                // Replaces the text of the uploading dialog with the string carried in obj.
                case EVENT_UPDATE_PRO_MSG:
                    updateProgressMessage(R.string.str_uploading, (String) msg.obj);
                    break;
            }
        }
    };

    /**
     * Receives the fix requested in upload. It drops null results, so a missing fix is covered
     * only by the delayed fallback.
     */
    private ILocationObserver mLocationObserver = new ILocationObserver() {
        @Override
        public void NotifyLocation(SGLocation location) {
            MLog.i(TAG, "NotifyLocation: location===" + location + "stopUpload===" + stopUpload);
            if (location != null) {
                // Retries and non-image uploads hide the dialog at once. New images only refresh
                // its text, since uploadThread still compresses the image and sends its own
                // EVENT_HIDEN_PROGRESS afterwards.
                if ((!isNewUpload) || (!TYPE_IMAGE.equals(uploadType))) {
                    mHandler.sendEmptyMessage(EVENT_HIDEN_PROGRESS);
                } else {
                    mHandler.sendMessage(mHandler.obtainMessage(EVENT_UPDATE_PRO_MSG, getString(R.string.str_uploading)));
                }
                // Removing the queued fallback before posting a new EVENT_START_UPLOAD keeps the
                // ten-second timer from starting a second upload thread for the same attempt.
                mHandler.removeMessages(EVENT_START_UPLOAD);
                if (stopUpload) {
                    return;
                }
                MLog.d(TAG,
                        "latitude=" + location.getLatitude() + ",longitude=" + location.getLongitude() + ",address="
                                + location.getAddress());
                Message msg = mHandler.obtainMessage(EVENT_START_UPLOAD);
                // A GPS fix is converted on a clone, so the caller's location object is left
                // unchanged. The upload thread reports the object it receives as it is.
                if (!location.getResultType().equals(SGLocation.LocationType.TYPE_GPS)) {
                    msg.obj = location;
                } else {
                    SGLocation newLocation = location.clone();
                    SGLocation.convertGPS2BaiduGPS(newLocation);
                    msg.obj = newLocation;
                }
                mHandler.sendMessage(msg);
            }
        }
    };

    /**
     * Checks the selected file and draws the preview for its type; a missing or unreadable file
     * returns silently. Images and recordings are capped at 10 MB and video at 100 MB, but the
     * caps only warn. For example, a 12 MB image shows the 10 MB toast and is still previewed and
     * can still be uploaded. uploadType is matched with contains here.
     */
    private void display() {
        MLog.i(TAG, "display:mPhotoFilePath== " + mPhotoFilePath);
        if (mPhotoFilePath != null) {
            File fileToUpload = new File(mPhotoFilePath);
            MLog.i(TAG, "display: fileToUpload.canRead==" + fileToUpload.canRead());
            if ((!fileToUpload.exists()) || (!fileToUpload.canRead())) {
                return;
            }
            long fileSize = fileToUpload.length();
            if (uploadType.contains(TYPE_IMAGE)) {
                if (fileSize > 10 * 1024 * 1024) {
                    showToast(getString(R.string.str_file_too_large, "10"));
                }
                showImage();
            } else if (uploadType.contains(TYPE_VIDEO)) {
                if (fileSize > 100 * 1024 * 1024) {
                    showToast(getString(R.string.str_file_too_large, "100"));
                }
                mImageView.setVisibility(View.GONE);
                mVideoView.setVisibility(View.VISIBLE);
                playVideo(mPhotoFilePath);
            } else if (uploadType.contains(TYPE_RECORDING)) {
                if (fileSize > 10 * 1024 * 1024) {
                    showToast(getString(R.string.str_file_too_large, "10"));
                }
                // A fixed sound icon takes the image slot and playback starts right away; later
                // taps on the icon go through BtnClick to toggle it.
                mImageView.setImageResource(R.mipmap.img_preview_sound);
                playSound(mPhotoFilePath);
            }
        }
    }

    /**
     * 调用相册
     */
    private void pickPhotoVideoFromPhone() {
        // Opens the gallery picker. Its result returns under REQUEST_CODE_PICK_PICTURE_OR_VIDEO,
        // where only a non-null Intent carrying a "file_path" extra changes the selection.
        Navigator.startPhotoSelectForResult(this, REQUEST_CODE_PICK_PICTURE_OR_VIDEO, 2, 2, uploadType);
    }

    /**
     * 播放音频
     */
    private void playSound(String filePath) {
        // Acts as a toggle: while the shared player is playing, the call stops it; otherwise it
        // loads the file and starts it. reset comes first so that a player that was stopped or
        // already used accepts a new data source. Failures while loading are only printed.
        if (mediaPlayer == null) {
            mediaPlayer = new MediaPlayer();
        }
        if (!mediaPlayer.isPlaying()) {
            File fileToUpload = new File(filePath);
            if (!fileToUpload.canRead()) {
                showToast(getString(R.string.audio_load_failed));
                return;
            }
            try {
                mediaPlayer.reset();
                FileInputStream inputStream = new FileInputStream(fileToUpload);
                mediaPlayer.setDataSource(inputStream.getFD());
                mediaPlayer.prepare();
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            mediaPlayer.stop();
        }
    }

    /**
     * Takes a frame only to learn the video's proportions, then fits the VideoView inside the
     * width by height box. With a 600 by 600 box and a 1920 by 1080 frame, the height becomes
     * 1080*600/1920, which integer division gives as 337, and the width stays 600. A portrait or
     * square frame keeps the height and scales the width instead. If no frame can be read, the
     * video is not played.
     */
    private void playVideo(String path) {
        Bitmap bitmap = null;
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        mmr.setDataSource(path);
        if (mmr != null) {
            bitmap = mmr.getFrameAtTime();
            if (bitmap != null) {
                int resizeWidth = width;
                int resizeHeight = height;
                if (bitmap.getWidth() <= bitmap.getHeight()) {
                    resizeWidth = bitmap.getWidth() * height / bitmap.getHeight();
                } else {
                    resizeHeight = bitmap.getHeight() * width / bitmap.getWidth();
                }
                LinearLayout.LayoutParams videolp = (LinearLayout.LayoutParams) mVideoView.getLayoutParams();
                videolp.height = resizeHeight;
                videolp.width = resizeWidth;
                mVideoView.setVideoPath(path);
                mVideoView.start();
                bitmap.recycle();
            }
        }
    }

    private void setupView() {
        button_layout = (LinearLayout) findViewById(R.id.button_layout);
        image_detail_layout = (LinearLayout) findViewById(R.id.image_detail_layout);
        // Posting defers the measurement until the layout has been laid out, so the measured width
        // and height hold real sizes. The box is then fixed to that size with a left margin, and
        // the first display happens here rather than in onCreate.
        image_detail_layout.post(new Runnable() {
            @Override
            public void run() {
                height = image_detail_layout.getMeasuredHeight();
                width = image_detail_layout.getMeasuredWidth();
                if (height == 0) {
                    height = width;
                }
                // 高度未测出时使用与宽度相等的高度
                LinearLayout.LayoutParams bg_param = new LinearLayout.LayoutParams(width, height);
                bg_param.leftMargin =
                        (int) (UploadDetailActivity.this.getResources().getDimension(R.dimen.common_padding_10dp));
                image_detail_layout.setLayoutParams(bg_param);
                display();
            }
        });
        mDesLay = (LinearLayout) findViewById(R.id.image_des_layout);
        mFileIndicateView = (TextView) findViewById(R.id.file_indicate_text);
        mImageView = (ImageView) findViewById(R.id.image_detail);
        mVideoView = (VideoView) findViewById(R.id.video_detail);
        mFileDesIndicateView = (TextView) findViewById(R.id.file_des_text);
        mDesView = (EditText) findViewById(R.id.file_des);
        // When the captured text is 50 characters long, the change shows a toast, removes the
        // character before the cursor, puts the cursor back and swaps the input filter for a
        // 50-character LengthFilter.
        mDesView.addTextChangedListener(new TextWatcher() {
            private CharSequence word;

            private int editStart;

            private int editEnd;

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                word = s;
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                editStart = mDesView.getSelectionStart();
                editEnd = mDesView.getSelectionEnd();
                if (word.length() == 0) {
                    return;
                }
                if (word.length() == 50) {
                    Toast.makeText(getApplicationContext(), R.string.msg_stop_length, Toast.LENGTH_SHORT).show();
                    s.delete(editStart - 1, editEnd);
                    int tempSelection = editStart;
                    mDesView.setText(s);
                    mDesView.setSelection(tempSelection);
                    // setFilters replaces the whole filter array, so from this point the
                    // TextLengthFilter installed at the end of setupView no longer applies.
                    mDesView.setFilters(new InputFilter[] {
                        new InputFilter.LengthFilter(50)
                    });
                }
            }
        });
        mTakePhotoVideoBtn = (Button) findViewById(R.id.talk_photo_btn);
        mPickPhotoVideoBtn = (Button) findViewById(R.id.pick_photo_btn);
        mFileUploadBtn = (Button) findViewById(R.id.upload_image_btn);
        mFileDeleteBtn = (Button) findViewById(R.id.delete_image_btn);
        if (AppConfig.isLocalPickDisabled()) {
            // 隐藏相册入口
            mPickPhotoVideoBtn.setVisibility(View.GONE);
        }
        // Each type sets its own labels and icons; images keep the button texts from the layout.
        // Only recordings make the preview clickable, and BtnClick uses that click to start or
        // stop playback.
        if (TYPE_IMAGE.equals(uploadType)) {
            mFileIndicateView.setText(R.string.attach_image);
            updateDrawableLeft(mTakePhotoVideoBtn, R.mipmap.img_take_photo);
            updateDrawableLeft(mPickPhotoVideoBtn, R.mipmap.image_local_gellery);
        } else if (TYPE_VIDEO.equals(uploadType)) {
            mTakePhotoVideoBtn.setText(R.string.attach_take_video);
            mFileIndicateView.setText(R.string.attach_common_file);
            updateDrawableLeft(mTakePhotoVideoBtn, R.mipmap.img_take_video);
            updateDrawableLeft(mPickPhotoVideoBtn, R.mipmap.image_local_video);
        } else if (TYPE_RECORDING.equals(uploadType)) {
            updateDrawableLeft(mTakePhotoVideoBtn, R.mipmap.img_take_recording);
            updateDrawableLeft(mPickPhotoVideoBtn, R.mipmap.img_local_folder);
            mTakePhotoVideoBtn.setText(R.string.attach_take_recording);
            mPickPhotoVideoBtn.setText(R.string.attach_local_recording);
            mImageView.setOnClickListener(new BtnClick());
        }
        // With the description field hidden, a placeholder text is stored so the uploaded
        // description is not empty.
        if (featureUploadWithoutCheck) {
            mDesLay.setVisibility(View.GONE);
            mDesView.setText(getString(R.string.no_set_content));
        }
        mFileUploadBtn.setOnClickListener(new BtnClick());
        // A non-zero id means an existing record, and its state picks the mode. States 0 and -1
        // are view-only: the description is locked and the upload button hidden. State 2 keeps the
        // record and resends it via retryUpload. Any other state keeps isNewUpload true, so a new
        // record is built from the same file. Capture, pick and delete controls are hidden, and
        // the stored description is shown with the cursor at its end.
        if (mFieldId != 0) {
            // 属于重传
            int state = mUploadResInfo.getState();
            if (state == 0 || -1 == state) {
                mDesView.setEnabled(false);
                mFileUploadBtn.setVisibility(View.GONE);
            } else {
                if (2 != state) {
                    MLog.i(TAG, "setupView: again===========");
                    mFileUploadBtn.setText(R.string.str_uplad_again);
                } else {
                    isNewUpload = false;
                    mFileUploadBtn.setText(R.string.str_uplad_retry);
                }
            }
            button_layout.setVisibility(View.GONE);
            mDesView.setText(mUploadResInfo.getDes());
            mDesView.setSelection(mDesView.getText().length());
            mFileDeleteBtn.setVisibility(View.GONE);
        } else {
            mTakePhotoVideoBtn.setOnClickListener(new BtnClick());
            mPickPhotoVideoBtn.setOnClickListener(new BtnClick());
            mFileDeleteBtn.setVisibility(View.GONE);
            if (featureUploadWithoutCheck) {
                //默认按钮不显
                button_layout.setVisibility(View.GONE);
                //默认直接拍摄
                Navigator.startPhotoSelectForResult(this, REQUEST_CODE_TAKE_PHOTO_OR_VIDEO, 1, 2, uploadType);
            }
        }
        // Installed after the stored description was set, so that prefilled text is not passed
        // through this filter. The filter stays in effect until the TextWatcher replaces it.
        mDesView.setFilters(new InputFilter[] {
            new TextLengthFilter()
        });
        // Work mode hides the gallery button even when AppConfig allows local picking.
        if (AppUtil.isWorkMode(this)) {
            mPickPhotoVideoBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Asks for confirmation and, on the positive button, deletes the loaded record by file id
     * through the API. The activity finishes when the dialog closes accepted. This needs
     * mUploadResInfo to be loaded.
     */
    private void showDeleteDialog() {
        ConfirmDialog deleteDialog = new ConfirmDialog(this);
        deleteDialog.setActionListener(new BaseDialog.DialogListener() {
            @Override
            public boolean onPositiveClick() {
                List<Long> ids = new ArrayList<Long>();
                ids.add(mUploadResInfo.getFileId());
                api.deleteUpload(ids);
                return true;
            }

            @Override
            public boolean onNagitiveClick() {
                return true;
            }

            @Override
            public void onDialogDismiss(boolean accept) {
                if (accept) {
                    finish();
                }
            }
        });
        deleteDialog.showDeleteConfirm(getString(R.string.tip_sure_to_delete_data));
    }

    /**
     * Decodes the full image only to read its proportions, recycles it, then loads a copy scaled
     * to fit the box. With a 600 by 600 box, a 3000 by 4000 photo keeps height 600 and gets width
     * 3000*600/4000 = 450. If the scaled load fails, the path is cleared, so upload later shows
     * the missing-path toast. An OutOfMemoryError is logged and the previous preview stays.
     */
    private void showImage() {
        MLog.i(TAG, "showImage width = " + width + "  height = " + height + "  mPhotoFilePath = " + mPhotoFilePath);
        if (mPhotoFilePath != null) {
            Bitmap bm = null;
            try {
                bm = BitmapFactory.decodeFile(mPhotoFilePath);
                if (bm != null) {
                    int resizeWidth = width;
                    int resizeHeight = height;
                    if (bm.getWidth() <= bm.getHeight()) {
                        resizeWidth = bm.getWidth() * height / bm.getHeight();
                    } else {
                        resizeHeight = bm.getHeight() * width / bm.getWidth();
                    }
                    MLog.i(TAG, "showImage resizeWidth = " + resizeWidth + "  resizeHeight = " + resizeHeight);
                    bm.recycle();
                    Bitmap nbm = AppUtil.loadScaledBitmap(mPhotoFilePath, resizeWidth, resizeHeight);
                    if (nbm == null) {
                        mPhotoFilePath = null;
                    } else {
                        mImageView.setImageBitmap(nbm);
                    }
                }
            } catch (OutOfMemoryError e) {
                MLog.i(TAG, "decode file out of memory");
                e.printStackTrace();
            }
        }
    }

    private void updateDrawableLeft(TextView text, int id) {
        Drawable taikePhoto = getResources().getDrawable(id);
        // setCompoundDrawables draws using the drawable's own bounds, so they are set to its
        // minimum size first.
        taikePhoto.setBounds(0, 0, taikePhoto.getMinimumWidth(), taikePhoto.getMinimumHeight());
        text.setCompoundDrawables(taikePhoto, null, null, null);
    }

    /**
     * Starts an attempt two ways at once: a delayed EVENT_START_UPLOAD as a ten-second fallback,
     * and a location request. A fix that arrives in time removes the fallback and posts its own
     * start message; otherwise the fallback starts the upload with no location. Without a path,
     * only a toast is shown.
     */
    private void upload() {
        String curDes = mDesView.getEditableText().toString();
        if (mPhotoFilePath == null) {
            // 文件路径没有获取到
            showToast(getString(R.string.msg_error_path_text));
        } else {
            // 下面开始显示菊花，并且开始获取经纬度. 获取经纬度超时10s，必须结束菊花， 并且开启上传
            showProgressDialog(R.string.str_uploading);
            stopUpload = false;
            mHandler.sendEmptyMessageDelayed(EVENT_START_UPLOAD, delayMillis);
            api.getLocation(mLocationObserver);
        }
    }

    /**
     * Capture and pick screens both return the chosen file in a "file_path" extra. The preview is
     * not redrawn here: Android calls onResume after this method, and onResume runs display once
     * the box has been measured.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_PICK_PICTURE_OR_VIDEO_FROM_AMBA:
                if (resultCode == RESULT_OK) {
                    if (data != null) {
                        mPhotoFilePath = data.getStringExtra("file_path");
                        if (featureUploadWithoutCheck) {
                            upload();
                        }
                    } else {
                        MLog.e(TAG, "data == null");
                    }
                } else {
                    if (featureUploadWithoutCheck) {
                        // 用户取消拍摄,关闭上传界面
                        finish();
                    }
                }
                break;
            case REQUEST_CODE_PICK_PICTURE_OR_VIDEO:
                // The pick result does not look at resultCode; a picker that returns no Intent
                // leaves the previous selection in place.
                if (data != null) {
                    MLog.e(TAG, "onActivityResult data.getData() =" + data.getData());
                    mPhotoFilePath = data.getStringExtra("file_path");
                } else {
                    MLog.e(TAG, "data == null");
                }
                break;
            case REQUEST_CODE_TAKE_PHOTO_OR_VIDEO:
                if (resultCode == RESULT_OK) {
                    MLog.e(TAG, "onActivityResult phothPath =" + mTempFilePath);
                    mPhotoFilePath = data.getStringExtra("file_path");
                    if (featureUploadWithoutCheck) {
                        upload();
                    }
                } else {
                    // A cancelled capture leaves mPhotoFilePath as it was.
                    mTempFilePath = null;
                    if (featureUploadWithoutCheck) {
                        // 用户取消拍摄,关闭上传界面
                        finish();
                    }
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras must contain "type". Bundle.getLong gives 0 when "id" is absent, which is
        // treated as a new upload. A missing record ends the activity before setupView, so no
        // views are wired.
        super.onCreate(savedInstanceState);
        setViewContent(R.layout.activity_upload_detail);
        setTitleStr(getString(R.string.str_upload_detail));
        api = TalkEnvironment.getInstance().getApi();
        featureUploadWithoutCheck = false;
        Bundle bundle = getIntent().getExtras();
        uploadType = bundle.getString("type");
        mFieldId = bundle.getLong("id");
        MLog.i(TAG, "onCreate mFieldId=" + mFieldId + ",uploadType:" + uploadType);
        if (mFieldId != 0) {
            mUploadResInfo = api.getFileInfoById(mFieldId);
            MLog.i(TAG, "onCreate:mUploadResInfo== " + mUploadResInfo);
            if (mUploadResInfo == null) {
                showToast(getString(R.string.msg_error_display));
                finish();
                return;
            }
            mPhotoFilePath = mUploadResInfo.getLocalPath();
        }
        setupView();
        // Set after setupView; in work mode the observer is told that network location is not
        // needed.
        mLocationObserver.setNeedNetLocation(!AppUtil.isWorkMode(this));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
                mediaPlayer.release();
            }
        }
        if (mPhotoFilePath != null) {
            TYPE_IMAGE.contains(uploadType);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (width != 0) {
            display();
        }
    }

    /**
     * One listener type serves every clickable view and dispatches by comparing the view to the
     * stored fields. Video capture opens TakeVideoActivity directly, while other types go through
     * Navigator with the same request code, so onActivityResult treats both alike.
     */
    class BtnClick implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (v == mTakePhotoVideoBtn) {
                if (uploadType.equals(TYPE_VIDEO)) {
                    MLog.i(TAG, "onClick: this  is  myself");
                    Intent intent = new Intent();
                    intent.setClass(UploadDetailActivity.this, TakeVideoActivity.class);
                    startActivityForResult(intent, REQUEST_CODE_TAKE_PHOTO_OR_VIDEO);
                } else {
                    Navigator.startPhotoSelectForResult(UploadDetailActivity.this, REQUEST_CODE_TAKE_PHOTO_OR_VIDEO,
                            1, 2, uploadType);
                }
            } else if (v == mPickPhotoVideoBtn) {
                pickPhotoVideoFromPhone();
            } else if (v == mFileUploadBtn) {
                upload();
            } else if (v == mFileDeleteBtn) {
                showDeleteDialog();
            } else if ((v == mImageView) && (mPhotoFilePath != null)) {
                playSound(mPhotoFilePath);
            }
        }
    }

    /**
     * Runs off the UI thread so image compression and the API call do not block it, and ends by
     * finishing the activity. A retry updates the description, time and location on the loaded
     * record and calls retryUpload. A new upload builds a fresh UploadFileInfo.
     */
    class uploadThread extends Thread {
        SGLocation location;

        public uploadThread(SGLocation l) {
            location = l;
        }

        @Override
        public void run() {
            super.run();
            MLog.i(TAG, "uploadThread location=null?" + (location == null));
            // Reassigning the shared field means a new upload replaces any loaded record with a
            // blank one before filling it.
            if (isNewUpload) {
                mUploadResInfo = new UploadFileInfo();
            }
            if (location != null) {
                mUploadResInfo.setLocation(location.getLatitude(), location.getLongitude(), location.getAltitude());
                mUploadResInfo.setAddress(location.getAddress());
            }
            MLog.i(TAG, "run: isNewUpload===" + isNewUpload + "stopUpload==" + stopUpload);
            if (!isNewUpload) {
                mUploadResInfo.setDes(mDesView.getEditableText().toString());
                mUploadResInfo.setCreateTime(TimeUtils.getCurrentTimeString());
                if (stopUpload) {
                    finish();
                    return;
                }
                api.retryUpload(mUploadResInfo, false);
                finish();
                return;
            }
            // 插入新数据
            mUploadResInfo.setUploadType(2);
            mUploadResInfo.setLocalPath(mPhotoFilePath);
            mUploadResInfo.setLocaluploadFilePath(mPhotoFilePath);
            if (TYPE_IMAGE.equals(uploadType)) {
                mUploadResInfo.setFileType(TYPE_IMAGE);
                File rootDir = AppUtil.getPhotoDirectory();
                // The compressed copy goes into the photo directory, named by
                // System.currentTimeMillis plus the original extension; "/x/a.jpg" gives the
                // suffix "jpg".
                int suffixIndex = mPhotoFilePath.lastIndexOf(".");
                String suffix = mPhotoFilePath.substring(suffixIndex + 1);
                File uploadFile = new File(rootDir.getPath(), System.currentTimeMillis() + "." + suffix);
                MLog.i(TAG, "upload uploadFile target:" + uploadFile.getPath());
                try {
                    if (uploadFile != null && (uploadFile.exists() == false)) {
                        // A file that already exists under that name is not compressed again. If
                        // compression throws, the next line is skipped and the upload path stays
                        // on the original file.
                        AppUtil.compressImageToFile(mPhotoFilePath, uploadFile, stopUpload);
                    }
                    mUploadResInfo.setLocaluploadFilePath(uploadFile.getPath());
                } catch (Exception e) {
                    MLog.e(TAG, "upload uploadFile Exception");
                    e.printStackTrace();
                }
                mHandler.sendEmptyMessage(EVENT_HIDEN_PROGRESS);
            } else if (TYPE_VIDEO.equals(uploadType)) {
                mUploadResInfo.setFileType(TYPE_VIDEO);
                mUploadResInfo.setLocalPath(mPhotoFilePath);
            } else if (TYPE_RECORDING.equals(uploadType)) {
                mUploadResInfo.setFileType(TYPE_RECORDING);
                mUploadResInfo.setLocalPath(mPhotoFilePath);
            }
            // The size is read from the upload path, so for images it is the compressed copy's
            // size and for other types the original file's size.
            mUploadResInfo.setFileSize(new File(mUploadResInfo.getLocaluploadFilePath()).length());
            mUploadResInfo.setDes(mDesView.getEditableText().toString());
            mUploadResInfo.setCreateTime(TimeUtils.getCurrentTimeString());
            mUploadResInfo.setuId(Configuration.getInstance().getUserID());
            // Last check before the record is handed to the API; a stopped attempt just closes the
            // screen.
            if (stopUpload) {
                finish();
                return;
            }
            api.newUpload(mUploadResInfo);
            finish();
        }
    }
}
