package androidx.core.provider;

import java.util.List;

/**
 * Builds an unmodifiable list of the array's items, in order.
 */
public final class c {
    public static <T> List<T> a(T[] items) {
        return List.of(items);
    }
}
