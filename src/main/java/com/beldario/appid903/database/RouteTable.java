/*
 * Helper for the route table in user_db.sqlite. Its rows hold a name, a type and an app_id, all
 * required, and it replaces the base upgrade with its own.
 */
package com.beldario.appid903.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.beldario.appid903.helper.Settings;

public class RouteTable extends DbManager {

    public RouteTable(Context context) {
        super(context, "user_db.sqlite", Settings.USER_DB_VERSION);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVer + ", new version = " + newVer);
        // Any rise in version adds app_id to route, with default 0, instead of the base ALTER on
        // markers. Example: opening at 5 over 4 alters route, and markers is left alone when this
        // helper does the upgrade.
        if (newVer > oldVer) {
            db.execSQL("ALTER TABLE route ADD COLUMN app_id INTEGER DEFAULT 0");
        }
    }

    @Override
    public String getCreateTable() {
        return  "CREATE TABLE route (id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL  UNIQUE , " +
                "name TEXT NOT NULL , " +
                "type TEXT NOT NULL, " +
                "app_id INTEGER NOT NULL)";
    }

    @Override
    public String getTableName() {
        return "route";
    }
}
