package binding;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.LayoutRes;

import com.alibaba.fastjson2.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * A view tree (an activity's content or an inflated layout) with typed lookup, JSON data bound to
 * its ViewItems, and its layout android:onClick names sent to a target object.
 */
public class ViewBinder {
    // android:onClick names noted by BaseActivity's LayoutInflater.
    private static final Map<View, String> ON_CLICK_NAMES = new WeakHashMap<>();

    private final View root;
    private JSONObject data;

    public ViewBinder(Activity activity) {
        // Call after setContentView, since the content view is looked up now.
        this.root = activity.findViewById(android.R.id.content);
    }

    public ViewBinder(Context context, @LayoutRes int layoutId) {
        // With a null parent, the root's layout_* attributes are not applied.
        this.root = LayoutInflater.from(context).inflate(layoutId, null);
    }

    /**
     * Notes that the view's layout names method for android:onClick.
     */
    public static synchronized void noteOnClick(View view, String method) {
        // Weak keys drop the entry with the view; the map is not thread-safe, hence the lock
        // shared with bindTo.
        ON_CLICK_NAMES.put(view, method);
    }

    public View getRoot() {
        return root;
    }

    public <T extends View> T findView(int id) {
        return root.findViewById(id);
    }

    public <T> T findTypedView(int id, Class<T> type) {
        return type.cast(root.findViewById(id));
    }

    /**
     * Sends clicks of views whose layout names an android:onClick method to target's public method
     * of that name taking a View. Names target lacks keep the platform's handling (the activity's
     * method); a view has one click listener, so no click runs twice.
     */
    public void bindTo(Object target) {
        bindTo(root, target);
    }

    private static void bindTo(View view, Object target) {
        String name;
        // Same lock as the static synchronized noteOnClick.
        synchronized (ViewBinder.class) {
            name = ON_CLICK_NAMES.get(view);
        }
        if (name != null) {
            try {
                // getMethod finds only public methods, inherited ones included.
                Method method = target.getClass().getMethod(name, View.class);
                // Replaces any click listener already on the view.
                view.setOnClickListener(v -> invoke(method, target, v));
            } catch (NoSuchMethodException e) {
                // left to the platform
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                // Walks every group, the rows present in lists included.
                bindTo(group.getChildAt(i), target);
            }
        }
    }

    private static void invoke(Method method, Object target, View view) {
        try {
            method.invoke(target, view);
        } catch (InvocationTargetException e) {
            // Rethrows the method's own failure as the cause.
            throw new IllegalStateException("Could not execute method for android:onClick", e.getCause());
        } catch (IllegalAccessException e) {
            throw new IllegalStateException("Could not execute non-public method for android:onClick", e);
        }
    }

    /**
     * Binds data to every ViewItem of the tree.
     */
    public void setData(JSONObject data) {
        this.data = data;
        // Rows of nested lists are not included; their adapters bind them.
        for (ViewItem item : ViewItemsLoader.load(root)) {
            bind(item, data);
        }
    }

    public JSONObject getData() {
        return data;
    }

    /**
     * Shows or hides the item by its visibleKey and gives it the data when it has a key.
     */
    public static void bind(ViewItem item, JSONObject data) {
        ViewConfig config = item.getConfig();
        if (config.visibleKey != null) {
            ((View) item).setVisibility(JsonValues.getBoolean(data, config.visibleKey, false) ? View.VISIBLE : View.GONE);
        }
        if (config.key != null) {
            // The item gets the whole object and reads its own key.
            item.bindData(data);
        }
    }
}
