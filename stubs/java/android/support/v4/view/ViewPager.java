// Stand-in for the support library's ViewPager (android.support.v4.view): shows one adapter page
// at a time, keeping offscreenPageLimit pages on each side made and laid out beside it. Pages
// change through setCurrentItem (no swipe paging).
package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ViewPager extends ViewGroup {
    public interface OnPageChangeListener {
        void onPageScrolled(int position, float positionOffset, int positionOffsetPixels);

        void onPageSelected(int position);

        void onPageScrollStateChanged(int state);
    }

    private static class ItemInfo {
        Object object;
        int position;
    }

    private final List<ItemInfo> mItems = new ArrayList<>();
    private PagerAdapter mAdapter;
    private int mCurItem;
    private int mOffscreenPageLimit = 1;
    /**
     * Only onPageSelected is ever called here; onPageScrolled and onPageScrollStateChanged never
     * fire, whereas the support library reports scroll offsets and state changes through them.
     */
    private OnPageChangeListener mListener;

    public ViewPager(Context context) {
        super(context);
    }

    public ViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAdapter(PagerAdapter adapter) {
        if (mAdapter != null) {
            mAdapter.setPager(null);
            mAdapter.startUpdate(this);
            for (ItemInfo ii : mItems) {
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
            mAdapter.finishUpdate(this);
            mItems.clear();
        }
        mAdapter = adapter;
        mCurItem = 0;
        if (adapter != null) {
            adapter.setPager(this);
            populate();
        }
    }

    public PagerAdapter getAdapter() {
        return mAdapter;
    }

    public void setOffscreenPageLimit(int limit) {
        mOffscreenPageLimit = Math.max(1, limit);
        populate();
    }

    public void setOnPageChangeListener(OnPageChangeListener listener) {
        mListener = listener;
    }

    public int getCurrentItem() {
        return mCurItem;
    }

    public void setCurrentItem(int item) {
        if (mAdapter == null || mAdapter.getCount() == 0) {
            return;
        }
        item = Math.max(0, Math.min(item, mAdapter.getCount() - 1));
        boolean changed = item != mCurItem;
        mCurItem = item;
        populate();
        if (changed && mListener != null) {
            mListener.onPageSelected(item);
        }
    }

    void dataSetChanged() {
        mAdapter.startUpdate(this);
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            int pos = mAdapter.getItemPosition(ii.object);
            if (pos == PagerAdapter.POSITION_NONE) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
            } else if (pos != PagerAdapter.POSITION_UNCHANGED) {
                // The current index does not follow its page: if the current page moves, mCurItem
                // keeps the old index and shows whatever now sits there, whereas the support
                // library moves the current item with the page.
                ii.position = pos;
            }
        }
        mCurItem = Math.max(0, Math.min(mCurItem, mAdapter.getCount() - 1));
        populate();
    }

    /** Makes the pages within the limit around the current one and drops the others. */
    private void populate() {
        if (mAdapter == null) {
            return;
        }
        // No check that the count matches the one seen before, which the support library makes,
        // throwing IllegalStateException when contents changed without notifyDataSetChanged.
        int count = mAdapter.getCount();
        int from = Math.max(0, mCurItem - mOffscreenPageLimit);
        int to = Math.min(count - 1, mCurItem + mOffscreenPageLimit);
        mAdapter.startUpdate(this);
        for (Iterator<ItemInfo> it = mItems.iterator(); it.hasNext(); ) {
            ItemInfo ii = it.next();
            if (ii.position < from || ii.position > to) {
                it.remove();
                mAdapter.destroyItem(this, ii.position, ii.object);
            }
        }
        for (int p = from; p <= to; p++) {
            if (infoFor(p) == null) {
                ItemInfo ii = new ItemInfo();
                ii.position = p;
                ii.object = mAdapter.instantiateItem(this, p);
                mItems.add(ii);
            }
        }
        ItemInfo cur = infoFor(mCurItem);
        mAdapter.setPrimaryItem(this, mCurItem, cur == null ? null : cur.object);
        mAdapter.finishUpdate(this);
        requestLayout();
        invalidate();
    }

    private ItemInfo infoFor(int position) {
        for (ItemInfo ii : mItems) {
            if (ii.position == position) {
                return ii;
            }
        }
        return null;
    }

    private ItemInfo infoForChild(View child) {
        for (ItemInfo ii : mItems) {
            if (mAdapter.isViewFromObject(child, ii.object)) {
                return ii;
            }
        }
        return null;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int w = getDefaultSize(0, widthMeasureSpec);
        int h = getDefaultSize(0, heightMeasureSpec);
        setMeasuredDimension(w, h);
        int cw = MeasureSpec.makeMeasureSpec(Math.max(0, w - getPaddingLeft() - getPaddingRight()), MeasureSpec.EXACTLY);
        int ch = MeasureSpec.makeMeasureSpec(Math.max(0, h - getPaddingTop() - getPaddingBottom()), MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(cw, ch);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            ItemInfo ii = mAdapter == null ? null : infoForChild(child);
            // Pages sit side by side, so only the current one falls inside the pager; a view that
            // belongs to no page is put out of sight.
            int offset = ii == null ? count() + 1 : ii.position - mCurItem;
            int left = getPaddingLeft() + offset * width;
            child.layout(left, getPaddingTop(), left + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
        }
    }

    private int count() {
        return mAdapter == null ? 0 : mAdapter.getCount();
    }
}
