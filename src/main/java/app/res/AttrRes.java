package app.res;

/**
 * Holds attribute resource ids as plain ints, read by name from the rest of the app.
 */
public final class AttrRes {
    public static int Move = 2130772008;
    public static int checkLabel = 2130772029;
    public static int content = 2130772030;
}
