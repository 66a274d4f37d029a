/*
 * Holds the integer layout ids passed to setContentView and to list item rows. The fields are not
 * final, so they are read at run time rather than inlined as compile-time constants.
 */
package app.resids;

public final class LayoutIds {
    public static int aboutLayout = 2131558430;
    public static int ordersLayout = 2131558431;
    public static int orderItemLayout = 2131558432;
    public static int socialLayout = 2131558436;
    public static int socialItemLayout = 2131558437;
    public static int layout2131558438 = 2131558438;
    public static int layout2131558439 = 2131558439;
    public static int orderDetailLayout = 2131558440;
    public static int layout2131558441 = 2131558441;
    public static int layout2131558442 = 2131558442;
    public static int layout2131558443 = 2131558443;
    public static int layout2131558444 = 2131558444;
    public static int layout2131558445 = 2131558445;
    public static int layout2131558446 = 2131558446;
    public static int layout2131558447 = 2131558447;
}
