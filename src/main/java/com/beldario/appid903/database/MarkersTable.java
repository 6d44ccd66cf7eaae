/*
 * Helper for the markers table in a file opened through DbContext at version 1. Its create
 * statement holds no app_id column and no rating or language fields. It is run only through
 * createTable, or through onCreate when the file is user_db.sqlite.
 */
package com.beldario.appid903.database;

import android.content.Context;

public class MarkersTable extends DbManager {

    /**
     * Column list for select, which returns each column value as a string under its own name in
     * the row map.
     */
    static final public String[] MAIN_COLUMNS = {"latitude", "longitude", "name", "server_id", "map_id", "ratingPlus", "lang", "icon_url"};

    public MarkersTable(Context context, String dbName) {
        super(new DbContext(context), dbName);
    }


    @Override
    public String getCreateTable() {
        return  "CREATE TABLE markers (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "icon_url , " +
                "name NOT NULL , " +
                "latitude FLOAT NOT NULL, " +
                "longitude FLOAT NOT NULL, " +
                "more_info_url, " +
                "description," +
                "favorite BOOL, " +
                "map_name TEXT, " +
                "map_id INTEGER, " +
                "recommended BOOL, " +
                "user_point BOOL, " +
                "server_id INTEGER, " +
                "country , " +
                "city , " +
                "address, " +
                "gallery, " +
                "gallery_author TEXT, " +
                "author TEXT, " +
                "updated BOOL" +
                ")";
    }

    @Override
    public String getTableName() {
        return "markers";
    }
}
