// Stand-in for recyclerview-v7's LinearLayoutManager (android.support.v7.widget): the vertical
// list that the RecyclerView stand-in lays out.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager {
    public LinearLayoutManager(Context context) {
    }

    /**
     * Always true; the real one checks orientation.
     */
    @Override
    public boolean canScrollVertically() {
        return true;
    }
}
