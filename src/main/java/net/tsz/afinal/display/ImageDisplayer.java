/*
 * Shows a bitmap on a view when loading finishes, or a fallback bitmap when it fails.
 */
package net.tsz.afinal.display;

import android.graphics.Bitmap;
import android.view.View;

import net.tsz.afinal.config.DisplayParams;

public interface ImageDisplayer {
    void loadCompletedisplay(View view, Bitmap bitmap, DisplayParams displayParams);

    void loadFailDisplay(View view, Bitmap bitmap);
}
