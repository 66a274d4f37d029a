package com.jalriro.common.util;

import com.activeandroid.Model;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;

import java.util.List;

/**
 * Runs the entities' ActiveAndroid queries.
 */
public final class DbUtil {
    private DbUtil() {
    }

    public static void execute(Delete delete) {
        delete.execute();
    }

    public static void executeUpdate(Update update) {
        update.execute();
    }

    public static <T extends Model> List<T> fetchList(Select select) {
        return select.execute();
    }

    /**
     * The first matching row, or null.
     */
    public static <T extends Model> T fetchFirst(Select select) {
        return select.executeSingle();
    }

    /**
     * Inserts a new model (it gets its id) or updates a stored one.
     */
    public static void save(Model model) {
        // Saving the same model again updates its row instead of adding a new one.
        model.save();
    }
}
