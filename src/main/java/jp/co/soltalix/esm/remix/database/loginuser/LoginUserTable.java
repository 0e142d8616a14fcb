/*
 * Defines the login-user table's name, columns and CREATE statement, migrates older schemas step
 * by step, and offers static writes. Each write opens its own helper and writable database and
 * closes both in finally; exceptions are not caught and reach the caller. The SELECTED column
 * marks the current user: changeSelected clears it on every row through clearSelected, then sets
 * it with a timestamp on one row. insertOrUpdate asks LoginUserRec.getSelectedRecord whether a
 * selected row exists, to choose between inserting a row and updating the selected ones.
 */
package jp.co.soltalix.esm.remix.database.loginuser;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.text.SimpleDateFormat;
import java.util.Date;

import jp.co.soltalix.esm.remix.database.EsmDatabaseHelper;
import jp.co.soltalix.esm.remix.database.Table;

/**
 * ログインユーザテーブルを表します。
 */
public class LoginUserTable extends Table {

    /** テーブル名 */
    public static final String TABLE_NAME = "LOGIN_USER";
    /** カラム名 ID */
    public static final String COL_ID = "ID";
    /** カラム名 パスワード */
    public static final String COL_PASSWORD = "PASSWORD";
    /** カラム名 URL */
    public static final String COL_URL = "URL";
    /** カラム名 REQ_URL */
    public static final String COL_REQ_URL = "REQ_URL";
    /** カラム名 パスフレーズ */
    public static final String COL_PASSPHRASE = "PASSPHRASE";
    /** カラム名 ログイン状態 */
    public static final String COL_LOGIN_STAT = "LOGIN_STAT";
    /** カラム名 バージョン情報 */
    public static final String COL_VERSION = "VERSION";
    /** カラム名 最終ログイン日時 */
    public static final String COL_LAST_LOGIN_DATE = "LAST_LOGIN_DATE";
    /** カラム名 MobileID情報利用可否フラグ */
    public static final String COL_USE_MOBILEID_INFO = "USE_MOBILEID_INFO";
    /** カラム名 MobileID */
    public static final String COL_MOBILEID = "MOBILEID";
    /** カラム名 認証鍵 */
    public static final String COL_AUTH_KEY = "AUTH_KEY";
    /** カラム名 レコード識別ID */
    public static final String COL_ROW_ID = "ROW_ID";
    /** カラム名 表示名 */
    public static final String COL_DISP_NAME = "DISP_NAME";
    /** カラム名 選択済みフラグ */
    public static final String COL_SELECTED = "SELECTED";
    /** カラム名 選択日時 */
    public static final String COL_SELECTED_DATE = "SELECTED_DATE";
    /** カラム名 SAML利用可否フラグ */
    public static final String COL_USE_SAML = "USE_SAML";
    /** カラム名 パスワード再設定機能利用可否フラグ */
    public static final String COL_PASSWORD_RESET_ENABLE = "PASSWORD_RESET_ENABLE";

    /** 表示名 */
    public static final String DUMMY_DISP_NAME = "''";

    /** データベースのすべてのカラム */
    public static final String[] ALL_COLUMNS = new String[]{
        COL_ROW_ID,
        COL_ID,
        COL_PASSWORD,
        COL_URL,
        COL_PASSPHRASE,
        COL_LOGIN_STAT,
        COL_VERSION,
        COL_LAST_LOGIN_DATE,
        COL_USE_MOBILEID_INFO,
        COL_MOBILEID,
        COL_AUTH_KEY,
        COL_DISP_NAME,
        COL_SELECTED,
        COL_SELECTED_DATE,
        COL_USE_SAML,
        COL_PASSWORD_RESET_ENABLE,
        COL_REQ_URL
    };

    /** テーブル初期作成処理
     * @param db SQLite DB
     */
    public static void onCreate(SQLiteDatabase db) {
        // Runs only for a fresh database, so the statement must already describe the newest
        // schema; existing installs get new columns only through onUpgrade.
        db.execSQL(getCreateTableSql());
    }

