/*
 * Image span that draws a drawable resource in a line of text, scaled to spanSize pixels tall with
 * its width kept in proportion to the drawable. getDrawable loads the resource once and sets its
 * bounds; draw fetches it through a weak-reference cache and translates the canvas to place it.
 * verticalOffset, computed from containerHeight, is folded into the bounds and then undone in
 * baseline alignment so the image stays centered.
 */
package com.android.shuguotalk.emojicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.text.style.DynamicDrawableSpan;

import java.lang.ref.WeakReference;

class EmojiconSpan extends DynamicDrawableSpan {

        private final Context context;
        private final int resourceId;
        private final int spanSize;
        private final int containerHeight;
        private int drawHeight;
        private int drawWidth;
        private Drawable drawable;
        private int verticalOffset;

        private WeakReference<Drawable> cachedDrawableRef;

        public EmojiconSpan(Context context, int resourceId, int spanSize, int align, int containerHeight) {
            super(align);
            this.context = context;
            this.resourceId = resourceId;
            this.spanSize = spanSize;
            this.drawHeight = spanSize;
            this.drawWidth = spanSize;
            this.containerHeight = containerHeight;
        }

        @Override
        public Drawable getDrawable() {
            // Example: spanSize 40 and a 64x48 drawable give width 40*64/48 = 53 after integer
            // division; with containerHeight 60 the offset is 10 and the bounds are 0,10,53,50.
            if (drawable == null) {
                try {
                    drawable = context.getResources().getDrawable(resourceId);
                    drawHeight = spanSize;
                    drawWidth = drawHeight * drawable.getIntrinsicWidth() / drawable.getIntrinsicHeight();
                    verticalOffset = (containerHeight - drawHeight) / 2;
                    drawable.setBounds(0, verticalOffset, drawWidth, verticalOffset + drawHeight);
                } catch (Exception e) {
                    // swallow
                }
            }
            // If loading failed, the field stays null and the next call tries again.
            return drawable;
        }

        @Override
        public void draw(Canvas canvas,
                CharSequence text,
                int start,
                int end,
                float x,
                int top,
                int y,
                int bottom,
                Paint paint) {
            final Drawable drawble = getCachedDrawable();
            // save and restore keep the translation from affecting later drawing on the canvas.
            canvas.save();
            // The default case puts the drawable's bottom bound on the line bottom.
            int transY = bottom - drawble.getBounds().bottom;
            if (mVerticalAlignment == ALIGN_BASELINE) {
                // baseline alignment centers the emoji vertically in the line
                transY = (bottom - top) / 2
                        + top
                        - (drawble.getBounds().bottom - drawble.getBounds().top) / 2
                        - verticalOffset;
            }
            // Example: top 0, bottom 60, bounds 10..50 and offset 10 give transY 30 - 20 - 10 = 0,
            // so the image covers 10..50, centered in the line.
            canvas.translate(x, transY);
            drawble.draw(canvas);
            canvas.restore();
        }

        private Drawable getCachedDrawable() {
            WeakReference<Drawable> wr = cachedDrawableRef;
            Drawable d = null;

            if (wr != null)
                d = wr.get();

            if (d == null) {
                d = getDrawable();
                cachedDrawableRef = new WeakReference<>(d);
            }

            return d;
        }

    }
