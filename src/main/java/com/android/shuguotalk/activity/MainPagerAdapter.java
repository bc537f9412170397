/*
 * Feeds ViewPager pages from a fragment list held by reference, so the caller's list changes are
 * seen on the next count or lookup. `getItemPosition` always returns `POSITION_NONE`, so
 * `notifyDataSetChanged` makes the pager rebuild every page. `setFragments` first removes the old
 * fragments from the manager.
 */
package com.android.shuguotalk.activity;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.view.ViewGroup;

import java.util.ArrayList;

public class MainPagerAdapter extends FragmentPagerAdapter
{
    
    public MainPagerAdapter(FragmentManager fm)
    {
        super(fm);
        this.fm = fm;
    }
    
    private ArrayList<? extends Fragment> fragments;
    
    private FragmentManager fm;
    
    public MainPagerAdapter(FragmentManager fm, ArrayList<? extends Fragment> fragments)
    {
        super(fm);
        this.fm = fm;
        this.fragments = fragments;
    }
    
    @Override
    public int getCount()
    {
        return fragments.size();
    }
    
    @Override
    public Fragment getItem(int pos)
    {
        return fragments.get(pos);
    }
    
    /**
     * Marking every item as changed forces the pager to drop and re-instantiate all pages after a
     * data change.
     */
    @Override
    public int getItemPosition(Object object)
    {
        return POSITION_NONE;
    }
    
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        return super.instantiateItem(container, position);
    }
    
    public void setFragments(ArrayList<Fragment> fragments2)
    {
        if (this.fragments != null)
        {
            FragmentTransaction ft = fm.beginTransaction();
            for (Fragment f : this.fragments)
            {
                ft.remove(f);
            }
            ft.commit();
            // Running pending transactions right away ensures the old fragments are removed before
            // the new list is installed and the pager rebuilds.
            fm.executePendingTransactions();
        }
        
        this.fragments = fragments2;
        notifyDataSetChanged();
        
    }
}
