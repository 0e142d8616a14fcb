/*
 * Holds one row of the login-user table and loads such rows through three static finders. Each
 * finder opens its own helper and readable database, queries LoginUserTable.ALL_COLUMNS, and
 * copies each column into a record through the Record readers. Cursor, database and helper are
 * closed in finally, so callers hold no open handles. Integer flag columns become booleans by
 * comparing with 1, while the MobileID flag stays an int. An exception during the read makes a
 * finder return null instead of a partial record.
 */
package jp.co.soltalix.esm.remix.database.loginuser;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.List;

import jp.co.soltalix.esm.remix.database.EsmDatabaseHelper;
import jp.co.soltalix.esm.remix.database.Record;

/**
 * ログインユーザ情報レコード
 */
public class LoginUserRec extends Record {

    /** ID */
    private String id;
    /** パスワード */
    private String password;
    /** URL */
    private String url;
    /** REQUEST URL */
    private String reqUrl;
    /** パスフレーズ */
    private String passphrase;
    /** ログイン状態 */
    private String loginStat;
    /** バージョン情報 */
    private String version;
    /** 最終ログイン日時 */
    private String lastLoginDate;
    /** MobileID情報利用可否フラグ */
    private int useMobileidInfo = 0;
    /** MobileID */
    private String mobileid;
    /** 認証鍵 */
    private String authKey;
    /** レコード識別ID */
    private long rowId;
    /** 表示名 */
    private String dispName;
    /** 選択済みフラグ */
    private boolean selected;
    /** 選択日時 */
    private String selectedDate;

    /** SAML情報利用可否フラグ */
    private boolean useSaml;
    /** パスワード再設定機能利用可否フラグ */
    private boolean passwordReset;

    /**
     * 選択済みの条件に一致するレコードを取得します。
     * @param context コンテクスト
     * @return 取得結果。条件に一致しない場合はnull
     */
    public static LoginUserRec getSelectedRecord(Context context) {
        EsmDatabaseHelper helper = new EsmDatabaseHelper(context);
        // Opening the database first runs the helper's onCreate or onUpgrade when the schema is
        // absent or older than DB_VERSION; this call sits outside the try, so a failure here
        // propagates instead of giving null.
        SQLiteDatabase db = helper.getReadableDatabase();
        // One object is reused for every row read, so if several rows are marked selected the
        // fields end up holding the last row the cursor returns.
        LoginUserRec result =  new LoginUserRec();
        Cursor c = null;
        try {
            // The bound argument "1" is text, but SELECTED has INTEGER affinity, so SQLite
            // converts it and rows holding the integer 1 match.
            c = db.query(LoginUserTable.TABLE_NAME,
                    LoginUserTable.ALL_COLUMNS, LoginUserTable.COL_SELECTED + " = ? ", new String[]{"1"}, null, null, null, null);
            // The result of moveToFirst is not checked: with no matching row the cursor stays
            // before the first row, the first column read throws, and the catch returns null,
            // which is how "no selected user" reaches callers such as
            // LoginUserTable.insertOrUpdate.
            c.moveToFirst();
            do {
                // 取得
                result.setRowId(getLongValue(c, LoginUserTable.COL_ROW_ID));
                result.setId(getStringValue(c, LoginUserTable.COL_ID));
                result.setPassword(getStringValue(c, LoginUserTable.COL_PASSWORD));
                result.setUrl(getStringValue(c, LoginUserTable.COL_URL));
                result.setReqUrl(getStringValue(c, LoginUserTable.COL_REQ_URL));
                result.setPassphrase(getStringValue(c, LoginUserTable.COL_PASSPHRASE));
                result.setLoginStat(getStringValue(c, LoginUserTable.COL_LOGIN_STAT));
                result.setVersion(getStringValue(c, LoginUserTable.COL_VERSION));
                result.setLastLoginDate(getStringValue(c, LoginUserTable.COL_LAST_LOGIN_DATE));
                // The MobileID flag is read as a long and narrowed to int; the flags below become
                // booleans that are true only for exactly 1, so 0, 2 or -1 all give false.
                result.setUseMobileidInfo(getLongValue(c, LoginUserTable.COL_USE_MOBILEID_INFO).intValue());
                result.setMobileid(getStringValue(c, LoginUserTable.COL_MOBILEID));
                result.setAuthKey(getStringValue(c, LoginUserTable.COL_AUTH_KEY));
                result.setDispName(getStringValue(c, LoginUserTable.COL_DISP_NAME));
                result.setSelected(getLongValue(c, LoginUserTable.COL_SELECTED) == 1);
                result.setSelectedDate(getStringValue(c, LoginUserTable.COL_SELECTED_DATE));
                result.setUseSaml(getLongValue(c, LoginUserTable.COL_USE_SAML) == 1);
                result.setPasswordReset(getLongValue(c, LoginUserTable.COL_PASSWORD_RESET_ENABLE) == 1);
            } while (c.moveToNext());
        } catch (Exception e) {
            // 抑止的なエラーが発生
            return null;
        } finally {
            // リソースを開放
            if (c != null) {
                // Runs on both the normal path and the return-null path; c is still null only when
                // query itself threw.
                c.close();
            }
            if (db != null) {
                db.close();
            }
            helper.close();
        }
        // Reached only after at least one row was fully read, so the caller never receives the
        // blank object created above.
        return result;
    }

