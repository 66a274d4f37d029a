package res;

/**
 * Colour ids, read from the generated R.
 */
public final class Colors {
    /**
     * Not final, so callers read it at run time and cannot use it as a switch label.
     */
    public static int dragItemBackground = R.color.dragItemBackground;
}
