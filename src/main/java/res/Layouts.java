package res;

/**
 * Layout ids, read from the generated R.
 */
public final class Layouts {
    public static int activitySiteSettings = R.layout.activity_site_settings;
    public static int itemSiteSetting = R.layout.item_site_setting;
    public static int activitySiteSetting = R.layout.activity_site_setting;
    public static int activityAlbum = R.layout.activity_album;
    public static int itemAlbum = R.layout.item_album_video;
    public static int activitySettings = R.layout.activity_settings;
    public static int activityLanguage = R.layout.activity_language;
    public static int itemLanguage = R.layout.item_language;
}
