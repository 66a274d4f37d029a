/*
 * Runs a callback only for present values: non-null, and for strings also non-empty.
 */
package com.jalriro.common.util;

import java.util.function.Consumer;

import org.apache.commons.lang3.StringUtils;

public class ObjectUtil {

    public static <E> void ifPresent(E value, Consumer<E> callback) {
        if (value instanceof String) {
            // Only length counts: "" is skipped, " " is passed on.
            if (StringUtils.isNotEmpty((String) value)) {
                callback.accept(value);
            }
        } else {
            if (value != null) {
                callback.accept(value);
            }
        }
    }
}
