/*
 * Holds the color id that AboutDialog passes to WindowUtils.applyTheme.
 */
package app.resids;

public final class MiscIds {
    public static int statusBarColor = 2131100430;
}
