package binding;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the ViewItems of a view tree.
 */
public final class ViewItemsLoader {

    private ViewItemsLoader() {
    }

    /**
     * The view and its descendants that are ViewItems, in layout order; rows of nested lists are
     * left out, they are bound by their own adapters.
     */
    public static List<ViewItem> load(View view) {
        List<ViewItem> items = new ArrayList<>();
        collect(view, items);
        return items;
    }

    private static void collect(View view, List<ViewItem> items) {
        // The root itself counts when it is a ViewItem.
        if (view instanceof ViewItem) {
            items.add((ViewItem) view);
        }
        // A list that is itself a ViewItem is kept; only its recycled rows are skipped.
        if (view instanceof ViewGroup && !(view instanceof AdapterView) && !(view instanceof RecyclerView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), items);
            }
        }
    }
}
