/*
 * Runs the login screen: it loads the selected connection record, reads any incoming view link,
 * posts a login request to the server, and on success starts MainViewActivity with the collected
 * session values. onCreate calls initView, then linkByUrlSchema, then initValue. The link step may
 * register a connection, switch to the SSO flow by setting mStrAction to "ssoApp", or record an
 * API path to forward. initValue may then auto-login from a stored passphrase, and otherwise
 * buttonLoginClickHandler runs validate, attestation, save and moveToMainView in turn. Many member
 * fields are written by attestation and read later by save and moveToMainView, so they act as
 * shared session state. onResume refreshes the SAML and password-reset flags from the server on a
 * worker thread.
 */
package jp.co.soltalix.esm.remix;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.StrictMode;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.co.soltalix.esm.remix.boxstorage.BoxStorageClientInfo;
import jp.co.soltalix.esm.remix.com.EsmConst;
import jp.co.soltalix.esm.remix.com.EsmUtil;
import jp.co.soltalix.esm.remix.com.Version;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserRec;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserTable;
import jp.co.soltalix.esm.remix.mobid.MobileIdInfo;

public class EsmActivity extends Activity {

	/**
	 * Filled in onCreate from EsmUtil.getRegistrationId and passed on unchanged to the main view
	 * as key_device.
	 */
	private String mRegId = "";

	/**
	 * Filled from the key_api_path extra or from a view link's path. moveToMainView resets it to
	 * "" after forwarding it.
	 */
	private String mApiPath = ""; // 社内APIで処理させるURLのpath値
	private String mApiParam = ""; // 社内APIで処理させるパラメータ(たぶんQuery)
	private String mStrEmpCode; // 社員ID
	private String mStrUrl; // URL
	private String mStrId; // ID
	private String mStrPass; //PASS
	/**
	 * Comes from the stored record for auto-login, or from the server's "passphrase" key after a
	 * login. It is set to "" when an SSO link is handled.
	 */
	private String mStrPassPhrase;
	private String mStrVersion;

	/**
	 * Raw id that save stores as MOBILEID when the flag is 2. With flag 2 and no device id, it is
	 * a fresh UUID.
	 */
	private String mStrMobileId; //mobile_id
	/**
	 * Value sent to the main view as key_mobileid. In the UUID fallback it is the SHA-256 of
	 * mStrMobileId.
	 */
	private String mStrMobileIdHashed; //Hashed mobile_id
	private String mStrReqUrl;
	private String mStrAuthKey = "";
	/**
	 * Taken from the server's authKeyInput key and only forwarded to the main view.
	 */
	private String mStrAuthKeyInput; //認証キーの入力 区分
	private Button mbuttonLogin;
	private EditText mEditPass;
	private TextView mTextUrl;
	private EditText mEditTextId;
	private BoxStorageClientInfo mBoxstorageClientInfo;
	private String mStrLastLoginDate;
	private LinearLayout mLinearLayoutLogin;
	private LinearLayout mLinearLayoutId;
	private LinearLayout mLinearLayoutPass;
	private LinearLayout mLinearPassReset;

	private TextView mLoginDispName;
	private TextView mPasswordReset;

	/**
	 * The three SSO fields below are filled only by linkByUrlSchema when a link carries both url
	 * and sso values.
	 */
	private String mStrSsoParam = ""; // ssoパラメータ
	private String mStrAction = ""; // action:ssoApp
	private String mStrCallbackUrl = ""; // callback処理後のURL


	private boolean isSpeechRecognizeLicense;
	private boolean isMapLicense;
	/**
	 * True when an API path arrived by extra or by link. It is reset in moveToMainView together
	 * with the path and param.
	 */
	private boolean isApi = false;
	private boolean isAutoLoginEnable;
	/**
	 * Set from the record, and overwritten by updateUI and attestation from server answers. When
	 * true, validate skips the ID and password checks and attestation sends only a check action.
	 */
	private boolean isUseSaml = false;
	/**
	 * Set by the ssoApp part of attestation. updateUI's UI runnable reads it to hide or show the
	 * whole login block.
	 */
	private boolean isEnableSso = false;// ssoログイン可否
	/**
	 * Server's use_mobid_flag value. A value of 2 enables the UUID fallback and makes save store
	 * the raw id.
	 */
	private int mUseMobileIdFlag = 0;
	protected static final String SENDER_ID = "SENDER_ID_PLACEHOLDER";
	private boolean isPasswordReset;
	/**
	 * True for a button login and false for an SSO link. attestation turns it into appal=true or
	 * appal=false in the password branch.
	 */
	private boolean isSaveToStorage = false;
	// request permissions list is defined here.
	private String[] mListPermission = new String[]{Manifest.permission.CAMERA,
			Manifest.permission.RECORD_AUDIO, Manifest.permission.ACCESS_WIFI_STATE,
			Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.WRITE_EXTERNAL_STORAGE
	};

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// permitAll turns off StrictMode's thread checks, so attestation can open its
		// HttpURLConnection on the main thread, as initValue and the dialogs call it, without the
		// main-thread network check throwing.
		StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder()
				.permitAll().build();
		StrictMode.setThreadPolicy(policy);

		Intent it = getIntent();
		String action = it.getAction();

		mRegId = EsmUtil.getRegistrationId(this);

		// Must come before setContentView, because Android rejects window features requested after
		// content is set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.login);

		requestPermission();

		initView();

		mPasswordReset.setText(getString(R.string.reset_password));

		// Runs before initValue, because it may set mStrAction to "ssoApp", and initValue branches
		// on that value.
		linkByUrlSchema(action, it);

		// An explicit key_api_path extra overrides any path and query taken from the link in
		// linkByUrlSchema.
		if (it.getStringExtra("key_api_path") != null) {
			mApiPath = it.getStringExtra("key_api_path");
			mApiParam = it.getStringExtra("key_api_param");
			isApi = true;
		}

