/*
 * Callback interface with one method, onRefreshData(), which implementers define and callers
 * invoke.
 */
package jxd.eim.callback;

public interface OnRefreshData {
    void onRefreshData();
}
