/*
 * Helper for the easy_search table in user_db.sqlite, opened at Settings.USER_DB_VERSION. It has
 * the same required text columns as easy_search_history plus a required is_history flag.
 */
package com.beldario.appid903.database;

import android.content.Context;

import com.beldario.appid903.helper.Settings;

public class EasySearchTable extends DbManager {

    /**
     * All table columns in create order; any insert must also supply is_history, or the NOT NULL
     * constraint rejects the row.
     */
    public final String[] ALL_COLUMNS = {"_id", "name", "address", "server_id", "latitude", "longitude", "map_id", "is_history"};

    public EasySearchTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

    @Override
    public String getCreateTable() {
        return  "CREATE TABLE easy_search (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "name TEXT NOT NULL , " +
                "address TEXT NOT NULL, " +
                "server_id TEXT NOT NULL, " +
                "latitude TEXT NOT NULL, " +
                "longitude TEXT NOT NULL, " +
                "map_id TEXT NOT NULL, " +
                "is_history BOOL NOT NULL)";
    }

    @Override
    public String getTableName() {
        return "easy_search";
    }
}
