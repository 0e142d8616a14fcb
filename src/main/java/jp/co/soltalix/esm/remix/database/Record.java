/*
 * Static readers that fetch one column of the cursor's current row by name, so callers need not
 * track column positions; a boolean column counts as true only when its text is exactly "true".
 */
package jp.co.soltalix.esm.remix.database;

import android.database.Cursor;

public abstract class Record {

    public static Long getLongValue(Cursor cursor, String columnName) {
        return cursor.getLong(cursor.getColumnIndex(columnName));
    }

    public static String getStringValue(Cursor cursor, String columnName) {
        return cursor.getString(cursor.getColumnIndex(columnName));
    }

    public static boolean getBooleanValue(Cursor cursor, String columnName) {
        String value = cursor.getString(cursor.getColumnIndex(columnName));
        return value.equals("true");
    }
}
