/*
 * Stacks full-size tab views in one frame, showing only the current tab, which is tracked by id
 * over an ordered tab list. Adding, closing and switching tabs all end in setCurrTab, which
 * toggles visibility, refreshes the current tab's count and notifies the listener, so init must be
 * called first. The tab overview screen drives these same methods through a callback.
 */
package com.jalriro.vidcat.browser;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.LinkedList;
import java.util.List;

public final class Browser extends FrameLayout {
    protected final List<BrowserTab> tabs = new LinkedList<>();
    private FrameLayout fullscreenContainer;
    private String currTabId;
    private TabListener listener;

    public Browser(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * New tabs start hidden and are appended last; a background tab only updates the count on the
     * current tab, while a foreground one becomes current.
     */
    public BrowserTab addTab(boolean background) {
        BrowserTab newTab = new BrowserTab(this);
        newTab.hide();
        addView(newTab, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        tabs.add(newTab);
        listener.onTabAdded(newTab);
        if (background) {
            getCurrTab().setTabCount(tabs.size());
        } else {
            setCurrTab(newTab.getTabId());
        }
        return newTab;
    }

    public void closeAll() {
        for (BrowserTab tab : tabs) {
            tab.destroy();
        }
        tabs.clear();
        setCurrTab(null);
    }

    public void closeTab(String id) {
        BrowserTab removedTab = null;
        int index = 0;
        // index ends at the removed tab's position, or at the list size if no id matches; break
        // right after the removal stops the iterator being used again.
        for (BrowserTab tab : tabs) {
            if (tab.getTabId().equals(id)) {
                removedTab = tab;
                removedTab.destroy();
                tabs.remove(tab);
                break;
            }
            index++;
        }
        if (removedTab != null) {
            listener.onTabRemoved(removedTab);
        }
        if (!tabs.isEmpty()) {
            // The remaining tabs have shifted down, so index now holds the removed tab's
            // successor. With A, B, C and current C closed, index 2 equals the new size, so B is
            // picked; closing current A picks B at index 0.
            if (id.equals(currTabId)) { //如果删除的是当前打开的才切换
                if (tabs.size() == index) { //如果删除的是最后一个，则选择现在的最后一个
                    setCurrTab(tabs.get(tabs.size() - 1).getTabId());
                }
                if (tabs.size() > index) { //如果删除的不是最后一个，则选择现在的下一个
                    setCurrTab(tabs.get(index).getTabId());
                }
            } else { //删除的不是当前打开的则切换回当前的
                // Re-applying the same id refreshes the current tab's count and notifies the
                // listener.
                setCurrTab(currTabId);
            }
        } else {
            setCurrTab(null);
        }
    }

    public void deactivateAll() {
        for (BrowserTab tab : tabs) {
            tab.hide();
        }
        setCurrTab(null);
    }

    public void init(FrameLayout fullscreenContainer, TabListener listener) {
        this.fullscreenContainer = fullscreenContainer;
        this.listener = listener;
    }

    public void pauseAll() {
        for (BrowserTab tab : tabs) {
            tab.pause();
        }
    }

    public BrowserTab getCurrTab() {
        for (BrowserTab tab : tabs) {
            if (tab.getTabId().equals(currTabId)) {
                return tab;
            }
        }
        return null;
    }

    protected FrameLayout getFullscreenContainer() {
        return fullscreenContainer;
    }

    public List<BrowserTab> getTabList() {
        return tabs;
    }

    public void refreshCurrTab() {
        BrowserTab currTab = getCurrTab();
        if (currTab != null) {
            currTab.resume();
        }
    }

    public void showTabIndicator() {
        if (tabs.isEmpty()) {
            return;
        }
        TabIndicatorActivity.launch(getContext(), new TabIndicatorActivity.TabIndicatorCallback() {
            @Override
            public JSONArray getTabs() {
                BrowserTab currTab = getCurrTab();
                JSONArray array = new JSONArray();
                for (BrowserTab tab : tabs) {
                    JSONObject obj = new JSONObject();
                    obj.put("tabId", tab.getTabId());
                    obj.put("title", tab.getTitle());
                    obj.put("url", tab.getUrl());
                    obj.put("icon", tab.getFavicon());
                    obj.put("isCurrent", tab == currTab);
                    array.add(obj);
                }
                return array;
            }

            @Override
            public void newTab() {
                // Switches to the empty id, hiding each tab whose id differs, and then tells the
                // listener no tab is current.
                setCurrTab("");
                listener.onCurrTabChanged(null);
            }

            @Override
            public String removeTab(String tabId) {
                // Returns the id of whichever tab is current after the close, or null if none.
                closeTab(tabId);
                BrowserTab currTab = getCurrTab();
                return (currTab != null) ? currTab.getTabId() : null;
            }

            @Override
            public void selectTab(String tabId) {
                setCurrTab(tabId);
            }

            @Override
            public void closeAllTabs() {
                closeAll();
            }
        });
    }

    /**
     * With no tabs the id is stored as null; otherwise it is kept even if nothing matches, leaving
     * every tab hidden. The listener hears every call, with null when nothing is current.
     */
    public void setCurrTab(String id) {
        if (tabs.isEmpty()) {
            currTabId = null;
        } else {
            for (BrowserTab tab : tabs) {
                if (tab.getTabId().equals(id)) {
                    tab.show();
                } else {
                    tab.hide();
                }
            }
            currTabId = id;
        }
        BrowserTab currTab = getCurrTab();
        if (currTab != null) {
            currTab.setTabCount(tabs.size());
        }
        listener.onCurrTabChanged(currTab);
    }

    /**
     * Receives tab events; onCurrTabChanged may get null.
     */
    public interface TabListener {
        void onCurrTabChanged(BrowserTab tab);

        void onTabAdded(BrowserTab tab);

        void onTabRemoved(BrowserTab tab);
    }
}
