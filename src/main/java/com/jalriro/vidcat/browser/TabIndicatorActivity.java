/*
 * Lists open tabs as JSON rows taken from a callback held in a static field, set by launch before
 * the screen starts and cleared in onDestroy. Row taps and the new-tab and close-all buttons
 * forward to the callback and finish the screen. Closing via the close button or a swipe normally
 * keeps it open and patches the list, removing the row and moving the highlight to the tab the
 * callback reports as current.
 */
package com.jalriro.vidcat.browser;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;
import com.jalriro.juicer.view.JRecyclerView;

import org.apache.commons.lang3.StringUtils;

import app.res.AttrRes;
import app.res.DrawableRes;
import app.res.IdRes;
import app.res.LayoutRes2;

import app.core.AppActivity;

public final class TabIndicatorActivity extends AppActivity {
    private static TabIndicatorCallback callback;
    private JRecyclerView recyclerView;

    /**
     * Only the current tab's row gets a background key; other rows carry none.
     */
    private void populateTabs() {
        JSONArray array = callback.getTabs();
        for (int i = 0; i < array.size(); i++) {
            JSONObject obj = array.getJSONObject(i);
            if (obj.getBooleanValue("isCurrent")) {
                obj.put("background", DrawableRes.currentTabBackground);
            }
        }
        recyclerView.addItems(array, LayoutRes2.itemTab, true);
    }

    /**
     * The callback must be stored before startActivity, because onCreate finishes at once when it
     * is missing.
     */
    public static void launch(Context context, TabIndicatorCallback call) {
        callback = call;
        context.startActivity(new Intent(context, TabIndicatorActivity.class));
    }

    private void closeTab(String id) {
        if (callback == null) {
            finish();
            return;
        }
        // The callback closes the tab first; nextId is the id then current, or null.
        String nextId = callback.removeTab(id);
        // update ui
        for (int i = 0; i < recyclerView.getAdapter().getItems().size(); i++) {
            JSONObject obj = recyclerView.getAdapter().getItems().get(i).data;
            String tabId = obj.getString("tabId");
            if (id.equals(tabId)) {
                recyclerView.getAdapter().removeItem(i, true);
                break;
            }
        }
        // Once no rows remain the screen closes.
        if (recyclerView.getAdapter().isEmpty()) {
            finish();
            return;
        }
        // Moves the highlight to nextId: with A current and A closed, the browser picks B, so B's
        // row gains the background and flag while no other row keeps them; closing a non-current
        // tab leaves the rows unchanged, since the old current id comes back.
        if (StringUtils.isNotEmpty(nextId)) {
            for (int i = 0; i < recyclerView.getAdapter().getItems().size(); i++) {
                JSONObject obj = recyclerView.getAdapter().getItems().get(i).data;
                String tabId = obj.getString("tabId");
                boolean isCurrent = obj.getBooleanValue("isCurrent");
                if (tabId.equals(nextId) && !isCurrent) {
                    obj.put("background", DrawableRes.currentTabBackground);
                    obj.put("isCurrent", true);
                    recyclerView.getAdapter().notifyItemChanged(i);
                } else if (isCurrent && !tabId.equals(nextId)) {
                    obj.put("background", null);
                    obj.put("isCurrent", false);
                    recyclerView.getAdapter().notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void back(View view) {
        finish();
    }

    /**
     * finish only schedules teardown, so callback is still set when used right after; onDestroy
     * clears it later.
     */
    public void closeAll(View view) {
        finish();
        if (callback != null) {
            callback.closeAllTabs();
        }
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(AttrRes.hold, AttrRes.closeExit);
    }

    public void newTab(View view) {
        finish();
        if (callback != null) {
            callback.newTab();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutRes2.activityTabIndicator);
        overridePendingTransition(AttrRes.openEnter, AttrRes.hold);
        // A missing callback leaves no tab source, so the screen closes right after inflating.
        if (callback == null) {
            finish();
            return;
        }
        recyclerView = findViewById(IdRes.recyclerView);
        recyclerView.setOnListClickListener(new JRecyclerView.OnListClickListener() {
            @Override
            public void onItemClick(View view, JSONObject data, int position) {
                finish();
                if (callback != null) {
                    callback.selectTab(data.getString("tabId"));
                }
            }

            @Override
            public void onChildClick(View view, JSONObject data, int position) {
                if (view.getId() == IdRes.closeButton) {
                    closeTab(data.getString("tabId"));
                }
            }
        });
        ((LinearLayoutManager) recyclerView.getLayoutManager()).setStackFromEnd(true);
        // Swipes left or right close a tab once dragged past 20% of the row width; drag flags are
        // zero, so rows cannot be reordered.
        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public long getAnimationDuration(@NonNull RecyclerView recyclerView, int animationType, float animateDx, float animateDy) {
                return 100;
            }

            @Override
            public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
                return makeMovementFlags(0, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            }

            @Override
            public float getSwipeThreshold(@NonNull RecyclerView.ViewHolder viewHolder) {
                return 0.2f;
            }

            @Override
            public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int swipeDir) {
                // The swiped row's position maps to its tab id; closeTab then removes that row
                // from the adapter.
                int index = viewHolder.getAdapterPosition();
                String id = recyclerView.getAdapter().getItems()
                        .get(index).data.getString("tabId");
                closeTab(id);
            }
        }).attachToRecyclerView(recyclerView);
        populateTabs();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Drops the callback so the Browser it references is not held after the screen is gone.
        callback = null;
    }

    /**
     * Bridge to the tab owner; removeTab is expected to return the id now current, which closeTab
     * uses to move the highlight.
     */
    public interface TabIndicatorCallback {
        JSONArray getTabs();

        void newTab();

        String removeTab(String id);

        void selectTab(String id);

        void closeAllTabs();
    }
}
