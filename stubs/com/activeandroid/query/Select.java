// A small stand-in for ActiveAndroid, written for this project (the library is not served here).
package com.activeandroid.query;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Model;
import com.activeandroid.TableInfo;

import java.util.List;

/**
 * SELECT * FROM a model's table, with optional where (values bound to "?"), order and limit.
 */
public final class Select {
    private Class<? extends Model> type;
    private String where;
    private Object[] args = new Object[0];
    private String orderBy;
    private Integer limit;

    public Select from(Class<? extends Model> type) {
        this.type = type;
        return this;
    }

    public Select where(String clause, Object... args) {
        this.where = clause;
        this.args = args;
        return this;
    }

    public Select orderBy(String orderBy) {
        this.orderBy = orderBy;
        return this;
    }

    public Select limit(int limit) {
        this.limit = limit;
        return this;
    }

    public <T extends Model> List<T> execute() {
        TableInfo table = TableInfo.of(type);
        StringBuilder sql = new StringBuilder("SELECT * FROM ").append(table.getName());
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (orderBy != null) {
            sql.append(" ORDER BY ").append(orderBy);
        }
        if (limit != null) {
            sql.append(" LIMIT ").append((int) limit);
        }
        return table.query(ActiveAndroid.getDatabase(type), sql.toString(), args);
    }

    /**
     * The first row, or null when none matches.
     */
    public <T extends Model> T executeSingle() {
        List<T> list = limit(1).execute();
        return list.isEmpty() ? null : list.get(0);
    }
}
