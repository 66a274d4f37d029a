package binding;

import android.util.AttributeSet;
import android.view.View;

import com.jalriro.download.R;

/**
 * Binding settings of a ViewItem, read from its layout attributes (app:key, app:clickable,
 * app:longClickable, app:visibleKey).
 */
public class ViewConfig {

    /**
     * Told when a bound switch changes.
     */
    public interface OnSwitchChangedListener {
        void onSwitchChanged(View view, String key, boolean checked);
    }

    /** The JSON field the view shows; null binds nothing. */
    public String key;
    /** A list row child whose clicks go to the list's listener. */
    public boolean clickable;
    /**
     * Like clickable, for long clicks.
     */
    public boolean longClickable;
    /** A boolean JSON field: true shows the view, false or missing hides it; null leaves it. */
    public String visibleKey;
    /**
     * Set in code; fromAttrs never fills it.
     */
    public OnSwitchChangedListener listener;

    public static ViewConfig fromAttrs(AttributeSet attrs) {
        ViewConfig config = new ViewConfig();
        // Null attrs give the defaults: null keys and false flags.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            int attr = attrs.getAttributeNameResource(i);
            // The app's own attributes, so android:clickable is not read here.
            if (attr == R.attr.key) {
                config.key = attrs.getAttributeValue(i);
            } else if (attr == R.attr.clickable) {
                // A value that is not a boolean reads as false.
                config.clickable = attrs.getAttributeBooleanValue(i, false);
            } else if (attr == R.attr.longClickable) {
                config.longClickable = attrs.getAttributeBooleanValue(i, false);
            } else if (attr == R.attr.visibleKey) {
                config.visibleKey = attrs.getAttributeValue(i);
            }
        }
        return config;
    }
}
