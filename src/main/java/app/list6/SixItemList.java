package app.list6;

import java.util.List;

public final class SixItemList {

    /**
     * Packs exactly six values, in argument order, into an unmodifiable
     * list.
     */
    public static List of(Object first, Object second, Object third, Object fourth, Object fifth, Object sixth) {
        return List.of(first, second, third, fourth, fifth, sixth);
    }
}
