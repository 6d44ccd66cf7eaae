/*
 * Helper for the markers table in user_db.sqlite, opened at Settings.USER_DB_VERSION. The created
 * table already has app_id, so on a fresh file the base upgrade has nothing to add. Only name,
 * latitude and longitude are NOT NULL.
 */
package com.beldario.appid903.database;

import android.content.Context;

import com.beldario.appid903.helper.Settings;

/**
 * Point table in user_db.sqlite. It writes to markers, the same name the base onUpgrade alters
 * from versions 1 to 4.
 */
public class UserTable extends DbManager {

    /**
     * Column list for select in create order; app_id is not in it, so select results never include
     * that column.
     */
    static final public String[] allUserColumns = {
            "id", "icon_url", "name", "latitude", "longitude",
            "more_info_url", "description", "favorite", "map_name", "map_id", "recommended",
            "user_point", "server_id", "country", "city", "address", "gallery", "gallery_author", "author", "updated",
            "tel_ext", "website", "email", "opening_hours", "descriptionUrl", "descriptionAuthor"
    };

    public UserTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

    @Override
    public String getCreateTable() {
        // Runs only through onCreate on user_db.sqlite. Once this helper has created markers, a
        // later isTableExists from another helper on markers returns true without creating
        // anything.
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
                "updated BOOL, " +
                "tel_ext TEXT, " +
                "website, " +
                "email, " +
                "opening_hours, " +
                "descriptionUrl TEXT, " +
                "descriptionAuthor INTEGER, " +
                "app_id TEXT)";
    }

    @Override
    public String getTableName() {
        return "markers";
    }
}
