/*
 * Wraps a SQLite file named mrk.db in the app's files directory, which holds two tables: usage,
 * keyed by date and network, and app_data, keyed by package, date and network. Each DatabaseHelper
 * call is forwarded to the inner Database, which opens the file in its constructor, so close must
 * be called when done. A table is created lazily: when get or insert fails with a "no such table"
 * error that names it, the table is created. The failing call still returns an empty list or -1,
 * so only the next call sees the table. update and delete only log their errors and return -1.
 */
package com.cyrovik.dev.ye.internetspeedcounter;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.io.File;
import java.util.ArrayList;

public class DatabaseHelper {
    /**
     * Table and column names shared by the CREATE statements, the query builder and the callers'
     * ContentValues and where clauses.
     */
    public static final String DB_NAME = "mrk.db",
            TABLE_USAGE = "usage",
            TABLE_APP_USAGE = "app_data",

    ID = "_id",
            DATE = "date",
            NETWORK_NAME = "network_name",
            DOWN = "down",
            UP = "up",

    UID = "uid",
            PACKAGE = "package";
    private Database database;

    public DatabaseHelper(Context context, int flag) {
        database = new Database(context, flag);
    }

    public ArrayList<Modal> get(String table, String selection, String[] selectionArgs, String limit, String order, String groupBy) {
        return database.get(table, selection, selectionArgs, limit, order, groupBy);
    }

    public long insert(String table, ContentValues contentValues) {
        return database.insert(table, contentValues);
    }

    public int update(String table, ContentValues contentValues, String where, String[] whereArgs) {
        return database.update(table, contentValues, where, whereArgs);
    }

    public int delete(String table, String where, String[] whereArgs) {
        return database.delete(table, where, whereArgs);
    }

    public void close() {
        database.close();
    }

    private class Database {
        private SQLiteDatabase database;

        private Database(Context context, int flag) {
            File dbFile = new File(context.getFilesDir(), DB_NAME);
            // The caller's flag is combined with CREATE_IF_NECESSARY, so the first open creates an
            // empty file and the tables come later through the lazy path.
            database = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, flag | SQLiteDatabase.CREATE_IF_NECESSARY);
        }

        private void createUsageTable() {
            database.execSQL("CREATE TABLE " + TABLE_USAGE + "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    DATE + " TEXT NOT NULL," +
                    NETWORK_NAME + " TEXT NOT NULL," +
                    DOWN + " DOUBLE DEFAULT 0," +
                    UP + " DOUBLE DEFAULT 0)");

            // Allows at most one row per date and network; inserting a duplicate pair throws
            // inside insertOrThrow, and insert then returns -1.
            database.execSQL("CREATE UNIQUE INDEX idx ON " + TABLE_USAGE + " (" + DATE + "," + NETWORK_NAME + ")");
        }

        private void createAppUsageTable() {
            database.execSQL("CREATE TABLE " + TABLE_APP_USAGE + "(" +
                    ID + " INTEGER PRIMARY KEY AUTOINCREMENT," +
                    UID + " INTEGER NOT NULL," +
                    PACKAGE + " TEXT NOT NULL," +
                    DATE + " TEXT NOT NULL," +
                    NETWORK_NAME + " TEXT NOT NULL," +
                    DOWN + " DOUBLE DEFAULT 0," +
                    UP + " DOUBLE DEFAULT 0)");

            // Allows at most one row per package, date and network, so per-app totals for a day
            // are stored in a single row.
            database.execSQL("CREATE UNIQUE INDEX idx_apps ON " + TABLE_APP_USAGE + " (" + PACKAGE + "," + DATE + "," + NETWORK_NAME + ")");
        }

        private ArrayList<Modal> get(String table, String selection, String[] selectionArgs,
                                     String limit, String order, String groupBy) {
            ArrayList<Modal> rows = new ArrayList<>();
            try {
                // Builds the query by plain concatenation, and only the ? placeholders in
                // selection are bound from selectionArgs. For example, get("app_data", null, null,
                // null, null, "package") yields SELECT *,SUM(down) AS sum_down, SUM(up) AS sum_up
                // FROM app_data GROUP BY package, with the empty clauses left as spaces.
                Cursor cursor = database.rawQuery("SELECT *"
                        + (groupBy != null ? ",SUM(" + DOWN + ") AS sum_" + DOWN + ", SUM(" + UP + ") AS sum_" + UP : "")
                        + " FROM " + table + " "
                        + (selection != null ? "WHERE " + selection : "") + " "
                        + (order != null ? "ORDER BY " + order : "") + " "
                        + (groupBy != null ? "GROUP BY " + groupBy : "") + " "
                        + (limit != null ? "LIMIT " + limit : "")
                        , selectionArgs);
                while (cursor.moveToNext()) {
                    Modal modal = new Modal();
                    // These five columns exist in both tables, so they are read without a presence
                    // check.
                    modal.setId(cursor.getInt(cursor.getColumnIndex(ID)));
                    modal.setDate(cursor.getString(cursor.getColumnIndex(DATE)));
                    modal.setNetworkName(cursor.getString(cursor.getColumnIndex(NETWORK_NAME)));
                    modal.setDown(cursor.getDouble(cursor.getColumnIndex(DOWN)));
                    modal.setUp(cursor.getDouble(cursor.getColumnIndex(UP)));
                    try {
                        // Only app_data has package and uid; for the usage table the lookup
                        // throws, and these fields keep their defaults.
                        modal.setPackageName(cursor.getString(cursor.getColumnIndexOrThrow(PACKAGE)));
                        modal.setUid(cursor.getInt(cursor.getColumnIndexOrThrow(UID)));
                    } catch (IllegalArgumentException ignored) {
                    }
                    try {
                        // The sum columns exist only when groupBy was given; otherwise the lookup
                        // throws and the sums are left unset.
                        modal.setSumDown(cursor.getDouble(cursor.getColumnIndexOrThrow("sum_" + DOWN)));
                        modal.setSumUp(cursor.getDouble(cursor.getColumnIndexOrThrow("sum_" + UP)));
                    } catch (IllegalArgumentException ignored) {
                    }
                    rows.add(modal);
                }
                cursor.close();
            } catch (Exception exception) {
                // The error text is matched against each table name to decide which table to
                // create. The rows gathered so far, usually none, are returned.
                if (exception.getMessage().contains("no such table") && exception.getMessage().contains(TABLE_USAGE)) {
                    createUsageTable();
                }
                if (exception.getMessage().contains("no such table") && exception.getMessage().contains(TABLE_APP_USAGE)) {
                    createAppUsageTable();
                }
                exception.printStackTrace();
            }
            return rows;
        }

        private long insert(String table, ContentValues contentValues) {
            try {
                // insertOrThrow is used instead of insert so that a missing table arrives as an
                // exception, which is what triggers the lazy creation below.
                return database.insertOrThrow(table, null, contentValues);
            } catch (Exception exception) {
                if (exception.getMessage().contains("no such table") && exception.getMessage().contains(TABLE_USAGE)) {
                    createUsageTable();
                }
                if (exception.getMessage().contains("no such table") && exception.getMessage().contains(TABLE_APP_USAGE)) {
                    createAppUsageTable();
                }
                exception.printStackTrace();
            }
            return -1;
        }

        private int update(String table, ContentValues contentValues, String where, String[] whereArgs) {
            try {
                return database.update(table, contentValues, where, whereArgs);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return -1;
        }

        private int delete(String table, String where, String[] whereArgs) {
            try {
                return database.delete(table, where, whereArgs);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return -1;
        }

        private void close() {
            database.close();
        }
    }
}
