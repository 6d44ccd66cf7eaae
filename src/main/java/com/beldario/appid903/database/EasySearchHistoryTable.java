/*
 * Helper for the easy_search_history table in user_db.sqlite, opened at Settings.USER_DB_VERSION.
 * Every column except _id is required text, so an insert missing any of them fails and returns -1.
 */
package com.beldario.appid903.database;

import android.content.Context;

import com.beldario.appid903.helper.Settings;

public class EasySearchHistoryTable extends DbManager {

    /**
     * All table columns in create order, for passing to select so each row comes back complete.
     */
    public final String[] ALL_COLUMNS = {"_id", "name", "address", "server_id", "latitude", "longitude", "map_id"};

    public EasySearchHistoryTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

    @Override
    public String getCreateTable() {
        return  "CREATE TABLE easy_search_history (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "name TEXT NOT NULL , " +
                "address TEXT NOT NULL, " +
                "server_id TEXT NOT NULL, " +
                "latitude TEXT NOT NULL, " +
                "longitude TEXT NOT NULL, " +
                "map_id TEXT NOT NULL)";
    }

    @Override
    public String getTableName() {
        return "easy_search_history";
    }
}
