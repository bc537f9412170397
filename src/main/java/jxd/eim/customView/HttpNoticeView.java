/*
 * Overlays one inflated notice layout that shows one of three panels: load error, network error
 * with a caller-supplied message, or no data. Each show method first hides the other two panels.
 * Where the panel has a retry text, it attaches the given click listener to it. It then makes the
 * whole overlay visible and brings it to the front. hide() sets it to GONE again.
 */
package jxd.eim.customView;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import jxd.eim.R;

/**
 * 错误显示
 */

public class HttpNoticeView extends FrameLayout {
    private TextView btnRefresh;
    private TextView netRefresh;
    private View view404;
    private LinearLayout loadError, netError;
    private Context context;
    private TextView show;
    private LinearLayout noData;

    public HttpNoticeView(@NonNull Context context) {
        this(context, null);
    }

    public HttpNoticeView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        init();
    }


    private void init() {
        // With a null parent the layout root's own layout_ attributes are ignored, and addView
        // then gives it FrameLayout's default match-parent size.
        view404 = LayoutInflater.from(context).inflate(R.layout.view_http_notice, null, false);
        btnRefresh = (TextView) view404.findViewById(R.id.tv_load_error);
        loadError = (LinearLayout) view404.findViewById(R.id.ll_loadError);
        netError = (LinearLayout) view404.findViewById(R.id.ll_error);
        netRefresh = (TextView) view404.findViewById(R.id.tv_error_reload);
        show = (TextView) view404.findViewById(R.id.tv_show);
        noData = (LinearLayout) view404.findViewById(R.id.ll_no_data);
        addView(view404);
    }


    public void hide() {
        set404Visiable(false);
    }


    public void set404Visiable(boolean show) {
        if (show) {
            view404.setVisibility(VISIBLE);
            // Bringing it to the front keeps the notice above children added to this FrameLayout
            // after init, which would otherwise draw over it.
            this.bringChildToFront(view404);
        } else {
            // GONE rather than INVISIBLE, so the hidden notice takes no layout space.
            view404.setVisibility(GONE);
        }
    }

    public void setLoadErrorRefreshListener(View.OnClickListener reloadListener) {
        btnRefresh.setOnClickListener(reloadListener);
    }

    public void setNetLoadRefreshListener(View.OnClickListener reloadListener) {
        netRefresh.setOnClickListener(reloadListener);
    }

    /**
     * 显示加载失败
     *
     * @param reloadListener
     */
    public void showLoadError(View.OnClickListener reloadListener) {
        noData.setVisibility(View.GONE);
        loadError.setVisibility(View.VISIBLE);
        netError.setVisibility(View.GONE);
        // A null listener clears the one set by an earlier call.
        setLoadErrorRefreshListener(reloadListener);
        set404Visiable(true);
    }

    /**
     * 显示网络异常
     *
     * @param reloadListener
     */
    public void showNetError(View.OnClickListener reloadListener, String showString) {
        // A null message shows as empty text.
        show.setText(showString);
        noData.setVisibility(View.GONE);
        loadError.setVisibility(View.GONE);
        netError.setVisibility(View.VISIBLE);
        setNetLoadRefreshListener(reloadListener);
        set404Visiable(true);
    }

    /**
     * 显示无数据
     */
    public void showNoData() {
        // No listener is attached here; this class wires no retry action for the no-data panel.
        netError.setVisibility(View.GONE);
        loadError.setVisibility(View.GONE);
        noData.setVisibility(View.VISIBLE);
        set404Visiable(true);
    }
}
