/*
 * Saves a user-created point as one row in the local user table and returns the server id stored
 * with it, making up a random one when none is given.
 */
package com.beldario.appid903.activities;

import android.content.ContentValues;

import com.beldario.appid903.database.DbManager;
import com.beldario.appid903.database.UserTable;

import java.util.Random;

public abstract class UserPointActivity extends DownloadActivity {

    // сохранение в БД точки пользователя и возврат ее серверного айди
    public String saveUserPoint(String serverId, String name, String address, String lat, String lon) {
        DbManager tcDBHelper = new UserTable(this);
        tcDBHelper.createTableIfNotExists();
        ContentValues categoryValues = new ContentValues();
        // в БД серверный айди всегда не пустой
        if (serverId == null || serverId.equals("")) {
            Random serverIdRandom = new Random();
            serverId = String.valueOf(serverIdRandom.nextInt());
            categoryValues.put("server_id", serverId);
        } else {
            categoryValues.put("server_id", serverId);
        }
        // A null or empty name uses the address when it is not null, else "", so the name column
        // is never null.
        if (name == null || name.equals("")) {
            if (address != null) {
                categoryValues.put("name", address);
            } else {
                categoryValues.put("name", "");
            }
        } else {
            categoryValues.put("name", name);
        }
        categoryValues.put("country", "");
        categoryValues.put("city", "");
        if (address != null) {
            categoryValues.put("address", address);
        } else {
            categoryValues.put("address", "");
        }
        categoryValues.put("icon_url", "");
        if (lat != null) {
            categoryValues.put("latitude", lat);
        } else {
            categoryValues.put("latitude", "");
        }
        if (lon != null) {
            categoryValues.put("longitude", lon);
        } else {
            categoryValues.put("longitude", "");
        }
        categoryValues.put("more_info_url", "");
        categoryValues.put("favorite", 0);
        categoryValues.put("user_point", 1);
        categoryValues.put("description", "");
        tcDBHelper.insert(categoryValues);
        tcDBHelper.closeDatabase();
        return serverId;
    }
}
