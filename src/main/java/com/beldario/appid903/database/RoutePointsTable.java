/*
 * Helper for route_points in user_db.sqlite, opened at Settings.USER_DB_VERSION. Each row is a
 * point of the markers shape plus contact, opening-hours, description and rating fields, linked to
 * a route by route_id and placed by my_order. Only name, latitude and longitude are NOT NULL, so
 * most fields may be absent on insert.
 */
package com.beldario.appid903.database;

import android.content.Context;

import com.beldario.appid903.helper.Settings;

public class RoutePointsTable extends DbManager {

    /**
     * Every column of the create statement, in order, including id; pass it to select to read
     * whole rows.
     */
    static final public String[] allUserColumns = {
            "id", "icon_url", "name", "latitude", "longitude",
            "more_info_url", "description", "favorite", "map_name", "map_id", "recommended",
            "user_point", "server_id", "country", "city", "address", "gallery", "gallery_author", "author", "updated",
            "tel_ext", "website", "email", "opening_hours", "descriptionUrl", "descriptionAuthor", "ratingPlus", "ratingMinus", "route_id", "my_order", "distance"
    };

    public RoutePointsTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

    @Override
    public String getCreateTable() {
        // Created only through onCreate on user_db.sqlite, so this table exists only after this
        // helper opens a fresh file or calls isTableExists or createTableIfNotExists.
        return  "CREATE TABLE route_points (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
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
                "ratingPlus INTEGER," +
                "ratingMinus INTEGER, " +
                "route_id INTEGER, " +
                "my_order INTEGER, " +
                "distance TEXT" +
                ")";
    }

    @Override
    public String getTableName() {
        return "route_points";
    }
}
