/*
 * Adapts JListView.ListItem entries into list rows that can use several layouts. The view type
 * count comes from the owning JListView, and click callbacks go to that view's listener field,
 * read at click time. getView inflates a row's layout on first use, stores its bindable children
 * as the row tag, rebinds them from the item's data, and marks clickable children with their
 * position so onClick and onLongClick can find the item again.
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

/**
 * 支持多种Item
 */
public class ListItemAdapter extends BaseItemAdapter<JListView.ListItem> implements View.OnClickListener, View.OnLongClickListener {

    public ListItemAdapter(Context context, JListView listView) {
        super(context);
        this.listView = listView;
    }

    private JListView listView;

    @Override
    public int getItemViewType(int position) {
        // With one view type every row reports 0; otherwise a missing item also falls back to type
        // 0.
        if (getViewTypeCount() == 1) {
            return 0;
        }
        JListView.ListItem item = getItem(position);
        if (item==null) {
            return 0;
        }
        return item.viewType;
    }

    @Override
    public int getViewTypeCount() {
        return listView.viewTypeCount;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        JListView.ListItem item = getItem(position);
        List<ViewItem> holder;
        View view;
        if (convertView==null) {
            holder=new ArrayList<>();
            // The item must exist when a row is first inflated, since its layoutId picks the
            // layout.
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
            view.setTag(holder);
        } else { //复用缓存数据
            view=convertView;
            holder=(List<ViewItem>)view.getTag();
        }
        for (ViewItem e: holder) {
            // A null item leaves the children showing whatever they held before; only the position
            // tags are refreshed.
            if (item!=null) {
                ViewBinder.bind(e, item.data);
            }
            // The position tag is rewritten on every call because recycled children still hold the
            // old row's position.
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
        int position = (int) view.getTag();
        if (listView.listener == null) {
            return;
        }
        JListView.ListItem item = getItem(position);
        if (item == null) {
            return;
        }
        listView.listener.onChildClick(view, item.data, position);
    }

    @Override
    public boolean onLongClick(View view) {
        int position = (int) view.getTag();
        if (listView.listener == null) {
            // Returning false leaves the long press unhandled, so releasing it can still deliver a
            // click.
            return false;
        }
        JListView.ListItem item = getItem(position);
        if (item != null) {
            listView.listener.onChildLongClick(view, item.data, position);
        }
        // The long click is consumed, so no click follows it.
        return true;
    }
}
