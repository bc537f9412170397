/*
 * Shows a confirmation dialog whose body is plain text in a scroll view, built on BaseDialog's
 * showDialog, setTitleText, addCustomContent and setButtonTexts. The constructor builds one
 * TextView inside one ScrollView, and every later call reuses that pair. showContent opens the
 * dialog and fills the title, body and OK/cancel buttons. updateContent later swaps the text and
 * title, and attaches the scroll view only if it has no parent yet. Text longer than 200
 * characters gets a fixed maximum height, so it scrolls instead of growing the dialog.
 */
package com.android.shuguotalk.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.android.shuguotalk.R;

/**
 * 确认窗口，只有文字
 */
public class ConfirmDialog2 extends BaseDialog {

    /**
     * Kept only for resource lookups in showContent and updateContent.
     */
    private Context context = null;
    TextView textView = null;
    ScrollView scrollView = null;
    String content = null;


    public ConfirmDialog2(Context context) {
        super(context);
        this.context = context;
        // The text view and its scroll view are created once here, and both show methods reuse
        // these same instances.
        textView = new TextView(context);
        textView.setTextAppearance(context, R.style.dialog_button_text_style);
        scrollView = new ScrollView(context);
        scrollView.addView(textView);
    }


    public void showContent(String contentText, String title,boolean needLayoutResize) {
        // The dialog is shown first; the title, body and buttons are filled in afterwards.
        showDialog(needLayoutResize);
        Resources resources = context.getResources();
        setTitleText(true, title);

        // Null or empty text passes a null view and null params, so the scroll view stays
        // detached; updateContent attaches it later if text arrives.
        if (TextUtils.isEmpty(contentText)) {
            addCustomContent(null, null);
        } else {
            textView.setText(contentText);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int padding = resources.getDimensionPixelSize(R.dimen.common_padding_15dp);
            // Common padding on left, right and bottom, none on top, so the body sits directly
            // under the title.
            params.setMargins(padding, 0, padding, padding);
            // The test counts characters, not lines: 201 characters gives the fixed maximum height
            // and scrolls, while 200 wraps its content.
            if (contentText.length() > 200) {
                int maxHeight = (int) resources.getDimension(R.dimen.size_max_dialog_content_height);
                params.height = maxHeight;
            }

            addCustomContent(scrollView, params);
        }
        // Default button labels are OK and cancel; showButtons can replace them afterwards.
        String positiveText = resources.getString(R.string.menu_ok);
        String negitiveText = resources.getString(R.string.menu_cancel);
        setButtonTexts(positiveText, negitiveText);
    }

    /**
     * A true argument hides that button; false leaves it as it is and does not make it visible
     * again.
     */
    public void hideViews(boolean positive, boolean negitive) {
        if (positive) {
            positiveButton.setVisibility(View.GONE);
        }
        if (negitive) {
            negativeButton.setVisibility(View.GONE);
        }
    }

    public void showButtons(String positiveText, String negitiveText) {
        this.setButtonTexts(positiveText, negitiveText);
    }

    /**
     * 更新内容和标题
     */
    public void updateContent(String contentText, String title) {
        // Empty text leaves the current body untouched, but the title below is still updated.
        if (!TextUtils.isEmpty(contentText)) {
            textView.setText(contentText);
            Resources resources = context.getResources();
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            int padding = resources.getDimensionPixelSize(R.dimen.common_padding_15dp);
            params.setMargins(padding, 0, padding, padding);
            if (contentText.length() > 200) {
                int maxHeight = (int) resources.getDimension(R.dimen.size_max_dialog_content_height);
                params.height = maxHeight;
            }
            // A parent means an earlier call already attached the scroll view, so only its params
            // are replaced; otherwise it is added now, for example after showContent with empty
            // text.
            if (scrollView.getParent() != null) {
                scrollView.setLayoutParams(params);
            } else {
                addCustomContent(scrollView, params);
            }
        }
        setTitleText(true, title);
    }
}
