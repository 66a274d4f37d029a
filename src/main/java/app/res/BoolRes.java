/*
 * Two fixed integer resource ids, public and non-final, not taken from R.
 */
package app.res;

public final class BoolRes {
    public static int client_is_gms = 2131099682;
    public static int gcm_enabled = 2131100430;
}
