/*
 * Gathers layout resource ids as static ints for inflation by the player's views and dialogs.
 */
package app.player.ui;

import com.jalriro.download.R;

/**
 * Resource ids for layouts; playerRangePanel is the range panel inflated by TimeRangeView and must
 * match the generated resource table.
 */
public final class LayoutIds {
    /**
     * Literal ids, fixed at compile time; the R.layout entries below are instead looked up by
     * resource name and follow the table.
     */
    public static int layout01 = 2131558636;
    public static int layout02 = 2131558637;
    public static int layout03 = 2131558638;
    public static int layout04 = 2131558639;
    public static int layout05 = 2131558640;
    public static int layout06 = 2131558641;
    public static int layout07 = 2131558642;
    public static int playerRangePanel = 2131558643;
    public static int layout09 = 2131558645;
    public static int layout10 = 2131558646;
    public static int layout11 = 2131558647;
    /**
     * Because these read R.layout, deleting or renaming one of these layouts fails the build here.
     */
    public static int activityVideoPlayer = R.layout.activity_video_player;
    public static int videoPlayerView = R.layout.view_video_player;
    public static int subtitleSearch = R.layout.subtitle_search;
    public static int languageItem = R.layout.item_language;
    public static int subtitleDownload = R.layout.subtitle_download;
    public static int subtitleItem = R.layout.item_subtitle;
    public static int subtitleDelayDialog = R.layout.subtitle_delay_dialog;
}
