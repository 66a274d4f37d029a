package res;

/**
 * Despite the name, colours: the status bar colour screens apply.
 */
public final class Bools {
    public static int statusBar = R.color.statusBar;
}
