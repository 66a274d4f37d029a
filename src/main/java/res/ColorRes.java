package res;

/**
 * Colour ids, read from the generated R.
 */
public final class ColorRes {
    /**
     * Not final, so callers read it at run time and cannot use it as a switch label.
     */
    public static int highlight = R.color.br_highlight;
}
