/*
 * Opens the app's SQLite database through the platform helper, which creates it on first open or
 * migrates it to DB_VERSION; all table work is passed to LoginUserTable.
 */
package jp.co.soltalix.esm.remix.database;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import jp.co.soltalix.esm.remix.database.loginuser.LoginUserTable;

public class EsmDatabaseHelper extends SQLiteOpenHelper {

    private static final String DB_NAME = "esmRemixCloudDB";
    /**
     * Raising this makes existing installs run onUpgrade, so LoginUserTable.onUpgrade needs a
     * block for the new number.
     */
    private static final int DB_VERSION = 8;

    public EsmDatabaseHelper(Context context) {
        super(context, DB_NAME, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        LoginUserTable.onCreate(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        LoginUserTable.onUpgrade(db, oldVersion, newVersion);
    }
}
