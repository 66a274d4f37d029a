// A small stand-in for ActiveAndroid, written for this project (the library is not served here).
package com.activeandroid;

import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteProgram;
import android.database.sqlite.SQLiteStatement;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The table of a model class as read from its annotations, and the SQL that stores and reads its rows.
 * Values always go to SQLite as bound parameters.
 */
public final class TableInfo {
    private static final Map<Class<?>, TableInfo> cache = new ConcurrentHashMap<>();

    private final Class<? extends Model> type;
    private final String name;
    private final List<Field> fields = new ArrayList<>();
    private final List<String> columns = new ArrayList<>();

    private TableInfo(Class<? extends Model> type) {
        Table table = type.getAnnotation(Table.class);
        if (table == null) {
            throw new IllegalArgumentException(type.getName() + " has no @Table");
        }
        this.type = type;
        this.name = table.name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                Column column = field.getAnnotation(Column.class);
                if (column != null) {
                    field.setAccessible(true);
                    fields.add(field);
                    columns.add(column.name());
                }
            }
        }
    }

    public static TableInfo of(Class<? extends Model> type) {
        return cache.computeIfAbsent(type, t -> new TableInfo(type));
    }

    public String getName() {
        return name;
    }

    void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name)
                .append(" (id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (int i = 0; i < fields.size(); i++) {
            sql.append(", ").append(columns.get(i)).append(' ').append(sqlType(fields.get(i).getType()));
        }
        db.execSQL(sql.append(')').toString());
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getAnnotation(Column.class).index()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS index_" + name + "_" + columns.get(i)
                        + " ON " + name + " (" + columns.get(i) + ")");
            }
        }
    }

    /**
     * Any other field type throws here, Model references, Date and char among them. The
     * ActiveAndroid library stores a Model reference as its INTEGER id and converts Date and
     * Calendar through its built-in type serializers.
     */
    private static String sqlType(Class<?> t) {
        if (t == long.class || t == Long.class || t == int.class || t == Integer.class || t == short.class
                || t == Short.class || t == byte.class || t == Byte.class || t == boolean.class
                || t == Boolean.class) {
            return "INTEGER";
        }
        if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
            return "REAL";
        }
        if (t == String.class || t.isEnum()) {
            return "TEXT";
        }
        if (t == byte[].class) {
            return "BLOB";
        }
        throw new IllegalArgumentException("Unsupported column type " + t.getName());
    }

    void save(SQLiteDatabase db, Model model) {
        Object[] args = new Object[fields.size() + (model.id == null ? 0 : 1)];
        StringBuilder sql = new StringBuilder();
        try {
            for (int i = 0; i < fields.size(); i++) {
                args[i] = fields.get(i).get(model);
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
        if (model.id == null) {
            sql.append("INSERT INTO ").append(name).append(" (").append(String.join(", ", columns))
                    .append(") VALUES (");
            for (int i = 0; i < fields.size(); i++) {
                sql.append(i == 0 ? "?" : ", ?");
            }
            try (SQLiteStatement statement = db.compileStatement(sql.append(')').toString())) {
                bind(statement, args);
                model.id = statement.executeInsert();
            }
        } else {
            sql.append("UPDATE ").append(name).append(" SET ").append(String.join("=?, ", columns))
                    .append("=? WHERE id=?");
            args[fields.size()] = model.id;
            execute(db, sql.toString(), args);
        }
    }

    /**
     * Runs a statement that returns no rows; gives the number of rows changed.
     */
    public static int execute(SQLiteDatabase db, String sql, Object[] args) {
        try (SQLiteStatement statement = db.compileStatement(sql)) {
            bind(statement, args);
            return statement.executeUpdateDelete();
        }
    }

    /**
     * Runs a SELECT on this table and reads each row into a new model object.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> query(SQLiteDatabase db, String sql, Object[] args) {
        List<T> list = new ArrayList<>();
        try (Cursor cursor = db.rawQueryWithFactory((d, driver, table, query) -> {
            bind(query, args);
            return new SQLiteCursor(driver, table, query);
        }, sql, null, null)) {
            Constructor<? extends Model> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            while (cursor.moveToNext()) {
                Model model = constructor.newInstance();
                model.id = cursor.getLong(cursor.getColumnIndexOrThrow("id"));
                for (int i = 0; i < fields.size(); i++) {
                    read(cursor, cursor.getColumnIndexOrThrow(columns.get(i)), fields.get(i), model);
                }
                list.add((T) model);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
        return list;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void read(Cursor cursor, int index, Field field, Model model) throws IllegalAccessException {
        Class<?> t = field.getType();
        if (cursor.isNull(index)) {
            if (!t.isPrimitive()) {
                field.set(model, null);
            }
        } else if (t == long.class || t == Long.class) {
            field.set(model, cursor.getLong(index));
        } else if (t == int.class || t == Integer.class) {
            field.set(model, cursor.getInt(index));
        } else if (t == short.class || t == Short.class) {
            field.set(model, cursor.getShort(index));
        } else if (t == byte.class || t == Byte.class) {
            field.set(model, (byte) cursor.getInt(index));
        } else if (t == boolean.class || t == Boolean.class) {
            field.set(model, cursor.getLong(index) != 0);
        } else if (t == double.class || t == Double.class) {
            field.set(model, cursor.getDouble(index));
        } else if (t == float.class || t == Float.class) {
            field.set(model, cursor.getFloat(index));
        } else if (t == byte[].class) {
            field.set(model, cursor.getBlob(index));
        } else if (t.isEnum()) {
            field.set(model, Enum.valueOf((Class<Enum>) t, cursor.getString(index)));
        } else {
            field.set(model, cursor.getString(index));
        }
    }

    private static void bind(SQLiteProgram program, Object[] args) {
        for (int i = 0; i < args.length; i++) {
            Object value = args[i];
            if (value == null) {
                program.bindNull(i + 1);
            } else if (value instanceof Boolean) {
                program.bindLong(i + 1, (Boolean) value ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                program.bindDouble(i + 1, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                program.bindLong(i + 1, ((Number) value).longValue());
            } else if (value instanceof byte[]) {
                program.bindBlob(i + 1, (byte[]) value);
            } else if (value instanceof Enum) {
                program.bindString(i + 1, ((Enum<?>) value).name());
            } else {
                program.bindString(i + 1, value.toString());
            }
        }
    }
}