    /**
     * ログインユーザテーブル作成SQLを取得します。
     * @return ログインユーザテーブル作成SQL
     */
    private static String getCreateTableSql() {
        // Shared by onCreate and the version 6 rebuild, so editing it also changes what that
        // migration creates. A column added here also needs an ALTER block in onUpgrade for
        // installs at version 6 or later, and an ALL_COLUMNS entry so the LoginUserRec finders can
        // read it by name. The order of ALL_COLUMNS need not match this order, because reads go by
        // column name.
        return "CREATE" + " "
         + "TABLE" + " "
         + TABLE_NAME + "("
         + COL_ROW_ID + " INTEGER PRIMARY KEY AUTOINCREMENT ,"
         + COL_ID + " " + "VARCHAR(100)" + ","
         + COL_PASSWORD + " " + "VARCHAR(32)" + ","
         + COL_URL + " " + "VARCHAR(1000)" + ","
         + COL_REQ_URL + " " + "VARCHAR(1000)" + ","
         + COL_PASSPHRASE + " " + "VARCHAR(100)" + ","
         + COL_LOGIN_STAT + " " + "CHAR(1)" + ","
         + COL_VERSION + " " + "VARCHAR(8)" + ","
         + COL_LAST_LOGIN_DATE + " " + "VARCHAR(14)" + ","
         + COL_USE_MOBILEID_INFO + " " + "INTEGER" + ","
         + COL_MOBILEID + " " + "VARCHAR(100)" + ","
         + COL_AUTH_KEY + " " + "VARCHAR(100)" + ","
         + COL_DISP_NAME + " " + "VARCHAR(100)" + ","
         + COL_SELECTED + " " + "INTEGER" + ","
         + COL_SELECTED_DATE + " " + "VARCHAR(14)" + ","
         + COL_USE_SAML + " " + "INTEGER" + ","
         + COL_PASSWORD_RESET_ENABLE + " " + "INTEGER" + ")";
    }

    /** バージョンアップ時処理
     * @param db SQLite DB
     * @param oldVersion 旧ver
     * @param newVersion 新ver
     */
    public static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // DB_VERSION2へのバージョンアップ時は、カラム2つを追加する。
        if (oldVersion == 1 && newVersion >= 2) {
            // Each block tests a range rather than one version. A single call from an older
            // version therefore runs every later block, in order, up to the version 6 rebuild.
            // That rebuild creates the newest table, so the blocks after it run only from 6 on.
            db.execSQL("ALTER TABLE"     + " "
             + TABLE_NAME    + " "
             + "ADD COLUMN" + " "
             + COL_VERSION       + " "
             + "VARCHAR(8);"  + " ");

            // Each execSQL call takes a single statement, so each added column gets its own ALTER.
            db.execSQL("ALTER TABLE"     + " "
             + TABLE_NAME    + " "
             + "ADD COLUMN" + " "
             + COL_LAST_LOGIN_DATE       + " "
             + "VARCHAR(14);");
        }

        // DB_VERSION3へのバージョンアップ時は、カラム2つを追加する。
        if (oldVersion <= 2 && newVersion >= 3) {
            // Reached from version 1 or 2; for example, an upgrade from 2 to 8 starts here.
            db.execSQL("ALTER TABLE"     + " "
             + TABLE_NAME    + " "
             + "ADD COLUMN" + " "
             + COL_USE_MOBILEID_INFO     + " "
             + "INTEGER;" + " ");

            db.execSQL("ALTER TABLE"     + " "
             + TABLE_NAME    + " "
             + "ADD COLUMN" + " "
             + COL_MOBILEID       + " "
             + "VARCHAR(100);");
        }

        // DB_VERSION5へのバージョンアップ時は、カラム1つを追加する。
        if (oldVersion <= 4 && newVersion >= 5) {
            // Reached from versions 1 through 4; a database at version 3 or 4 skips the earlier
            // blocks and starts here.
            db.execSQL("ALTER TABLE"     + " "
             + TABLE_NAME    + " "
             + "ADD COLUMN" + " "
             + COL_AUTH_KEY      + " "
             + "VARCHAR(100);");
        }

