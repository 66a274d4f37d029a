// A small stand-in for ActiveAndroid, written for this project (the library is not served here).
package com.activeandroid;

/**
 * Base class of stored entities: the row id lives in the "id" INTEGER PRIMARY KEY AUTOINCREMENT column.
 */
public abstract class Model {
    Long id;

    public final Long getId() {
        return id;
    }

    /**
     * Inserts the row (and takes its new id) or, once it has an id, updates it.
     */
    public final void save() {
        TableInfo.of(getClass()).save(ActiveAndroid.getDatabase(getClass()), this);
    }
}
