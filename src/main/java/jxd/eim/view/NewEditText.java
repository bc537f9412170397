/*
 * Text field whose right compound drawable acts as a clear button. The drawable is saved at
 * construction and then hidden. Focus and text listeners show it only while there is text, and
 * releasing a touch over its area empties the field. The class can also build a short diagonal
 * shake animation.
 */
package jxd.eim.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.CycleInterpolator;
import android.view.animation.TranslateAnimation;

/**
 * 可带有删除icon的EditText控件
 */

public class NewEditText extends AppCompatEditText {

    /**
     * 右侧删除按钮
     */
    private Drawable mRightDrawable;
    /**
     * 判断控件是否有焦点
     */
    private boolean isHasFocus;

    public NewEditText(Context context) {
        super(context);
        init();
    }

    public NewEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public NewEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * 初始化
     */
    private void init() {
        // Index 2 is the right drawable. It must be saved here because
        // setClearDrawableVisible(false) then removes it from the view.
        mRightDrawable = getCompoundDrawables()[2];
        setOnFocusChangeListener(new FocusChangeListenerImpl());
        addTextChangedListener(new TextWatcherImpl());
        setClearDrawableVisible(false);
    }

    /**
     * 对EditText控件点击的情况进行处理
     *
     * @param event 点击事件
     * @return
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_UP:
                // The icon band lies between the text area and the right padding. With width 600,
                // paddingRight 10 and totalPaddingRight 70, any x between 530 and 590 counts as a
                // tap on the icon.
                boolean deleteIconTouched = event.getX() > getWidth() - getTotalPaddingRight()
                        && event.getX() < getWidth() - getPaddingRight();
                if (deleteIconTouched) {
                    this.setText("");
                }
                break;
            default:
                break;

        }
        // The default handler still gets the event, so focus and cursor handling continue after a
        // clear.
        return super.onTouchEvent(event);
    }

    /**
     * 设置右侧删除按钮是否显示及隐藏
     *
     * @param visible 是否显示
     */
    protected void setClearDrawableVisible(boolean visible) {
        Drawable rightDrawable;
        if (visible) {
            rightDrawable = mRightDrawable;
        } else {
            rightDrawable = null;
        }
        // Left, top and bottom drawables are passed back unchanged, so only the right slot toggles
        // between the saved icon and none.
        setCompoundDrawables(getCompoundDrawables()[0],
                getCompoundDrawables()[1],
                rightDrawable,
                getCompoundDrawables()[3]);
    }

    private class FocusChangeListenerImpl implements OnFocusChangeListener {

        @Override
        public void onFocusChange(View view, boolean hasFocus) {
            isHasFocus = hasFocus;
            // On focus, the icon appears only if the field has text; losing focus always hides it.
            if (isHasFocus) {
                boolean isVisible = getText().toString().length() >= 1;
                setClearDrawableVisible(isVisible);
            } else {
                setClearDrawableVisible(false);
            }
        }
    }

    /**
     * 输入框输入监听
     */
    private class TextWatcherImpl implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit, including the setText("") from an icon tap, which hides the
            // icon again.
            boolean isVisible = getText().toString().length() >= 1;
            setClearDrawableVisible(isVisible);
        }
    }

    /**
     * 设置控件抖动
     */
    public void setShakeAnimation() {
        setAnimation(shakeAnimation(5));
    }

    /**
     * 抖动动画
     *
     * @param counts 抖动次数
     * @return TranslateAnimation
     */
    public Animation shakeAnimation(int counts) {
        // Moves the view on both axes along a sine wave from CycleInterpolator, swinging between
        // -10 and +10 px counts times in 1000 ms. For example, 5 gives cycles of 200 ms.
        Animation translateAnimation = new TranslateAnimation(0, 10, 0, 10);
        translateAnimation.setInterpolator(new CycleInterpolator(counts));
        translateAnimation.setDuration(1000);
        return translateAnimation;
    }
}
