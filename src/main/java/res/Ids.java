package res;

/**
 * View ids, read from the generated R.
 */
public final class Ids {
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
}
