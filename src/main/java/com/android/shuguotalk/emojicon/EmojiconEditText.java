/*
 * EditText that keeps emoji images in its own editable text: every text change re-runs
 * EmojiconHandler.applyEmojicons on the current content with the configured size, alignment and
 * default text size. XML attributes set these values, falling back to the text size, alignment 1
 * and no system default. Views built from attributes also register one shared static TextWatcher
 * that hands each edited Editable to the EditableHandler singleton after the change.
 */
package com.android.shuguotalk.emojicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.widget.EditText;

import com.android.shuguotalk.R;
import com.android.shuguotalk.view.EditableHandler;

public class EmojiconEditText extends EditText {
    private int emojiconSize;
    private int defaultTextSize;
    private int emojiconAlignment;
    private boolean useSystemDefault = false;

    public EmojiconEditText(Context context, AttributeSet attrs){
        super(context, attrs);
        readAttributes(attrs);
    }

    /**
     * Without attributes, alignment stays 0, and neither the shared watcher nor the re-set of the
     * text happens.
     */
    public EmojiconEditText(Context context){
        super(context);
        emojiconSize = (int)getTextSize();
        defaultTextSize = (int)getTextSize();
    }
    public EmojiconEditText(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    /**
     * Passes the live Editable itself, not a copy, so spans the handler adds end up in the field's
     * text.
     */
    private void refreshEmojicons() {
        EmojiconHandler.applyEmojicons(getContext(),
                                getText(),
                                this.emojiconSize,
                                emojiconAlignment,
                                defaultTextSize,
                                useSystemDefault);
    }

    private void readAttributes(AttributeSet attrs) {
        TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
        emojiconSize = (int)array.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
        emojiconAlignment = array.getInt(R.styleable.Emojicon_emojiconAlignment, 1);
        useSystemDefault = array.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
        array.recycle();
        defaultTextSize = (int)getTextSize();
        addTextChangedListener(emojiconTextWatcher);
        // Setting the same text again fires onTextChanged, so text supplied before the attributes
        // were read is redrawn with them.
        setText(getText());
    }

    @Override protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        refreshEmojicons();
    }

    /**
     * The value is stored as given, and the current text is refreshed at once.
     */
    public void setEmojiconSize(int dpSize){
        this.emojiconSize = dpSize;
        refreshEmojicons();
    }

    /**
     * Only stored; it takes effect at the next text change.
     */
    public void setUseSystemDefault(boolean useSystemDefault) {
        this.useSystemDefault = useSystemDefault;
    }

    /**
     * Static and shared by every attribute-built instance, so it keeps no reference to any view.
     */
    private static TextWatcher emojiconTextWatcher = new TextWatcher() {

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            EditableHandler.getInstance().handleEditable(s);
        }
    };
}
