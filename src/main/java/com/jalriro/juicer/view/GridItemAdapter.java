/*
 * Adapts a list of JGridView.GridItem entries into grid cells. getView inflates each item's layout
 * once, collects its bindable child views into a list kept as the cell's tag, and rebinds them
 * from item.data on every call. Children whose config is clickable or long-clickable get this
 * adapter as their listener and carry their position as tag, so onClick and onLongClick can look
 * the item up again and forward it to the listener given to setListener.
 */
package com.jalriro.juicer.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import binding.BaseItemAdapter;
import binding.ViewBinder;
import binding.ViewItem;
import binding.ViewItemsLoader;

public class GridItemAdapter extends BaseItemAdapter<JGridView.GridItem> implements View.OnClickListener, View.OnLongClickListener {


    public GridItemAdapter(Context context, int viewTypeCount) {
        super(context);
        this.viewTypeCount=viewTypeCount;
    }

    private JGridView.OnGridClickListener listener;

    private int viewTypeCount;

    public void setListener(JGridView.OnGridClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemViewType(int position) {
        // With a single view type every position reports 0 and the item's own viewType is not
        // consulted; with more types, each item's viewType must stay below viewTypeCount, as
        // Android list adapters require.
        if (getViewTypeCount() == 1) {
            return 0;
        }
        return getItem(position).viewType;
    }

    @Override
    public int getViewTypeCount() {
        return viewTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JGridView.GridItem item = getItem(position);
        List<ViewItem> holder;
        View view;
        if (convertView==null) {
            holder=new ArrayList<>();
            // The layout is taken from the item at this position, so a recycled convertView must
            // come from the same layout; getItemViewType keeps that pairing when items use
            // different layouts.
            view= inflater.inflate(item.layoutId, null);
            holder.addAll(ViewItemsLoader.load(view));
            for (ViewItem e: holder) {
                if (e.getConfig().clickable) {//列表类控件注册监听器
                    ((View)e).setOnClickListener(this);
                }
                if (e.getConfig().longClickable) {//列表类控件注册监听器
                    ((View)e).setOnLongClickListener(this);
                }
            }
            // Storing the holder list as the root's tag lets the else branch reuse it without
            // searching the view tree again.
            view.setTag(holder);
        } else { //复用缓存数据
            view=convertView;
            holder=(List<ViewItem>)view.getTag();
        }
        // Runs for new and recycled cells alike; the position tag is rewritten here because a
        // recycled child still carries the position of the cell it showed before.
        for (ViewItem e: holder) {
            ViewBinder.bind(e, item.data);
            if (e.getConfig().clickable) {
                ((View)e).setTag(position);
            }
            if (e.getConfig().longClickable) {
                ((View)e).setTag(position);
            }
        }
        return view;
    }

    @Override
    public void onClick(View view) {
        // Only children registered in getView reach here, and each holds its position as an
        // Integer tag.
        int position = (int) view.getTag();
        if (listener != null) {
            JGridView.GridItem item = getItem(position);
            listener.onChildClick(view, item.data, position);
        }
    }

    @Override
    public boolean onLongClick(View view) {
        int position = (int) view.getTag();
        if (listener != null) {
            JGridView.GridItem item = getItem(position);
            listener.onChildLongClick(view, item.data, position);
        }
        // The long click is consumed, so no click follows it.
        return true;
    }
}
