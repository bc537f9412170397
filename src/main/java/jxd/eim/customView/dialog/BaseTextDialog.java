/*
 * Shows a short cancelable text message that closes itself: show() arms a 2000 ms timer on the
 * text view, and its runnable calls cancel(). The constructor already shows the dialog for a live
 * AppCompatActivity but does not arm the timer. The auto-close therefore starts only when show()
 * is called later.
 */
package jxd.eim.customView.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import jxd.eim.R;

public class BaseTextDialog {
    private Dialog mDialog;
    private TextView mTextView;

    private Context context;

    public BaseTextDialog(Context context) {
        this.context = context;
        mDialog = new Dialog(context, R.style.dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_text, null);
        mTextView = (TextView) view.findViewById(R.id.textview);

        mDialog.setCancelable(true);
        mDialog.setContentView(view);

        // Clears the pending timer whenever the user or cancel() closes the dialog, so no posted
        // runnable outlives the showing it was armed for.
        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mTextView.removeCallbacks(cancelRunnable);
            }
        });

        if (context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing()) {
                mDialog.show();
            }
        }

    }

    /**
     * This is also the timer's target; it does nothing if the dialog is already closed or the
     * activity is finishing.
     */
    public void cancel() {

        if (mDialog.isShowing()) {
            if (context != null && context instanceof AppCompatActivity) {
                if (!((AppCompatActivity) context).isFinishing()) {
                    mDialog.cancel();
                }
            }
        }
    }

    public void setText(int resId) {
        mTextView.setText(resId);
    }

    public void setText(String s) {
        mTextView.setText(s);
    }

    public void show() {
        if (context != null && context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing()) {
                if (!mDialog.isShowing()) {
                    mDialog.show();
                }
                // Any pending auto-cancel is removed before the timer is armed, so
                // repeated show() calls do not stack callbacks.
                mTextView.removeCallbacks(cancelRunnable);
                mTextView.postDelayed(cancelRunnable, 2000);
            }
        }
    }

    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };
}