    /**
     * 引数の条件に一致するレコードを取得します。
     * @param context コンテクスト
     * @param rowId 行ID
     * @return 取得結果。条件に一致しない場合はnull
     */
    public static LoginUserRec getRecordByRowId(Context context, long rowId) {
        EsmDatabaseHelper helper = new EsmDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        LoginUserRec result =  new LoginUserRec();
        Cursor c = null;
        try {
            // ROW_ID is the autoincrement primary key, so at most one row matches and the loop
            // body runs once; the long is bound as its decimal text, e.g. 42 becomes "42".
            c = db.query(LoginUserTable.TABLE_NAME,
                    LoginUserTable.ALL_COLUMNS, LoginUserTable.COL_ROW_ID + " = ? ", new String[]{String.valueOf(rowId)}, null, null, null, null);
            // As in getSelectedRecord, an unknown rowId leaves the cursor unpositioned, the next
            // read throws, and the method returns null.
            c.moveToFirst();
            do {
                // 取得
                result.setRowId(getLongValue(c, LoginUserTable.COL_ROW_ID));
                result.setId(getStringValue(c, LoginUserTable.COL_ID));
                result.setPassword(getStringValue(c, LoginUserTable.COL_PASSWORD));
                result.setUrl(getStringValue(c, LoginUserTable.COL_URL));
                result.setReqUrl(getStringValue(c, LoginUserTable.COL_REQ_URL));
                result.setPassphrase(getStringValue(c, LoginUserTable.COL_PASSPHRASE));
                result.setLoginStat(getStringValue(c, LoginUserTable.COL_LOGIN_STAT));
                result.setVersion(getStringValue(c, LoginUserTable.COL_VERSION));
                result.setLastLoginDate(getStringValue(c, LoginUserTable.COL_LAST_LOGIN_DATE));
                result.setUseMobileidInfo(getLongValue(c, LoginUserTable.COL_USE_MOBILEID_INFO).intValue());
                result.setMobileid(getStringValue(c, LoginUserTable.COL_MOBILEID));
                result.setAuthKey(getStringValue(c, LoginUserTable.COL_AUTH_KEY));
                result.setDispName(getStringValue(c, LoginUserTable.COL_DISP_NAME));
                result.setSelected(getLongValue(c, LoginUserTable.COL_SELECTED) == 1);
                result.setSelectedDate(getStringValue(c, LoginUserTable.COL_SELECTED_DATE));
                result.setUseSaml(getLongValue(c, LoginUserTable.COL_USE_SAML) == 1);
                result.setPasswordReset(getLongValue(c, LoginUserTable.COL_PASSWORD_RESET_ENABLE) == 1);
            } while (c.moveToNext());
        } catch (Exception e) {
            // 抑止的なエラーが発生
            return null;
        } finally {
            // リソースを開放
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
            helper.close();
        }
        // Non-null only when the row existed and every column read succeeded.
        return result;
    }

