/*
 * Holds styleable attribute sets and their indexes for the app's two custom views. Each int[] is
 * the set handed to obtainStyledAttributes, and each int is the position of one attribute in the
 * TypedArray that call returns.
 */
package res;

import com.jalriro.download.R;

/**
 * Styleables of the app's own views.
 */
public class Styleable {
    public static int[] JRecyclerView = R.styleable.JRecyclerView;
    public static int JRecyclerView_dividerColor = R.styleable.JRecyclerView_dividerColor;
    public static int JRecyclerView_dividerSize = R.styleable.JRecyclerView_dividerSize;
    public static int JRecyclerView_dragEnabled = R.styleable.JRecyclerView_dragEnabled;
    public static int JRecyclerView_layoutMode = R.styleable.JRecyclerView_layoutMode;
    public static int JRecyclerView_spanCount = R.styleable.JRecyclerView_spanCount;
    /**
     * The resource is the framework attribute android:orientation, so the field name drops the
     * android_ part.
     */
    public static int JRecyclerView_orientation = R.styleable.JRecyclerView_android_orientation;

    /**
     * A second set for the image view, with indexes that are valid only in a TypedArray obtained
     * from this set.
     */
    public static int[] JShapeableImageView = R.styleable.JShapeableImageView;
    public static int JShapeableImageView_radius = R.styleable.JShapeableImageView_radius;
    public static int JShapeableImageView_diskCache = R.styleable.JShapeableImageView_diskCache;
    public static int JShapeableImageView_crossFade = R.styleable.JShapeableImageView_crossFade;
    public static int JShapeableImageView_placeholder = R.styleable.JShapeableImageView_placeholder;
}
