// Stand-in for recyclerview-v7's RecyclerView (android.support.v7.widget): a ViewGroup that makes
// a view holder for every adapter item and stacks the item views in a vertical list (the only
// layout its callers ask for), binding them again when the adapter says its data changed.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    private Adapter<?> mAdapter;
    /**
     * Stored only and never consulted by the measuring or layout below, whereas the library's
     * RecyclerView hands measuring and layout to its LayoutManager and shows nothing without one.
     */
    private LayoutManager mLayout;
    private final List<ViewHolder> mHolders = new ArrayList<>();
    private final List<OnItemTouchListener> mTouchListeners = new ArrayList<>();
    private OnItemTouchListener mActiveTouchListener;
    private MotionEvent mInterceptedEvent;

    public RecyclerView(Context context) {
        super(context);
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setLayoutManager(LayoutManager layout) {
        mLayout = layout;
        requestLayout();
    }

    public void setAdapter(Adapter adapter) {
        if (mAdapter != null) {
            mAdapter.mObservers.remove(this);
        }
        mAdapter = adapter;
        removeAllViews();
        mHolders.clear();
        if (adapter != null) {
            adapter.mObservers.add(this);
        }
        dataSetChanged();
    }

    public Adapter getAdapter() {
        return mAdapter;
    }

    /** Binds every item again, making holders for new positions or changed view types. */
    @SuppressWarnings("unchecked")
    void dataSetChanged() {
        // Unlike the library, which creates holders only for items on screen and recycles them,
        // every position here gets its own live holder and view that stay attached, so nothing is
        // recycled.
        int count = mAdapter == null ? 0 : mAdapter.getItemCount();
        while (mHolders.size() > count) {
            removeView(mHolders.remove(mHolders.size() - 1).itemView);
        }
        for (int i = 0; i < count; i++) {
            int type = mAdapter.getItemViewType(i);
            ViewHolder vh = i < mHolders.size() ? mHolders.get(i) : null;
            if (vh == null || vh.mItemViewType != type) {
                if (vh != null) {
                    removeView(vh.itemView);
                }
                vh = mAdapter.onCreateViewHolder(this, type);
                vh.mItemViewType = type;
                addView(vh.itemView, i);
                if (i < mHolders.size()) {
                    mHolders.set(i, vh);
                } else {
                    mHolders.add(vh);
                }
            }
            vh.mPosition = i;
            ((Adapter) mAdapter).onBindViewHolder(vh, i);
        }
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int padW = getPaddingLeft() + getPaddingRight();
        int height = getPaddingTop() + getPaddingBottom();
        int width = 0;
        int unbound = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int mw = lp.leftMargin + lp.rightMargin;
            // Each child is measured with unbounded height unless it asks for a fixed one, and the
            // content height is the sum of all item heights; the library's RecyclerView instead
            // fits the list to its own bounds and scrolls.
            child.measure(getChildMeasureSpec(widthSpec, padW + mw, lp.width), lp.height >= 0
                    ? MeasureSpec.makeMeasureSpec(lp.height, MeasureSpec.EXACTLY) : unbound);
            height += child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
            width = Math.max(width, child.getMeasuredWidth() + mw);
        }
        setMeasuredDimension(resolveSize(Math.max(width + padW, getSuggestedMinimumWidth()), widthSpec),
                resolveSize(Math.max(height, getSuggestedMinimumHeight()), heightSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int y = getPaddingTop();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            int x = getPaddingLeft() + lp.leftMargin;
            y += lp.topMargin;
            child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            y += child.getMeasuredHeight() + lp.bottomMargin;
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public void addOnItemTouchListener(OnItemTouchListener listener) {
        mTouchListeners.add(listener);
    }

    public void removeOnItemTouchListener(OnItemTouchListener listener) {
        mTouchListeners.remove(listener);
        if (mActiveTouchListener == listener) {
            mActiveTouchListener = null;
        }
    }

    /** Offers the event to the item touch listeners; true when one of them has taken the gesture. */
    private boolean dispatchOnItemTouch(MotionEvent e) {
        int action = e.getActionMasked();
        if (mActiveTouchListener != null) {
            mActiveTouchListener.onTouchEvent(this, e);
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                mActiveTouchListener = null;
            }
            return true;
        }
        for (OnItemTouchListener l : new ArrayList<>(mTouchListeners)) {
            if (l.onInterceptTouchEvent(this, e)) {
                mActiveTouchListener = l;
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        mInterceptedEvent = e;
        return dispatchOnItemTouch(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // An event the listeners already saw in onInterceptTouchEvent is not offered twice.
        if (e != mInterceptedEvent) {
            dispatchOnItemTouch(e);
        }
        mInterceptedEvent = null;
        return true;
    }

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallow) {
        for (OnItemTouchListener l : mTouchListeners) {
            l.onRequestDisallowInterceptTouchEvent(disallow);
        }
        super.requestDisallowInterceptTouchEvent(disallow);
    }

    public View findChildViewUnder(float x, float y) {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            View child = getChildAt(i);
            if (child.getVisibility() == VISIBLE && x >= child.getLeft() && x < child.getRight()
                    && y >= child.getTop() && y < child.getBottom()) {
                return child;
            }
        }
        return null;
    }

    public ViewHolder getChildViewHolder(View child) {
        for (ViewHolder vh : mHolders) {
            if (vh.itemView == child) {
                return vh;
            }
        }
        throw new IllegalArgumentException("View " + child + " is not a direct child of " + this);
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        final List<RecyclerView> mObservers = new ArrayList<>();

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        /**
         * Rebinds every item synchronously at once, while the library only marks the data stale
         * and rebinds in its next layout pass.
         */
        public final void notifyDataSetChanged() {
            for (RecyclerView rv : new ArrayList<>(mObservers)) {
                rv.dataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int mPosition = -1;
        int mItemViewType;

        public ViewHolder(View itemView) {
            if (itemView == null) {
                throw new IllegalArgumentException("itemView may not be null");
            }
            this.itemView = itemView;
        }

        public final int getLayoutPosition() {
            return mPosition;
        }

        /**
         * Always the same as the layout position, whereas the library returns NO_POSITION while
         * adapter updates are pending.
         */
        public final int getAdapterPosition() {
            return mPosition;
        }
    }

    public abstract static class LayoutManager {
        public boolean canScrollVertically() {
            return false;
        }
    }

    public interface OnItemTouchListener {
        boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e);

        void onTouchEvent(RecyclerView rv, MotionEvent e);

        void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept);
    }
}
