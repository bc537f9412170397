/*
 * Wraps an emoji's text. Equality and hashing use only that text, so two instances made from the
 * same string match in lists and sets.
 */
package com.android.shuguotalk.emojicon.emoji;

/**
 * One emoji, kept as its text.
 */
public class Emojicon {
    private final String emoji;

    private Emojicon(String emoji) {
        this.emoji = emoji;
    }

    public static Emojicon fromString(String emoji) {
        return new Emojicon(emoji);
    }

    public String getEmojiString() {
        return emoji;
    }

    @Override
    public boolean equals(Object o) {
        // Lets the emoji panel's contains() check find a recent emoji again when it comes back
        // from the resource array.
        return o instanceof Emojicon && emoji.equals(((Emojicon) o).emoji);
    }

    @Override
    public int hashCode() {
        return emoji.hashCode();
    }
}
