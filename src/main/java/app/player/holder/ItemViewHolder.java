/*
 * Keeps a RecyclerView row's root view and the ViewItem list that ViewItemsLoader.load builds from
 * it once, in the constructor; both getters return these stored references.
 */
package app.player.holder;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import binding.ViewItem;
import binding.ViewItemsLoader;

public class ItemViewHolder extends RecyclerView.ViewHolder {

    private View view;
    private List<ViewItem> items;

    public ItemViewHolder(View view) {
        super(view);
        this.view = view;
        this.items = ViewItemsLoader.load(view);
    }

    public View getView() {
        return view;
    }

    public List<ViewItem> getItems() {
        return items;
    }
}
