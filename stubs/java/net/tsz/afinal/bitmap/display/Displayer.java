// Stand-in for afinal's missing Displayer (net.tsz.afinal.bitmap.display): puts a loaded bitmap,
// or the failure bitmap, on the view. It is afinal's ImageDisplayer of the display settings that
// FinalBitmap hands over, a BitmapDisplayConfig.
package net.tsz.afinal.bitmap.display;

import android.graphics.Bitmap;
import android.view.View;

import net.tsz.afinal.bitmap.core.BitmapDisplayConfig;
import net.tsz.afinal.config.DisplayParams;
import net.tsz.afinal.display.ImageDisplayer;

public interface Displayer extends ImageDisplayer {
    void loadCompletedisplay(View view, Bitmap bitmap, BitmapDisplayConfig config);

    @Override
    default void loadCompletedisplay(View view, Bitmap bitmap, DisplayParams params) {
        loadCompletedisplay(view, bitmap, (BitmapDisplayConfig) params);
    }
}
