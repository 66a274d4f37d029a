/*
 * Holds six string resource ids as literal ints, which resolve correctly only while the generated
 * resource table keeps them.
 */
package app.player.ui;

public final class StringIds {
    public static int string01 = 2131886166;
    public static int string02 = 2131886187;
    public static int string03 = 2131886191;
    public static int string04 = 2131886228;
    public static int string05 = 2131886233;
    public static int string06 = 2131886251;
}
