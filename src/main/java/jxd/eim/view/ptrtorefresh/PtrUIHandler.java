package jxd.eim.view.ptrtorefresh;

/**
 * Follows the pull-to-refresh states (a header shows them).
 */
public interface PtrUIHandler {
    /**
     * Called with Prepare when a pull starts, Begin when the refresh starts, and Complete from
     * refreshComplete().
     */
    void onUIRefreshPrepare(PtrFrameLayout frame);

    void onUIRefreshBegin(PtrFrameLayout frame);

    void onUIRefreshComplete(PtrFrameLayout frame);
}
