/*
 * Records analytics event names with a timestamp in the event table of the shared SDK database,
 * and reads them back. One instance per process holds the helper. add writes one row per call,
 * duplicates included.
 */
package com.velvonex.core.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

/**
 * Analytics events recorded on the device.
 */
public class AnalysisEventDao {

    private static AnalysisEventDao sInstance;

    private final DbHelper mHelper;

    private AnalysisEventDao(Context context) {
        mHelper = DbHelper.getInstance(context);
    }

    public static synchronized AnalysisEventDao getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AnalysisEventDao(context);
        }
        return sInstance;
    }

    public void add(String event) {
        ContentValues values = new ContentValues();
        values.put("event", event);
        // Wall-clock milliseconds, stored but not returned by findAll.
        values.put("time", System.currentTimeMillis());
        mHelper.getWritableDatabase().insert("event", null, values);
    }

    /** Recorded events, oldest first. */
    public List<String> findAll() {
        List<String> list = new ArrayList<>();
        // Ordering by the autoincrement id returns rows in insertion order, and try-with-resources
        // closes the cursor even if reading fails.
        try (Cursor cursor = mHelper.getReadableDatabase().query("event", new String[]{"event"},
                null, null, null, null, "id")) {
            while (cursor.moveToNext()) {
                list.add(cursor.getString(0));
            }
        }
        return list;
    }

}
