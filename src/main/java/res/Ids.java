/*
 * Holds view ids as public static ints, each copied from the R.id entry of exactly the same name
 * when the class loads. Code that finds views can use these fields in place of R. Since every
 * field name equals its id's name, renaming an id in a layout means renaming the field here. A
 * removed id shows up as a compile error in this class. The fields are not final, so a
 * reassignment changes what every reader gets.
 */
package res;

/**
 * View ids, read from the generated R.
 */
public final class Ids {
    /**
     * The camelCase fields follow camelCase id names, so the casing here mirrors the layouts and
     * is not a Java convention.
     */
    public static int listView = R.id.listView;
    public static int emptyView = R.id.emptyView;
    public static int siteName = R.id.siteName;
    public static int blockOpenTabSwitch = R.id.blockOpenTabSwitch;
    public static int albumTitle = R.id.albumTitle;
    public static int account = R.id.account;
    public static int avatar = R.id.avatar;
    public static int blockPopupSwitch = R.id.blockPopupSwitch;
    public static int downloadPath = R.id.downloadPath;
    public static int language = R.id.language;
    public static int liveTimeout = R.id.liveTimeout;
    public static int m3u8Switch = R.id.m3u8Switch;
    public static int maxConnections = R.id.maxConnections;
    public static int name = R.id.name;
    public static int torrentDownloadLimit = R.id.torrentDownloadLimit;
    public static int torrentUploadLimit = R.id.torrentUploadLimit;
    public static int userAgent = R.id.userAgent;
    public static int open = R.id.open;
    public static int start = R.id.start;
    public static int pause = R.id.pause;
    public static int finish = R.id.finish;
    public static int resolution = R.id.resolution;
    public static int selectFile = R.id.selectFile;
    public static int menu = R.id.menu;
    public static int liveAutoEnd = R.id.liveAutoEnd;
    /**
     * From here on the fields are snake_case because the ids themselves are snake_case, for
     * example file_name and headers_preview.
     */
    public static int url = R.id.url;
    public static int file_name = R.id.file_name;
    public static int headers = R.id.headers;
    public static int headers_preview = R.id.headers_preview;
    public static int file_size = R.id.file_size;
    public static int location = R.id.location;
    public static int task_type = R.id.task_type;
    public static int parallel = R.id.parallel;
    public static int local_layout = R.id.local_layout;
    public static int parallel_layout = R.id.parallel_layout;
    public static int parallel_tip = R.id.parallel_tip;
    public static int audio_codec = R.id.audio_codec;
    public static int task_dir = R.id.task_dir;
    public static int merge_type = R.id.merge_type;
    public static int file_list = R.id.file_list;
    public static int log_text = R.id.log_text;
}
