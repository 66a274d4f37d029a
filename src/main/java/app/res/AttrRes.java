/*
 * Resource ids as mutable static ints: three fixed literals, then three read from the app's R.anim
 * at class initialisation.
 */
package app.res;

import com.jalriro.download.R;

public final class AttrRes {
    public static int Move = 2130772008;
    public static int checkLabel = 2130772029;
    public static int content = 2130772030;
    public static int hold = R.anim.hold;
    public static int openEnter = R.anim.open_enter;
    public static int closeExit = R.anim.close_exit;
}
