/*
 * Base for every table helper. The constructor opens one SQLite file through SQLiteOpenHelper and
 * keeps the writable handle in db, which the insert, delete, update, select, transaction and
 * version methods share. Each subclass supplies a table name and a create statement, and those
 * methods all target getTableName(). Tables in user_db.sqlite are created by onCreate, called
 * either by SQLiteOpenHelper on a fresh file or by isTableExists and createTableIfNotExists. After
 * closeDatabase, initDatabase must run first, because several methods use db with no null check.
 */
package com.beldario.appid903.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;
import android.util.SparseArray;

import com.beldario.appid903.helper.FlurryUtil;
import com.beldario.appid903.helper.Settings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public abstract class DbManager extends SQLiteOpenHelper {
    String LOG_TAG = "DbManager";
    /**
     * Open handle from getWritableDatabase; it is null only between closeDatabase and the next
     * initDatabase.
     */
    SQLiteDatabase db = null;
    String dbName = "";
    /**
     * Kept for copyDatabaseFromAsset, which needs the database path and the assets.
     */
    private Context context;

    /**
     * Version passed by the two-argument constructor used by the DbContext-based helpers.
     */
    static final int MY_DB_VER = 1;

    /**
     * Locks belong to each instance, so two helper objects on the same file never block each
     * other.
     */
    private final ReentrantReadWriteLock readWriteLock = new ReentrantReadWriteLock();
    private final Lock readLock = readWriteLock.readLock();
    private final Lock writeLock = readWriteLock.writeLock();

    public DbManager(Context context, String fileName, int dbVer) {
        super(context, fileName, null, dbVer);
        dbName = fileName;
        Log.d(LOG_TAG, "constructor called");

        this.context = context;
        // Opening here runs onCreate or onUpgrade right away, on the calling thread, before the
        // constructor returns.
        db = this.getWritableDatabase();
    }

    public DbManager(DbContext context, String fileName, int dbVer) {
        // An empty file name (no main database yet) opens an empty in-memory database.
        super(context, fileName.isEmpty() ? null : fileName, null, dbVer);
        dbName = fileName;
        Log.d(LOG_TAG, "constructor called");

        this.context = context;
        db = this.getWritableDatabase();
    }


    public DbManager(DbContext context, String fileName) {
        this(context, fileName, MY_DB_VER);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // SQLiteOpenHelper calls this only for a file with version 0. The first helper to open a
        // fresh user_db.sqlite therefore creates only its own table, and the others are created
        // later through isTableExists or createTableIfNotExists. For any other file nothing runs.
        if (dbName.equals("user_db.sqlite")) {
            db.execSQL(getCreateTable());
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVer, int newVer) {
        Log.d(LOG_TAG, "onUpgrade() called. Old version = " + oldVer + ", new version = " + newVer);
        if (dbName.equals("user_db.sqlite")) {
            // Versions 1 to 4 have no app_id in markers; an upgrade from any of them adds it.
            switch (oldVer) {
                // Example: an upgrade from 2 to 5 runs the ALTER once; an upgrade from 5 to 6 runs
                // nothing.
                case 1:
                case 2:
                case 3:
                case 4:
                    Log.d(LOG_TAG, "Alter table call");
                    db.execSQL("ALTER TABLE markers ADD COLUMN app_id TEXT");
                    break;
            }
        }

    }

    /**
     * Reopens the database after closeDatabase has set db to null; an open one is kept.
     */
    public void initDatabase() {
        if (db == null)
            db = this.getWritableDatabase();
    }

    /**
     * Setting db to null makes a second call a no-op and lets initDatabase open a fresh handle.
     */
    public void closeDatabase() {
        if (db != null) {
            Log.d(LOG_TAG, "Закрыли DB");
            db.close();
            db = null;
        }
    }

    abstract public String getTableName();

    abstract public String getCreateTable();

    /**
     * Only builds the statement; nothing in this class executes it.
     */
    public String getDropTable() {
        return "DROP TABLE IF EXISTS " + getTableName();
    }

    /**
     * Holds this instance's read lock for the call. It returns the new row id, or -1 on failure:
     * -1 comes from db.insert itself, from a caught exception, or from a null db, whose
     * NullPointerException lands in the generic catch.
     */
    public long insert(ContentValues cv, String nullColumnHack) {
        readLock.lock();
        try {
            return db.insert(getTableName(), nullColumnHack, cv);
        } catch (SQLiteException e) {
            Log.d(LOG_TAG, "SQLiteException= " + e);
            return -1;
        } catch (Exception e) {
            Log.d(LOG_TAG, "1 Exception= " + e);
            return -1;
        } finally {
            readLock.unlock();
        }
    }

    public long insert(ContentValues cv) {
        return insert(cv, null);
    }

    /**
     * Returns false only when db is null; errors from execSQL reach the caller.
     */
    public boolean createTable() {
        if (db == null) {
            Log.d(LOG_TAG, "DB IS NULL!!!!");
            return false;
        }
        db.execSQL(getCreateTable());
        return true;
    }

    /**
     * Looks the name up in sqlite_master. When the table is missing it calls onCreate and still
     * returns false, so a caller on user_db.sqlite sees false on the first call and true on the
     * next.
     */
    public boolean isTableExists() {
        if (db == null) {
            return false;
        }
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
        }

        onCreate(db);
        return false;
    }

    /**
     * Same lookup with no side effect; a null db or a null cursor gives false.
     */
    private boolean isTableExistsWithoutCreating(SQLiteDatabase db) {
        if (db == null) {
            return false;
        }
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return true;
            }
            cursor.close();
            return false;
        }
        return false;
    }

    public boolean isTableExistsWithoutCreating() {
        return isTableExistsWithoutCreating(db);
    }

    /**
     * The existence check of isTableExists without a null check on db and without a result.
     */
    public void createTableIfNotExists() {
        Cursor cursor = db.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = '" + getTableName() + "'", null);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                cursor.close();
                return;
            }
            cursor.close();
        }
        onCreate(db);
    }

    /**
     * Null where clause: deletes every row and returns how many were removed.
     */
    public int delete() {
        return this.delete(null, null);
    }

    public int delete(String whereClause, String[] whereArgs) {
        return db.delete(getTableName(), whereClause, whereArgs);
    }

    /**
     * Exceptions are only logged, and the affected-row count is dropped.
     */
    public void update(ContentValues cv, String whereClause, String[] whereArgs) {
        try {
            db.update(getTableName(), cv, whereClause, whereArgs);
        } catch (Exception e) {
            Log.d(LOG_TAG, "2 Exception= " + e);
        }
    }

    /**
     * The transaction wrappers do nothing when db is null, and inTransaction then reports false.
     */
    public void setTransactionSuccessful() {
        if (db != null) {
            db.setTransactionSuccessful();
        }
    }

    public void beginTransaction() {
        if (db != null) {
            db.beginTransaction();
        }
    }

    public void endTransaction() {
        if (db != null) {
            db.endTransaction();
        }
    }

    public boolean inTransaction() {
        if (db == null) {
            return false;
        }
        return db.inTransaction();
    }

    /**
     * Reads every matching row into a map from column name to its value as a string, keyed 0, 1, 2
     * in cursor order; for example, two matching rows give keys 0 and 1. No match gives an empty
     * array. SQLiteException and IllegalArgumentException are logged and passed to
     * FlurryUtil.onError, and the rows read before the error are returned. The columns argument
     * must be non-null, since its length drives the loop.
     */
    public SparseArray<HashMap<String, String>> select(String[] columns, String whereClause, String[] selectionArgs, String groupBy, String having, String orderBy, String limit) {
        SparseArray<HashMap<String, String>> result = new SparseArray<HashMap<String, String>>();
        try {
            Cursor cursor = db.query(getTableName(), columns, whereClause, selectionArgs, null, null, orderBy, limit);
            if (cursor != null) {
                if (cursor.moveToFirst()) {
                    int i = 0;
                    do {
                        HashMap<String, String> row = new HashMap<String, String>();
                        for (int c = 0; c < columns.length; c++) {
                            row.put(columns[c], cursor.getString(cursor.getColumnIndex(columns[c])));
                        }
                        result.put(i, row);
                        i++;
                    } while (cursor.moveToNext());
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            Log.e(LOG_TAG, e.getMessage());
            FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + whereClause, e);
        } catch (IllegalArgumentException e) {
            Log.e(LOG_TAG, "IllegalArgumentException select");
            FlurryUtil.onError(LOG_TAG, "select (" + dbName + ", " + getTableName() + ", " + whereClause, e);
        }

        return result;
    }

    /**
     * The caller owns the returned cursor and must close it.
     */
    public Cursor selectCursor(String[] columns) {
        return selectCursor(columns, null);
    }

    public Cursor selectCursor(String[] columns, String orderBy) {
        return db.query(getTableName(), columns, null, null, null, null, orderBy, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String whereClause, String[] selectionArgs) {
        return select(columns, whereClause, selectionArgs, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String whereClause, String[] selectionArgs, String orderBy) {
        return select(columns, whereClause, selectionArgs, null, null, orderBy, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns) {
        return select(columns, null, null, null, null, null, null);
    }

    public SparseArray<HashMap<String, String>> select(String[] columns, String orderBy) {
        return select(columns, null, null, null, null, orderBy, null);
    }

    /**
     * Reads and writes the SQLite user_version of the open file.
     */
    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    /**
     * Copies the asset main.sqlite into the directory that holds user_db.sqlite, under the name
     * returned by Settings.getDbFileNameIfDbNotExisting. An IOException is only logged.
     */
    public void copyDatabaseFromAsset() {
        try {
            String outputFileName = context.getDatabasePath("user_db.sqlite").getParent();
            String dbFile = new Settings().getDbFileNameIfDbNotExisting(context);
            InputStream mInput = context.getAssets().open("main.sqlite");
            outputFileName = outputFileName + "/" + dbFile;
            Log.d(LOG_TAG, "outputFileName= " + outputFileName);
            OutputStream mOutput = new FileOutputStream(outputFileName);
            byte[] buffer = new byte[1024];
            int length;
            // Reads in 1024-byte chunks and stops when read returns 0 or -1.
            while ((length = mInput.read(buffer)) > 0) {
                mOutput.write(buffer, 0, length);
            }
            mOutput.flush();
            mOutput.close();
            mInput.close();
        } catch (IOException e) {
            Log.d(LOG_TAG, "IOException");
        }
    }
}
