/*
 * Shows JSON objects as grid cells, each cell inflated from the layout passed when it was added.
 * addItem and addItems number each layout through getTypeIndex before handing the item to the
 * adapter. When a layout beyond the current type count appears, the adapter is replaced by a
 * larger one that holds the same items and the same listener. Cell clicks reach the
 * OnGridClickListener with the cell's JSON object and its position, and the listener set here is
 * also handed to the adapter.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.GridView;

import androidx.annotation.LayoutRes;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * GridView whose cells are JSON objects bound to cell layouts; each distinct layout is one view
 * type, numbered in first-use order.
 */
public class JGridView extends GridView {

    public JGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Field initializers run before this body, so the first adapter is built for one view
        // type.
        adapter = new GridItemAdapter(context, viewTypeCount);
        setAdapter(adapter);
        setOnItemClickListener((parent, view, position, id) -> {
            GridItem item = adapter.getItem(position);
            // Clicks before a listener is set, or on a position with no item, are ignored.
            if (listener != null && item != null) {
                listener.onGridClick(view, item.data, position);
            }
        });
    }

    private OnGridClickListener listener;

    private int viewTypeCount = 1;

    /**
     * Maps a layout id to its view type index: the first layout gets 0, the next new one 1, and so
     * on.
     */
    private final Map<Integer, Integer> viewTypeMap = new HashMap<>();

    private GridItemAdapter adapter;

    public static class GridItem {
        public int layoutId;
        public int viewType;
        public JSONObject data;
    }

    /**
     * Cell clicks; every method does nothing unless overridden.
     */
    public static abstract class OnGridClickListener {
        public void onGridClick(View view, JSONObject data, int position) {
        }

        /** A cell child marked app:clickable was clicked. */
        public void onChildClick(View view, JSONObject data, int position) {
        }

        public void onChildLongClick(View view, JSONObject data, int position) {
        }
    }

    public void setOnGridClickListener(OnGridClickListener listener) {
        this.listener = listener;
        // The current adapter gets the listener as well, and getTypeIndex passes it on when it
        // swaps adapters.
        adapter.setListener(listener);
    }

    public void addItem(JSONObject data, @LayoutRes int layoutId, boolean update) {
        GridItem item = new GridItem();
        item.layoutId = layoutId;
        // The type index is taken before the item is added because getTypeIndex may swap in a new
        // adapter, and the item must land on the adapter now set.
        item.viewType = getTypeIndex(layoutId);
        item.data = data;
        adapter.addItem(item, update);
    }

    public void addItems(JSONArray dataList, @LayoutRes int layoutId, boolean update) {
        for (int i = 0; i < dataList.size(); i++) {
            // Each item is added without a refresh, so a long array triggers at most one
            // notifyDataSetChanged.
            addItem(dataList.getJSONObject(i), layoutId, false);
        }
        if (update) {
            adapter.notifyDataSetChanged();
        }
    }

    private int getTypeIndex(int layoutId) {
        Integer index = viewTypeMap.get(layoutId);
        if (index == null) {
            index = viewTypeMap.size();
            viewTypeMap.put(layoutId, index);
            // Example: layout A gets 0 and the map size 1 does not exceed 1, so nothing grows;
            // layout B gets 1, size 2 exceeds 1, so a two-type adapter takes over; A again returns
            // 0 from the map.
            if (viewTypeMap.size() > viewTypeCount) {
                // The adapter's type count is fixed, so a new layout gets a new adapter.
                viewTypeCount = viewTypeMap.size();
                GridItemAdapter grown = new GridItemAdapter(getContext(), viewTypeCount);
                grown.getItems().addAll(adapter.getItems());
                grown.setListener(listener);
                adapter = grown;
                setAdapter(grown);
            }
        }
        return index;
    }

    @Override
    public GridItemAdapter getAdapter() {
        return adapter;
    }
}
