package res;

/**
 * Layout ids of the start and browser screens, read from the generated R.
 */
public final class LayoutRes {
    /**
     * Several field names differ from their files; for example, exitDialog points to dialog_exit.
     */
    public static int activityMain = R.layout.activity_main;
    public static int exitDialog = R.layout.dialog_exit;
    public static int browserTab = R.layout.browser_tab;
    public static int browserMenu = R.layout.browser_menu;
    public static int activity_search = R.layout.activity_search;
    public static int item_search = R.layout.item_search;
    public static int activity_bookmark = R.layout.activity_bookmark;
    public static int item_bookmark = R.layout.item_bookmark;
}
