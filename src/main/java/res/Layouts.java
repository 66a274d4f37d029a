package res;

/**
 * Layout ids, read from the generated R.
 */
public final class Layouts {
    public static int activitySiteSettings = R.layout.activity_site_settings;
    public static int itemSiteSetting = R.layout.item_site_setting;
    public static int activitySiteSetting = R.layout.activity_site_setting;
}
