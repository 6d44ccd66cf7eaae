/*
 * Wraps a Context so that opening a database goes straight to SQLiteDatabase.openDatabase, with
 * the name used as a full path and NO_LOCALIZED_COLLATORS as the only flag. The table helpers that
 * take a database file name are built on it.
 */
package com.beldario.appid903.database;

import android.content.Context;
import android.content.ContextWrapper;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

public class DbContext extends ContextWrapper {
    private static final String TAG = "DbContext";

    public DbContext(Context base) {
        super(base);
        Log.d(TAG, "Constructor called");
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
        // Drops the error handler and delegates, so both overloads open the file the same way.
        return openOrCreateDatabase(name, mode, factory);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        Log.d(TAG, "openOrCreateDatabase");
        // Opens the given path directly, ignoring the requested mode and factory
        return SQLiteDatabase.openDatabase(name, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS);
    }
}
