package app.list4;

import java.util.List;

public final class FourItemList {

    /**
     * Packs exactly four values, in argument order, into an unmodifiable
     * list.
     */
    public static List of(Object first, Object second, Object third, Object fourth) {
        return List.of(first, second, third, fourth);
    }
}
