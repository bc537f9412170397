/*
 * Replaces emoji characters in a Spannable with image spans drawn from app drawables. The first
 * overload covers the whole text. The second one limits the work to a range: it removes earlier
 * EmojiconSpans there, then walks code points and looks each candidate up by name.
 */
package com.android.shuguotalk.emojicon;

import android.content.Context;
import android.text.Spannable;

/**
 * Puts an EmojiconSpan over each emoji code point that has a drawable named "emoji_<hex>" (for
 * example emoji_1f604); others, and all of them with useSystemDefault, keep the system glyph.
 */
public final class EmojiconHandler {

    private EmojiconHandler() {
    }

    public static void applyEmojicons(Context context, Spannable text, int emojiSize, int alignment,
            int textSize, boolean useSystemDefault) {
        applyEmojicons(context, text, emojiSize, alignment, textSize, 0, -1, useSystemDefault);
    }

    public static void applyEmojicons(Context context, Spannable text, int emojiSize, int alignment,
            int textSize, int index, int length, boolean useSystemDefault) {
        if (useSystemDefault || text == null) {
            return;
        }
        // A negative length, or a range past the end, is clamped to the text length. For example,
        // index 3 and length 10 on an 8-char text gives end 8, and length -1 gives the whole text.
        int end = (length < 0 || index + length > text.length()) ? text.length() : index + length;
        // Old spans in the range are removed first, so repeated calls on the same text don't stack
        // spans.
        for (EmojiconSpan old : text.getSpans(index, end, EmojiconSpan.class)) {
            text.removeSpan(old);
        }
        int i = index;
        while (i < end) {
            int cp = Character.codePointAt(text, i);
            // A character outside the BMP is a surrogate pair of 2 chars. Its span covers both,
            // and the index steps past both.
            int n = Character.charCount(cp);
            // Code points below 0x2000 are skipped without a resource lookup.
            if (cp >= 0x2000) {
                int res = context.getResources().getIdentifier("emoji_" + Integer.toHexString(cp),
                        "drawable", context.getPackageName());
                // getIdentifier returns 0 when no drawable has that name, so such characters keep
                // the plain glyph.
                if (res != 0) {
                    text.setSpan(new EmojiconSpan(context, res, emojiSize, alignment, textSize), i, i + n,
                            Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            i += n;
        }
    }
}
