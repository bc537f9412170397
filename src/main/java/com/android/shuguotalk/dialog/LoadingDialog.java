/*
 * Shows a progress dialog that cannot be cancelled and has a single message line. showProgress
 * shows the window, then sets the layout and looks up the text view. Until then progressText is
 * null, so updateProgress does nothing. show and dismiss act only when the context was an Activity
 * that is neither finishing nor destroyed; with any other context both do nothing.
 */
package com.android.shuguotalk.dialog;

import android.app.Activity;
import android.content.Context;
import android.widget.TextView;

import com.android.logger.MLog;
import com.android.shuguotalk.R;

/**
 * 等待 加载进度对话框
 */
public class LoadingDialog extends android.app.AlertDialog {

    private TextView progressText;
    private Activity activity;

    public LoadingDialog(Context context) {
        super(context);
        // Only an Activity context is kept; otherwise activity stays null and the show and dismiss
        // overrides skip the window entirely.
        if (context instanceof Activity) {
            activity = (Activity) context;
        }
    }

    private void initProgressView(String message) {
        progressText = (TextView) findViewById(R.id.progress_tx);
        progressText.setText(message);
    }

    public void showProgress(String message) {
        setCancelable(false);
        this.show();
        // The layout is set after show, replacing the AlertDialog's default content, and only then
        // can initProgressView find progress_tx.
        setContentView(R.layout.dialog_progress_layout);
        initProgressView(message);
        // A transparent window background leaves only the layout's own drawing visible.
        getWindow().setBackgroundDrawableResource(android.R.color.transparent);
    }

    public void updateProgress(String message) {
        if (progressText != null) {
            progressText.setText(message);
        }
    }

    @Override
    public void dismiss() {
        MLog.i("ProgressShowDialog", "dismiss " + activity);
        if (activity != null) {
            // When the activity is finishing or destroyed, dismiss is skipped as well, so the
            // dialog is not dismissed by this call.
            boolean isDestory = activity.isDestroyed() || activity.isFinishing();
            MLog.i("ProgressShowDialog", "dismiss " + isDestory);
            if (!isDestory) {
                super.dismiss();
            }
        }
    }

    @Override
    public void show() {
        MLog.i("ProgressShowDialog", "show :" + activity);
        if (activity != null) {
            boolean isDestory = activity.isDestroyed() || activity.isFinishing();
            MLog.i("ProgressShowDialog", "show " + isDestory);
            if (!isDestory) {
                super.show();
            }
        }
    }

}