    /**
     * すべてのレコードを取得します。
     * @param context コンテクスト
     * @return 取得結果。エラーが発生した場合はnull
     */
    public static LoginUserRec[] getAllRecord(Context context) {
        EsmDatabaseHelper helper = new EsmDatabaseHelper(context);
        SQLiteDatabase db = helper.getReadableDatabase();
        // Collects one fresh record per row, unlike the single-record finders, which fill one
        // shared object.
        List<LoginUserRec> list = new ArrayList<LoginUserRec>();
        Cursor c = null;
        try {
            // No WHERE clause; rows come back ordered by SELECTED_DATE descending.
            // LoginUserTable.changeSelected stores that date as a 14-digit yyyyMMddHHmmss string,
            // so text order equals time order and the most recently selected user comes first;
            // rows whose SELECTED_DATE is NULL sort last in SQLite's descending order.
            c = db.query(LoginUserTable.TABLE_NAME,
                    LoginUserTable.ALL_COLUMNS,
                    null,
                    null,
                    null,
                    null,
                    LoginUserTable.COL_SELECTED_DATE + " desc",
                    null);

            // Here moveToFirst is checked, so an empty table yields an empty array, and null is
            // kept for read errors only.
            if (c.moveToFirst()) {
                do {
                    // A new object on each pass so the list entries share no state.
                    LoginUserRec result =  new LoginUserRec();
                    // 取得
                    result.setRowId(getLongValue(c, LoginUserTable.COL_ROW_ID));
                    result.setId(getStringValue(c, LoginUserTable.COL_ID));
                    result.setPassword(getStringValue(c, LoginUserTable.COL_PASSWORD));
                    result.setUrl(getStringValue(c, LoginUserTable.COL_URL));
                    result.setReqUrl(getStringValue(c, LoginUserTable.COL_REQ_URL));
                    result.setPassphrase(getStringValue(c, LoginUserTable.COL_PASSPHRASE));
                    result.setLoginStat(getStringValue(c, LoginUserTable.COL_LOGIN_STAT));
                    result.setVersion(getStringValue(c, LoginUserTable.COL_VERSION));
                    result.setLastLoginDate(getStringValue(c, LoginUserTable.COL_LAST_LOGIN_DATE));
                    result.setUseMobileidInfo(getLongValue(c, LoginUserTable.COL_USE_MOBILEID_INFO).intValue());
                    result.setMobileid(getStringValue(c, LoginUserTable.COL_MOBILEID));
                    result.setAuthKey(getStringValue(c, LoginUserTable.COL_AUTH_KEY));
                    result.setDispName(getStringValue(c, LoginUserTable.COL_DISP_NAME));
                    result.setSelected(getLongValue(c, LoginUserTable.COL_SELECTED) == 1);
                    result.setSelectedDate(getStringValue(c, LoginUserTable.COL_SELECTED_DATE));
                    result.setUseSaml(getLongValue(c, LoginUserTable.COL_USE_SAML) == 1);
                    result.setPasswordReset(getLongValue(c, LoginUserTable.COL_PASSWORD_RESET_ENABLE) == 1);

                    // 結果リストに追加
                    list.add(result);
                } while (c.moveToNext());
            }
        } catch (Exception e) {
            // 抑止的なエラーが発生
            return null;
        } finally {
            // リソースを開放
            if (c != null) {
                c.close();
            }
            if (db != null) {
                db.close();
            }
            helper.close();
        }

        // The zero-length array only supplies the element type; toArray allocates an array of the
        // list's size.
        return list.toArray(new LoginUserRec[0]);
    }

    /**
     * IDを取得します。
     * @return ID
     */
    public String getId() {
        return id;
    }

    /**
     * IDを設定します。
     * @param id ID
     */
    public void setId(String id) {
        this.id = id;
    }

    /**
     * パスワードを取得します。
     * @return パスワード
     */
    public String getPassword() {
        return password;
    }

    /**
     * パスワードを設定します。
     * @param password パスワード
     */
    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * URLを取得します。
     * @return URL
     */
    public String getUrl() {
        return url;
    }

    /**
     * URLを設定します。
     * @param url URL
     */
    public void setUrl(String url) {
        this.url = url;
    }

    /**
     * REQ_URLを取得します。
     * @return URL
     */
    public String getReqUrl() {
        // Backed by REQ_URL, the column added in the version 8 upgrade; rows that existed before
        // it was added hold NULL there until written.
        return reqUrl;
    }

    /**
     * REQ_URLを設定します。
     * @param reqUrl URL
     */
    public void setReqUrl(String reqUrl) {
        this.reqUrl = reqUrl;
    }

    /**
     * パスフレーズを取得します。
     * @return パスフレーズ
     */
    public String getPassphrase() {
        return passphrase;
    }

    /**
     * パスフレーズを設定します。
     * @param passphrase パスフレーズ
     */
    public void setPassphrase(String passphrase) {
        this.passphrase = passphrase;
    }

    /**
     * ログイン状態を取得します。
     * @return ログイン状態
     */
    public String getLoginStat() {
        return loginStat;
    }

    /**
     * ログイン状態を設定します。
     * @param loginStat ログイン状態
     */
    public void setLoginStat(String loginStat) {
        this.loginStat = loginStat;
    }

    /**
     * バージョン情報を取得します。
     * @return バージョン情報
     */
    public String getVersion() {
        return version;
    }

    /**
     * バージョン情報を設定します。
     * @param version バージョン情報
     */
    public void setVersion(String version) {
        this.version = version;
    }

