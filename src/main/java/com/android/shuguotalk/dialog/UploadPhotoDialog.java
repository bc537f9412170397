/*
 * Shows a prompt with a title, no body and two buttons. The positive button is labelled take photo
 * and the negative one pick photo.
 */
package com.android.shuguotalk.dialog;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.widget.RelativeLayout;

import com.android.shuguotalk.R;

/**
 * 提示上传图片对话框
 */
public class UploadPhotoDialog extends BaseDialog {
    private Context context = null;

    public UploadPhotoDialog(Context context) {
        super(context);
        this.context = context;
    }


    public void showPhotoOptions(String title) {
        super.showDialog(true);
        Resources resources = context.getResources();
        setTitleText(true, title);
        // The casts tie both nulls to View and RelativeLayout.LayoutParams types, leaving the
        // dialog body empty.
        addCustomContent((View) null, (RelativeLayout.LayoutParams) null);
        String positiveText = resources.getString(R.string.str_take_photo);
        String negitiveText = resources.getString(R.string.str_pick_photo);
        setButtonTexts(positiveText, negitiveText);
    }
}
