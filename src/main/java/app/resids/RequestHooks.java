/*
 * Holds integer ids as public static fields, each named after its own value. The fields are not
 * final, so callers read them at run time rather than having them inlined, and they cannot be used
 * as switch labels.
 */
package app.resids;

public final class RequestHooks {
    /**
     * Values ascend with gaps, so a number that is skipped here has no field.
     */
    public static int string2131886630 = 2131886630;
    public static int string2131886631 = 2131886631;
    public static int string2131886632 = 2131886632;
    public static int string2131886633 = 2131886633;
    public static int string2131886634 = 2131886634;
    public static int string2131886635 = 2131886635;
    public static int string2131886637 = 2131886637;
    public static int string2131886638 = 2131886638;
    public static int string2131886639 = 2131886639;
    public static int string2131886640 = 2131886640;
    public static int string2131886641 = 2131886641;
    public static int string2131886642 = 2131886642;
    public static int string2131886647 = 2131886647;
    public static int string2131886650 = 2131886650;
    public static int string2131886651 = 2131886651;
    public static int string2131886652 = 2131886652;
    public static int string2131886653 = 2131886653;
    public static int string2131886654 = 2131886654;
    public static int string2131886656 = 2131886656;
    public static int string2131886657 = 2131886657;
    public static int string2131886658 = 2131886658;
    public static int string2131886659 = 2131886659;
    public static int string2131886660 = 2131886660;
}
