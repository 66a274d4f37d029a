// A small stand-in for ActiveAndroid, written for this project (the library is not served here).
package com.activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.HashSet;
import java.util.Set;

/**
 * Holds the app's one SQLite database. Tables are created from the model annotations the first
 * time a model class is used.
 */
public final class ActiveAndroid {
    /**
     * Fixed here; ActiveAndroid reads the name from the AA_DB_NAME manifest entry.
     */
    private static final String DATABASE_NAME = "activeandroid.db";

    private static Context context;
    private static SQLiteOpenHelper helper;
    private static final Set<Class<?>> createdTables = new HashSet<>();

    private ActiveAndroid() {
    }

    /**
     * Opens the database of the application; calling it again for the same application does
     * nothing, for another one it reopens.
     */
    public static synchronized void initialize(Context ctx) {
        Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
        if (app == context) {
            return;
        }
        if (helper != null) {
            helper.close();
        }
        createdTables.clear();
        context = app;
        helper = new SQLiteOpenHelper(app, DATABASE_NAME, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
    }

    /**
     * Returns the database, with the table of the given model class created.
     */
    public static synchronized SQLiteDatabase getDatabase(Class<? extends Model> type) {
        if (helper == null) {
            throw new IllegalStateException("ActiveAndroid.initialize(Context) was not called");
        }
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!createdTables.contains(type)) {
            TableInfo.of(type).createTable(db);
            createdTables.add(type);
        }
        return db;
    }
}
