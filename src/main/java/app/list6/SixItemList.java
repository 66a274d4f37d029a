package app.list6;

import androidx.core.provider.c;

import java.util.List;

public final class SixItemList {

    /**
     * Packs exactly six values, in argument order, into one array and hands it to c.a for the
     * list.
     */
    public static List of(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        return c.a(new Object[]{first, second, third, fourth, fifth, sixth});
    }
}
