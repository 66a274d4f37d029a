// A small stand-in for ActiveAndroid, written for this project (the library is not served here).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stores a model field in the column {@link #name()}; {@link #index()} adds an index on it.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Column {
    /**
     * Required here; in ActiveAndroid it defaults to empty, meaning the field's name.
     */
    String name();

    boolean index() default false;
}
