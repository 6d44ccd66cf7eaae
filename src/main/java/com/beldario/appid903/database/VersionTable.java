/*
 * Gives DbManager the table name version and a null create statement, for a DbContext-opened file
 * at version 1.
 */
package com.beldario.appid903.database;

import android.content.Context;

public class VersionTable extends DbManager {

    public VersionTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getCreateTable() {
        return null;
    }

    @Override
    public String getTableName() {
        return "version";
    }


}
