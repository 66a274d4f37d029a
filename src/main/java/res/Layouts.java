/*
 * Holds layout ids, each copied from R.layout when the class loads. The field names do not always
 * match the resource names. For example, itemAlbum reads item_album_video and itemLanguage reads
 * item_app_language, so search by the resource name when a layout is renamed.
 */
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
    public static int itemLanguage = R.layout.item_app_language;
    public static int taskList = R.layout.task_list;
    public static int taskItem = R.layout.task_item;
    /**
     * Fields from here on keep the snake_case resource name unchanged.
     */
    public static int activity_new_task = R.layout.activity_new_task;
    public static int activity_merge = R.layout.activity_merge;
    public static int item_merge_file = R.layout.item_merge_file;
    public static int activity_log = R.layout.activity_log;
    public static int activity_transcode_choice = R.layout.activity_transcode_choice;
}
