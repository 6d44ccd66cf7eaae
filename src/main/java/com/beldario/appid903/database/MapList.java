/*
 * Helper for map_list in a file opened through DbContext at version 1. Unless that file is
 * user_db.sqlite, onCreate ignores the statement, so only createTable runs it.
 */
package com.beldario.appid903.database;

import android.content.Context;

public class MapList extends DbManager {

    public MapList(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getCreateTable() {
        return  "CREATE TABLE map_list (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +

                "map_id INTEGER , " +
                "map_name TEXT, " +
                "map_icon TEXT)";
    }

    @Override
    public String getTableName() {
        return "map_list";
    }
}
