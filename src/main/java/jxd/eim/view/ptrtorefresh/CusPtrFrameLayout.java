package jxd.eim.view.ptrtorefresh;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's pull-to-refresh container (layouts name this one).
 */
public class CusPtrFrameLayout extends PtrFrameLayout {
    /**
     * Only the XML constructor exists, so this view is inflated from layouts.
     */
    public CusPtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
