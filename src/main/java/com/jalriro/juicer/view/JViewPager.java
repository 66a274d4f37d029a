/*
 * A ViewPager that builds its own fragment adapter when placed in a FragmentActivity, takes pages
 * as PageItem objects, and can block user swiping. setCurrentItem applies the smoothScroll flag,
 * and both touch handlers return false while scrolling is disabled, so the pager then neither
 * intercepts nor consumes touches.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager.widget.ViewPager;

import java.lang.ref.WeakReference;

public class JViewPager extends androidx.viewpager.widget.ViewPager {

    public JViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        if (isInEditMode()) {
            return;
        }
        if (context instanceof FragmentActivity) {
            // Outside a FragmentActivity no adapter is made; initAdapter must then be called with
            // a FragmentManager before addPage.
            this.initAdapter(((FragmentActivity)context).getSupportFragmentManager());
        }
    }

    private ViewPagerAdapter pagerAdapter;

    private boolean smoothScroll = true;

    //-------------------------------------------------------------------------------------------------

    public static abstract class PageItem {
        protected String title;
        /**
         * Filled by ViewPagerAdapter only when every page stays in memory; the weak reference lets
         * a fragment that is no longer used be collected.
         */
        public WeakReference<Fragment> fragmentRef;

        public PageItem(String title) {
            this.title = title;
        }

        public abstract Fragment createFragment(int position, String title);
    }

    public void addPage(PageItem page, boolean update) {
        // Pages are appended to the adapter's list; without update the pager sees them only at the
        // next notifyDataSetChanged.
        getAdapter().getPages().add(page);
        if (update) {
            pagerAdapter.notifyDataSetChanged();
        }
    }

    public void initAdapter(FragmentManager fragmentManager) {
        pagerAdapter = new ViewPagerAdapter(this, fragmentManager);
        setAdapter(pagerAdapter);
    }

    @Override
    public void setCurrentItem(int item) {
        // Routes the one-argument call through the smoothScroll setting, which defaults to true.
        setCurrentItem(item, smoothScroll);
    }

    private boolean scrollDisabled;

    public void setDisableScroll(boolean disable) {
        this.scrollDisabled = disable;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (scrollDisabled) {
            return false;
        }
        // Any exception from the base handler is dropped and the touch is reported as not handled.
        try {
            return super.onInterceptTouchEvent(ev);
        } catch (Exception e) {}
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (scrollDisabled) {
            return false;
        }
        try {
            return super.onTouchEvent(ev);
        } catch (Exception e) {}
        return false;
    }

    public void setSmoothScroll(boolean smooth) {
        this.smoothScroll = smooth;
    }

    @Override
    public ViewPagerAdapter getAdapter() {
        return pagerAdapter;
    }
}
