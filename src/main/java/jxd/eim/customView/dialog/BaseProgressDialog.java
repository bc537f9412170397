/*
 * Shows a non-cancelable progress dialog with an optional message as soon as it is built for a
 * live AppCompatActivity. cancel() closes it after a 500 ms delay posted on the text view, and
 * show() removes that pending close. A show() within the delay therefore keeps the dialog up: with
 * cancel() at 0 ms and show() at 300 ms, the dialog is still showing.
 */
package jxd.eim.customView.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jxd.eim.R;

public class BaseProgressDialog {

    private Dialog mDialog;
    private TextView mTextView;

    private Context context;

    public BaseProgressDialog(Context context) {
        this.context = context;

        mDialog = new Dialog(context, R.style.dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_progress, null);
        mTextView = (TextView) view.findViewById(R.id.textview);

        setCancelable(false);
        mDialog.setContentView(view);
        // removeCallbacks drops every posted copy of the runnable, so once one run cancels the
        // dialog, any copies left by repeated cancel() calls are discarded.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mTextView.removeCallbacks(cancelRunnable);
            }
        });
        if (context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing())
                mDialog.show();
        }
    }

    public void cancel() {
        mTextView.postDelayed(cancelRunnable, 500);
    }

    /**
     * Closes the dialog without the delay, but does nothing unless the dialog is showing and the
     * context is an AppCompatActivity that is not finishing.
     */
    public void cancelImmediately() {
        if (mDialog.isShowing()) {
            if (context != null && context instanceof AppCompatActivity) {
                if (!((AppCompatActivity) context).isFinishing()) {
                    if (mDialog.isShowing()) {
                        mDialog.cancel();
                    }
                }
            }
        }
    }

    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancelImmediately();
        }
    };

    public void setCancelable(boolean flag) {
        mDialog.setCancelable(flag);
    }

    public void setText(int resId) {
        // A zero id hides the message view and returns without changing its text.
        if (0 == resId) {
            mTextView.setVisibility(View.GONE);
            return;
        }
        mTextView.setText(resId);
    }

    public void setText(String s) {
        // Null or empty text hides the view, and that text is still set afterwards.
        if (TextUtils.isEmpty(s)) {
            mTextView.setVisibility(View.GONE);
        }

        mTextView.setText(s);
    }

    public void show() {
        mTextView.removeCallbacks(cancelRunnable);
        if (!mDialog.isShowing()) {
            if (context != null && context instanceof AppCompatActivity) {
                if (!((AppCompatActivity) context).isFinishing()) {
                    mDialog.show();
                }
            }
        }
    }
}
