/*
 * Holds string ids copied from R.string when the class loads. The first four fields drop the
 * resources' br_ prefix, so exportItem maps to br_export_item.
 */
package res;

/**
 * String ids, read from the generated R.
 */
public final class Strings {
    public static int exportItem = R.string.br_export_item;
    public static int importItem = R.string.br_import_item;
    public static int liveTimeoutTip = R.string.br_live_timeout_tip;
    public static int threadTip = R.string.br_thread_tip;
    public static int openUrl = R.string.open_url;
    public static int copyUrl = R.string.copy_url;
    public static int shareUrl = R.string.share_url;
    public static int delete = R.string.delete;
    public static int deleteWithFile = R.string.delete_with_file;
    public static int transcode = R.string.transcode;
    public static int openFileLocation = R.string.open_file_location;
    public static int changeDirectory = R.string.change_directory;
    public static int castUrl = R.string.cast_url;
}
