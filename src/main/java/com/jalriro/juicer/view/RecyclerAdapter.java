/*
 * Backs JRecyclerView: it holds the ItemData rows, maps each view type back to a layout id through
 * the map shared with JRecyclerView, and dispatches clicks to the OnListClickListener that
 * JRecyclerView stores in the listener field. Row roots carry their position as an Integer tag,
 * while clickable children carry their row root as tag. onClick and onLongClick use that
 * difference to tell a row click from a child click and to reach the position in either case.
 * ItemDragCallback also reorders the items list in place during drags.
 */
package com.jalriro.juicer.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import binding.ViewBinder;
import binding.ViewItem;
import app.player.holder.ItemViewHolder;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener, View.OnLongClickListener {
    
    
    public RecyclerAdapter(Map<Integer, Integer> viewTypeMap) {
        super();
        this.viewTypeMap=viewTypeMap;
    }
    
    
    protected JRecyclerView.OnListClickListener listener;

    /**
     * Keys are layout ids and values the view-type indices assigned by JRecyclerView.getTypeIndex.
     */
    private Map<Integer, Integer> viewTypeMap;

    /**
     * Decides row width in onCreateViewHolder and drag directions in ItemDragCallback.
     */
    private int orientation = LinearLayout.VERTICAL; //线性布局方向，网格布局不用管

    private List<JRecyclerView.ItemData> items = new LinkedList<>();
    
    public void addItem(JRecyclerView.ItemData item, boolean update) {
        items.add(item);
        if (update) {
            // Besides the insertion, the range from the new position to the end is marked changed
            // so those rows rebind and refresh their position tags; for an append that range is
            // only the new row.
            int position = items.size() - 1;
            notifyItemInserted(position);
            notifyItemRangeChanged(position, items.size() - position);
        }
    }

    public void clearItems(boolean update) {
        items.clear();
        if (update) {
            notifyDataSetChanged();
        }
    }

    public List<JRecyclerView.ItemData> getItems() {
        return items;
    }

    public int getOrientation() {
        return orientation;
    }
    
    public boolean isEmpty() {
        return items.isEmpty() ;
    }

    public void removeItem(int position, boolean update) {
        // Rows after the removed one shift down by one, so their position tags no longer match.
        items.remove(position);
        //操作完成后刷新数据
        if (update) {
            notifyItemRemoved(position);
            // The range from position to the end is rebound so those tags match again, and
            // removing the last row leaves nothing after it. Example: removing index 2 of 5
            // rebinds indices 2 and 3 of the 4 left.
            if (position != items.size()) {
                notifyItemRangeChanged(position, items.size() - position);
            }
        }
    }

    public void setOrientation(int orientation) {
        this.orientation = orientation;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The stored viewType is what onCreateViewHolder later receives to pick the layout.
        JRecyclerView.ItemData item=items.get(position);
        return item.viewType;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ItemViewHolder vh = (ItemViewHolder)holder;
        JRecyclerView.ItemData item = items.get(position);
        // The root's tag holds the position for row clicks, and it is reset on every bind because
        // holders move between positions.
        vh.getView().setTag(position); //position保存在tag中
        for (ViewItem e: vh.getItems()) { //加载组件数据
            ViewBinder.bind(e, item.data);
            // Only children registered for clicks get a tag, and it is the row root rather than a
            // number, so a handler can follow it to the current position.
            if (!e.getConfig().clickable && !e.getConfig().longClickable ) {
                continue;
            }
            ((View)e).setTag(vh.getView());
        }
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // Scans the map for the layout whose index equals viewType; the map has one entry per
        // distinct layout.
        for (Integer layoutId : viewTypeMap.keySet()) {
            int index = viewTypeMap.get(layoutId);
            if (index == viewType) {
                View view= LayoutInflater.from(parent.getContext()).inflate(layoutId, null);
                // Vertical lists stretch rows to the list width and horizontal ones size them to
                // content; grids also fall in the vertical case.
                if (orientation==LinearLayout.VERTICAL) {
                    //宽度设置为match_parent
                    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                } else {
                    view.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
                ItemViewHolder vh = new ItemViewHolder(view);
                //注册事件
                view.setOnClickListener(this);
                view.setOnLongClickListener(this);
                for (ViewItem e: vh.getItems()) {
                    if (e.getConfig().clickable) {
                        ((View)e).setOnClickListener(this);
                    }
                    if (e.getConfig().longClickable) {
                        ((View)e).setOnLongClickListener(this);
                    }
                }
                return vh;
            }
        }
        // Reached only when viewType has no entry in the map.
        throw new RuntimeException("viewType="+viewType+"不存在");
    }

    @Override
    public void onClick(View view) {
        if (listener==null) {
            return;
        }
        Object object = view.getTag();
        if (object==null) {
            return;
        }
        // An Integer tag marks a row root; anything else is the row root stored on a child, whose
        // own tag gives the position.
        if (object instanceof Integer) { //点击的是布局组件
            int position = (int) object;
            // A position past the end of the list, as after a removal without refresh, is ignored.
            if (getItems().size() > position) {
                JRecyclerView.ItemData item = getItems().get(position);
                listener.onItemClick(view, item.data, position);
            }
        } else { //点击的是列表子组件
            int position = (int) ((View)object).getTag();
            if (getItems().size() > position) {
                JRecyclerView.ItemData item = getItems().get(position);
                listener.onChildClick(view, item.data, position);
            }
        }
    }

    @Override
    public boolean onLongClick(View view) {
        if (listener==null) {
            return false;
        }
        Object object = view.getTag();
        if (object==null) {
            return false;
        }
        // Uses the same tag scheme as onClick.
        if (object instanceof Integer) {
            int position = (int) object;
            JRecyclerView.ItemData item = getItems().get(position);
            listener.onItemLongClick(view, item.data, position);
        } else {
            int position = (int) ((View)object).getTag();
            JRecyclerView.ItemData item = getItems().get(position);
            listener.onChildLongClick(view, item.data, position);
        }
        // Returning true consumes the long press, so no click follows it.
        return true;
    }
    
    
    
    
}
