/*
 * Opens the SDK's SQLite file at schema version 1 through one shared helper, so both DAOs use the
 * same database. onCreate builds both tables the first time the file is opened.
 */
package com.velvonex.core.db;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The SDK's database: stored accounts and recorded analytics events.
 */
class DbHelper extends SQLiteOpenHelper {

    private static DbHelper sInstance;

    private DbHelper(Context context) {
        super(context, "velvonex_sdk.db", null, 1);
    }

    static synchronized DbHelper getInstance(Context context) {
        if (sInstance == null) {
            // Keeping the application context means a passed Activity is never held by the static
            // instance.
            sInstance = new DbHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // account is the primary key, so saving the same account again replaces its row.
        db.execSQL("CREATE TABLE user (account TEXT PRIMARY KEY, password TEXT, token TEXT, time INTEGER)");
        db.execSQL("CREATE TABLE event (id INTEGER PRIMARY KEY AUTOINCREMENT, event TEXT, time INTEGER)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }
}
