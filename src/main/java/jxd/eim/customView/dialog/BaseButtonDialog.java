/*
 * Builds a two-button message dialog from the dialog_with_botton layout and shows it right away
 * from the constructor when the context is an AppCompatActivity that is not finishing. Setters
 * change the message, an optional custom content view, and the button labels and layout. Clicks on
 * either button go to a single OnButtonListener. The show, cancel and dismiss methods repeat the
 * same activity check, so with any other kind of Context the dialog is never shown. Button clicks
 * do not close the dialog; the listener receives this instance so it can call cancel() or
 * dismiss() itself.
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

public class BaseButtonDialog {

    private Context context;

    private Dialog mDialog;
    private ViewGroup mContent;
    private TextView mTextView;
    private Button leftButton;
    private View line;
    private Button rightButton;
    private boolean showOne = false;


    /**
     * Null until setButtonListener is called, so the null checks in the click handlers ignore any
     * clicks before then.
     */
    private OnButtonListener buttonListener;

    public BaseButtonDialog(final Context context) {
        this.context = context;

        mDialog = new Dialog(context, R.style.dialog);
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_with_botton, null);
        mContent = (ViewGroup) view.findViewById(R.id.content);
        mTextView = (TextView) view.findViewById(R.id.textview);
        line = view.findViewById(R.id.line);
        leftButton = (Button) view.findViewById(R.id.left);
        leftButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonListener != null) {
                    buttonListener.onLeftButtonClick(BaseButtonDialog.this);
                }
            }
        });
        rightButton = (Button) view.findViewById(R.id.right);
        rightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (buttonListener != null) {
                    buttonListener.onRightButtonClick(BaseButtonDialog.this);
                }
            }
        });

        // Because the dialog is not cancelable, the back key and outside touches leave it open,
        // and only cancel() or dismiss() close it.
        mDialog.setCancelable(false);
        mDialog.setContentView(view);
        // The dialog is already on screen at this point, so setters called after construction
        // change a dialog that is visible.
        if (context instanceof AppCompatActivity) {
            if (!((AppCompatActivity) context).isFinishing()) {
                mDialog.show();
            }
        }
    }

    /**
     * Uses Dialog.cancel, which runs any cancel listener before dismissing; dismiss() below skips
     * that listener.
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

    public void dismiss() {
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
     * With true, the divider and left button are removed and the right button takes the bottom
     * background, leaving one full-width button. With false, both buttons return and the right one
     * gets the left-style background.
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

    /**
     * Removes every child of the content container first, so repeated calls keep only the last
     * view passed.
     */
    public void setView(View view) {
        mContent.removeAllViews();
        mContent.addView(view);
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

    /**
     * Callers close the dialog from these callbacks through the instance passed in.
     */
    public interface OnButtonListener {
        void onLeftButtonClick(BaseButtonDialog dialog);

        void onRightButtonClick(BaseButtonDialog dialog);
    }

}
