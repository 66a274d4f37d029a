// A small stand-in for ActiveAndroid, written for this project (the library is not served here).
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

/**
 * UPDATE a model's table: set("col=?", value) then where("id=?", id); values are bound to "?".
 */
public final class Update {
    private final Class<? extends Model> type;
    private String set;
    private Object[] setArgs = new Object[0];
    private String where;
    private Object[] whereArgs = new Object[0];

    public Update(Class<? extends Model> type) {
        this.type = type;
    }

    public Update set(String clause, Object... args) {
        this.set = clause;
        this.setArgs = args;
        return this;
    }

    public Update where(String clause, Object... args) {
        this.where = clause;
        this.whereArgs = args;
        return this;
    }

    public void execute() {
        String sql = "UPDATE " + TableInfo.of(type).getName() + " SET " + set
                + (where == null ? "" : " WHERE " + where);
        Object[] args = new Object[setArgs.length + whereArgs.length];
        System.arraycopy(setArgs, 0, args, 0, setArgs.length);
        System.arraycopy(whereArgs, 0, args, setArgs.length, whereArgs.length);
        TableInfo.execute(ActiveAndroid.getDatabase(type), sql, args);
    }
}
