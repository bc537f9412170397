/*
 * TextView that turns emoji in any non-empty text into image spans as the text is set. setText
 * copies the text into a SpannableStringBuilder and passes it, with size, alignment, default text
 * size and the textStart/textLength range, to EmojiconHandler.applyEmojicons before showing the
 * result. Attributes choose these values; without them emojiconSize is the text size, alignment 0,
 * the range starts at 0 with length -1, and system default is off.
 */
package com.android.shuguotalk.emojicon;

import android.content.Context;
import android.content.res.TypedArray;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.android.shuguotalk.R;

public class EmojiconTextView extends TextView {

    private int defaultTextSize;
    private int emojiconAlignment;
    private int emojiconSize;
    private int textStart = 0;
    private int textLength = -1;
    private boolean useSystemDefault = false;

    public EmojiconTextView(Context context, AttributeSet attrs){
        super(context, attrs);
        readAttributes(attrs);
    }

    public EmojiconTextView(Context context){
        super(context);
        readAttributes(null);
    }
    public EmojiconTextView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        readAttributes(attrs);
    }

    private void readAttributes(final AttributeSet attrs) {
        defaultTextSize = (int)getTextSize();
        if (attrs!=null){
            TypedArray array = getContext().obtainStyledAttributes(attrs, R.styleable.Emojicon);
            emojiconSize = (int)array.getDimension(R.styleable.Emojicon_emojiconSize, getTextSize());
            emojiconAlignment = array.getInt(R.styleable.Emojicon_emojiconAlignment, 1);
            textStart = array.getInteger(R.styleable.Emojicon_emojiconTextStart, 0);
            textLength = array.getInteger(R.styleable.Emojicon_emojiconTextLength, -1);
            useSystemDefault = array.getBoolean(R.styleable.Emojicon_emojiconUseSystemDefault, false);
            array.recycle();
        }else{
            emojiconSize = (int)getTextSize();
        }
        // Setting the current text again re-runs the override now that the attributes are known.
        setText(getText());
    }

    public void setEmojiconSize(int pixels){
        emojiconSize = pixels;
        // TextView routes this one-argument call to the overridden two-argument setText, so the
        // spans are rebuilt at the new size.
        super.setText(getText());
    }

    @Override public void setText(CharSequence text, BufferType type) {
        // Null or empty text skips the handler and goes straight to TextView.
        if(!TextUtils.isEmpty(text)){
            SpannableStringBuilder ssb = new SpannableStringBuilder(text);
            EmojiconHandler.applyEmojicons(getContext(), ssb, emojiconSize, emojiconAlignment, defaultTextSize, textStart, textLength, useSystemDefault);
            text = ssb;
        }
        super.setText(text, type);
    }

    public void setUseSystemDefault(boolean useSystemDefault) {
        // Only stored; it takes effect on the next setText.
        this.useSystemDefault = useSystemDefault;
    }
}
