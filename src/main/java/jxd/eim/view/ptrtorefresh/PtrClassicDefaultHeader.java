/*
 * TextView header that shows a fixed, centred status text for each stage the frame reports:
 * prepare, begin and complete.
 */
package jxd.eim.view.ptrtorefresh;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

/**
 * A text header that shows the refresh state.
 */
public class PtrClassicDefaultHeader extends TextView implements PtrUIHandler {

    public PtrClassicDefaultHeader(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
        // 16 dp of vertical padding in pixels, e.g. 48 px at density 3.
        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        setPadding(0, padding, 0, padding);
    }

    @Override
    public void onUIRefreshPrepare(PtrFrameLayout frame) {
        setText("下拉刷新");
    }

    @Override
    public void onUIRefreshBegin(PtrFrameLayout frame) {
        setText("正在刷新...");
    }

    @Override
    public void onUIRefreshComplete(PtrFrameLayout frame) {
        setText("刷新完成");
    }
}