    /**
     * 最終ログイン日時を取得します。
     * @return 最終ログイン日時
     */
    public String getLastLoginDate() {
        // Stored as text of up to 14 characters in the table; the version 6 migration also copied
        // this value into SELECTED_DATE.
        return lastLoginDate;
    }

    /**
     * 最終ログイン日時を設定します。
     * @param lastLoginDate 最終ログイン日時
     */
    public void setLastLoginDate(String lastLoginDate) {
        this.lastLoginDate = lastLoginDate;
    }

    /**
     * MobileID情報利用可否フラグを取得します。
     * @return MobileID情報利用可否フラグ
     */
    public int getUseMobileidInfo() {
        // Holds the raw integer from USE_MOBILEID_INFO, 0 for records not loaded from the table;
        // unlike the other flags it is not reduced to a boolean.
        return useMobileidInfo;
    }

    /**
     * MobileID情報利用可否フラグを設定します。
     * @param useMobileidInfo MobileID情報利用可否フラグ
     */
    public void setUseMobileidInfo(int useMobileidInfo) {
        this.useMobileidInfo = useMobileidInfo;
    }

    /**
     * MobileIDを取得します。
     * @return MobileID
     */
    public String getMobileid() {
        return mobileid;
    }

    /**
     * MobileIDを設定します。
     * @param mobileid MobileID
     */
    public void setMobileid(String mobileid) {
        this.mobileid = mobileid;
    }

    /**
     * 認証鍵を取得します。
     * @return 認証鍵
     */
    public String getAuthKey() {
        // Never returns null: a NULL AUTH_KEY column or an unset field reads as an empty string,
        // while the field itself can still be null.
        return authKey != null ? authKey : "";
    }

    /**
     * 認証鍵を設定します。
     * @param authKey 認証鍵
     */
    public void setAuthKey(String authKey) {
        this.authKey = authKey;
    }

    /**
     * レコード識別IDを取得します。
     * @return レコード識別ID
     */
    public long getRowId() {
        return rowId;
    }

    /**
     * レコード識別IDを設定します。
     * @param rowId レコード識別ID
     */
    private void setRowId(long rowId) {
        // Private, so only this class's finders assign it; a record built with new keeps 0 until
        // it is loaded from the table.
        this.rowId = rowId;
    }

    /**
     * 表示名を取得します。
     * @return 表示名
     */
    public String getDispName() {
        // Like getAuthKey, maps a null field to an empty string so display code need not check for
        // null.
        return dispName != null ? dispName : "";
    }

    /**
     * 表示名を設定します。
     * @param dispName 表示名
     */
    public void setDispName(String dispName) {
        this.dispName = dispName;
    }

    /**
     * 選択済みフラグを取得します。
     * @return 選択済みフラグ
     */
    public boolean isSelected() {
        // True when SELECTED held 1 at load time; setting it changes only this object, and the
        // table is changed through LoginUserTable.changeSelected or clearSelected.
        return selected;
    }

    /**
     * 選択済みフラグを設定します。
     * @param selected 選択済みフラグ
     */
    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * 選択日時を取得します。
     * @return 選択日時
     */
    public String getSelectedDate() {
        // Holds yyyyMMddHHmmss text when written by LoginUserTable.changeSelected, or the copied
        // LAST_LOGIN_DATE for rows carried over by the version 6 migration.
        return selectedDate;
    }

    /**
     * 選択日時を設定します。
     * @param selectedDate 選択日時
     */
    public void setSelectedDate(String selectedDate) {
        this.selectedDate = selectedDate;
    }

    /**
     * SAML情報利用可否フラグを取得します。
     * @return SAML情報利用可否フラグ
     */
    public boolean useSaml() {
        // Has no get or is prefix; true when USE_SAML held 1 at load time.
        return useSaml;
    }

    /**
     * SAML情報利用可否フラグを設定します。
     * @param useSaml SAML情報利用可否フラグ
     */
    public void setUseSaml(boolean useSaml) {
        this.useSaml = useSaml;
    }

    /**
     * パスワード再設定機能利用可否フラグを取得します。
     * @return パスワード再設定機能利用可否フラグ
     */
    public boolean getPasswordReset() {
        // True when PASSWORD_RESET_ENABLE held 1 at load time.
        return passwordReset;
    }

    /**
     * パスワード再設定機能利用可否フラグを設定します。
     * @param passwordReset パスワード再設定機能利用可否フラグ
     */
    public void setPasswordReset(boolean passwordReset) {
        this.passwordReset = passwordReset;
    }
}
