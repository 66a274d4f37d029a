package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListView;

import androidx.annotation.LayoutRes;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * ListView whose rows are JSON objects bound to row layouts; each distinct layout is one view
 * type, numbered in first-use order.
 */
public class JListView extends ListView {

    public JListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The adapter reads viewTypeCount from this view, so the count can grow without a new
        // adapter.
        adapter = new ListItemAdapter(context, this);
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            ListItem item = adapter.getItem(position);
            if (listener != null && item != null) {
                listener.onItemClick(view, item.data, position);
            }
        });
        // Returning true consumes the long press so no click follows. It returns false when there
        // is nothing to handle it.
        setOnItemLongClickListener((parent, view, position, id) -> {
            ListItem item = adapter.getItem(position);
            if (listener == null || item == null) {
                return false;
            }
            listener.onItemLongClick(view, item.data, position);
            return true;
        });
    }

    public OnListClickListener listener;

    /** Distinct row layouts so far; read by the adapter. */
    public int viewTypeCount = 1;

    private final Map<Integer, Integer> viewTypeMap = new HashMap<>();

    private final ListItemAdapter adapter;

    public static class ListItem {
        public int layoutId;
        public int viewType;
        public JSONObject data;
    }

    /**
     * Row clicks; every method does nothing unless overridden.
     */
    public static abstract class OnListClickListener {
        public void onItemClick(View view, JSONObject data, int position) {
        }

        public void onItemLongClick(View view, JSONObject data, int position) {
        }

        /** A row child marked app:clickable was clicked. */
        public void onChildClick(View view, JSONObject data, int position) {
        }

        public void onChildLongClick(View view, JSONObject data, int position) {
        }
    }

    public void setOnListClickListener(OnListClickListener listener) {
        this.listener = listener;
    }

    public void addItem(JSONObject data, @LayoutRes int layoutId, boolean update) {
        ListItem item = new ListItem();
        item.layoutId = layoutId;
        // This must run before adapter.addItem, because it may reset the adapter for a new type
        // count.
        item.viewType = getTypeIndex(layoutId);
        item.data = data;
        adapter.addItem(item, update);
    }

    /**
     * Adds every object of the array and refreshes once at the end when update is set.
     */
    public void addItems(JSONArray dataList, @LayoutRes int layoutId, boolean update) {
        for (int i = 0; i < dataList.size(); i++) {
            // Each add skips its own refresh, so a batch costs one notify.
            addItem(dataList.getJSONObject(i), layoutId, false);
        }
        if (update) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Gives each layout a view type in first-use order. For example, layouts A, B, A get 0, 1, 0.
     * Unlike the grid, the same adapter is kept and set again.
     */
    private int getTypeIndex(int layoutId) {
        Integer index = viewTypeMap.get(layoutId);
        if (index == null) {
            index = viewTypeMap.size();
            viewTypeMap.put(layoutId, index);
            if (viewTypeMap.size() > viewTypeCount) {
                // The count must rise before setAdapter so the adapter reports the new value.
                viewTypeCount = viewTypeMap.size();
                // ListView reads the type count only when an adapter is set.
                setAdapter(adapter);
            }
        }
        return index;
    }

    @Override
    public ListItemAdapter getAdapter() {
        return adapter;
    }
}
