package app.player.ui;

/**
 * Resource ids for layouts; layout08 is the range panel inflated by TimeRangeView and must match
 * the generated resource table.
 */
public final class LayoutIds {
    public static int layout01 = 2131558636;
    public static int layout02 = 2131558637;
    public static int layout03 = 2131558638;
    public static int layout04 = 2131558639;
    public static int layout05 = 2131558640;
    public static int layout06 = 2131558641;
    public static int layout07 = 2131558642;
    public static int layout08 = 2131558643;
    public static int layout09 = 2131558645;
    public static int layout10 = 2131558646;
    public static int layout11 = 2131558647;
}