		// May be null when no connection is selected; initValue then shows the choose-connection
		// prompt.
		LoginUserRec selectedRec = LoginUserRec.getSelectedRecord(this);

		initValue(selectedRec, it);

		// Pressing Enter on the password field runs the same login as the button. Returning true
		// consumes the key event, and the encoding exception the handler can throw is only
		// printed.
		mEditPass.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {

				if ((event.getAction() == KeyEvent.ACTION_DOWN) && (keyCode == KeyEvent.KEYCODE_ENTER)) {
					try {
						buttonLoginClickHandler(v);
					} catch (Exception e) {
						e.printStackTrace();
					}
					return true;
				}
				return false;
			}
		});

	}

	/**
	 * Has three cases: a selected record outside the SSO flow, an SSO link, or no record and no
	 * SSO link.
	 */
	private void initValue(LoginUserRec selectedRec, Intent it) {
		if (selectedRec != null && !"ssoApp".equals(mStrAction)) {
			String strTitle = selectedRec.getUrl();
			if (EsmUtil.isNotBlank(selectedRec.getDispName())) {
				strTitle = selectedRec.getDispName() + " - " + strTitle + " - ";
			}
			mLoginDispName.setText(strTitle);
			mTextUrl.setText(selectedRec.getUrl());
			String strId = "";
			if (EsmUtil.isNotBlank(selectedRec.getId())) {
				strId = selectedRec.getId();
			}
			mEditTextId.setText(strId);

			// A SAML connection hides the ID and password rows, because validate and attestation
			// do not use them then.
			isUseSaml = selectedRec.useSaml();
			if (isUseSaml) {
				mLinearLayoutId.setVisibility(View.GONE);
				mLinearLayoutPass.setVisibility(View.GONE);
			} else {
				mLinearLayoutId.setVisibility(View.VISIBLE);
				mLinearLayoutPass.setVisibility(View.VISIBLE);
				mEditTextId.requestFocus();
			}

			isPasswordReset = selectedRec.getPasswordReset();
			if (!isPasswordReset) {
				mLinearPassReset.setVisibility(View.GONE);
			} else {
				mLinearPassReset.setVisibility(View.VISIBLE);
			}

			// A non-blank key_action extra blocks auto-login even when the record qualifies.
			String strAction = it.getStringExtra("key_action");

			// Auto-login needs a stored URL and no action extra, plus either a passphrase, an ID
			// and login state "1" (written by save when auto-login is enabled), or SAML.
			if (EsmUtil.isNotBlank(selectedRec.getUrl()) && EsmUtil.isBlank(strAction)
					&& ((EsmUtil.isNotBlank(selectedRec.getPassphrase()) && EsmUtil.isNotBlank(selectedRec.getId())
					&& "1".equals(selectedRec.getLoginStat())) || selectedRec.useSaml())) {
				mStrUrl = selectedRec.getUrl();
				mStrReqUrl = selectedRec.getReqUrl();
				mStrId = String.valueOf(selectedRec.getId());
				mStrPass = selectedRec.getPassword();
				mStrPassPhrase = selectedRec.getPassphrase();
				mStrVersion = selectedRec.getVersion();
				// Uses the stored mobile-id flag here, while attestation itself sends a mobid
				// built with flag 1.
				mStrMobileIdHashed = getMobileId(selectedRec.getUseMobileidInfo());
				mStrLastLoginDate = selectedRec.getLastLoginDate();
				mStrAuthKey = selectedRec.getAuthKey();

				try {
					EsmApplication esmApplication = (EsmApplication) getApplication();
					// A non-blank passphrase makes attestation send pap and lastLoginDate instead
					// of pw.
					if (attestation(selectedRec.getPassphrase())) {
						// When an API request arrives while a session is active, the path and
						// param go to EsmApplication and this screen finishes without starting a
						// new main view.
						if (isApi && esmApplication.getIsNowLogin()) {
							esmApplication.setApiPath(mApiPath);
							// Removes the first "&", so "&id=5&x=1" becomes "id=5&x=1".
							esmApplication.setApiParam(mApiParam.replaceFirst("&", ""));
							finish();
						} else {
							moveToMainView();
						}
					}
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}

		} else if ("ssoApp".equals(mStrAction)) {

			// mStrUrl here is the url value from the SSO link, not a stored record.
			mLoginDispName.setText(mStrUrl);
			mTextUrl.setText(mStrUrl);
			mLinearPassReset.setVisibility(View.GONE);

			try {
				((EsmApplication) getApplication()).setIsNowLogin(false);
				// With mStrAction equal to "ssoApp" and a null passphrase, attestation sends
				// action and ssoParam instead of a password.
				if (attestation(null)) {
					moveToMainView();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showAlertDialog();
			}

		} else {

			mLoginDispName.setText(getString(R.string.choose_connection));
			mLinearPassReset.setVisibility(View.GONE);

		}

	}

	// インテントのURLスキームを使って、URLスキーマ処理とSSOアプリの処理を分岐し、変数に値をセットする
	private void linkByUrlSchema(String action, Intent it) {

		// Only ACTION_VIEW intents are parsed. Other launches leave the SSO fields and API fields
		// as they are.
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = it.getData(); // get Uri
			String query = uri.getQuery();

			// Each "k=v" pair is split at its first "=", and a pair without "=" maps to "". For
			// example, "url=a=b" maps url to "a=b".
			Map<String, String> mapQuery = new HashMap<String, String>();
			String[] paramList = null;
			if (query != null) {
				paramList = query.split("&"); // scheme(?以降、query)
				for (String param : paramList) {
					String[] paramArray = param.split("=", 2);
					mapQuery.put(paramArray[0], paramArray.length > 1 ? paramArray[1] : "");
				}
			}

			if (paramList != null && paramList.length > 1) {
				String[] uriParam = paramList[1].split("=");// scheme(?以降、query)

				if ("uri".equals(uriParam[0])) {

					// 接続先登録の場合は社内APIとして扱わない
					uri = null;

					String versionName = EsmUtil.getVersionName();
					String newAppVersion = EsmUtil.getNewVersionName(this);
					Context context = getApplicationContext();
					String url = uriParam[1];
					Map<String, String> mapInfo = null;

					try {
						// Queries the server. A null result disables the login button instead of
						// storing anything.
						mapInfo = SettingConnectionActivity.checkConnection(url, versionName, newAppVersion);


						if (null != mapInfo) {
							String isMobileEnabled = mapInfo.get("mobile_license");
							// An unlicensed server disables login, shows its own message and
							// returns before any record is written.
							if (isMobileEnabled != null && (isMobileEnabled.equals("false"))) {
								mbuttonLogin.setEnabled(false);
								showAlertDialog(mapInfo.get("no_mobile_license_err_msg"));
								return;
							}

							// The third parameter's value becomes the record's ID through
							// key_empCode in insertOrUpdate.
							if (paramList.length > 2) {
								// スキーマの3番目のパラメータがある場合
								uriParam = paramList[2].split("=");
								mapInfo.put("key_empCode", uriParam[1]);
							}

							// 既存のデータを更新する
							long rowId = getRowIdForUrl(context, url);
							if (rowId > 0) {
								insertOrUpdate(context, rowId, url, mapInfo);
							} else {
								insertOrUpdate(context, null, url, mapInfo);
							}

						} else {
							mbuttonLogin.setEnabled(false);
						}
					} catch (Exception e) {
						e.printStackTrace();
						showAlertDialog();
					}

				} else if (EsmUtil.isNotBlank(mapQuery.get("url")) && EsmUtil.isNotBlank(mapQuery.get("sso"))) {

					mStrUrl = mapQuery.get("url");
					mStrSsoParam = mapQuery.get("sso");
					String callbackUrl = mapQuery.get("CallbackURL");
					mStrCallbackUrl = EsmUtil.isBlank(callbackUrl) ? "" : callbackUrl;
					mStrAction = "ssoApp";
					isSaveToStorage = false;
					// Clearing the passphrase makes attestation choose its SSO branch instead of
					// pap.
					mStrPassPhrase = "";

					uri = null;
				}

				// Any other link with two or more parameters is treated as an in-house API call,
				// with the path and raw query passed on. Links with fewer parameters set nothing.
				if (uri != null) {
					mApiPath = uri.getPath();
					mApiParam = uri.getQuery();
					isApi = true;
				}

			}

		}

	}

	/**
	 * 画面部品を取得する
	 */
	private void initView() {
		// Valid only after setContentView(R.layout.login). Every view field used later is filled
		// here.
		mLoginDispName = findViewById(R.id.loginDispLabel);
		mTextUrl = findViewById(R.id.input_url);
		mEditTextId = findViewById(R.id.input_id);
		mEditPass = findViewById(R.id.input_password);
		mPasswordReset = findViewById(R.id.password_reset);
		mbuttonLogin = findViewById(R.id.buttonLogin);
		mLinearLayoutLogin = findViewById(R.id.linearLogin);
		mLinearLayoutId = findViewById(R.id.linearLayoutId);
		mLinearPassReset = findViewById(R.id.linearPasswordReset);
		mLinearLayoutPass = findViewById(R.id.linearLayoutPass);

	}

	/**
	 * True when any one of the four checked permissions is missing. The request then asks for the
	 * whole mListPermission array at once.
	 */
	private boolean lacksPermissions() {
		return !EsmUtil.mCameraPermission.isGranted(this)
				|| !EsmUtil.mWriteStoragePermission.isGranted(this)
				|| !EsmUtil.mWifiPermission.isGranted(this)
				|| !EsmUtil.mLocationPermission.isGranted(this);
	}

	private void requestPermission() {
		if (lacksPermissions()) {
			ActivityCompat.requestPermissions(this,
					mListPermission, 43);
		}
	}


	@Override
	protected void onResume() {
		super.onResume();
		// Runs on every resume, including a return from SelectConnectActivity, so the screen
		// reflects the current selection's server flags.
		updateUI();
	}

	/**
	 * ログイン画面を更新する
	 */
	private void updateUI() {
		// selected接続先を取得する
		final LoginUserRec selectedRec = LoginUserRec.getSelectedRecord(this);

		// Skipped when no connection is selected or its URL is blank.
		if (selectedRec != null && EsmUtil.isNotBlank(selectedRec.getUrl())) {
			// params are [0] the connection URL, [1] the app version name and [2] the record's row
			// id as text.
			new AsyncTask<String, String, String>() {
				Map<String, String> mapping;

				protected String doInBackground(String... params) {
					try {
						String versionName = params[1];
						String newVersion = EsmUtil.getNewVersionName(getApplicationContext());

						// A failure here is swallowed and leaves mapping null, so only the 401
						// check below still applies.
						mapping = SettingConnectionActivity.checkConnection(params[0], versionName, newVersion);
					} catch (Exception e1) {
						// 握りつぶす
					}

					// A 401 returns the "unauthorized" marker, which onPostExecute does not show.
					int responseCode = EsmUtil.getAuthStatus(getApplicationContext(), params[0], null, null, null);
					System.out.println("responseCode=>" + responseCode);
					if (responseCode == HttpURLConnection.HTTP_UNAUTHORIZED) {
						return "unauthorized";
					} else {
						if (null != mapping) {
							String isMobileEnabled = mapping.get("mobile_license");
							if (isMobileEnabled != null && (isMobileEnabled.equals("false"))) {
								return mapping.get("no_mobile_license_err_msg");
							}

							final String samlIsEnabled = mapping.get("SAML_IS_Enabled");
							// The flags below are written both to the stored record and to the
							// fields, so a later initValue and validate see the same values.
							long rowId = Long.parseLong(params[2]);
							ContentValues cv = new ContentValues();
							if ("true".equals(samlIsEnabled)) {
								isUseSaml = true;
								cv.put("USE_SAML", "1");
							} else {
								isUseSaml = false;
								cv.put("USE_SAML", "0");
							}

							if ("true".equals(mapping.get("passwordResetEnable"))) {
								isPasswordReset = true;
								cv.put("PASSWORD_RESET_ENABLE", "1");
							} else {
								isPasswordReset = false;
								cv.put("PASSWORD_RESET_ENABLE", "0");
							}

							// Updated even though the view is unchanged. save later compares this
							// version against R3.2.3.0.
							mStrVersion = mapping.get("version");


							LoginUserTable.update(getApplicationContext(), cv, rowId);

							// doInBackground runs off the UI thread, so view changes are posted
							// through runOnUiThread.
							Runnable updateViews = new Runnable() {
								public void run() {

									if (samlIsEnabled != null && samlIsEnabled.equals("true")) {
										mLinearLayoutId.setVisibility(View.GONE);
										mLinearLayoutPass.setVisibility(View.GONE);
									} else {
										mLinearLayoutId.setVisibility(View.VISIBLE);
										mLinearLayoutPass.setVisibility(View.VISIBLE);

									}

									if (!isPasswordReset) {
										mLinearPassReset.setVisibility(View.GONE);
									} else {
										mLinearPassReset.setVisibility(View.VISIBLE);
									}

									// In the SSO flow the link URL is shown, and the login block
									// is hidden only when attestation set isEnableSso.
									if ("ssoApp".equals(mStrAction)) {

										mLoginDispName.setText(mStrUrl);
										mTextUrl.setText(mStrUrl);

										if (isEnableSso) {
											mLinearLayoutId.setVisibility(View.GONE);
											mLinearLayoutPass.setVisibility(View.GONE);
											mLinearLayoutLogin.setVisibility(View.GONE);
										} else {
											mLinearLayoutLogin.setVisibility(View.VISIBLE);
										}

									}

								}
							};

							runOnUiThread(updateViews);
						}

					}
					// null means nothing needs to be shown, and onPostExecute then does nothing.
					return null;
				}

				protected void onPostExecute(String errorMessage) {

					// Shows only real messages. Any text ending in "unauthorized", including the
					// 401 marker, is dropped.
					if (errorMessage != null && !errorMessage.endsWith("unauthorized")) {
						showAlertDialog(errorMessage);
					}
				}
			}.execute(selectedRec.getUrl(), EsmUtil.getVersionName(), String.valueOf(selectedRec.getRowId()));
		}

	}

	@Override
	public void onNewIntent(Intent it) {
		super.onNewIntent(it);

		Uri uri = it.getData(); // get Uri

		// Only this exact URI counts as the SAML return; it reruns attestation, which sends the
		// check action while isUseSaml is true.
		if (uri != null && uri.toString().equals("esmremix://samlSsoLogin")) {
			try {
				((EsmApplication) getApplication()).setIsNowLogin(false);
				if (attestation(null)) {
					moveToMainView();
				}
			} catch (Exception e) {
				e.printStackTrace();
				showAlertDialog();
			}
		} else {
			// Any other new intent finishes this instance and relaunches with the intent, so
			// onCreate parses it from the start.
			finish();

			it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(it);
		}

	}


	/**
	 * Opened by attestation when the request URL answers 401. The passphrase is kept so a
	 * successful retry can auto-login in the same way.
	 */
	private void showAuthDialog(String passPhrase) {
		LayoutInflater factory = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		final View textEntryView = factory.inflate(R.layout.custom_dlg1,
				findViewById(R.id.customDlg1));
		String url = mTextUrl.getText().toString();
		String title = "";
		try {
			// The title is the URL's host, and it stays "" when the URL field is not a valid URL.
			title = new URL(url).getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setIcon(android.R.drawable.ic_dialog_info).setTitle(title)
				.setMessage(getString(R.string.basic_auth_msg))
				.setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {

						// The credentials are read from the activity's own ID and password fields.
						String id = mEditTextId.getText().toString();
						String password = mEditPass.getText().toString();
						String inputUrl = mTextUrl.getText().toString();

						Log.d("AuthDialog", "ID=" + id);

						try {
							// setDefault is process-wide, so later HttpURLConnection requests that
							// meet a 401 challenge, including attestation's request, answer with
							// these credentials.
							Authenticator.setDefault(
									new Authenticator() {
										@Override
										protected PasswordAuthentication getPasswordAuthentication() {
											return new PasswordAuthentication(
													id,
													password.toCharArray());
										}
									});
							// Only HTTP 200 continues. If the server still answers 401,
							// attestation opens this dialog again.
							int respCode = EsmUtil.getAuthStatus(getApplicationContext(), inputUrl, id, password, null);

							if (respCode == HttpURLConnection.HTTP_OK) {
								dialog.cancel();
								EsmApplication esmApplication = (EsmApplication) getApplication();
								if (attestation(passPhrase)) {
									if (isApi && esmApplication.getIsNowLogin()) {
										esmApplication.setApiPath(mApiPath);
										esmApplication.setApiParam(mApiParam.replaceFirst("&", ""));// replaceFirstでApiの最初の一文字目に＆が入る対策
										finish();
									} else {
										moveToMainView();
									}
								}
							}

						} catch (Exception ex) {
							ex.printStackTrace();
						}

					}
				});
		builder.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		builder.show();
	}

	private void showAlertDialog(String errMsg) {
		EsmUtil.showAlertDialog(errMsg, this);
	}


	/**
	 * ログインボタンを押下するときの処理
	 *
	 * @param v
	 * @throws UnsupportedEncodingException
	 */
	public void buttonLoginClickHandler(View v)
			throws UnsupportedEncodingException {

		// The screen values replace any values taken from a stored record or a link.
		mStrId = mEditTextId.getText().toString();
		mStrUrl = mTextUrl.getText().toString();
		mStrPass = mEditPass.getText().toString();

		isSaveToStorage = true;
		// Read before mStrAction is cleared, so a login that follows an SSO link uses the password
		// branch in attestation but is not saved.
		boolean isSsoApp = EsmUtil.isNotBlank(mStrAction);
		mStrAction = "";
		if (!validate()) {
			return;
		}

		Context context = getApplicationContext();


		// The request URL and auth key still come from the selected record, because the screen has
		// no fields for them.
		LoginUserRec selectedRec = LoginUserRec.getSelectedRecord(this);

		if (selectedRec != null) {
			mStrReqUrl = selectedRec.getReqUrl();
			mStrAuthKey = selectedRec.getAuthKey();
		}

		((EsmApplication) getApplication()).setIsNowLogin(false);
		if (attestation(null)) {
			if (!isSsoApp) {
				save(context);
			}
			// The password field is cleared only after a successful login.
			mEditPass.setText("");
			moveToMainView();
		}


	}

	/**
	 * 接続先変更ボタンを押下するときの処理
	 *
	 * @param v
	 * @throws UnsupportedEncodingException
	 */
	public void buttonChangeConnectionClickHandler(View v)
			throws UnsupportedEncodingException {

		// Opens the connection list; onResume refreshes this screen when the user returns.
		Intent it = new Intent(this, SelectConnectActivity.class);
		startActivity(it);
		overridePendingTransition(R.anim.in_right, R.anim.out_left);

	}

	/**
	 * Checks run in order: required fields, then trimming, then maximum lengths. Under SAML only
	 * the URL is checked, so "  abc " in the ID field is neither trimmed nor measured.
	 */
	private boolean validate() {
		boolean validId = !isUseSaml;
		boolean validPass = !isUseSaml;
		if (EsmUtil.isBlank(mStrUrl)) {
			EsmUtil.showRequiredAlertDialog("URL", this);
			return false;
		} else if (EsmUtil.isBlank(mStrId) && validId) {
			EsmUtil.showRequiredAlertDialog("ID", this);
			return false;
		} else if (EsmUtil.isBlank(mStrPass) && validPass) {
			EsmUtil.showRequiredAlertDialog("Pass", this);
			return false;
		} else {
			if (validId) {
				mStrId = mStrId.trim();
			}
			if (validPass) {
				mStrPass = mStrPass.trim();
			}

			mStrUrl = mStrUrl.trim();
		}

		if (!EsmUtil.isMaxLengthAndUnder(mStrUrl,
				EsmConst.MAX_LENGTH_URL)) {
			EsmUtil.showMaxLengthAlertDialog("URL",
					EsmConst.MAX_LENGTH_URL, this);
			return false;
		} else if (validId && !(EsmUtil.isMaxLengthAndUnder(mStrId,
				EsmConst.MAX_LENGTH_ID))) {
			EsmUtil.showMaxLengthAlertDialog("ID",
					EsmConst.MAX_LENGTH_ID, this);
			return false;
		} else if (validPass && !(EsmUtil.isMaxLengthAndUnder(mStrPass,
				EsmConst.MAX_LENGTH_PASS))) {
			EsmUtil.showMaxLengthAlertDialog("Pass",
					EsmConst.MAX_LENGTH_PASS, this);
			return false;
		}

		return true;

	}

	/**
	 * Posts a form body to the request URL and parses the first response line into a map. It
	 * returns true only when the session fields are filled, and it shows a dialog itself on most
	 * failures. For example, an auto-login body ends with
	 * "&id=E01&mobid=…&appAuthKey=K&pap=P&lastLoginDate=D".
	 */
	public boolean attestation(String passPhrase)
			throws UnsupportedEncodingException {

		StringBuilder param = new StringBuilder();

		param.append(EsmConst.PARAM_PAGE + "=app&" + EsmConst.PARAM_APP + "=" + EsmConst.PARAM_APP_ACCESS);
		param.append("&appVersion=" + EsmUtil.getVersionName());
		param.append("&newAppVersion=" + EsmUtil.getNewVersionName(this));

		if (isUseSaml) {
			// SAML利用時はcheckのACTにリクエストする
			param.append("&" + EsmConst.PARAM_ACTION + "=check");
		} else {
			param.append("&id=" + URLEncoder.encode(String.valueOf(mStrId), "UTF-8"));         // ID
			// Always built with flag 1, whatever flag is stored for the connection.
			param.append("&mobid=" + getMobileId(1));
			param.append("&appAuthKey=" + mStrAuthKey); // authKey
			if (EsmUtil.isNotBlank(passPhrase)) {
				param.append("&pap=" + passPhrase); // passPhrase
				param.append("&lastLoginDate=" + mStrLastLoginDate); // 取得日付
			} else {
				if ("ssoApp".equals(mStrAction)) {
					param.append("&action=" + mStrAction); //ssoAppチェック用
					param.append("&ssoParam=" + URLEncoder.encode(mStrSsoParam, "UTF-8")); //ssoAppチェック用
				} else {
					param.append("&pw=" + URLEncoder.encode(mStrPass, "UTF-8")); // PASS
					if (isSaveToStorage) {
						param.append("&appal=true"); // 保存区分
					} else {
						param.append("&appal=false"); // 保存区分
					}
				}
			}
		}

		String response;
		try {
			URL url = new URL(EsmUtil.getReqUrl(mStrUrl, mStrReqUrl));
			// This first connection is never sent. The 401 probe below is made separately through
			// getAuthStatus.
			URLConnection con = (HttpURLConnection) url.openConnection();
			if (HttpURLConnection.HTTP_UNAUTHORIZED == EsmUtil.getAuthStatus(getApplicationContext(),
					EsmUtil.getReqUrl(mStrUrl, mStrReqUrl), null, null, null)) {
				showAuthDialog(passPhrase);
				return false;
			}

			//URLに接続する
			con = url.openConnection();
			con.setDoOutput(true); //送信するためにこれが必要
			//送信するデータを設定する

			PrintStream ps = new PrintStream(con.getOutputStream());
			ps.print(param.toString());
			ps.close();

			//接続した瞬間アクセスされるので下記二行で受け取る
			InputStream is = con.getInputStream();
			BufferedReader br = new BufferedReader(new InputStreamReader(is));

			// Only the first line of the response is parsed, and a null line is reported as a
			// connection error.
			response = br.readLine();
			br.close();
		} catch (Exception ex) {
			ex.printStackTrace();
			EsmUtil.showAlertDialog(getString(R.string.err_not_connect), this);
			return false;
		}


		if (response == null) {
			EsmUtil.showAlertDialog(getString(R.string.err_not_connect), this);
			return false;

		}
		Map<String, String> loginResultMap = EsmUtil.getResultSetMap(
				response);

		// In the SSO flow, SSO disabled or LDAP enabled without SAML returns false with no dialog.
		// isEnableSso stays false, so updateUI keeps the login block visible.
		if ("ssoApp".equals(mStrAction) && loginResultMap != null) {
			String samlIsEnabled = loginResultMap.get("SAML_IS_Enabled");
			if ("true".equals(samlIsEnabled)) {
				isUseSaml = true;
			}
			String isEnableLdap = loginResultMap.get("enable_ldap");
			String isEnableSsoApp = loginResultMap.get("enable_sso");
			if ("false".equals(isEnableSsoApp) && !isUseSaml) {
				isEnableSso = false;
				return false;
			}

			if ("true".equals(isEnableLdap) && !isUseSaml) {
				isEnableSso = false;
				return false;
			}
			mLinearPassReset.setVisibility(View.GONE);
			mLinearLayoutPass.setVisibility(View.GONE);

			if (!isUseSaml) {
				isEnableSso = true;
				mLinearLayoutLogin.setVisibility(View.GONE);
			}

		}

		// A SAML login returns here without checking the login key, the server version or the
		// mobile id.
		if (isUseSaml) {
			if (loginResultMap != null) {
				String samlIsEnabled = loginResultMap.get("SAML_IS_Enabled");
				// If the server reports SAML as unlicensed, the flag is dropped, but this call
				// still returns true.
				if (!"true".equals(samlIsEnabled)) {
					//SAML未ライセンスだった場合
					isUseSaml = false;
				}
				isMapLicense = true;

				mStrVersion = loginResultMap.get("version");
				String mobileId = "";
				if (EsmUtil.isNotBlank(loginResultMap.get("use_mobid_flag"))) {
					mUseMobileIdFlag = Integer.parseInt(loginResultMap.get("use_mobid_flag"));
					MobileIdInfo mobile = new MobileIdInfo(mUseMobileIdFlag);
					mobileId = mobile.getMobileId((WifiManager) this.getSystemService(Context.WIFI_SERVICE), this);
				}
				// For flag 2 with no device id, a new UUID is made and its SHA-256 is sent.
				if (mUseMobileIdFlag == 2 && EsmUtil.isBlank(mobileId)) {
					mStrMobileId = EsmUtil.getUUID();
					mobileId = EsmUtil.getSHA256(mStrMobileId);
				}
				mStrMobileIdHashed = mobileId;
				mStrAuthKeyInput = loginResultMap.get("authKeyInput");
				if (Boolean.parseBoolean(loginResultMap.get("boxstorage_enabled"))) {

					String strReqForBoxStorage = EsmUtil.getReqUrl(mStrUrl, mStrReqUrl);
					mBoxstorageClientInfo = new BoxStorageClientInfo(loginResultMap, strReqForBoxStorage);
				}

				isPasswordReset = Boolean.parseBoolean(loginResultMap.get("passwordResetEnable"));
				return true;
			} else {
				EsmUtil.showAlertDialog(getString(R.string.err_not_connect), this);
				return false;
			}

		}

		// The response counts as a server of the right kind only if it has a login key or contains
		// "esm_sp.css". Otherwise the not-ESM-URL error is shown.
		if ((loginResultMap == null && response.indexOf("esm_sp.css") == -1)
				|| (loginResultMap != null && !loginResultMap
				.containsKey("login") && response.indexOf("esm_sp.css") == -1)) {
			EsmUtil.showAlertDialog(getString(R.string.err_not_esm_url), this);
			return false;
		}

		String newestVersion = loginResultMap != null ? loginResultMap.get("version") : null;
		// The server version and the app's required version are compared as plain strings.
		if (newestVersion != null && newestVersion
				.compareTo(getString(R.string.esm_remix_new_app_version)) < 0) {
			EsmUtil.showAppVersionDialog(this);
			return false;
		} else if (loginResultMap != null && loginResultMap.containsKey("errMsg")) {
			EsmUtil.showAlertDialog(loginResultMap.get("errMsg"), this);
			return false;
		}

		// Defaults to true when the server sends no autoLoginEnable value.
		isAutoLoginEnable = true;
		String autoLoginEnable = loginResultMap != null ? loginResultMap.get("autoLoginEnable") : null;
		if (EsmUtil.isNotBlank(autoLoginEnable)) {
			isAutoLoginEnable = autoLoginEnable.equals("true");
		}
        /* 以下の場合はここでreturnする
         * ①passPhraseあり（自動ログイン）
         * かつ
         * ②自動ログイン無効
         */
		if (EsmUtil.isNotBlank(passPhrase) && !isAutoLoginEnable) {
			return false;
		}

		if (loginResultMap != null && loginResultMap.containsKey("empCode")) {
			mStrEmpCode = loginResultMap.get("empCode");
		}
		// A response without a version key is rejected with the cannot-use-version error.
		if (loginResultMap != null
				&& loginResultMap.containsKey("version")) {

			mStrVersion = loginResultMap.get("version");
			Version serverVersion = Version.getInstance(mStrVersion);
			if (serverVersion.compare(Version
					.getInstance("R3.2.0.0")) < 0) {
				// R3.2.0.0未満はエラー
				EsmUtil.showAlertDialog(getString(R.string.err_msg_cannnot_use_version), this);
				return false;
			}


			//アクセスチェック
			if (serverVersion.compare(Version
					.getInstance("R4.1.1.0")) >= 0) {
				mUseMobileIdFlag = Integer.parseInt(loginResultMap.get("use_mobid_flag"));
				MobileIdInfo mobile = new MobileIdInfo(mUseMobileIdFlag);
				String mobileId = mobile.getMobileId((WifiManager) this.getSystemService(Context.WIFI_SERVICE), this);
				if (mUseMobileIdFlag == 2 && EsmUtil.isBlank(mobileId)) {
					mStrMobileId = EsmUtil.getUUID();
					mobileId = EsmUtil.getSHA256(mStrMobileId);
				} else {
					// Without the UUID fallback, the raw id comes from the stored record, or is
					// null when none is selected.
					LoginUserRec selectedRec = LoginUserRec.getSelectedRecord(this);
					if (selectedRec != null) {
						mStrMobileId = selectedRec.getMobileid();
					} else {
						mStrMobileId = null;
					}
				}
				mStrMobileIdHashed = mobileId;

				if (!mobile.check(EsmUtil.getReqUrl(mStrUrl, mStrReqUrl),
						mStrEmpCode, mobileId)) {
					EsmUtil.showAlertDialog(getString(R.string.err_msg_mobileid_certification), this);
					return false;
				}
			}

			// The licenses reset to false on each login unless the server says "true".
			isSpeechRecognizeLicense = false;
			String hasSpeechRec = loginResultMap.get("speech_recognize");
			if (EsmUtil.isNotBlank(hasSpeechRec)) {
				isSpeechRecognizeLicense = hasSpeechRec.equals("true");
			}

			isMapLicense = false;
			String hasMapLicense = loginResultMap.get("map_license");
			if (EsmUtil.isNotBlank(hasMapLicense)) {
				isMapLicense = hasMapLicense.equals("true");
			}

			mStrAuthKeyInput = loginResultMap.get("authKeyInput");
			if (Boolean.parseBoolean(loginResultMap.get("boxstorage_enabled"))) {
				String strReqForBoxStorage = EsmUtil.getReqUrl(mStrUrl, mStrReqUrl);
				mBoxstorageClientInfo = new BoxStorageClientInfo(loginResultMap, strReqForBoxStorage);
			}
			isPasswordReset = Boolean.parseBoolean(loginResultMap.get("passwordResetEnable"));
			if (loginResultMap != null) {
				// Only login "true" succeeds. The passphrase is replaced only when the server
				// returns one, otherwise the earlier value stays.
				if ("true".equals(loginResultMap.get("login"))) {
					// パスフレーズが返された場合のみ保持する
					if (loginResultMap.containsKey("passphrase")) {
						mStrPassPhrase = loginResultMap.get("passphrase");
					}
				} else {
					EsmUtil.showAlertDialog(getString(R.string.err_not_connect), this);
					return false;
				}
			} else {
				return false;
			}
		} else {
			EsmUtil.showAlertDialog(getString(R.string.err_msg_cannnot_use_version), this);
			return false;
		}

		return true;

	}

	/**
	 * SQLiteに情報を保存する処理
	 *
	 * @param context
	 */
	private void save(Context context) {

		ContentValues values = new ContentValues();
		if (Version.getInstance(mStrVersion).compare(Version.getInstance("R3.2.3.0")) >= 0 && isAutoLoginEnable) {
			//自動ログイン有効
			mStrPass = null;
		}
		// The timestamp has 14 digits, from year to second. It is read back as lastLoginDate for a
		// pap login.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
		String insertTime = df.format(new Date());
		Log.v("esm_debug", "insert value : " + insertTime);

		values.put("URL", mStrUrl);//URL
		values.put("REQ_URL", mStrReqUrl);
		values.put("ID", mStrId);
		values.put("PASSWORD", mStrPass);
		// "1" is the login state that lets initValue try auto-login next time.
		values.put("LOGIN_STAT", isAutoLoginEnable ? "1" : "0");
		values.put("VERSION", mStrVersion);
		values.put("LAST_LOGIN_DATE", insertTime); // INSERTした日時を入れる

		//SQLiteはNULLを入れる場合はこの記述じゃないとだめ
		if (isAutoLoginEnable && EsmUtil.isBlank(mStrPassPhrase)) {
			values.put("PASSPHRASE", (String) null);
		} else {
			values.put("PASSPHRASE", mStrPassPhrase);
		}

		values.put("USE_MOBILEID_INFO", mUseMobileIdFlag);

		// use_mobid_flagが2の場合はMobileIDをDBに保存
		if (mUseMobileIdFlag == 2) {
			values.put("MOBILEID", mStrMobileId);
		}


		values.put("AUTH_KEY", mStrAuthKey);

		values.put("USE_SAML", isUseSaml);

		if (isPasswordReset) {
			values.put("PASSWORD_RESET_ENABLE", "1");
		} else {
			values.put("PASSWORD_RESET_ENABLE", "0");
		}

		LoginUserTable.insertOrUpdate(context, values);

	}

	/**
	 * Builds the id with the given flag. initValue passes the stored flag and attestation passes
	 * 1.
	 */
	private String getMobileId(int useMobileIdFlag) {
		WifiManager wifi = (WifiManager) this.getSystemService(Context.WIFI_SERVICE);
		MobileIdInfo mobile = new MobileIdInfo(useMobileIdFlag);
		return mobile.getMobileId(wifi, this);
	}

	public void moveToMainView() {
		Intent it = new Intent(this, MainViewActivity.class);
		it.putExtra("key_url", mStrUrl);
		it.putExtra("key_req_url", mStrReqUrl);
		it.putExtra("key_empCode", mStrEmpCode);
		it.putExtra("key_pass", mStrPass);
		it.putExtra("key_passphrase", mStrPassPhrase);
		it.putExtra("key_version", mStrVersion);
		it.putExtra("key_use_mobileid_flag", mUseMobileIdFlag);
		it.putExtra("key_has_speech_recognize_license", isSpeechRecognizeLicense);
		it.putExtra("key_has_map_license", isMapLicense);
		it.putExtra("key_device", mRegId);
		it.putExtra("key_api_path", mApiPath);
		// パラメータのidをsheetidにreplace
		it.putExtra("key_api_param", mApiParam.replaceAll("(^|&)id=", "$1sheetid="));
		it.putExtra("key_authKey", mStrAuthKey);
		it.putExtra("key_authKeyInput", mStrAuthKeyInput);
		it.putExtra("key_mobileid", mStrMobileIdHashed);
		it.putExtra("key_use_saml", isUseSaml);
		it.putExtra("key_boxstorage_client_info", mBoxstorageClientInfo);
		it.putExtra("key_is_api", isApi);
		it.putExtra("key_action", mStrAction);
		it.putExtra("key_sso_param", mStrSsoParam);
		it.putExtra("key_callback_url", mStrCallbackUrl);


		// Cleared after being copied into the intent, so a later login does not forward the same
		// API call again.
		mApiPath = "";
		mApiParam = "";
		isApi = false;
		startActivity(it);
		if (isUseSaml) {
			overridePendingTransition(R.anim.in_open, R.anim.out_open);
		}
	}

	/**
	 * URLスキーマでURLが指定されたときに、接続先情報を登録 or 更新するメソッド <br/>
	 * (表示名、SAML利用、ID、パスワードリセット可否など)
	 *
	 * @param context
	 * @param rowId : 既存レコードのRowID（新規の場合はnull）
	 * @param clickedUrl : 押されたURL
	 * @param info : 照会結果
	 */
	private void insertOrUpdate(Context context, Long rowId, String clickedUrl,
								Map<String, String> info) {
		// The display name is written only when a row is inserted, so an existing row keeps its
		// stored name.
		String dispName = info.get("dispName");

		ContentValues values = new ContentValues();

		values.put("URL", clickedUrl);//URL
		// reqUrl更新
		values.put("REQ_URL", EsmUtil.changeUrl(clickedUrl));
		if (rowId == null) {
			values.put("DISP_NAME", dispName);
		}

		// SAML情報
		String samlIsEnabled = info.get("SAML_IS_Enabled");
		if ("true".equals(samlIsEnabled)) {
			values.put("USE_SAML", "1");
		} else {
			values.put("USE_SAML", "0");

		}

		//選択されたので　SELECTED = 1
		values.put("SELECTED", "1");
		values.put("SELECTED_DATE", new SimpleDateFormat(
				"yyyyMMddHHmmss").format(new Date()));

		String empCode = info.get("key_empCode");
		// null when the link had no third parameter, so the stored ID is then cleared.
		values.put("ID", empCode);

		// パスワードリセット情報
		String passwordResetEnable = info.get("passwordResetEnable");
		if ("true".equals(passwordResetEnable)) {
			values.put("PASSWORD_RESET_ENABLE", "1");
		} else {
			values.put("PASSWORD_RESET_ENABLE", "0");
		}

		// 選択状態をクリアする
		LoginUserTable.clearSelected(context);

		// clearSelected runs before the write, so the SELECTED = 1 set here is not itself cleared.
		if (rowId != null && rowId > 0) {
			// 既にレコードがある場合は更新する
			LoginUserTable.update(context, values, rowId);
		} else {
			// 新規レコードの場合はinsertする
			LoginUserTable.insert(context, values);
		}
	}

	/**
	 * 引数で渡されたURLにより<br />
	 * モバイルユーザーテーブルの情報を取得し、対応するURLがあればそのRowIDを返す、 無ければ-1を返す。
	 *
	 * @param context : Contextクラス
	 * @param url: URL情報
	 * @return 対応したレコードがあればそのRowID、無ければ-1を返す。
	 */
	private long getRowIdForUrl(Context context, String url) {
		// Returns the row id of the first record whose URL matches exactly, or -1 when none
		// matches or no records exist.
		LoginUserRec[] sets = LoginUserRec.getAllRecord(context);
		if (sets != null && sets.length > 0) {
			for (LoginUserRec selectRec : sets) {
				if (url.equals(selectRec.getUrl())) {
					return selectRec.getRowId();
				}
			}
		}

		return -1;
	}

	/**
	 * Shows the generic cannot-connect message.
	 */
	private void showAlertDialog() {
		EsmUtil.showAlertDialog(getString(R.string.err_not_connect), this);
	}


	public void resetPassword(View view) {
		LoginUserRec selectedRec = LoginUserRec.getSelectedRecord(this);

		if (null != selectedRec) {
			// Opens the request URL with "?fg=true" through an ACTION_VIEW intent for the selected
			// connection.
			Uri uri = Uri.parse(EsmUtil.getReqUrl(selectedRec.getUrl(), selectedRec.getReqUrl())+"?fg=true");
			Intent viewIntent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(viewIntent);
		} else {
			EsmUtil.showAlertDialog(getString(R.string.err_msg_not_regist_url), this);
		}
	}
}
