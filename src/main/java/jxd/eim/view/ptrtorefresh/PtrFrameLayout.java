/*
 * FrameLayout that treats its first child as the content. Once a downward drag passes the touch
 * slop and the PtrHandler agrees, it takes over the gesture, shows the header and moves the
 * content by half the finger distance. A release at or past 60 dp holds the content there and
 * calls onRefreshBegin. refreshComplete() clears refreshing, tells the UI handler and puts the
 * content and header back. Only the last UI handler added is kept.
 */
package jxd.eim.view.ptrtorefresh;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Pull-to-refresh container: its first child is the content; pulling the content down past the
 * header's height (when the PtrHandler allows it) starts a refresh, and refreshComplete() ends it.
 */
public class PtrFrameLayout extends FrameLayout {
    private View content;
    private View header;
    private PtrHandler ptrHandler;
    private PtrUIHandler uiHandler;
    private final int touchSlop;
    /**
     * 60 dp in pixels: the pull needed to start a refresh, and the content's offset while
     * refreshing.
     */
    private final float threshold;
    private float downY;
    private boolean pulling;
    private boolean refreshing;

    public PtrFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        threshold = 60 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The content is child 0 from inflation; the header from setHeaderView is added later, so
        // it draws on top of it.
        content = getChildAt(0);
    }

    public void setHeaderView(View header) {
        if (this.header != null) {
            removeView(this.header);
        }
        this.header = header;
        // The header stays hidden until a pull is intercepted.
        header.setVisibility(View.GONE);
        addView(header, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void addPtrUIHandler(PtrUIHandler handler) {
        this.uiHandler = handler;
    }

    public void setPtrHandler(PtrHandler handler) {
        this.ptrHandler = handler;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
            pulling = false;
        } else if (ev.getAction() == MotionEvent.ACTION_MOVE && !refreshing && ptrHandler != null
                && ev.getY() - downY > touchSlop && ptrHandler.checkCanDoRefresh(this, content, header)) {
            // Interception needs a drag of more than touchSlop below the ACTION_DOWN point, no
            // refresh running and handler approval; from then on onTouchEvent receives the
            // gesture.
            pulling = true;
            if (header != null) {
                header.setVisibility(View.VISIBLE);
            }
            if (uiHandler != null) {
                uiHandler.onUIRefreshPrepare(this);
            }
        }
        return pulling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!pulling) {
            return super.onTouchEvent(ev);
        }
        // The offset is half the drag and never negative, e.g. a 200 px drag moves the content 100
        // px.
        float offset = Math.max(0, (ev.getY() - downY) / 2);
        if (ev.getAction() == MotionEvent.ACTION_MOVE) {
            content.setTranslationY(offset);
        } else if (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_CANCEL) {
            pulling = false;
            // A CANCEL never starts a refresh, even past the threshold.
            if (offset >= threshold && ev.getAction() == MotionEvent.ACTION_UP) {
                refreshing = true;
                content.setTranslationY(threshold);
                if (uiHandler != null) {
                    uiHandler.onUIRefreshBegin(this);
                }
                // ptrHandler cannot be null here, because pulling is only set while it is present.
                ptrHandler.onRefreshBegin(this);
            } else {
                reset();
            }
        }
        return true;
    }

    private void reset() {
        content.setTranslationY(0);
        if (header != null) {
            header.setVisibility(View.GONE);
        }
    }

    public void refreshComplete() {
        refreshing = false;
        if (uiHandler != null) {
            uiHandler.onUIRefreshComplete(this);
        }
        reset();
    }
}
