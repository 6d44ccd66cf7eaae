/*
 * Helper for the FTS4 full-text table markers_virtual, built with the unicode61 tokenizer, in a
 * file opened through DbContext. IF NOT EXISTS makes repeated createTable calls harmless.
 */
package com.beldario.appid903.database;

import android.content.Context;

public class MarkersVirtualTable extends DbManager {

    public MarkersVirtualTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }


    @Override
    public String getCreateTable() {
        return "CREATE VIRTUAL TABLE IF NOT EXISTS markers_virtual USING fts4 (" +
                "name NOT NULL, " +
                "latitude FLOAT NOT NULL, " +
                "longitude FLOAT NOT NULL, " +
                "server_id INTEGER, " +
                "tokenize=unicode61" +
                ")";
    }

    /**
     * Copies every row of markers in the same file. Nothing clears markers_virtual first, so a
     * second call adds each row again.
     */
    public void insertDataToVirtualTable() {

        db.execSQL("INSERT INTO markers_virtual (name, latitude, longitude, server_id) SELECT name, latitude, longitude, server_id FROM markers");
    }

    @Override
    public String getTableName() {
        return "markers_virtual";
    }
}
