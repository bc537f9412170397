/*
 * Collects a text report and up to four photos for one task, uploads each photo in the background,
 * then submits the report to the server. Picking a photo adds a grid item and appends the path
 * plus an empty id slot. An uploadThread compresses the photo, starts the upload and fills that
 * slot. The upload observer finds each event's photo by its id in photoIdList and posts to
 * mHandler, which updates the grid item at the same index. On success it stores the remote path in
 * photoMap. The OK button joins those remote paths into a Task_Feedback, and xjObserver reports
 * the server's answer.
 */
package com.android.shuguotalk.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.logger.MLog;
import com.android.shuguotalk.AppUtil;
import com.android.shuguotalk.NetworkUtils;
import com.android.shuguotalk.R;
import com.android.shuguotalk.TalkEnvironment;
import com.android.shuguotalk.dialog.BaseDialog;
import com.android.shuguotalk.dialog.ConfirmDialog2;
import com.android.shuguotalk.manager.Navigator;
import com.android.shuguotalk.manager.SessionFloatViewManager;
import com.android.shuguotalk.view.PhotoGridItem;
import com.android.shuguotalk_lib.api.API;
import com.android.shuguotalk_lib.upload.IUploadObserver;
import com.android.shuguotalk_lib.upload.UploadFileInfo;
import com.android.shuguotalk_lib.xunjian.Task_Feedback;
import com.android.shuguotalk_lib.xunjian.XunJianObserver;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PollingFeedbackActivity extends BaseActivity implements View.OnClickListener {
    private static final String TAG = "PollingFeedbackActivity";
    /**
     * Message codes for mHandler, numbered one after another from 1.
     */
    private static final int MSG_UPDATE_SUCCESS = 1;
    private static final int MSG_UPDATE_FAIL = MSG_UPDATE_SUCCESS + 1;
    private static final int MSG_ADD_PHOTO = MSG_UPDATE_FAIL + 1;
    private static final int MSG_UPLOAD_STATE = MSG_ADD_PHOTO + 1;
    private static final int MSG_UPLOAD_PROGRESS = MSG_UPLOAD_STATE + 1;
    /**
     * Request code used to match the photo picker's reply in onActivityResult.
     */
    private static final int REQUEST_CODE_TAKE_PHOTO = 10000 + 1;   // 拍照
    public static final String TYPE_IMAGE = "image";
    private Button mAddImage;
    private Button mOK;
    private EditText mFeedbackText;
    private GridView mFeedbackImage;
    private ImageView mImageView = null;
    private GridLayout gridLayout;
    private API api;
    private long taskId;
    private String textStr;
    private String photoStr;
    private Task_Feedback feedback;
    /**
     * photoPathList, photoIdList and the children of gridLayout are kept parallel by index, so
     * position i in each refers to the same photo; the delete and upload paths rely on this.
     */
    private List<String> photoPathList = new ArrayList<String>();
    private List<String> photoPathListResult = new ArrayList<String>();
    /**
     * Holds null for a photo whose upload thread has not yet received an id from api.uploadFile.
     */
    private List<Long> photoIdList = new ArrayList<Long>();
    /**
     * Keyed by local path; an entry's remote path is set only after its upload succeeds.
     */
    private Map<String, PhotoInfo> photoMap = new HashMap<String, PhotoInfo>();
    /**
     * Compared with photoPathList.size() in onClick, which also counts photos still uploading or
     * whose upload failed.
     */
    final static public int MAXCOUNT = 4;

    /**
     * Receives the server's answer to feedbackForTask.
     */
    private XunJianObserver xjObserver = new XunJianObserver() {
        @Override
        public void onTaskReportEvent(int result, Task_Feedback feedback, String errorMessage) {
            super.onTaskReportEvent(result, feedback, errorMessage);
            MLog.i(TAG, "onTaskReportEvent,result=" + result + ",msg:" + errorMessage + "," + feedback);
            // The progress dialog shown by handleFeedback is hidden on every answer, success or
            // not.
            hideProgressDialog(R.string.str_uploading);
            // Result 0 is success; 1 shows the generic network message and any other non-zero
            // result shows the server's errorMessage.
            if (result != 0) {
                Toast.makeText(PollingFeedbackActivity.this,
                        1 == result ? getString(R.string.toast_network_unreachable) : errorMessage,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // A success for a different task id still hides the dialog but shows no success
            // message.
            if (feedback != null && PollingFeedbackActivity.this.taskId == feedback.getTask_id()) {
                if (mHandler != null) {
                    mHandler.sendEmptyMessage(MSG_UPDATE_SUCCESS);
                }
            }
        }
    };
    /**
     * Callbacks are matched to photos through photoIdList; files whose ids are not listed, such as
     * deleted photos, are ignored. View changes go through mHandler rather than touching the grid
     * here.
     */
    private IUploadObserver mUpLoadObserver = new IUploadObserver() {
        @Override
        public void onCancelUpload(UploadFileInfo file) {

        }

        @Override
        public void onFailed(UploadFileInfo file, int errorCode) {
            MLog.d(TAG, "onFailed:" + file + ",uploadPhotoId=" + errorCode);
            if (photoIdList != null && photoIdList.contains(file.getFileId())) {
                showToast(getString(R.string.str_upload_failed));
                if (mHandler != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("id", file.getFileId());
                    // state true marks a failed upload; onSuccess sends false for the same id.
                    bundle.putBoolean("state", true);
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_UPLOAD_STATE;
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onProgress(UploadFileInfo file, int progress) {
            MLog.d(TAG, "onProgress:" + file + ",progress=" + progress);
            if (photoIdList != null && photoIdList.contains(file.getFileId())) {
                if (mHandler != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("id", file.getFileId());
                    // progress is shown as a percentage by updateUploadProgress.
                    bundle.putInt("progress", progress);
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_UPLOAD_PROGRESS;
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
        }

        @Override
        public void onStartUpload(UploadFileInfo file) {
            MLog.d(TAG, "onStartUpload:" + file);
        }

        @Override
        public void onSuccess(UploadFileInfo file) {
            MLog.d(TAG, "onSuccess:" + file + ",photoIdList=" + photoIdList);
            // The id's position in photoIdList gives the local path at the same position in
            // photoPathList, and that path is the photoMap key.
            if (photoIdList != null && photoIdList.contains(file.getFileId())) {
                showToast(getString(R.string.str_upload_success));
                String remotePath = file.getRemotePath();
                int pos = photoIdList.indexOf(file.getFileId());
                String localPath = photoPathList.get(pos);
                PhotoInfo info = photoMap.get(localPath);
                // This remote path is what newFeedback later puts into the report.
                info.setRemotePath(remotePath);
                photoMap.put(localPath, info);
                MLog.d(TAG, "onSuccess: photoMap=" + photoMap);
                if (mHandler != null) {
                    Bundle bundle = new Bundle();
                    bundle.putLong("id", file.getFileId());
                    bundle.putBoolean("state", false);
                    Message msg = mHandler.obtainMessage();
                    msg.what = MSG_UPLOAD_STATE;
                    msg.setData(bundle);
                    mHandler.sendMessage(msg);
                }
            }
        }
    };
    /**
     * Created on the main thread, so messages posted from observer or upload callbacks are handled
     * there, where views may be changed.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_FAIL:
                    PollingFeedbackActivity.this.showMessageDialog(PollingFeedbackActivity.this.getString(R.string.toast_network_unreachable), false);
                    break;
                case MSG_UPDATE_SUCCESS:
                    PollingFeedbackActivity.this.showMessageDialog(PollingFeedbackActivity.this.getString(R.string.msg_str_task_feedback_success), true);
                    break;
                case MSG_ADD_PHOTO:
                    Bundle bundle = msg.getData();
                    long id = bundle.getLong("id");
                    String path = bundle.getString("photoPath");
                    addView(id, path);
                    break;
                case MSG_UPLOAD_STATE:
                    bundle = msg.getData();
                    long photoId = bundle.getLong("id");
                    boolean state = bundle.getBoolean("state");
                    updateUploadState(photoId, state);
                    break;
                case MSG_UPLOAD_PROGRESS:
                    bundle = msg.getData();
                    long uploadPhotoId = bundle.getLong("id");
                    int progress = bundle.getInt("progress");
                    updateUploadProgress(uploadPhotoId, progress);
                    break;
            }
        }
    };

    /**
     * The index in photoIdList is also the child index in gridLayout, for example the third
     * photo's id at index 2 updates child 2.
     */
    private void updateUploadProgress(long uploadPhotoId, int progress) {
        if (photoIdList.contains(uploadPhotoId)) {
            int index = photoIdList.indexOf(uploadPhotoId);
            MLog.i(TAG, "index=" + index + ", photoId=" + uploadPhotoId);
            PhotoGridItem photoGridItem = (PhotoGridItem) gridLayout.getChildAt(index);
            photoGridItem.setUploadProgress(progress + "%");
        }
    }

    /**
     * Shows or clears the failure flag on the matching grid item; an id that is no longer listed
     * is ignored.
     */
    private void updateUploadState(long uploadPhotoId, boolean state) {
        if (photoIdList.contains(uploadPhotoId)) {
            int index = photoIdList.indexOf(uploadPhotoId);
            MLog.i(TAG, "index=" + index + ", photoId=" + uploadPhotoId);
            PhotoGridItem photoGridItem = (PhotoGridItem) gridLayout.getChildAt(index);
            photoGridItem.setUploadFlag(state);
        }
    }

    /**
     * Tags the item and its delete button with the upload id rather than the path.
     */
    private void addView(long id, String photoPath) {
        PhotoGridItem photoGridItem = new PhotoGridItem(this, this);
        photoGridItem.setImageView(photoPath);
        photoGridItem.setTag(id);
        photoGridItem.deleteButton.setTag(id);
        photoGridItem.photoImage.setTag(photoPath);
        gridLayout.addView(photoGridItem);
    }

    /**
     * Tags the item, delete button and image with the local path; onClick finds a photo's index by
     * looking up a view's tag in photoPathList.
     */
    private void addView(String photoPath) {
        PhotoGridItem photoGridItem = new PhotoGridItem(this, this);
        photoGridItem.setImageView(photoPath);
        photoGridItem.setTag(photoPath);
        photoGridItem.deleteButton.setTag(photoPath);
        photoGridItem.photoImage.setTag(photoPath);
        gridLayout.addView(photoGridItem);
    }

    /**
     * With pop_back true, the negative button opens the feedback list for this task and closes
     * this screen; otherwise both buttons only close the dialog.
     */
    private void showMessageDialog(String content, final boolean pop_back) {
        final ConfirmDialog2 confirmDialog = new ConfirmDialog2(this);

        confirmDialog.showContent(content, getString(R.string.str_tip), false);
        confirmDialog.showButtons(getString(R.string.menu_cancel), getString(R.string.menu_ok));

        confirmDialog.setCancelable(true, false);
        confirmDialog.setActionListener(new BaseDialog.DialogListener() {

            @Override
            public boolean onPositiveClick() {
                return true;
            }

            @Override
            public boolean onNagitiveClick() {
                if (pop_back) {
                    Intent intent = new Intent();
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.putExtra("task_id", taskId);
                    intent.setClass(PollingFeedbackActivity.this, PollingFeedbackListActivity.class);
                    startActivity(intent);

                    PollingFeedbackActivity.this.finish();
                }
                return true;
            }

            @Override
            public void onDialogDismiss(boolean click_outer_content) {
            }

        });

    }

    private void initUI() {
        MLog.i(TAG, "initUI");
        mFeedbackText = (EditText) findViewById(R.id.et_feedback_text);
        mFeedbackImage = (GridView) findViewById(R.id.gv_feedback_image);
        mAddImage = (Button) findViewById(R.id.btn_add_photo);
        mAddImage.setOnClickListener(this);
        mOK = (Button) findViewById(R.id.btn_ok);
        mOK.setOnClickListener(this);
        mImageView = (ImageView) findViewById(R.id.image_detail);
        gridLayout = (GridLayout) findViewById(R.id.grid_layout);
    }

    private void handleIntent(Intent intent) {
        MLog.i(TAG, "handleIntent");
        if (intent.hasExtra("task_id")) {
            // taskId stays 0 when the intent carries no task id.
            taskId = intent.getLongExtra("task_id", 0);
        }
    }

    /**
     * Returns true and fills feedback only when the trimmed text is not empty. Photos are
     * optional, and any photo without a remote path, because it is still uploading or failed, is
     * left out.
     */
    private boolean newFeedback() {
        MLog.i(TAG, "newFeedback: ");
        textStr = mFeedbackText.getText().toString().trim();
        photoStr = "";
        if (photoMap != null && photoMap.size() > 0) {
            // Walks photoPathList by position. A path whose upload thread has not stored its map
            // entry yet is skipped.
            for (int i = 0; i < photoPathList.size(); i++) {
                String photoPath = photoPathList.get(i);
                PhotoInfo photoInfo = photoMap.get(photoPath);
                if (photoInfo != null && !TextUtils.isEmpty(photoInfo.getRemotePath())) {
                    // Each remote path is followed by ';', so two uploaded photos "a" and "b" give
                    // "a;b;".
                    photoStr += photoInfo.getRemotePath() + ";";
                }
            }
        }
        if (!TextUtils.isEmpty(textStr)) {
            feedback = new Task_Feedback();
            feedback.setTask_id(taskId);
            feedback.setFeedback_text(textStr);
            feedback.setFeedback_image(photoStr);
            MLog.i(TAG, "newFeedback: feedback=" + feedback);
            return true;
        } else {
            // Empty text blocks the report even when photos have been uploaded.
            showMessageDialog(getString(R.string.msg_str_task_need_text), false);
        }
        return false;
    }

    /**
     * Sends the report and shows a progress dialog, which xjObserver hides when the answer
     * arrives.
     */
    private void handleFeedback() {
        MLog.i(TAG, "handleFeedback: ");
        if (newFeedback()) {
            MLog.i(TAG, "handleFeedback: feedback!!!");
            api.feedbackForTask(feedback);
            showProgressDialog(R.string.str_uploading);
        }
    }

    /**
     * Shared by the screen's buttons and by every PhotoGridItem, which is created with this
     * activity as its listener.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.btn_add_photo) {
            int count = photoPathList.size();
            if (count < MAXCOUNT) {
                // Opens the photo picker; its result arrives in onActivityResult with
                // REQUEST_CODE_TAKE_PHOTO.
                Navigator.startPhotoSelectForResult(this, REQUEST_CODE_TAKE_PHOTO, 1, 2, TYPE_IMAGE);
            } else {
                showMessageDialog(getString(R.string.msg_str_task_feedback_photo_max, Integer.toString(MAXCOUNT)), false);
            }
        }

        if (view.getId() == R.id.btn_ok) {
            // Without a network connection the report is not built or sent.
            if (!NetworkUtils.isNetworkConnected(this)) {
                showMessageDialog(getString(R.string.msg_str_task_need_network), false);
            } else {
                handleFeedback();
            }
        }

        if (view.getId() == R.id.btn_del) {
            MLog.i(TAG, "btn_del");
            // Uses the same lock as uploadThread, so the two lists, the map and the grid are all
            // changed while no upload thread is writing an id.
            synchronized (photoIdList) {
                if (photoPathList.contains(view.getTag())) {
                    int index = photoPathList.indexOf(view.getTag());
                    MLog.i(TAG, "index=" + index + ", photoPath=" + view.getTag());
                    // One index from photoPathList removes the matching entry from both lists and
                    // the grid view at the same position.
                    photoIdList.remove(index);
                    photoPathList.remove(index);
                    photoMap.remove(view.getTag());
                    gridLayout.removeViewAt(index);
                }
            }
        }

        // Retries a failed upload. With isAdd false, uploadThread writes a new id into this
        // photo's existing slot.
        if (view.getId() == R.id.upload_failad_flag) {
            MLog.i(TAG, "upload_failad_flag");
            if (photoPathList.contains(view.getTag())) {
                int index = photoPathList.indexOf(view.getTag());
                MLog.i(TAG, "index=" + index + ", photoPath=" + view.getTag());
                new uploadThread((String) view.getTag(), false).start();
            }
            // The flag stops responding to clicks, so a second tap does not start another upload.
            view.setClickable(false);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        MLog.i(TAG, "onCreate");
        setViewContent(R.layout.activity_polling_feedback);
        setTitleStr(getString(R.string.tab_str_polling_task_feedback));
        api = TalkEnvironment.getInstance().getApi();
        // Both observers are registered before any upload or report can start and are removed in
        // onDestroy.
        api.registerObserver(xjObserver);
        api.registerObserver(mUpLoadObserver);
        handleIntent(getIntent());
        initUI();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case REQUEST_CODE_TAKE_PHOTO:
                if (resultCode == Activity.RESULT_OK) {
                    // The picker returns the chosen file's path in the "file_path" extra; a null
                    // path adds nothing.
                    String phothPath = data.getStringExtra("file_path");
                    MLog.e(TAG, "onActivityResult, phothPath =" + phothPath);
                    if (phothPath != null) {
                        // The view is added and the path appended right away on the main thread.
                        // The upload thread fills the matching id later, so for a short time
                        // that photo's entry in photoIdList is null.
                        addView(phothPath);
                        if (photoIdList != null) {
                            synchronized (photoIdList) {
                                photoPathList.add(phothPath);
                                photoIdList.add(null);
                            }
                        }
                        new uploadThread(phothPath, true).start();
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SessionFloatViewManager.getInstance().hideView(0);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        MLog.i(TAG, "onDestroy:");
        // Unregisters both observers so they no longer receive events for this closed screen.
        api.unregisterObserver(xjObserver);
        api.unregisterObserver(mUpLoadObserver);
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Compresses the photo into the app's photo directory under a timestamp name and starts an
     * upload. isAdd true fills the id slot reserved for a new pick and stores its PhotoInfo, and
     * false replaces the id of an existing photo for a retry. This runs off the main thread and
     * writes to the shared lists while holding the lock on photoIdList.
     */
    class uploadThread extends Thread {
        String photoPath;
        String compressPhotoPath;
        boolean isAdd;

        public uploadThread(String photoPath, boolean isAdd) {
            this.photoPath = photoPath;
            this.isAdd = isAdd;
        }

        @Override
        public void run() {
            // Runs entirely off the main thread; only the list and map writes below are done under
            // the lock.
            super.run();

            MLog.e(TAG, "uploadThread, phothPath=" + photoPath);

            File f = AppUtil.getPhotoDirectory();
            // Keeps the text after the last dot as the extension, so "IMG_1.jpg" gives "jpg".
            String name = photoPath.substring(photoPath.lastIndexOf(".") + 1);
            // The copy is named by the current time in milliseconds, for example "<millis>.jpg" in
            // the photo directory.
            File file1 = new File(f.getPath(), System.currentTimeMillis() + "." + name);
            MLog.i(TAG, "upload uploadFile target:" + file1.getPath());

            try {
                if (!file1.exists()) {
                    // A compression failure is only logged; the upload below still uses the target
                    // path.
                    AppUtil.compressImageToFile(photoPath, file1, false);
                }
            } catch (Exception e) {
                MLog.e(TAG, "upload uploadFile Exception");
                e.printStackTrace();
            }

            compressPhotoPath = file1.getPath();
            // The returned id is what the upload observer later reports through getFileId.
            long id = api.uploadFile(compressPhotoPath, 3);
            MLog.e(TAG, "uploadThread, phothPath=" + photoPath + ", id=" + id + ", compressPhotoPath=" + compressPhotoPath);
            if (photoIdList != null) synchronized (photoIdList) {
                if (isAdd) {
                    // Fills the first slot with this path whose id is still null, so picking the
                    // same file twice fills the slots in order.
                    for (int i = 0; i < photoPathList.size(); i++) {
                        if (photoPath.equals(photoPathList.get(i)) && photoIdList.get(i) == null) {
                            photoIdList.set(i, id);
                            break;
                        }
                    }
                    // Created after the id is known; until then newFeedback finds no entry for
                    // this path and skips it.
                    PhotoInfo photoInfo = new PhotoInfo();
                    photoInfo.setId(id);
                    photoInfo.setLocalPath(photoPath);
                    photoMap.put(photoPath, photoInfo);
                } else {
                    // If the photo was deleted while this retry ran, no id is recorded.
                    if (photoPathList.contains(photoPath)) {
                        int index = photoPathList.indexOf(photoPath);
                        MLog.i(TAG, "index=" + index + ", photoPath=" + photoPath);
                        // Replacing the old id means events for the failed upload no longer match
                        // any photo.
                        photoIdList.set(index, id);
                        PhotoInfo photoInfo = photoMap.get(photoPath);
                        photoInfo.setId(id);
                        photoMap.put(photoPath, photoInfo);
                    }
                }
                MLog.e(TAG, "uploadThread, photoPathList = " + photoPathList);
                MLog.e(TAG, "uploadThread, photoIdList = " + photoIdList);
            }
        }
    }
    /**
     * Record for one photo, kept in photoMap by local path. remotePath stays null until its upload
     * succeeds.
     */
    private class PhotoInfo {
        private long id;
        private String localPath;
        private String remotePath;

        public long getId() {
            return id;
        }

        public void setId(long id) {
            this.id = id;
        }

        public String getLocalPath() {
            return localPath;
        }

        public void setLocalPath(String localPath) {
            this.localPath = localPath;
        }

        public String getRemotePath() {
            return remotePath;
        }

        public void setRemotePath(String remotePath) {
            this.remotePath = remotePath;
        }

        @Override
        public String toString() {
            return "PhotoInfo{" +
                    "id=" + id +
                    ", localPath='" + localPath + '\'' +
                    ", remotePath='" + remotePath + '\'' +
                    '}';
        }
    }
}
