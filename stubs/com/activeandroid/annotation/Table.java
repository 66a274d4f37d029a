// A small stand-in for ActiveAndroid, written for this project (the library is not served here).
package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Names the SQLite table a {@link com.activeandroid.Model} subclass is stored in.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Table {
    /**
     * No id() here: the id column is always "id", which ActiveAndroid lets id() rename.
     */
    String name();
}
