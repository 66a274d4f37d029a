/*
 * String resource ids as public, non-final static ints: nineteen numbered literals, then ten
 * fields read from br_-prefixed entries and five from other entries of the app's R.string.
 */
package app.res;

import com.jalriro.download.R;

public final class StringRes {
    public static int string01 = 2131886081;
    public static int string02 = 2131886097;
    public static int string03 = 2131886113;
    public static int string04 = 2131886118;
    public static int string05 = 2131886119;
    public static int string06 = 2131886137;
    public static int string07 = 2131886138;
    public static int string08 = 2131886154;
    public static int string09 = 2131886158;
    public static int string10 = 2131886160;
    public static int string11 = 2131886196;
    public static int string12 = 2131886197;
    public static int string13 = 2131886235;
    public static int string14 = 2131886236;
    public static int string15 = 2131886246;
    public static int string16 = 2131886248;
    public static int string17 = 2131886249;
    public static int string18 = 2131886645;
    public static int string19 = 2131886646;
    /**
     * Each field from here reads R.string at class initialisation, so it takes whatever id the
     * build generated for that name.
     */
    public static int openInNewTab = R.string.br_open_in_new_tab;
    public static int openInBackground = R.string.br_open_in_background;
    public static int copyLink = R.string.br_copy_link;
    public static int login = R.string.br_login;
    public static int bookmarks = R.string.br_bookmarks;
    public static int history = R.string.br_history;
    public static int share = R.string.br_share;
    public static int purchase = R.string.br_purchase;
    public static int feedback = R.string.br_feedback;
    public static int settings = R.string.br_settings;
    /**
     * These spell out com.jalriro.download.R in full, which is the same class the import names, so
     * they read the same R.string as the fields above.
     */
    public static int clearCompleted = com.jalriro.download.R.string.clear_completed;
    public static int clearFailed = com.jalriro.download.R.string.clear_failed;
    public static int deleteAllTasks = com.jalriro.download.R.string.delete_all_tasks;
    public static int deleteAllWithFiles = com.jalriro.download.R.string.delete_all_with_files;
    public static int freeSpace = com.jalriro.download.R.string.free_space;
}
