/*
 * Gives DbManager the table name map_list_first and an empty create statement, for a
 * DbContext-opened file at version 1.
 */
package com.beldario.appid903.database;

import android.content.Context;

public class MapListFirst extends DbManager {

    public MapListFirst(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getCreateTable() {
        return  "";
    }

    @Override
    public String getTableName() {
        return "map_list_first";
    }
}
