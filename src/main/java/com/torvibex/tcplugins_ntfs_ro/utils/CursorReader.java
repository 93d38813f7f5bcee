/*
 * Reads typed values from the cursor's current row by column name, so the caller must position the
 * cursor first.
 */
package com.torvibex.tcplugins_ntfs_ro.utils;

import android.database.Cursor;

/**
 * Cursor wrapper that uses column name for reading data.
 */
public class CursorReader {

    private final Cursor cursor;

    public CursorReader(Cursor cursor) {
        this.cursor = cursor;
    }

    public int getIntColumn(String columnName) {
        // A missing column throws IllegalArgumentException, unlike the OrDefault and String
        // readers.
        return cursor.getInt(cursor.getColumnIndexOrThrow(columnName));
    }

    public int getIntColumnOrDefault(String columnName, int defaultValue) {
        int index = cursor.getColumnIndex(columnName);
        return index != -1 ? cursor.getInt(index) : defaultValue;
    }

    public long getLongColumn(String columnName) {
        return cursor.getLong(cursor.getColumnIndexOrThrow(columnName));
    }

    public String getStringColumn(String columnName) {
        int index = cursor.getColumnIndex(columnName);
        // Returns null both when the column is missing and when the stored value is null.
        return index == -1 ? null : cursor.getString(index);
    }
}
