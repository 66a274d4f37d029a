/*
 * A RecyclerView configured from XML attributes and filled with JSON rows. The constructor reads
 * divider, drag, layout mode, span count and orientation attributes. It then creates a
 * RecyclerAdapter that shares viewTypeMap with this view, picks a linear or grid layout manager,
 * and can attach a divider and an ItemTouchHelper for drag reordering. Rows added through addItem
 * or addItems become ItemData whose viewType is their layout's index in viewTypeMap, which the
 * adapter later uses to find the layout to inflate. getViewdata reads the rows back in their
 * present order, drags included.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import androidx.annotation.LayoutRes;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson2.JSONArray;
import com.alibaba.fastjson2.JSONObject;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import recycler.LineDivider;
import res.Styleable;

public class JRecyclerView extends RecyclerView  {


    public JRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // In the layout editor the attributes and adapter setup are skipped, leaving the view
        // empty.
        if (isInEditMode()) {
            return;
        }
        TypedArray ta = context.obtainStyledAttributes(attrs, Styleable.JRecyclerView);
        int count = ta.getIndexCount();
        // Only attributes actually set in XML are visited, so unset ones keep the field defaults
        // declared below, which are assigned before this constructor body runs.
        for (int i = 0; i < count; i++) {
            int attr = ta.getIndex(i);
            if (attr == Styleable.JRecyclerView_dividerColor) {
                dividerColor = ta.getString(attr);
            } else if (attr == Styleable.JRecyclerView_dividerSize) {
                dividerSize = ta.getDimensionPixelSize(attr, 0);
            } else if (attr == Styleable.JRecyclerView_dragEnabled) {
                dragEnabled = ta.getBoolean(attr, false);
            } else if (attr == Styleable.JRecyclerView_layoutMode) {
                // A layoutMode of 1 selects a linear list; any other value gives a grid with
                // spanCount columns.
                layoutMode = ta.getInt(attr, 1);
            } else if (attr == Styleable.JRecyclerView_spanCount) {
                spanCount = ta.getInt(attr, 1);
            } else if (attr == Styleable.JRecyclerView_orientation) {
                // Compared with LinearLayout.VERTICAL below; any other value yields a horizontal
                // list.
                orientation = ta.getInt(attr, 1);
            }
        }
        ta.recycle();
        // The map is passed by reference: getTypeIndex fills it later, and the adapter reads it in
        // onCreateViewHolder to turn a view type back into a layout id.
        adapter = new RecyclerAdapter(viewTypeMap);
        setAdapter(adapter);
        if (layoutMode == 1) {
            if (orientation == LinearLayout.VERTICAL) {
                setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
                // The adapter needs the orientation too, to size inflated rows and to choose drag
                // directions in ItemDragCallback.
                adapter.setOrientation(LinearLayout.VERTICAL);
            } else {
                setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
                adapter.setOrientation(LinearLayout.HORIZONTAL);
            }
        } else {
            // In grid mode the adapter keeps its default vertical orientation.
            setLayoutManager(new GridLayoutManager(context, spanCount));
        }
        if (dividerSize > 0) {
            // Once dividerSize is positive, dividerColor must hold a string Color.parseColor
            // accepts, such as "#RRGGBB", or construction fails with an IllegalArgumentException.
            addItemDecoration(new LineDivider(getContext(), 1, dividerSize, Color.parseColor(dividerColor)));
        }
        setNestedScrollingEnabled(false);
        setItemAnimator(new DefaultItemAnimator());
        if (dragEnabled) {
            // touchCallback stays null when drag is disabled, which setDragListener checks for.
            touchCallback = new ItemDragCallback(getContext(), adapter);
            ItemTouchHelper touchHelper = new ItemTouchHelper(touchCallback);
            touchHelper.attachToRecyclerView(this);
        }
    }

    //-----------------------------------------------------------------------------------------------------------------

    private boolean dragEnabled = false;

    /**
     * 布局模式
     */
    private int layoutMode = 1;
    /**
     * 方向
     */
    private int orientation = LinearLayout.VERTICAL;
    /**
     * 布局列数
     */
    private int spanCount = 1;

    /**
     * 分割线的颜色
     */
    private String dividerColor;

    /**
     * 分割线扩大的空间
     */
    private int dividerSize;

    private Map<Integer, Integer> viewTypeMap = new HashMap<>();

    private RecyclerAdapter adapter;

    private ItemDragCallback touchCallback;

    /**
     * Assigns view types in order of first use: the first layout gets 0, the next new one 1, and
     * so on, while a layout seen before gets its stored index back. Example: layouts A, B, A yield
     * 0, 1, 0, leaving two entries in the map.
     */
    private int getTypeIndex(@LayoutRes int layoutId) {
        Integer index = viewTypeMap.get(layoutId);
        if (index == null) {
            index = viewTypeMap.size();
            viewTypeMap.put(layoutId, index);
        }
        return index;
    }

    public void addItem(JSONObject data, @LayoutRes int layoutId, boolean update) {
        ItemData item = createItem(data, layoutId);
        getAdapter().addItem(item, update);
    }

    public void addItems(JSONArray dataList, @LayoutRes int layoutId, boolean update) {
        // Each row is added without notifying, and one full refresh follows when update is true,
        // instead of one notification per row. All rows from one call share the same layout and
        // view type.
        for (int i = 0; i < dataList.size(); i++) {
            JSONObject data = dataList.getJSONObject(i);
            addItem(data, layoutId, false);
        }
        if (update) {
            getAdapter().notifyDataSetChanged();
        }
    }

    protected ItemData createItem(JSONObject data, int layoutId) {
        ItemData item = new ItemData();
        item.layoutId = layoutId;
        item.viewType = getTypeIndex(layoutId);
        item.data = data;
        return item;
    }

    /**
     * Rows come out in the adapter's current order, which reflects any drag reordering.
     */
    public JSONArray getViewdata() {
        JSONArray list = new JSONArray(adapter.getItemCount());
        for (ItemData item: adapter.getItems()) {
            list.add(item.data);
        }
        return list;
    }


    //拖动监听器
    public interface DragListener {
    }

    public void setDragListener(DragListener listener) {
        if (touchCallback!=null) {
            touchCallback.setDragListener(listener);
        }
    }

    public void setLastDraggable(boolean lastDraggable) {
        // Requires dragEnabled in XML, since touchCallback is created only then.
        touchCallback.setLastDraggable(lastDraggable);
    }


    /**
     * 点击事件
     */
    public static abstract class OnListClickListener {

        /**
         * 子控件被点击了
         * @param view
         * @param data
         * @param pos
         */
        public abstract void onChildClick(View view, JSONObject data, int pos);

        /**
         * 控件被点击了
         * @param view
         * @param data          数据
         * @param pos           数据下标
         *
         */
        public abstract void onItemClick(View view, JSONObject data, int pos);

        /**
         * 子控件被长按
         * @param view
         * @param data
         * @param pos
         */
        public void onChildLongClick(View view, JSONObject data, int pos) {

        }

        /**
         * 控件被长按
         * @param view
         * @param data
         * @param pos
         */
        public void onItemLongClick(View view, JSONObject data, int pos) {

        }
    }

    /**
     * 设置监听事件
     * @param listener
     */
    public void setOnListClickListener(OnListClickListener listener) {
        // The adapter reads this field on every click and long click, so it can be set or replaced
        // at any time after construction.
        adapter.listener = listener;
    }


    //-------------------------------------------------------------------------------------------------

    public static class ItemData {
        /**
         * One row: layoutId is the layout to inflate, viewType its index from getTypeIndex, and
         * data the JSON the row's views bind to.
         */
        public int layoutId;
        public int viewType;

        public JSONObject data;
    }

    @Override
    public RecyclerAdapter getAdapter() {
        // Narrows the return type so callers get the RecyclerAdapter without a cast.
        return adapter;
    }

    //------------------------------------------------------------------------------------------------


    public static class ItemDragCallback extends ItemTouchHelper.Callback {

        /**
         * When false, the last row can neither be picked up nor serve as a drop target, as checked
         * in getMovementFlags and onMove.
         */
        private boolean lastItemDraggable = true; //最后一个投影有可能不能拖动，因此不能直接拖动到这个地方 ^_^
        private Context context;
        private RecyclerAdapter adapter;

        public ItemDragCallback(Context context, RecyclerAdapter adapter) {
            this.context = context;
            this.adapter = adapter;
        }


        public void setDragListener(DragListener dragListener) {
        }

        public void setLastDraggable(boolean enable) {
            this.lastItemDraggable = enable;
        }


        @Override
        public int getMovementFlags(RecyclerView recyclerView, ViewHolder viewHolder) {
            // Returning 0 makes the last row immovable.
            if (!lastItemDraggable) { //末尾的不能拖动
                if (viewHolder.getAdapterPosition() == adapter.getItemCount() - 1) {
                    return 0;
                }
            }
            // A grid allows moves in all four directions and no swipe.
            if (recyclerView.getLayoutManager() instanceof GridLayoutManager) {//网格模式可以全方向移动
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT
                        | ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0);
            }
            // Lists move only along their own axis; swipe flags are set, but
            // isItemViewSwipeEnabled returns false, so no swipe starts by touch.
            if (adapter.getOrientation() == LinearLayout.VERTICAL) {
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN,
                        ItemTouchHelper.START | ItemTouchHelper.END);

            } else {
                return ItemTouchHelper.Callback.makeMovementFlags(ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT,
                        ItemTouchHelper.START | ItemTouchHelper.END);
            }
        }

        /**
         * 表示当用户长按控件之后是否允许拖动。当返回true时，则允许拖动
         */
        @Override
        public boolean isLongPressDragEnabled() {
            return true;
        }


        /**
         * 表示当用户左右滑动控件时，是否允许侧滑。当返回true时，则允许侧滑
         */
        @Override
        public boolean isItemViewSwipeEnabled() {
            return false;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, ViewHolder src, ViewHolder dest) {
            // Both positions are read before any swap changes the list.
            int from = src.getAdapterPosition();
            int to = dest.getAdapterPosition();

            if (!lastItemDraggable) { //末尾的不能拖动
                // A drop onto the last row is ignored: nothing is swapped or notified.
                if (to == adapter.getItemCount() - 1) {
                    return true;
                }
            }

            // Adjacent swaps shift the dragged item one step at a time, so the rows in between
            // keep their order. Example: moving 1 to 3 in [a,b,c,d] swaps 1-2 then 2-3, giving
            // [a,c,d,b].
            if (from < to) {
                for (int i = from; i < to; i++) {
                    Collections.swap(adapter.getItems(), i, i + 1);
                }
            } else {
                for (int i = from; i > to; i--) {
                    Collections.swap(adapter.getItems(), i, i - 1);
                }
            }
            // notifyItemMoved animates the move without rebinding, so the position tags set in
            // onBindViewHolder are out of step until clearView refreshes everything.
            adapter.notifyItemMoved(from, to);
            return true;
        }

        @Override
        public void onSwiped(ViewHolder viewHolder, int i) {
            //滑动事件
        }

        @Override
        public void onSelectedChanged(ViewHolder viewHolder, int actionState) {
            if (actionState != ItemTouchHelper.ACTION_STATE_IDLE) {
                // Highlights the picked-up row in any non-idle state; clearView resets the
                // background.
                viewHolder.itemView.setBackgroundColor(context.getResources().getColor(res.Colors.dragItemBackground));
            }
            super.onSelectedChanged(viewHolder, actionState);
        }

        @Override
        public void clearView(RecyclerView recyclerView, ViewHolder viewHolder) {
            super.clearView(recyclerView, viewHolder);
            // Color 0 is fully transparent, which removes the drag highlight.
            viewHolder.itemView.setBackgroundColor(0);
            // A full refresh rebinds every row so the position tags match the reordered list
            // again.
            adapter.notifyDataSetChanged();
        }
    }
}
