/*
 * Layout resource ids as public, non-final static ints: twenty-eight fixed literals named only by
 * number, then fourteen named fields read from the app's R.layout.
 */
package app.res;

import com.jalriro.download.R;

public final class LayoutRes2 {
    /**
     * The literals do not track R.layout; each keeps this exact number unless some code reassigns
     * it.
     */
    public static int layout01 = 2131558634;
    public static int layout02 = 2131558635;
    public static int layout03 = 2131558428;
    public static int layout04 = 2131558429;
    public static int layout05 = 2131558448;
    public static int layout06 = 2131558449;
    public static int layout07 = 2131558450;
    public static int layout08 = 2131558461;
    public static int layout09 = 2131558496;
    public static int layout10 = 2131558497;
    public static int layout11 = 2131558526;
    public static int layout12 = 2131558527;
    public static int layout13 = 2131558528;
    public static int layout14 = 2131558538;
    public static int layout15 = 2131558539;
    public static int layout16 = 2131558540;
    public static int layout17 = 2131558541;
    public static int layout18 = 2131558542;
    public static int layout19 = 2131558543;
    public static int layout20 = 2131558620;
    public static int layout21 = 2131558621;
    public static int layout22 = 2131558622;
    public static int layout23 = 2131558626;
    public static int layout24 = 2131558627;
    public static int layout25 = 2131558628;
    public static int layout26 = 2131558629;
    public static int layout27 = 2131558632;
    public static int layout28 = 2131558633;
    /**
     * Field names differ from the resource names they read, for example historyActivity reads
     * activity_history and itemBookmark reads item_bookmark_grid, so search by the R name when
     * tracing a layout file.
     */
    public static int historyActivity = R.layout.activity_history;
    public static int historyDateItem = R.layout.item_history_date;
    public static int historyItem = R.layout.item_history;
    public static int activityTabIndicator = R.layout.activity_tab_indicator;
    public static int itemTab = R.layout.item_tab;
    public static int clearDataActivity = R.layout.activity_clear_data;
    public static int fragmentBrowser = R.layout.fragment_browser;
    public static int fragmentAlbum = R.layout.fragment_album;
    public static int itemAlbum = R.layout.item_album;
    public static int itemBookmark = R.layout.item_bookmark_grid;
    public static int sniffActivity = R.layout.activity_sniff;
    public static int sniffVideoItem = R.layout.item_sniff_video;
    public static int sniffLabelItem = R.layout.item_sniff_label;
    public static int fragmentDownload = R.layout.fragment_download;
}