        // DB_VERSION6へのバージョンアップ時は、全体的な再作成
        if (oldVersion <= 5 && newVersion >= 6) {

            // The rename, create, copy and drop order matters: the old table must leave the name
            // before the new definition can be created under it, and its rows must be copied
            // before the drop. The copy omits ROW_ID, so AUTOINCREMENT assigns fresh keys.
            // DUMMY_DISP_NAME is inserted as a literal SQL value for every row. Every row is
            // marked SELECTED = 1 and gets LAST_LOGIN_DATE as its SELECTED_DATE. USE_SAML,
            // PASSWORD_RESET_ENABLE and REQ_URL are left NULL.
            String tempTableName = "TEMP";

            // 名前を変更
            db.execSQL("ALTER TABLE"     + " "
                    + TABLE_NAME    + " "
                    + "RENAME TO "
                    + tempTableName    + ";");

            // 新しい定義でテーブルを作成
            db.execSQL(getCreateTableSql());

            // 旧テーブルからデータを移行
            db.execSQL("INSERT INTO"     + " "
                    + TABLE_NAME    + " "
                    + "(" + COL_ID + ", " + COL_PASSWORD + ", " + COL_URL + ", " + COL_PASSPHRASE + ", " + COL_LOGIN_STAT + ", " + COL_VERSION + ", " + COL_LAST_LOGIN_DATE + ", " + COL_USE_MOBILEID_INFO + ", " + COL_MOBILEID + ", " + COL_AUTH_KEY + ", " + COL_DISP_NAME + ", " + COL_SELECTED + ", " + COL_SELECTED_DATE + ")"
                    + "SELECT"    + " "
                    + COL_ID + ", " + COL_PASSWORD + ", " + COL_URL + ", " + COL_PASSPHRASE + ", " + COL_LOGIN_STAT + ", " + COL_VERSION + ", " + COL_LAST_LOGIN_DATE + ", " + COL_USE_MOBILEID_INFO + ", " + COL_MOBILEID + ", " + COL_AUTH_KEY + ", " + DUMMY_DISP_NAME + ", 1, " + COL_LAST_LOGIN_DATE + " FROM " + tempTableName + " ;");

            // 旧テーブル削除
            db.execSQL("DROP TABLE" + " " + tempTableName + ";");

        }

        // DB_VERSION7へのバージョンアップ時は、カラム1つを追加する。
        if (oldVersion == 6 && newVersion >= 7) {
            // From 6 to 8 this block and the next one both run; from 7 only the next runs, since a
            // version 7 table already has this column.
            db.execSQL("ALTER TABLE"     + " "
             + TABLE_NAME    + " "
             + "ADD COLUMN" + " "
             + COL_PASSWORD_RESET_ENABLE      + " "
             + "INTEGER;" + " ");
        }

