/*
 * Stores accounts that logged in, each with its password, token and last save time, and answers
 * lookups by account. save replaces the whole row of an account, so a later save with null fields
 * erases the earlier values. saveCur uses the same table under a reserved key.
 */
package com.velvonex.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.velvonex.core.common.bean.UserInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Accounts that logged in on this device. The row "cur" holds the current account's name in its
 * password column, so findPassword("cur") gives the current account.
 */
public class UserDao {

    private static final String CUR = "cur";

    private static UserDao sInstance;

    private final DbHelper mHelper;

    private UserDao(Context context) {
        mHelper = DbHelper.getInstance(context);
    }

    public static synchronized UserDao getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new UserDao(context);
        }
        return sInstance;
    }

    /**
     * Example: save("a", "p", "t") and then save("a", "p", null) leaves row a with a null token
     * and a newer time.
     */
    public void save(String account, String password, String token) {
        ContentValues values = new ContentValues();
        values.put("account", account);
        values.put("password", password);
        values.put("token", token);
        values.put("time", System.currentTimeMillis());
        // CONFLICT_REPLACE deletes the old row of the same account and then inserts the new one.
        mHelper.getWritableDatabase().insertWithOnConflict("user", null, values, SQLiteDatabase.CONFLICT_REPLACE);
    }

    public void saveCur(String account) {
        // The current account's name goes into the password column of the reserved row, and that
        // row's token is null.
        save(CUR, account, null);
    }

    public String findPassword(String account) {
        return find("password", account);
    }

    public String findToken(String account) {
        return find("token", account);
    }

    private String find(String column, String account) {
        try (Cursor cursor = mHelper.getReadableDatabase().query("user", new String[]{column},
                "account = ?", new String[]{String.valueOf(account)}, null, null, null)) {
            // Gives the first match, or null when the account is unknown; a column stored as null
            // also comes back as null.
            return cursor.moveToFirst() ? cursor.getString(0) : null;
        }
    }

    /** Stored accounts, the last one logged in first. */
    public List<UserInfo> findAllByTimeOrder() {
        List<UserInfo> list = new ArrayList<>();
        try (Cursor cursor = mHelper.getReadableDatabase().query("user", new String[]{"account", "password", "token"},
                "account != ?", new String[]{CUR}, null, null, "time DESC")) {
            while (cursor.moveToNext()) {
                UserInfo userInfo = new UserInfo();
                userInfo.setUserAccount(cursor.getString(0));
                userInfo.setPassword(cursor.getString(1));
                userInfo.setAutoToken(cursor.getString(2));
                list.add(userInfo);
            }
        }
        return list;
    }

}
