/*
 * Presents a cancelable choice dialog, built from the dialog_select_pic layout, with a title and
 * one or two tappable text options. The constructor does not show it: callers set text and colors,
 * then call show() or onLyshow(), which behave the same. A tap on either option goes to the
 * OnButtonListener with this instance. The dialog stays open until the listener or the user
 * cancels it.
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

public class SelectDialog {

    private Context context;

    private Dialog mDialog;
    private TextView mTextView;
    private TextView mTitle, selectText2;
    private View line1, line2;

    private OnButtonListener buttonListener;

    private Runnable cancelRunnable = new Runnable() {
        @Override
        public void run() {
            cancel();
        }
    };

    /**
     * This listener also runs when the dialog is cancelled, because cancelling ends with a
     * dismiss.
     */
    public void setOnDissmissListener(DialogInterface.OnDismissListener onDissmissListener) {
        if (mDialog != null) {
            mDialog.setOnDismissListener(onDissmissListener);
        }
    }

    public SelectDialog(Context context, boolean is_bottom) {
        this.context = context;
        mDialog = new Dialog(context, R.style.dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_select_pic, null);

        mTitle = (TextView) view.findViewById(R.id.select_title);
        mTextView = (TextView) view.findViewById(R.id.select_photo);
        selectText2 = (TextView) view.findViewById(R.id.select_pic);
        line1 = view.findViewById(R.id.line_1);
        line2 = view.findViewById(R.id.line_2);
        // When is_bottom is false, the second option and its divider are removed, leaving a single
        // option under the title.
        if (!is_bottom) {
            line2.setVisibility(View.GONE);
            selectText2.setVisibility(View.GONE);
        }

        mDialog.setCancelable(true);
        mDialog.setContentView(view);

        mDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                mTitle.removeCallbacks(cancelRunnable);
            }
        });

        // If no listener has been set, taps on either option do nothing.
        mTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != buttonListener)
                    buttonListener.onOneButtonClick(SelectDialog.this);
            }
        });

        selectText2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (null != buttonListener)
                    buttonListener.onSecondButtonClick(SelectDialog.this);
            }
        });

    }

    /**
     * Returns the view itself, so callers can restyle or relabel the first option directly.
     */
    public TextView getSelectText1() {
        return mTextView;
    }

    public TextView getSelectText2() {
        return selectText2;
    }

    public TextView getmTitle() {
        return mTitle;
    }

    /**
     * Does nothing unless the dialog is showing and the context is a live AppCompatActivity. When
     * it does cancel, it runs the cancel listener, which clears any posted cancelRunnable.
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

    /**
     * Runs the same checks and has the same effect as show().
     */
    public void onLyshow() {
        if (!mDialog.isShowing()) {
            if (context != null && context instanceof AppCompatActivity) {
                if (!((AppCompatActivity) context).isFinishing()) {
                    mDialog.show();
                }
            }
        }
    }

    public void setSelectText1(String s) {
        mTextView.setText(s);
    }

    public void setSelectText2(String s) {
        selectText2.setText(s);
    }

    public void setmTitle(String s) {
        mTitle.setText(s);
    }

    /**
     * Applies one color to both the title text and the first divider so they match.
     */
    public void setTiltleColor(int color) {
        mTitle.setTextColor(color);
        line1.setBackgroundColor(color);
    }

    public void show() {
        if (!mDialog.isShowing()) {
            if (context != null && context instanceof AppCompatActivity) {
                if (!((AppCompatActivity) context).isFinishing()) {
                    mDialog.show();
                }
            }
        }
    }

    public interface OnButtonListener {
        void onOneButtonClick(SelectDialog dialog);

        void onSecondButtonClick(SelectDialog dialog);
    }

    public void setButtonListener(OnButtonListener listener) {
        this.buttonListener = listener;
    }

}
