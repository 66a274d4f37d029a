package androidx.core.provider;

import java.util.List;

/**
 * Builds an unmodifiable list of one item.
 */
public final class b_2 {
    public static <T> List<T> a(T item) {
        return List.of(item);
    }
}
