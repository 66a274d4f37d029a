// A small stand-in for ActiveAndroid, written for this project (the library is not served here).
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

/**
 * DELETE FROM a model's table, all rows or those matching the where clause (values bound to "?").
 */
public final class Delete {
    private Class<? extends Model> type;
    private String where;
    private Object[] args = new Object[0];

    public Delete from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public Delete where(String clause, Object... args) {
        this.where = clause;
        this.args = args;
        return this;
    }

    public void execute() {
        String sql = "DELETE FROM " + TableInfo.of(type).getName() + (where == null ? "" : " WHERE " + where);
        TableInfo.execute(ActiveAndroid.getDatabase(type), sql, args);
    }
}
