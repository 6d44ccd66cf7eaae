/*
 * Gives DbManager the table name hotels and a null create statement, for a file opened through
 * DbContext at version 1.
 */
package com.beldario.appid903.database;

import android.content.Context;

public class HotelsTable extends DbManager {

    public HotelsTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getCreateTable() {
        return null;
    }

    @Override
    public String getTableName() {
        return "hotels";
    }
}
