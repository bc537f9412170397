/*
 * Shows two lists of videos for one task, split between a tab strip and a swipeable pager. The
 * task number is read from the launching intent under "taskno" and passed to both
 * VideoListFragments: one for complete items, one for not-complete items. The tab strip and the
 * pager stay in step through mTabSelectedIndex. A swipe checks the matching tab, and a tab tap
 * moves the pager. Each listener does nothing when the index already matches, so the two never
 * keep calling each other. Fragments can rename a tab later through updateTabName.
 */
package com.android.shuguotalk.activity;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.Window;

import com.android.logger.MLog;
import com.android.shuguotalk.R;
import com.android.shuguotalk.fragment.VideoListFragment;
import com.android.shuguotalk.view.MyViewPager;
import com.android.shuguotalk.view.TabFrameView;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * 视频回传列表界面
 */
public class VideoListActivity extends BaseFragmentActivity {

    private static final String TAG = "VideoListActivity";

    /**
     * Keyed by tab title, and insertion order gives page order: the complete list is page 0 and
     * the not-complete list is page 1. If both titles were equal, the second put would replace the
     * first and only one page would exist.
     */
    private LinkedHashMap<String, Fragment> mFragmentList = new LinkedHashMap<>();
    private TabFrameView tabFrameView;
    private MainPagerAdapter mAdapetr = null;
    /**
     * Shared by both listeners. Comparing against it stops a page change and a tab change from
     * re-triggering each other.
     */
    private int mTabSelectedIndex = 0;

    private String mTaskNo = null;

    private MyViewPager viewPager;

    public ViewPager.OnPageChangeListener mainViewPagerListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageSelected(int pos) {
            if (mTabSelectedIndex != pos) {
                mTabSelectedIndex = pos;
                tabFrameView.setChecked(pos);
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }
    };

    private void initTabAndFragment() {
        String completeTabName = getString(R.string.video_tab_complete);
        String notCompleteTabName = getString(R.string.video_tab_not_complete);
        String[] tabNames = new String[]{completeTabName, notCompleteTabName};
        tabFrameView.setTabName(tabNames);

        // These puts must stay in the same order as tabNames so that tab i shows page i.
        mFragmentList.put(completeTabName, VideoListFragment.newInstance("TYPE_COMPLETE", mTaskNo));
        mFragmentList.put(notCompleteTabName, VideoListFragment.newInstance("TYPE_NOT_COMPLETE", mTaskNo));
    }

    private final TabFrameView.OnTabChangedListener mOnCheckedListener = new TabFrameView.OnTabChangedListener() {
        @Override
        public void onChanged(int index) {
            if (index != mTabSelectedIndex) {
                viewPager.setCurrentItem(index);
                mTabSelectedIndex = index;
            }
        }
    };

    private void initView() {
        tabFrameView = (TabFrameView) this.findViewById(R.id.video_tab_frame);
        viewPager = (MyViewPager) this.findViewById(R.id.video_list_viewpager);
        initTabAndFragment();

        tabFrameView.setOnCheckedListener(mOnCheckedListener);

        // initTabAndFragment must run before this line, or the adapter would be built from an
        // empty map.
        mAdapetr = new MainPagerAdapter(getSupportFragmentManager(), new ArrayList<>(mFragmentList.values()));
        viewPager.setAdapter(mAdapetr);
        // With only two pages, a limit of 3 keeps both fragments alive while swiping between them.
        viewPager.setOffscreenPageLimit(3);
        viewPager.setOnPageChangeListener(mainViewPagerListener);
    }

    public void onBackClick(View v) {
        finish();
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // requestWindowFeature only works before content is set, so it runs ahead of
        // super.onCreate and setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_list);

        mTaskNo = getIntent().getStringExtra("taskno");

        MLog.i(TAG, "mTaskNo : " + mTaskNo);
        initView();
    }

    public void updateTabName(int index, String tabName) {
        tabFrameView.setTabText(index, tabName);
    }
}
