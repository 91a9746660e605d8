/*
 * Serves ViewPager2 pages straight from a list of fragments that the owner keeps and changes.
 * createFragment hands back the stored instance at that position instead of building a new one,
 * and a null list gives zero pages.
 */
package com.pelveren.lercenker.adapter;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import java.util.List;

/**
 * Pages of a ViewPager2 taken from a list of fragments. The list is kept by reference: the owner
 * fills or clears it in place and then calls notifyDataSetChanged.
 */
public class ViewPager2FragmentStateAdapter extends FragmentStateAdapter {

    private final List<? extends Fragment> mFragmentList;

    public ViewPager2FragmentStateAdapter(@NonNull Fragment fragment, List<? extends Fragment> fragmentList) {
        super(fragment);
        mFragmentList = fragmentList;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return mFragmentList.get(position);
    }

    @Override
    public int getItemCount() {
        return mFragmentList != null ? mFragmentList.size() : 0;
    }
}
