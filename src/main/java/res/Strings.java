package res;

/**
 * String ids, read from the generated R.
 */
public final class Strings {
    public static int exportItem = R.string.br_export_item;
    public static int importItem = R.string.br_import_item;
    public static int liveTimeoutTip = R.string.br_live_timeout_tip;
    public static int threadTip = R.string.br_thread_tip;
}
