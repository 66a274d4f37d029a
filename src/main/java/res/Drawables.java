package res;

/**
 * Drawable ids, read from the generated R.
 */
public final class Drawables {
    /**
     * Not final, so callers read it at run time and cannot use it as a switch label.
     */
    public static int defaultAvatar = R.drawable.default_avatar;
}