        // DB_VERSION8へのバージョンアップ時は、カラム1つを追加する。
        if (oldVersion >= 6 && oldVersion <= 7 && newVersion >= 8) {
            // Existing rows receive REQ_URL as NULL; from versions 1 to 5 the rebuild already
            // created this column, hence the lower bound of 6.
            db.execSQL("ALTER TABLE" + " "
                    + TABLE_NAME + " "
                    + "ADD COLUMN" + " "
                    + COL_REQ_URL + " "
                    + "VARCHAR(1000);" + " ");
        }
    }

    /**
     * 選択済みのユーザを保存または更新します。<br>
     * すでにレコードがある場合は、更新されます。
     * @param context コンテクスト
     * @param values コンテンツ値
     */
    public static void insertOrUpdate(Context context, ContentValues values) {
        // This writable handle stays open while getSelectedRecord opens and closes a second helper
        // of its own for the check.
        EsmDatabaseHelper helper = new EsmDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // getSelectedRecord returns null both when no row is selected and when its read
            // throws, so either case leads to an insert, and the new row counts as selected only
            // if values carries SELECTED = 1. Otherwise the update applies values to every row
            // whose SELECTED is 1.
            if (LoginUserRec.getSelectedRecord(context) == null) {
                // 選択済みデータがない場合、新規追加
                db.insert(TABLE_NAME, "0", values);
            } else {
                // 選択済みデータがある場合、更新
                db.update(TABLE_NAME, values, COL_SELECTED + " = 1", null);
            }
        } finally {
            // リソースを開放
            if (db != null) {
                // Closed in finally so the handle is released even when insert or update throws;
                // the exception still propagates.
                db.close();
            }
            helper.close();
        }
    }

    /**
     * 選択項目を変更します。
     * @param context コンテクスト
     * @param rowId 選択項目
     */
    public static void changeSelected(Context context, long rowId) {
        EsmDatabaseHelper helper = new EsmDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        // The clear and the set are separate writes on separate connections, not one transaction,
        // so if the update fails or rowId matches no row, no row is left selected.
        try {
            // すべてのレコードの選択フラグをクリア
            LoginUserTable.clearSelected(context);

            // Only SELECTED and SELECTED_DATE are written; every other column of the row keeps its
            // value.
            ContentValues values = new ContentValues();
            values.put(COL_SELECTED, 1);

            // 選択日を追加
            SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmmss");
            // The pattern gives a fixed 14-digit string in the device's default time zone, which
            // fits VARCHAR(14) and keeps text order equal to time order for getAllRecord's
            // descending sort.
            values.put(COL_SELECTED_DATE, sdf.format(new Date()));
            // ROW_ID is the key, so at most one row becomes selected.
            db.update(TABLE_NAME,
                    values,
                    COL_ROW_ID + " = ? ",
                    new String[]{String.valueOf(rowId)});

        } finally {
            // リソースを開放
            if (db != null) {
                db.close();
            }
            helper.close();
        }
    }

    /**
     * 選択済みフラグをすべて外します。<br>
     * 選択済みフラグはすべて0にセットされます。
     * @param context コンテクスト
     */
    public static void clearSelected(Context context) {
        // Also called by changeSelected before it marks a single row.
        EsmDatabaseHelper helper = new EsmDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();

        try {
            ContentValues values = new ContentValues();
            values.put(COL_SELECTED, 0);
            // A null where clause updates every row; on an empty table nothing changes and no
            // error is raised.
            db.update(TABLE_NAME,
                    values,
                    null,
                    null);

        } finally {
            // リソースを開放
            if (db != null) {
                db.close();
            }
            helper.close();
        }
    }

    /**
     * ユーザを保存します。
     * @param context コンテクスト
     * @param values コンテンツ値
     */
    public static void insert(Context context, ContentValues values) {
        EsmDatabaseHelper helper = new EsmDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // Adds a row without looking for an existing selected row; ROW_ID is assigned by
            // AUTOINCREMENT when values omits it. The "0" argument is the nullColumnHack, which
            // SQLiteDatabase uses only when values is empty.
            db.insert(TABLE_NAME, "0", values);
        } finally {
           // リソースを開放
           if (db != null) {
               db.close();
           }
           helper.close();
        }
    }

    /**
     * ユーザを更新します。
     * @param context コンテクスト
     * @param values コンテンツ値
     * @param rowId レコードID
     */
    public static void update(Context context, ContentValues values, long rowId) {
        EsmDatabaseHelper helper = new EsmDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // Changes only the columns present in values, on the row whose ROW_ID matches; an
            // unknown rowId updates nothing and raises no error.
            db.update(TABLE_NAME, values, COL_ROW_ID + "= ? ", new String[]{String.valueOf(rowId)});
        } finally {
           // リソースを開放
           if (db != null) {
               db.close();
           }
           helper.close();
        }
    }

    /**
     * ユーザを削除します。
     * @param context コンテクスト
     * @param rowId レコードID
     */
    public static void delete(Context context, long rowId) {
        EsmDatabaseHelper helper = new EsmDatabaseHelper(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        try {
            // Removes the row by key, and AUTOINCREMENT never hands that ROW_ID out again;
            // deleting the selected user leaves no row selected until changeSelected runs.
            db.delete(TABLE_NAME, COL_ROW_ID + "= ? ", new String[]{String.valueOf(rowId)});
        } finally {
           // リソースを開放
           if (db != null) {
               db.close();
           }
           helper.close();
        }
    }

}
