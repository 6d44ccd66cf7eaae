/*
 * Helper whose getTableName is author, in a DbContext-opened file at version 1. Its create
 * statement holds an autoincrement id plus four untyped columns.
 */
package com.beldario.appid903.database;

import android.content.Context;

public class MarkersLicense extends DbManager {

    public MarkersLicense(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }

    @Override
    public String getCreateTable() {
        return  "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "authorId, " +
                "author, " +
                "authorUrl, " +
                "license" +
                ")";
    }

    @Override
    public String getTableName() {
        return "author";
    }
}
