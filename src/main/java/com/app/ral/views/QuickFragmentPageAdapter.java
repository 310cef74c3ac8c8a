/*
 * Pager adapter that serves fragments from a list supplied up front, so page n is list element n.
 */
package com.app.ral.views;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.List;

/**
 * Pager adapter over a fixed list of fragments.
 */
public class QuickFragmentPageAdapter<T extends Fragment> extends FragmentPagerAdapter {
    private final List<T> list;

    public QuickFragmentPageAdapter(FragmentManager fm, List<T> list) {
        // Only the visible page's fragment reaches the resumed state; off-screen pages stop at
        // started.
        super(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.list = list;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Returns the same instance every time; FragmentPagerAdapter asks for it only when no
        // fragment already exists for the position.
        return list.get(position);
    }

    @Override
    public int getCount() {
        return list.size();
    }
}
