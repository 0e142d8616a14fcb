/*
 * Adds or edits one saved login-server entry. onCreate decides between add and modify from the
 * intent extra "key_action", and in modify mode it pre-fills the fields from the stored record.
 * When the URL field loses focus, the server is probed, sometimes through a Basic-auth or
 * certificate-password dialog first, and then checkConnection is called. Its response map decides
 * whether Done is enabled, and the SAML and password-reset flags are kept as string tags on the
 * URL and label fields. The Done and Delete handlers read those tags and the row-id tag to write
 * or remove a LoginUserTable row, then start SelectConnectActivity.
 */
package jp.co.soltalix.esm.remix;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import jp.co.soltalix.esm.remix.com.EsmUtil;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserRec;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserTable;

/**
 *
 * ログイン情報の新規登録と編集をします
 *
 */
public class SettingConnectionActivity extends Activity {

    /**
     * Hidden in add mode; in modify mode its tag holds the edited row id as a Long.
     */
    private Button mButDelete;

    /**
     * Enabled only after a server check succeeds with a licensed response; its tag carries the row
     * id, or null in add mode.
     */
    private Button mButDone;

    /**
     * Its tag also stores the password-reset flag as a string, read back by insertOrUpdate.
     */
    private EditText mDisplayLabel;
    /**
     * Its tag also stores the SAML flag as a string, read back by insertOrUpdate.
     */
    private EditText mUrl;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.setting);

        // 初期化
        initView();

        // 新規か編集か
        Intent intent = getIntent();
        String action = intent.getStringExtra("key_action");
        // A missing action counts as add, so Done starts disabled until a URL passes the check.
        if (action == null || action.equals("add")) {
            // 新規
            mButDelete.setVisibility(View.INVISIBLE);
            mButDone.setEnabled(false);
        } else if (action.equals("modify")) {
            // 編集
            long rowId = intent.getLongExtra("key_row_id", 0);
            // rowId falls back to 0 when the extra is absent; a null record leaves the fields
            // empty, but the buttons still get the rowId tag.
            LoginUserRec record = LoginUserRec.getRecordByRowId(this, rowId);
            if (record != null) {
                mUrl.setText(record.getUrl());
                mDisplayLabel.setText(record.getDispName());
                // 記録済みのSAML認証フラグ、PassWordResetフラグを引き継ぐ
                mUrl.setTag(String.valueOf(record.useSaml()));
                mDisplayLabel.setTag(String.valueOf(record.getPasswordReset()));
            }
            // 編集、登録ボタンのTagに設定
            mButDelete.setTag(rowId);
            // The long is autoboxed to Long, which the click handlers cast back.
            mButDone.setTag(rowId);
        }

        // ESMのバージョン
        final String version = EsmUtil.getVersionName();
        // 最新APKバージョン
        final String newVersion = EsmUtil.getNewVersionName(this);

        // Captured for the anonymous listener, where `this` would refer to the listener itself.
        final Activity activity = this;

        // URL入力エリア
        mUrl.setOnFocusChangeListener(new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // The check runs only when focus leaves the field with non-empty text; an empty
                // URL leaves Done unchanged.
                if (!hasFocus) {
                    String sUrl = ((EditText)v).getText().toString();
                    if (sUrl.length() > 0) {
                        // URLが入力されている場合

                        Map<String, String> dataMap = null;
                        try {
                            // 入力されたホスト,id,passwordで認証を行う
                            if (sUrl.contains("https")) {
                                // Https接続の場合
                                int ret = EsmUtil.getAuthStatus(getApplicationContext(), sUrl, null, null, null);
                                // On 401, and in the other two dialog branches, dataMap stays
                                // null, so Done is disabled below until the dialog's OK handler
                                // enables it.
                                if (ret == HttpURLConnection.HTTP_UNAUTHORIZED) {
                                    //  Basic認証 
                                    // ID,PWダイアログ表示
                                    showAuthDialog(version, newVersion);
                                } else if (ret == -2) {
                                    // 証明書がインストールされていない場合
                                    showAlertDialog(getString(R.string.ERR_MSG_CERTIFICATE_IS_NOT_INSTALLED));
                                } else if (ret == -3) {
                                    // 証明書でBasic認証 
                                    showCertPasswordDialog(version, newVersion);
                                } else {
                                    // Any other status, including 200, goes straight to the
                                    // connection check.
                                    dataMap = checkConnection(sUrl,version, newVersion);
                                }
                            } else {
                                // httpの場合　認証なしで接続確認
                                dataMap = checkConnection(sUrl,version, newVersion);
                            }
                        } catch (Exception e) {
                            // 例外発生
                            e.printStackTrace();
                            // Failures in getAuthStatus or checkConnection show the generic
                            // "cannot connect" message; dataMap stays null, so Done is disabled.
                            showAlertDialog();
                        }
                        // dataMap is null when no check ran, a check failed, or the server
                        // returned no line.
                        if (dataMap != null) {

                            // APKのバージョンが低い場合アップデート促す
                            String newVersionFromServer = dataMap.get("version");
                            // This is a plain String comparison against the app's resource value,
                            // e.g. server "2.0" vs resource "2.1" gives '0' < '1', which is
                            // negative. The update dialog then shows and the listener returns
                            // without touching Done.
                            if (newVersionFromServer != null && newVersionFromServer.compareTo(getString(R.string.esm_remix_new_app_version)) < 0) {
                                EsmUtil.showAppVersionDialog(activity);
                                return;
                            } else {

                                // サーバ側がモバイルライセンス認証されていない場合は保存不可
                                String mobileMicense = dataMap.get("mobile_license");
                                // Only the literal "false" blocks saving; a missing key is treated
                                // as licensed.
                                if (mobileMicense != null && mobileMicense.equals("false")) {
                                    // ライセンス認証されていない場合

                                    // 保存ボタン無効
                                    mButDone.setEnabled(false);

                                    // ライセンス認証されていないメッセージを取得
                                    String msg = dataMap.get("no_mobile_license_err_msg");

                                    // The message text comes from the server's response map.
                                    showAlertDialog(msg);
                            
                                } else {
                                    // The raw server strings are kept; insertOrUpdate later treats
                                    // only "true" as set.
                                    String samlFlg = dataMap.get("SAML_IS_Enabled");
                                    String passFlg = dataMap.get("passwordResetEnable");

                                    // SAML認証フラグを記憶しておく
                                    mUrl.setTag(samlFlg);

                                    // 表示名無しの場合はサーバの表示名を使用
                                    String dispLabel = mDisplayLabel.getText().toString();
                                    // The server's display name fills only an empty label, so a
                                    // label the user typed survives.
                                    if (dispLabel.length() == 0) {
                                        dispLabel = dataMap.get("dispName");
                                        mDisplayLabel.setText(dispLabel);
                                    }
                                    // PassWordResetフラグを記憶しておく
                                    mDisplayLabel.setTag(passFlg);

                                    // 保存ボタン有効
                                    mButDone.setEnabled(true);
                                }
                            }
                        } else {
                            // 保存ボタン無効
                            mButDone.setEnabled(false);
                        }
                    }
                }
            }
        });

    }
    
    /***
     * 証明書のパスワード入力ダイアログを表示する.
     * @param version ESMのバージョン(android)
     * @param newVersion 最新APKバージョン
     */
    private void showCertPasswordDialog(final String version,final String newVersion) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The password field is looked up by the id customDlg1_pass inside this custom_dlg2
        // layout.
        final View layout = inflater.inflate(R.layout.custom_dlg2,findViewById(R.id.customDlg2));
        // Captured when the dialog is built, so edits to the URL field while the dialog is open
        // are not used.
        final String sUrl = mUrl.getText().toString();
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
        .setIcon(android.R.drawable.ic_dialog_info).setTitle(getString(R.string.ALERT_TITLE_CERTIFICATE))
        .setMessage(getString(R.string.COMFIRM_INPUT_REQUEST_PASSWORD)).setView(layout).
        setPositiveButton("OK", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                EditText passText = layout.findViewById(R.id.customDlg1_pass);
                String pass = passText.getText().toString();
                // The password goes in as the fifth argument; only HTTP_OK proceeds, and any other
                // status shows the connection error and disables Done.
                if (EsmUtil.getAuthStatus(getApplicationContext(), sUrl, null, null,pass) == HttpURLConnection.HTTP_OK) {
                    // 接続確認
                    Map<String, String> dataMap;
                    try {
                        // Same response handling as the focus listener, but without the
                        // app-version check.
                        dataMap = checkConnection(sUrl,version, newVersion);
                        if (dataMap != null) {
                            // サーバ側がモバイルライセンス認証されていない場合は保存不可
                            String mobileMicense = dataMap.get("mobile_license");
                            if (mobileMicense != null && mobileMicense.equals("false")) {
                                // ライセンス認証されていない場合
                                // 保存ボタン無効
                                mButDone.setEnabled(false);
                                // ライセンス認証されていないメッセージを取得
                                String msg = dataMap.get("no_mobile_license_err_msg");
                                showAlertDialog(msg);
                            } else {
                                String samlFlg = dataMap.get("SAML_IS_Enabled");
                                String passFlg = dataMap.get("passwordResetEnable");

                                // SAML認証フラグを記憶しておく
                                mUrl.setTag(samlFlg);

                                String dispLabel = mDisplayLabel.getText().toString();
                                if (dispLabel.length() == 0) {
                                    dispLabel = dataMap.get("dispName");
                                    mDisplayLabel.setText(dispLabel);
                                }
                                // PassWordResetフラグを記憶しておく
                                mDisplayLabel.setTag(passFlg);

                                // 保存ボタン有効
                                mButDone.setEnabled(true);

                                // 接続が確認できた場合 パスワードの保存
                                SharedPreferences pref = getSharedPreferences("myAppPrefs", MODE_PRIVATE);
                                SharedPreferences.Editor editor = pref.edit();
                                editor.putString(sUrl,pass);
                                editor.apply();
                            }
                        } else {
                            // 保存ボタン無効
                            mButDone.setEnabled(false);
                        }
                    } catch (Exception e) {
                        // 例外発生
                        e.printStackTrace();
                        showAlertDialog();
                        // 保存ボタン無効
                        mButDone.setEnabled(false);
                    }
                } else {
                    showAlertDialog();
                    // 保存ボタン無効
                    mButDone.setEnabled(false);
                }

                // Closes the dialog on every outcome of the OK branch.
                dialog.cancel();
            }
        }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
                // 保存ボタン無効
                mButDone.setEnabled(false);
            }
        });
        builder.show();
    }
    
    /**
     * 認識するViewを特定する
     */
    private void initView() {
        // Must run before onCreate touches any of these fields.
        mButDelete = findViewById(R.id.buttonDelete);
        mButDone = findViewById(R.id.buttonDone);
        mDisplayLabel = findViewById(R.id.editSettingDispLabel);
        mUrl = findViewById(R.id.editSettingUrl);
    }

    /**
     * Backボタンを押下したときの処理
     *
     * @param v
     */
    public void backButton(View v) {
        // Starts the selection screen with no key_action extra and slides in the opposite
        // direction from buttonBackClickHandler.
        startActivity(new Intent(this, SelectConnectActivity.class));
        // アニメーション
        overridePendingTransition(R.anim.in_right, R.anim.out_left);
    }

    /**
     * Basic認証のID・パスワード入力ダイアログを表示する
     *
     * @param version
     * @param newVersion
     */
    private void showAuthDialog(final String version, final String newVersion) {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View layout = inflater.inflate(R.layout.custom_dlg1, findViewById(R.id.customDlg1));
        final String sUrl = mUrl.getText().toString();
        // Stays empty when the URL is malformed, so the dialog then shows no host.
        String host = "";
        try {
            URL url = new URL(sUrl);
            host = url.getHost();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setIcon(android.R.drawable.ic_dialog_info)
            .setTitle(getString(R.string.basic_auth_msg)).setMessage(host).setView(layout)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    EditText idText = layout.findViewById(R.id.customDlg1_id);
                    EditText passText = layout.findViewById(R.id.customDlg1_pass);
                    // Reads the URL at click time, unlike sUrl, which was captured when the dialog
                    // was built.
                    String url = mUrl.getText().toString();
                    final String userName = idText.getText().toString();
                    final String passWord = passText.getText().toString();
                    Log.d("AuthDialog", "ID=" + userName);
                    try {
                        // setDefault is process-wide: these credentials answer every later
                        // authentication challenge in the app until another authenticator replaces
                        // them.
                        Authenticator.setDefault(new Authenticator() {
                            protected PasswordAuthentication getPasswordAuthentication() {
                              return new PasswordAuthentication(userName, passWord.toCharArray());
                            }
                        });
                        // This connection's response is not read; the decision comes from
                        // getAuthStatus with the explicit credentials below.
                        URLConnection con = new URL(url).openConnection();
                        con.connect();
                        // A non-200 status shows no message and leaves Done as it was.
                        if (EsmUtil.getAuthStatus(getApplicationContext(), url, userName, passWord, null) == HttpURLConnection.HTTP_OK) {
                            Map<String, String> dataMap = checkConnection(url, version, newVersion);
                            String mobileMicense = dataMap.get("mobile_license");
                            if (mobileMicense != null && mobileMicense.equals("false")) {
                                // ライセンス認証されていない場合

                                // 保存ボタン無効
                                mButDone.setEnabled(false);

                                // ライセンス認証されていないメッセージを取得
                                String msg = dataMap.get("no_mobile_license_err_msg");

                                showAlertDialog(msg);
                            } else {
                                String samlFlg = dataMap.get("SAML_IS_Enabled");
                                String passFlg = dataMap.get("passwordResetEnable");
                                // SAML認証フラグを記憶しておく
                                mUrl.setTag(samlFlg);

                                String dispLabel = mDisplayLabel.getText().toString();
                                // Same rule as the other paths: server name only when the label is
                                // empty.
                                if (dispLabel == null || dispLabel.length() == 0) {
                                    dispLabel = dataMap.get("dispName");
                                    mDisplayLabel.setText(dispLabel);
                                }
                                // PassWordResetフラグを記憶しておく
                                mDisplayLabel.setTag(passFlg);

                                // 保存ボタン有効
                                mButDone.setEnabled(true);
                            }
                        } 
                    } catch (Exception e) {
                        e.printStackTrace();
                        // Any exception in the connection or check shows the generic error; Done
                        // is not changed here.
                        showAlertDialog();
                    }
                    // Closes the dialog whether or not the check succeeded.
                    dialog.cancel();
                }
        }).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.show();
    }


    /**
     * サーバにアクセスできなかったときにだすダイアログ
     */
    private void showAlertDialog() {
        // 接続できなかったことを表示
        EsmUtil.showAlertDialog(getString(R.string.err_not_connect), this);
    }

    /**
     * 指定のメッセージをダイアログで表示する
     */
    private void showAlertDialog(String message) {
        // Shared by the license-error paths to show server-supplied text.
        EsmUtil.showAlertDialog(message, this);
    }

    /**
     * 戻るボタンを押下したときの処理 @param v 呼び出し元
     *
     * @throws UnsupportedEncodingException
     */
    public void buttonBackClickHandler(View v) throws UnsupportedEncodingException {
        // 画面遷移
        Intent intent = new Intent(getApplicationContext(), SelectConnectActivity.class);
        // "back" lets the selection screen tell how it was reached; the save and delete paths send
        // "done" and "delete".
        intent.putExtra("key_action", "back");
        startActivity(intent);
        // アニメーション
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }

    /**
     * 完了ボタン押下時の処理 DB挿入／更新を行う
     *
     * @param v
     * @throws UnsupportedEncodingException
     */
    public void buttonDoneClickHandler(View v) throws UnsupportedEncodingException {
        // The tag is null in add mode; casting null to Long is allowed, and insertOrUpdate then
        // inserts.
        Long rowId = (Long) v.getTag();
        // The row is written before navigation, so the selection screen sees the saved entry.
        insertOrUpdate(getApplicationContext(), rowId);
        // 画面遷移
        Intent intent = new Intent(getApplicationContext(), SelectConnectActivity.class);
        intent.putExtra("key_action", "done");
        startActivity(intent);
        // アニメーション
        overridePendingTransition(R.anim.in_left, R.anim.out_right);
    }


    /**
     * 削除ボタン押下時の処理 対象レコード削除を行う
     *
     * @param v
     * @throws UnsupportedEncodingException
     */
    public void buttonDeleteClickHandler(View v) throws UnsupportedEncodingException {
        // rowId取得
        final Long rowId = (Long) v.getTag();
        // 確認後、DBから削除
        AlertDialog.Builder builder = new AlertDialog.Builder(SettingConnectionActivity.this);
        builder.setMessage(R.string.delete_confirm).setCancelable(true)
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // After deletion, the first record returned by getAllRecord becomes the
                        // selected one.
                        LoginUserTable.delete(getApplicationContext(), rowId);

                        // selected has set to '0'
                        // select other to set = 1.
                        LoginUserRec[] users = LoginUserRec.getAllRecord(getApplicationContext());
                        // When no rows remain, nothing is marked selected.
                        if (users != null && users.length > 0) {
                            LoginUserRec rec = users[0];
                            LoginUserTable.changeSelected(getApplicationContext(), rec.getRowId());
                        }

                        // 選択画面にもどる
                        Intent intent = new Intent(getApplicationContext(), SelectConnectActivity.class);
                        intent.putExtra("key_action", "delete");
                        startActivity(intent);
                        // アニメーション
                        overridePendingTransition(R.anim.in_left, R.anim.out_right);
                    }
                }).setNegativeButton("Cancel", null);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * データをinsertしたりupdateしたりする
     */
    private void insertOrUpdate(Context context, Long rowId) {

        // Keys are the LoginUserTable column names.
        ContentValues values = new ContentValues();

        String url = mUrl.getText().toString();
        // REQ_URL stores the same changeUrl transform that checkConnection uses for its request.
        String reqUrl = EsmUtil.changeUrl(url);
        // URL 
        values.put("URL", url);
        // REQ URL
        values.put("REQ_URL", reqUrl);
        values.put("DISP_NAME", mDisplayLabel.getText().toString());
        String samlFlg = (String)mUrl.getTag();
        String passFlg = (String)mDisplayLabel.getTag();
        // A null, "false" or any other tag writes "0"; only the exact string "true" writes "1",
        // and "true".equals handles null without throwing.
        if ("true".equals(samlFlg)) {
            values.put("USE_SAML", "1");
        } else {
            values.put("USE_SAML", "0");
        }
        // The saved row is written as the selected entry.
        values.put("SELECTED", "1");
        if ("true".equals(passFlg)) {
            values.put("PASSWORD_RESET_ENABLE", "1");
        } else {
            values.put("PASSWORD_RESET_ENABLE", "0");
        }
        // A fixed-width 14-digit local timestamp, so string order matches time order, e.g.
        // 20240101093000 < 20240101100000.
        values.put("SELECTED_DATE", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date()));
        // Cleared before the write, so the SELECTED = 1 set above is not cleared from this row
        // afterwards.
        LoginUserTable.clearSelected(context);

        // DBに記録する
        if (rowId != null && rowId > 0) {
            // update
            LoginUserTable.update(context, values, rowId);
        } else {
            // insert
            LoginUserTable.insert(context, values);
        }

    }

    /**
     * ログインチェックをする
     *
     * @return
     * @throws Exception
     */
    public static Map<String, String> checkConnection(String url, String version, String newVersion) throws Exception {

        // Builds a form-encoded body identifying the app, its version and the check action.
        StringBuilder sb = new StringBuilder();

        // APIのパラメータ
        sb.append("pg=app&apt=appa");
        // The version is appended as given, with no URL encoding.
        sb.append("&appVersion=" + version);
        sb.append("&action=check");

        // リクエスト用URL
        String reqUrl = EsmUtil.changeUrl(url);
        BufferedReader in = null;
        try {
            // サーバに接続
            URL u = new URL(reqUrl);

            // httpsか否かで処理を分岐
            if(reqUrl.contains("https")){
                // httpsのとき
                // 読み出し
                HttpsURLConnection con = (HttpsURLConnection)u.openConnection();
                // Setting doOutput and writing a body makes the request a POST.
                con.setDoOutput(true);
                // Closing the PrintStream finishes the request body before the response is read.
                PrintStream ps = new PrintStream(con.getOutputStream());
                ps.print(sb.toString());
                ps.close();
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            } else {
                // httpのとき
                URLConnection con = u.openConnection();
                con.setDoOutput(true);
                // Only the HTTP branch sets 5000 ms connect and read limits; the HTTPS branch uses
                // the connection's defaults.
                con.setConnectTimeout(5000);
                con.setReadTimeout(5000);
                PrintStream ps = new PrintStream(con.getOutputStream());
                ps.print(sb.toString());
                ps.close();
                in = new BufferedReader(new InputStreamReader(con.getInputStream()));
            }
            // Only the first response line is read, and getResultSetMap parses it into the
            // key/value map the callers use.
            String line = in.readLine();
            in.close();
            // 結果値
            if (line != null) {
                return EsmUtil.getResultSetMap(line);
            }
        } catch (Exception e) {
            // エラー
            e.printStackTrace();
            // Rethrown so each caller can show its own connection-error dialog.
            throw e;
        }
        // Reached when the server sent no line at all; callers treat null as a failed check.
        return null;
    }
}
