package com.android.shuguotalk.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.shuguotalk.R;

/**
 * Shows a wait dialog that cannot be cancelled, with a tip text, an animated progress image and a
 * cancel button. show must run first: it sets the layout and only then looks up the views and
 * starts the frame animation. Before that, setTipText and hideCancelButton would act on null
 * fields. The cancel button only forwards to the listener given to setCancelCallback, which must
 * be set before the button is pressed. The dialog does not dismiss itself.
 */
public class WaitDialog extends android.app.AlertDialog{
    private Context context;
    private TextView tipView;
    private Button cancelButton;
    private ImageView progressImage;
    private AnimationDrawable animation;
    private DialogInterface.OnCancelListener cancelListener;
    public WaitDialog(Context context) {
        super(context);
        this.context=context;
        // Back presses and outside touches do not cancel the dialog; only the cancel button
        // reports a cancel.
        setCancelable(false);
    }

    private void initViews(){
        tipView=(TextView)findViewById(R.id.login_tip);
        cancelButton=(Button) findViewById(R.id.longin_cancel_btn);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes this dialog to the listener, which decides whether to dismiss it.
                cancelListener.onCancel(WaitDialog.this);
            }
        });
        progressImage=(ImageView)findViewById(R.id.login_btn_pb);
        // The image's background must be an AnimationDrawable; it restarts on every show because
        // views are looked up again.
        animation=(AnimationDrawable) progressImage.getBackground();
        animation.start();

    }

    public void hideCancelButton(){
        cancelButton.setVisibility(View.GONE);
    }

    public void setCancelCallback(DialogInterface.OnCancelListener listener){
        cancelListener=listener;
    }

    public void setTipText(String text){
        tipView.setText(text);
    }

    @Override
    public void show() {
        super.show();
        setContentView(R.layout.dialog_login_wait);
        initViews();
    }


}
