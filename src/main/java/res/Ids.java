package res;

/**
 * View ids, read from the generated R.
 */
public final class Ids {
    public static int listView = R.id.listView;
    public static int emptyView = R.id.emptyView;
    public static int siteName = R.id.siteName;
    public static int blockOpenTabSwitch = R.id.blockOpenTabSwitch;
}
