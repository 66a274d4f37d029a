/*
 * Holds drawable resource ids for the player UI in mutable static ints. The numbered entries are
 * literal values, so they reach the intended images only while the generated resource table
 * assigns those same ids. The named entries read R.drawable and follow the table.
 */
package app.player.ui;

import com.jalriro.download.R;

public final class DrawableIds {
    public static int drawable01 = 2131231506;
    public static int drawable02 = 2131231507;
    public static int drawable03 = 2131231513;
    public static int drawable04 = 2131231514;
    public static int drawable05 = 2131231517;
    public static int drawable06 = 2131231519;
    public static int drawable07 = 2131231520;
    public static int drawable08 = 2131231524;
    public static int drawable09 = 2131231525;
    public static int drawable10 = 2131231526;
    public static int drawable11 = 2131231527;
    public static int drawable12 = 2131231528;
    public static int drawable13 = 2131231529;
    public static int drawable14 = 2131231535;
    public static int drawable15 = 2131231536;
    public static int drawable16 = 2131231537;
    public static int drawable17 = 2131231538;
    public static int drawable18 = 2131231539;
    /**
     * Named entries are looked up in R when the class initializes, so renaming one of these
     * drawables breaks compilation here.
     */
    public static int notificationIcon = R.drawable.player_notification;
    public static int previous = R.drawable.player_previous;
    public static int play = R.drawable.player_play;
    public static int pause = R.drawable.player_pause;
    public static int next = R.drawable.player_next;
    public static int close = R.drawable.player_close;
}
