/*
 * Feeds a ViewPager: the owning fragment builds each page through its getItem, and the titles
 * array sets both the page count and the tab labels.
 */
package com.example.noman.doctorsides.Adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.example.noman.doctorsides.FragmentDoctor.ParentFragment;

/** The pages of a screen's ViewPager: the screen gives each page, the titles give their count. */
public class TabsPagerAdapter extends FragmentPagerAdapter {

    private final ParentFragment owner;
    private final String[] titles;

    public TabsPagerAdapter(FragmentManager manager, ParentFragment owner, String name, String[] titles) {
        super(manager);
        this.owner = owner;
        this.titles = titles;
    }

    @Override
    public Fragment getItem(int position) {
        return owner.getItem(position);
    }

    @Override
    public int getCount() {
        // The pager asks only for positions 0 to length-1, so owner.getItem must cover that range.
        return titles.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return titles[position];
    }
}
