/*
 * Supplies fragments for JViewPager from the PageItem list that JViewPager.addPage fills. getItem
 * creates a new fragment through PageItem.createFragment, except when the pager's offscreen page
 * limit equals the page count. In that case it reuses the fragment held in the page's weak
 * reference and creates one only if none is held or it has been collected.
 */
package com.jalriro.juicer.view;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.lang.ref.WeakReference;
import java.util.LinkedList;
import java.util.List;

public class ViewPagerAdapter extends FragmentPagerAdapter {
    public ViewPagerAdapter(JViewPager jViewPager, @NonNull FragmentManager fm) {
        super(fm);
        this.viewPager = jViewPager;

    }
    
    private JViewPager viewPager;

    private List<JViewPager.PageItem> pages = new LinkedList<>();

    public List<JViewPager.PageItem> getPages() {
        return pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        JViewPager.PageItem pageItem = pages.get(position);
        // Example: with 3 pages and an offscreen limit of 3 the weak reference is used; with a
        // limit of 1 each call creates a fresh fragment.
        if (viewPager.getOffscreenPageLimit() !=  getCount()) {
            return pageItem.createFragment(position, pageItem.title);
        } else {
            //Fragment使用弱引用
            if (pageItem.fragmentRef==null || pageItem.fragmentRef.get() == null) {
                pageItem.fragmentRef = new WeakReference<>(pageItem.createFragment(position, pageItem.title));
            }
            return pageItem.fragmentRef.get();
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // The title given to the PageItem constructor is returned as it is.
        return pages.get(position).title;
    }
}
