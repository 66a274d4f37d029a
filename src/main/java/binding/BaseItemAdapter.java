package binding;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter over a list of items that subclasses turn into row views with {@link #inflater}.
 */
public abstract class BaseItemAdapter<T> extends BaseAdapter {

    /**
     * Protected for the subclasses' getView.
     */
    protected LayoutInflater inflater;

    private final List<T> items = new ArrayList<>();

    public BaseItemAdapter(Context context) {
        this.inflater = LayoutInflater.from(context);
    }

    /**
     * Pass update false to add many items and notify once at the end.
     */
    public void addItem(T item, boolean update) {
        items.add(item);
        if (update) {
            notifyDataSetChanged();
        }
    }

    public void clearItems(boolean update) {
        items.clear();
        if (update) {
            notifyDataSetChanged();
        }
    }

    /**
     * The live list: changes show after notifyDataSetChanged.
     */
    public List<T> getItems() {
        return items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    /**
     * The item at position, or null when there is none.
     */
    @Override
    public T getItem(int position) {
        // Returns null rather than throwing for an index outside the list.
        return position >= 0 && position < items.size() ? items.get(position) : null;
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change when items move.
        return position;
    }
}
