/*
 * Serves a fixed list of fragments to a ViewPager by position. The list is held by reference, so
 * its size at each getCount call is the page count.
 */
package com.reports.romprofile.adaptors;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager over a list of fragments. The one-argument constructor keeps the behaviour that calls
 * setUserVisibleHint, which the story fragments (FragmentLoad) load on.
 */
@SuppressWarnings("deprecation")
public class AdaptorViewPager extends FragmentPagerAdapter {

    private final List<Fragment> fragments;

    public AdaptorViewPager(FragmentManager fragmentManager, List<Fragment> fragments) {
        super(fragmentManager);
        this.fragments = fragments;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // position runs from 0 to getCount() - 1. FragmentPagerAdapter asks here only when it has
        // no fragment for that position yet.
        return fragments.get(position);
    }

    @Override
    public int getCount() {
        return fragments.size();
    }
}
