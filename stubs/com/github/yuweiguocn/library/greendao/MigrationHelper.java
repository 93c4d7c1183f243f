// Stand-in for the GreenDaoUpgradeHelper library's MigrationHelper (not served by any registry):
// keeps the rows of each DAO's table across a schema change by copying the columns that the old
// and the new table share (a new NOT NULL column without default gets 0 or "").
package com.github.yuweiguocn.library.greendao;

import android.database.Cursor;

import org.greenrobot.greendao.AbstractDao;
import org.greenrobot.greendao.database.Database;
import org.greenrobot.greendao.internal.DaoConfig;

import java.util.ArrayList;
import java.util.List;

public final class MigrationHelper {

    private static final String TEMP_SUFFIX = "_MIGRATION_TEMP";

    public interface ReCreateAllTableListener {
        void onCreateAllTables(Database db, boolean ifNotExists);

        void onDropAllTables(Database db, boolean ifExists);
    }

    private MigrationHelper() {
    }

    /**
     * Copies each existing table aside, lets the listener drop and recreate all tables, then moves
     * the shared columns of the saved rows back; columns new to the schema take their defaults.
     */
    @SafeVarargs
    public static void migrate(Database db, ReCreateAllTableListener listener,
                               Class<? extends AbstractDao<?, ?>>... daoClasses) {
        List<DaoConfig> saved = new ArrayList<>();
        for (Class<? extends AbstractDao<?, ?>> daoClass : daoClasses) {
            DaoConfig config = new DaoConfig(db, daoClass);
            if (columns(db, config.tablename).isEmpty()) {
                continue;
            }
            db.execSQL("DROP TABLE IF EXISTS " + quote(config.tablename + TEMP_SUFFIX));
            db.execSQL("CREATE TABLE " + quote(config.tablename + TEMP_SUFFIX)
                    + " AS SELECT * FROM " + quote(config.tablename));
            saved.add(config);
        }
        listener.onDropAllTables(db, true);
        listener.onCreateAllTables(db, false);
        for (DaoConfig config : saved) {
            String temp = config.tablename + TEMP_SUFFIX;
            List<String> oldColumns = columns(db, temp);
            StringBuilder target = new StringBuilder();
            StringBuilder source = new StringBuilder();
            try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(config.tablename) + ")", null)) {
                while (cursor.moveToNext()) {
                    String column = cursor.getString(cursor.getColumnIndexOrThrow("name"));
                    String value;
                    if (oldColumns.contains(column)) {
                        value = quote(column);
                    } else if (cursor.getInt(cursor.getColumnIndexOrThrow("notnull")) == 1
                            && cursor.isNull(cursor.getColumnIndexOrThrow("dflt_value"))) {
                        // A new NOT NULL column without default: old rows get 0 (or "" for text).
                        value = cursor.getString(cursor.getColumnIndexOrThrow("type")).contains("TEXT") ? "''" : "0";
                    } else {
                        continue;
                    }
                    if (target.length() > 0) {
                        target.append(',');
                        source.append(',');
                    }
                    target.append(quote(column));
                    source.append(value);
                }
            }
            if (target.length() > 0) {
                db.execSQL("INSERT INTO " + quote(config.tablename) + " (" + target + ") SELECT "
                        + source + " FROM " + quote(temp));
            }
            db.execSQL("DROP TABLE " + quote(temp));
        }
    }

    private static List<String> columns(Database db, String table) {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = db.rawQuery("PRAGMA table_info(" + quote(table) + ")", null)) {
            while (cursor.moveToNext()) {
                names.add(cursor.getString(cursor.getColumnIndexOrThrow("name")));
            }
        }
        return names;
    }

    private static String quote(String name) {
        return '"' + name.replace("\"", "\"\"") + '"';
    }
}
