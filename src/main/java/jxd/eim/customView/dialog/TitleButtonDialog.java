/*
 * Builds a titled two-button confirmation dialog from the dialog_bak layout, starting with a fixed
 * Chinese title and message that setTitle and setText overwrite. Clicks go to the OnButtonListener
 * with this instance, and the dialog stays open until cancel() or dismiss() is called. The
 * constructor does not show it, so show() must follow setup. Every show, cancel and dismiss call
 * acts only when the context is an AppCompatActivity that is not finishing. The constructor's
 * cancelable flag decides whether the back key or an outside touch can close the dialog.
 */
package jxd.eim.customView.dialog;

import android.app.Dialog;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import jxd.eim.R;

public class TitleButtonDialog {

    private Context context;

    private Dialog mDialog;
    private ViewGroup mContent;
    private TextView mTextView;
    /**
     * Declared final because the constructor assigns it exactly once, from the inflated layout.
     */
    private final TextView mTitle;
    private Button leftButton;
    private View line;
    private Button rightButton;
    private boolean showOne = false;


    private OnButtonListener buttonListener;

    /**
     * The cancelable flag is passed straight to Dialog.setCancelable.
     */
    public TitleButtonDialog(final Context context, boolean cancelable) {
        this.context = context;

        mDialog = new Dialog(context, R.style.dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_bak, null);
        mTitle = (TextView) view.findViewById(R.id.select_title);
        mContent = (ViewGroup) view.findViewById(R.id.content);
        mTextView = (TextView) view.findViewById(R.id.select_photo);
        leftButton = (Button) view.findViewById(R.id.left);
        line = view.findViewById(R.id.line_dialog);
        rightButton = (Button) view.findViewById(R.id.right);

        // These defaults are shown until the caller sets its own title or message.
        mTitle.setText("系统提示");
        mTextView.setText("退出后无法接受离线通知，要退出吗？");


        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonListener != null) {
                    buttonListener.onLeftButtonClick(TitleButtonDialog.this);
                }
            }
        });

        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonListener != null) {
                    buttonListener.onRightButtonClick(TitleButtonDialog.this);
                }
            }
        });

        // With false, only cancel() or dismiss() can close the dialog.
        mDialog.setCancelable(cancelable);
        mDialog.setContentView(view);
    }

    /**
     * Dialog.cancel runs any cancel listener before dismissing, unlike dismiss() below.
     */
    public void cancel() {
        if (null != mDialog) {
            if (mDialog.isShowing()) {
                if (context != null && context instanceof AppCompatActivity) {
                    if (!((AppCompatActivity) context).isFinishing()) {
                        mDialog.cancel();
                    }
                }
            }
        }
    }

    public void dismiss() {
        if (null != mDialog) {
            if (mDialog.isShowing()) {
                if (context != null && context instanceof AppCompatActivity) {
                    if (!((AppCompatActivity) context).isFinishing()) {
                        if (mDialog.isShowing()) {
                            mDialog.dismiss();
                        }
                    }
                }
            }
        }
    }

    public OnButtonListener getButtonListener() {
        return buttonListener;
    }

    public void setButtonListener(OnButtonListener buttonListener) {
        this.buttonListener = buttonListener;
    }

    public void setLeftButtonText(int resId) {
        leftButton.setText(resId);
    }

    public void setLeftButtonText(String s) {
        leftButton.setText(s);
    }

    public void setRightButtonText(int resId) {
        rightButton.setText(resId);
    }

    public void setRightButtonText(String s) {
        rightButton.setText(s);
    }

    public void setRightButtonTextColor(int color) {
        rightButton.setTextColor(color);

    }

    /**
     * With true, the divider and left button are hidden and the right button gets the bottom
     * background, so one full-width button remains. With false, the left button returns and the
     * right one gets the left-style background.
     */
    public void setShowOne(boolean second) {
        this.showOne = second;
        if (second) {
            line.setVisibility(View.GONE);
            leftButton.setVisibility(View.GONE);
            rightButton.setBackgroundResource(R.drawable.bg_button_dialog_bottom);
        } else {
            line.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setBackgroundResource(R.drawable.bg_button_dialog_left);
        }
    }

    public void setText(int resId) {
        mTextView.setText(resId);
    }

    public void setText(String s) {
        mTextView.setText(s);
    }

    public void setTitle(int resId) {
        mTitle.setText(resId);
    }

    public void setTitle(String s) {
        mTitle.setText(s);
    }

    /**
     * Clears the content container first, so only the last view passed remains.
     */
    public void setView(View view) {
        mContent.removeAllViews();
        mContent.addView(view);
    }

    /**
     * Must be called after construction, because the constructor never shows the dialog.
     */
    public void show() {
        if (null != mDialog) {
            if (!mDialog.isShowing()) {
                if (context != null && context instanceof AppCompatActivity) {
                    if (!((AppCompatActivity) context).isFinishing()) {
                        mDialog.show();
                    }
                }
            }
        }
    }

    public interface OnButtonListener {
        void onLeftButtonClick(TitleButtonDialog dialog);

        void onRightButtonClick(TitleButtonDialog dialog);
    }

}
