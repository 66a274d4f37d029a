package app.list4;

import androidx.core.provider.c;

import java.util.List;

public final class FourItemList {

    /**
     * Packs exactly four values, in argument order, into one array and hands it to c.a for the
     * list.
     */
    public static List of(Object first, Object second, Object third, Object fourth) {
        return c.a(new Object[]{first, second, third, fourth});
    }
}
