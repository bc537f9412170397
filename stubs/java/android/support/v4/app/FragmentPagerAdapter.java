// Stand-in for the support library's FragmentPagerAdapter (android.support.v4.app): one page per
// fragment, added to the pager's container by tag and kept (detached) when paged away.
package android.support.v4.app;

import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

public abstract class FragmentPagerAdapter extends PagerAdapter {
    private final FragmentManager mFragmentManager;
    private android.app.FragmentTransaction mCurTransaction;
    private Fragment mPrimary;

    public FragmentPagerAdapter(FragmentManager fm) {
        mFragmentManager = fm;
    }

    public abstract Fragment getItem(int position);

    public long getItemId(int position) {
        return position;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.fm.beginTransaction();
        }
        // Unlike the support library's startUpdate, nothing throws for a container with no id;
        // such tags are then built from -1.
        String name = "android:switcher:" + container.getId() + ":" + getItemId(position);
        Fragment fragment = mFragmentManager.findFragmentByTag(name);
        if (fragment != null) {
            mCurTransaction.attach(fragment.host());
        } else {
            fragment = getItem(position);
            mCurTransaction.add(container.getId(), fragment.host(), name);
        }
        if (fragment != mPrimary) {
            // The menu visibility the support library also turns off here is not touched.
            fragment.setUserVisibleHint(false);
        }
        return fragment;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        if (mCurTransaction == null) {
            mCurTransaction = mFragmentManager.fm.beginTransaction();
        }
        mCurTransaction.detach(((Fragment) object).host());
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        Fragment fragment = (Fragment) object;
        if (fragment != mPrimary) {
            if (mPrimary != null) {
                mPrimary.setUserVisibleHint(false);
            }
            if (fragment != null) {
                fragment.setUserVisibleHint(true);
            }
            mPrimary = fragment;
        }
    }

    @Override
    public void finishUpdate(ViewGroup container) {
        if (mCurTransaction != null) {
            mCurTransaction.commitNowAllowingStateLoss();
            mCurTransaction = null;
        }
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return ((Fragment) object).getView() == view;
    }
}
