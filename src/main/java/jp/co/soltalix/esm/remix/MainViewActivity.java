/*
 * Runs the logged-in web screen: onCreate reads the login and API details from the launching
 * Intent into fields, sets up a WebView with a JavaScript bridge, file chooser, download handling
 * and cookies, then POSTs the login request built from those fields. Public methods launch the
 * dialer, maps, mail, a browser, Box and Dropbox pickers and the business-card camera and gallery
 * flows, and onActivityResult turns what those screens return into Base64 or script text for page
 * functions. Every script injection goes through loadUrl, which posts to a Handler created on the
 * activity's thread. The fields filled by setValues are forwarded to each sub-screen, and mApiPath
 * and mApiParam are emptied after their first use so that an API request is carried out only once.
 */
package jp.co.soltalix.esm.remix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxResponse;
import com.box.androidsdk.content.utils.SdkUtils;
import com.dropbox.chooser.android.DbxChooser;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.soltalix.esm.remix.bizcard.utility.Const;
import jp.co.soltalix.esm.remix.boxstorage.BoxStorageClientInfo;
import jp.co.soltalix.esm.remix.boxstorage.BoxStorageFilePickerActivity;
import jp.co.soltalix.esm.remix.boxstorage.BoxStorageViewActivity;
import jp.co.soltalix.esm.remix.com.EsmJavaScriptExtension;
import jp.co.soltalix.esm.remix.com.EsmUtil;
import jp.co.soltalix.esm.remix.com.LoadUrlThread;
import jp.co.soltalix.esm.remix.com.Version;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserRec;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserTable;
import jp.co.soltalix.esm.remix.dropbox.DbChooserItem;
import jp.co.soltalix.esm.remix.ocr.CheckCameraPermission;

/**
 * Implements SensorEventListener with empty callbacks, so sensor events have no effect on this
 * screen.
 */
public class MainViewActivity extends AppCompatActivity implements
		SensorEventListener {

	/**
	 * Static, so it is shared by every instance; each setValues call overwrites it from the
	 * Intent, and it is forwarded to the SubWebView and Box screens.
	 */
	public static boolean isSpeechRecognizeLicese = false;

	/**
	 * Single-Uri upload callback used below Lollipop; it is held from openFileChooser until
	 * onActivityResult delivers a result and sets it back to null.
	 */
	public ValueCallback<Uri> mUploadMessage;
	/**
	 * Both chooser paths use this code, and onActivityResult tells them apart by SDK level rather
	 * than by request code.
	 */
	private static final int FILECHOOSER_REQUEST_CODE = 1;

	private WebView webview;

	private String mStrId;
	private String mStrPass;
	private String mStrPassphrase;
	private String mStrAuthKey;
	private String mStrAuthKeyInput; // App認証キー不正時のユーザの入力値
	/**
	 * Added to the login parameters as authCommand without encoding, and only when it is non-null.
	 */
	private String mStrAuthCommand;
	private String mStrMobileId;
	private String mStrVersion;
	private String mStrUrl;
	private String mStrReqUrl;

	/**
	 * The 0 here is replaced in setValues, which stores -1 when the Intent has no
	 * key_use_mobileid_flag extra.
	 */
	private int mUseMobidFlag = 0;

	/**
	 * When true, logout goes through SubWebViewActivity instead of finishing locally, and
	 * loadUrlLogin skips the API URL check.
	 */
	private boolean _useSaml = false;

	/**
	 * When blank at login, createParamMap fetches the registration id and stores it here, so later
	 * Intents forward the fetched value.
	 */
	private String mRegId = "";
	/**
	 * setValues replaces these empty defaults from the Intent; loadUrlLogin and moveToSubWebView
	 * empty them again after use.
	 */
	private String mApiPath = "";
	private String mApiParam = "";
	/**
	 * Callback script saved by callBoxStoragePicker and handed to the picker Intent once Box
	 * authentication completes.
	 */
	private String mCallBack;
	/**
	 * Set to true when one of two request codes returns to onActivityResult, whatever the result
	 * code.
	 */
	private boolean canRecognizer;

	/**
	 * Sent to the server as the isTablet login parameter through String.valueOf.
	 */
	private boolean isTablet = false;

	/**
	 * Reloaded from the default SharedPreferences key shake_gesture when one specific request code
	 * returns.
	 */
	private boolean isShakeGesture;

	/**
	 * Rebuilt on every select_act call, so each dialog gets a fresh builder.
	 */
	private AlertDialog.Builder bizcardDialog;

	/**
	 * Guard that makes callLogout act only once; setValues resets it to false.
	 */
	private boolean isStop = false;

	/**
	 * Sent as the isApi login parameter.
	 */
	private boolean isApi = false;
	/**
	 * When either this or mStrSsoParam is non-blank, logout leaves the stored passphrase
	 * unchanged.
	 */
	private String mStrAction;
	private String mStrSsoParam;
	// 呼び出し元webview用のurl
	private String mStrCallbackUrl;

	/**
	 * Static copy of the launching Intent, written in setValues and set to null on a non-SAML
	 * logout.
	 */
	public static Intent mIntentMain;

	/**
	 * Created during construction, so it is bound to the thread that builds the activity; loadUrl
	 * posts all script loads through it.
	 */
	private Handler handler = new Handler();
	/**
	 * Read from the Intent in setValues; onCreate enables WebView geolocation only when it is
	 * true.
	 */
	private boolean isMapLicese = false;

	private CookieManager mCookieManager;

	/**
	 * Read from the key_boxstorage_client_info extra; it supplies Box authentication and gates
	 * handling of the Box picker result.
	 */
	private BoxStorageClientInfo mBoxstorageClientInfo;

	/**
	 * Holds the JSESSIONID captured before Box authentication so that startBoxStorageFilePicker
	 * can restore it if the cookie store has been emptied.
	 */
	private HashMap<String, String> cookieMap;

	/**
	 * The Dropbox chooser result is handled only when this is non-null; its id and three flags are
	 * passed to the page with the chosen file.
	 */
	private DbChooserItem dbChooserItem;

	// API起動時のURL復元用
	private String firstLoginUrlApi = "";

	/**
	 * Required by SensorEventListener; accuracy changes are ignored.
	 */
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/**
	 * Multi-Uri callback used from Lollipop on; onShowFileChooser completes any pending one with
	 * null before replacing it.
	 */
	private ValueCallback<Uri[]> mFilePathCallback;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The WebView fills the screen, so the action bar is hidden.
		getSupportActionBar().hide();

		// Handed to EsmWebViewClient, which shows it when a page starts and dismisses and drops it
		// after the first page finishes.
		ProgressDialog pd = new ProgressDialog(this);
		pd.setMessage(getString(R.string.progress_title));

		// Must run before getUrlParameter and before the isMapLicese check below, because both
		// read the fields it fills from the Intent.
		setValues();

		// Chrome remote debugging of the WebView is turned on only when the app is built
		// debuggable.
		WebView.setWebContentsDebuggingEnabled((getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);

		setContentView(R.layout.main);
		webview = findViewById(R.id.webview);

		webview.setWebViewClient(new EsmWebViewClient(pd));

		WebSettings ws = webview.getSettings();
		// JavaScript is needed because the page calls back through window.android and this class
		// answers through javascript: URLs.
		ws.setJavaScriptEnabled(true);
		ws.setBuiltInZoomControls(true);
		webview.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);

		EsmJavaScriptExtension esmJs = new EsmJavaScriptExtension(this, this);
		// The name "android" is the one used by the injected window.android.checkLoginView script.
		webview.addJavascriptInterface(esmJs, "android");
		// ------------------------------
		/* アップロードできたとき */
		webview.setWebChromeClient(new WebChromeClient() {
			// Chooser entry point for older WebViews; it keeps the callback for onActivityResult
			// and opens a system chooser that accepts any openable file.
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType, String capture) {
				mUploadMessage = uploadMsg;
				Intent i = new Intent(Intent.ACTION_GET_CONTENT);
				i.addCategory(Intent.CATEGORY_OPENABLE);
				i.setType("*/*");
				MainViewActivity.this.startActivityForResult(Intent
						.createChooser(i,
								MainViewActivity.this
										.getString(R.string.choose_file)),
						FILECHOOSER_REQUEST_CODE);
			}

			// Overload for WebViews that pass only the accept type; it delegates with an empty
			// capture value.
			public void openFileChooser(ValueCallback<Uri> uploadMsg,
					String acceptType) {
				openFileChooser(uploadMsg, acceptType, "");
			}

			// Overload with no type information; it delegates with empty accept type and capture
			// values.
			public void openFileChooser(ValueCallback<Uri> uploadMsg) {
				openFileChooser(uploadMsg, "", "");
			}

			// Grants location access to the requesting origin with retain set to false, so the
			// grant is not remembered and the prompt callback runs again on the next request.
			@Override
			public void onGeolocationPermissionsShowPrompt(String origin,
					GeolocationPermissions.Callback callback) {
				// 許可する
				callback.invoke(origin, true, false);
			}

			// Any earlier callback still waiting is completed with null first, because WebView
			// will not open another chooser until the previous one has received a value; the
			// chooser params are ignored, so every file type is offered.
			public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
				if (mFilePathCallback != null) {
					mFilePathCallback.onReceiveValue(null);
				}
				mFilePathCallback = filePathCallback;

				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.addCategory(Intent.CATEGORY_OPENABLE);
				intent.setType("*/*");

				startActivityForResult(intent, FILECHOOSER_REQUEST_CODE);

				// Returning true tells WebView that the app owns the chooser and will call
				// filePathCallback later from onActivityResult.
				return true;
			}
		});

		// WebView通信 START
		EsmJavaScriptExtension extension = new EsmJavaScriptExtension(this, this);
		webview.addJavascriptInterface(extension, "android");
		// WebView通信 END

		// 地図利用
		if (isMapLicese) {
			// Depends on setValues having run, since isMapLicese comes from the Intent.
			webview.getSettings().setGeolocationEnabled(true);
		}
		// GETパラメータ準備 START
		StringBuilder sb = getUrlParameter();

		// Downloadリスナー
		webview.setDownloadListener(new DownloadListener() {
			// Only URLs containing pg=bfd are acted on, and other downloads are ignored; for
			// these, the selected user's id is appended as nm and its SHA-256 as token, for
			// example a url ending ?pg=bfd with id u1 becomes ?pg=bfd&nm=u1&token=<sha256 of u1>,
			// and then opened by an external viewer.
			@Override
			public void onDownloadStart(String url, String userAgent,
					String contentDisposition, String mimetype, long contentLength) {
				// BookflashDownload対応
				if (url.indexOf("pg=bfd") != -1) {
					LoginUserRec loginUserRec = LoginUserRec.getSelectedRecord(getApplicationContext());
					String id = loginUserRec.getId();
					url += "&nm=" + id;
					Uri uri = Uri.parse(url + "&token=" + EsmUtil.sha256(id));
					Intent intent = new Intent(Intent.ACTION_VIEW, uri);
					startActivity(intent);
				}
			}
		});

		// Cookie管理
		mCookieManager = CookieManager.getInstance();
		// setAcceptThirdPartyCookies exists from Lollipop on; older versions fall back to the
		// global accept setting.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			mCookieManager.setAcceptThirdPartyCookies(webview, true);
		} else {
			mCookieManager.setAcceptCookie(true);
		}

		// Runs last, once the client, bridge, cookie settings and parameter string are all in
		// place.
		loadUrlLogin(sb);
	}

	/**
	 * ログアウト処理。<br>
	 *
	 * @param showMessage
	 */
	public void callLogout(boolean showMessage) {
		// A timeout and an explicit logout can both arrive, and this flag makes only the first
		// call do anything until setValues resets it.
		if (!isStop) {
			isStop = true;
			((EsmApplication) getApplication()).setIsNowLogin(false);
			// Without SAML the logout is local: clear the passphrase, close the screen, cancel
			// notifications, optionally show the timeout toast and drop the saved Intent.
			if (!_useSaml) {
				// パスフレーズを空にする。
				ContentValues values = new ContentValues();
				values.put("PASSPHRASE", (String)null);
				// The passphrase is cleared only for a plain launch; when launched with an action
				// or SSO parameter the stored record is left unchanged.
				if (EsmUtil.isBlank(mStrAction)
						&& EsmUtil.isBlank(mStrSsoParam)) {
					LoginUserTable.insertOrUpdate(this, values);
				}
				// finish only schedules the close, so the steps below still run in this call.
				finish();

				// 通知を消す
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
				notificationManager.cancelAll();

				if (showMessage) {
					EsmUtil.showToast(this,
							getString(R.string.err_request_timeout), true, true);
				}

				mIntentMain = null;

			} else {
				// With SAML the logout is handed to SubWebViewActivity, with "timeout" when a
				// message is wanted and "logout" otherwise.
				if (showMessage) {
					moveToSubWebView("timeout");
				} else {
					moveToSubWebView("logout");
				}
			}

			// コールバックがある場合
			if (EsmUtil.isNotBlank(mStrCallbackUrl)) {
				// The caller's callback URL is opened in both the SAML and non-SAML cases.
				Uri uri = Uri.parse(mStrCallbackUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				startActivity(intent);
			}
		}
	}

	/**
	 * 呼び出し元webview用のapp呼び出しコール<br>
	 * ダミーwebviewから電話帳アプリを呼び出した場合
	 *
	 * @param phoneNumber
	 */
	public void callAppTel(String phoneNumber) {
		// ACTION_DIAL opens the dialer with the number filled in and does not place the call; the
		// number is inserted without encoding.
		Uri uri = Uri.parse("tel:" + phoneNumber);
		Intent intent = new Intent(Intent.ACTION_DIAL, uri);
		startActivity(intent);
	}

	/**
	 * ダミーwebviewから地図アプリを起動<br>
	 *
	 * @param address
	 */
	public void callAppMap(String address) {
		// The 0,0 coordinates with a q query make the map app search for the address text.
		Uri uri = Uri.parse("geo:0,0?q=" + address);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * ダミーwebviewからブラウザアプリを起動<br>
	 *
	 * @param url
	 */
	public void callAppBrowser(String url) {
		// Links under the server's /sso/ path open the push detail inside the page; every other
		// link goes to an external browser.
		String checkUrl = EsmUtil.getReqUrl(mStrUrl, mStrReqUrl);
		if (checkUrlApi(checkUrl, url)) {
			callPrintPushDetailPage(url);
		} else {
			Uri uri = Uri.parse(url);
			startActivity(new Intent(Intent.ACTION_VIEW, uri));
		}
	}

	/**
	 * gmailを起動
	 */
	public void callAppGmail(String address) {
		// Opens whichever app handles mailto with the address filled in.
		Uri uri = Uri.parse("mailto:" + address);
		startActivity(new Intent(Intent.ACTION_VIEW, uri));
	}

	/**
	 * Push詳細起動
	 *
	 * @param url
	 */
	public void callPrintPushDetailPage(String url) {
		int index = url.indexOf("/sso/");
		int queryIndex = url.indexOf("?") < 0 ? url.length() : url.indexOf("?");
		String urlPath = url.substring(index, queryIndex);
		// With no ? the query index is the length, and Math.min keeps the substring start in
		// range, so urlParam becomes empty.
		String urlParam = url.substring(Math.min(queryIndex + 1, url.length()));

		String script = "javascript:timelineFunc.printPushDetailPage({\"apiPath\":\""
				+ urlPath + "\", \"apiParam\":\"" + urlParam + "\"})";
		loadUrl(script);
	}

	/**
	 * Forwards every login field to SubWebViewActivity and closes this screen, so the sub screen
	 * can log in again by itself.
	 */
	private void moveToSubWebView(String action) {
		Intent intent = new Intent(getApplicationContext(),
				SubWebViewActivity.class);
		intent.putExtra("key_action", action);

		intent.putExtra("key_url", mStrUrl);
		intent.putExtra("key_req_url", mStrReqUrl);

		intent.putExtra("key_version", mStrVersion);

		intent.putExtra("key_empCode", mStrId);
		intent.putExtra("key_pass", mStrPass);

		intent.putExtra("key_passphrase", mStrPassphrase);

		intent.putExtra("key_has_speech_recognize_license",
				isSpeechRecognizeLicese);
		intent.putExtra("key_has_map_license", isMapLicese);

		intent.putExtra("key_device", mRegId);

		intent.putExtra("key_api_path", mApiPath);
		// Renames the id key only at the start or after &, so "x=1&id=5" becomes "x=1&sheetid=5"
		// while "pid=3" is left alone.
		intent.putExtra("key_api_param", mApiParam.replaceAll("(^|&)id=", "$1sheetid="));
		intent.putExtra("key_authKey", mStrAuthKey);
		intent.putExtra("key_authKeyInput", mStrAuthKeyInput);
		intent.putExtra("key_mobileid", mStrMobileId);

		intent.putExtra("key_use_saml", _useSaml);

		// apiリクエストは一度だけ
		mApiPath = "";
		// Emptied before starting the next screen so that the API request is passed on only once.
		mApiParam = "";

		startActivity(intent);
		this.finish();
		overridePendingTransition(R.anim.in_open, R.anim.out_open);
	}

	/**
	 * startActivity、getIntentで受け取った値をセット。
	 */
	private void setValues() {
		Intent intent = super.getIntent();

		// 保持用のIntentに保存しておく
		mIntentMain = intent;

		mStrUrl = intent.getStringExtra("key_url");
		mStrReqUrl = intent.getStringExtra("key_req_url");
		mStrId = intent.getStringExtra("key_empCode");
		mStrPass = intent.getStringExtra("key_pass");

		mStrPassphrase = intent.getStringExtra("key_passphrase");
		mStrVersion = intent.getStringExtra("key_version");

		mRegId = intent.getStringExtra("key_device");
		mApiPath = intent.getStringExtra("key_api_path");
		mApiParam = intent.getStringExtra("key_api_param");

		mStrAuthKey = intent.getStringExtra("key_authKey");
		mStrAuthKeyInput = intent.getStringExtra("key_authKeyInput");
		// -1 marks that the launcher did not send the flag; it is sent as useMobileidFlag either
		// way.
		mUseMobidFlag = intent.getIntExtra("key_use_mobileid_flag", -1);
		mStrMobileId = intent.getStringExtra("key_mobileid");

		_useSaml = intent.getBooleanExtra("key_use_saml", false);

		mBoxstorageClientInfo = (BoxStorageClientInfo) intent.getSerializableExtra("key_boxstorage_client_info");

		isApi = intent.getBooleanExtra("key_is_api", false);
		mStrAction = intent.getStringExtra("key_action");
		mStrSsoParam = intent.getStringExtra("key_sso_param");

		mStrCallbackUrl = intent.getStringExtra("key_callback_url");

		isSpeechRecognizeLicese = intent.getBooleanExtra(
				"key_has_speech_recognize_license", false);
		isMapLicese = intent.getBooleanExtra("key_has_map_license", false);
		// Re-arms callLogout for this login.
		isStop = false;
	}

	/**
	 * URLに付加するGETパラメータを取得
	 *
	 * @return
	 */
	private StringBuilder getUrlParameter() {
		// Joins the parameter map as "?k=v&k2=v2"; HashMap order is unspecified, so the order of
		// the pairs can vary, and because pg is always present the result always starts with ?. A
		// null value such as an absent action is appended as the text null.
		StringBuilder sb = new StringBuilder();
		HashMap<String, String> paramMap = createParamMap();

		for (Map.Entry<String, String> entry : paramMap.entrySet()) {
			// 連結詞を設定
			if (sb.length() == 0) {
				sb.append("?");
			} else {
				sb.append("&");
			}
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue());
		}
		return sb;
	}

	/**
	 * パラメータのマップに変換
	 *
	 * @return
	 */
	private HashMap<String, String> createParamMap() {
		// Builds every login field the server receives; values from the API parameter string are
		// merged last and replace any earlier pair with the same key.
		HashMap<String, String> paramMap = new HashMap<>();
		// pgの設定
		paramMap.put("pg", "L");

		// 社員コードの設定
		if (mStrId != null) {
			// Uri.encode escapes spaces as %20, while the password below uses URLEncoder, which
			// turns them into +.
			paramMap.put("id", Uri.encode(mStrId));
		}
		// パスワード、パスフレーズの確認
		if (mStrVersion != null && mStrPass == null && mStrPassphrase != null
				&& (Version.getInstance(mStrVersion)
				.compare(Version.getInstance("R3.2.3.0"))) >= 0) {
			// パスフレーズ
			paramMap.put("pap", Uri.encode(mStrPassphrase));
		} else if (mStrPass != null) {
			// パスワード
			try {
				// The passphrase goes as pap only when the server version is at or above a fixed
				// minimum and no password was given; otherwise a password, if any, goes as pw, and
				// with neither no credential is sent.
				paramMap.put("pw", URLEncoder.encode(mStrPass, "UTF-8"));
			} catch (UnsupportedEncodingException e) {
				// UTF-8 is a charset every Java platform must support, so this catch is not
				// reached in practice; if it were, pw would be left out.
				e.printStackTrace();
			}
		}

		paramMap.put("useMobileidFlag", String.valueOf(mUseMobidFlag));
		paramMap.put("mobid", mStrMobileId);
		paramMap.put("appa", "true");
		paramMap.put("apt", "appa");
		paramMap.put("appVersion", EsmUtil.getVersionName());

		// デバイスの接続設定
		WindowManager wm = (WindowManager) this
				.getSystemService(Context.WINDOW_SERVICE);
		// Sends the default display's size in pixels as sp_width and sp_height.
		Display disp = wm.getDefaultDisplay();
		paramMap.put("sp_width", String.valueOf(disp.getWidth()));
		paramMap.put("sp_height", String.valueOf(disp.getHeight()));

		if (EsmUtil.isBlank(mRegId)) {
			// The fetched id is stored back in the field, so later Intents forward it too.
			mRegId = EsmUtil.getRegistrationId(this);
		}
		paramMap.put("device", mRegId);
		paramMap.put("isTablet", String.valueOf(isTablet));

		// デバイス認証キーを設定
		paramMap.put("appAuthKey", Uri.encode(mStrAuthKey));

		if (mStrAuthKeyInput != null) {
			paramMap.put("authKeyInput", Uri.encode(mStrAuthKeyInput));
		}
		if (mStrAuthCommand != null) {
			paramMap.put("authCommand", mStrAuthCommand);
		}

		// API経由のログインチェック
		paramMap.put("isApi", String.valueOf(isApi));
		paramMap.put("action", mStrAction);
		paramMap.put("ssoParam", mStrSsoParam);
		// The first &-separated pair is skipped and the rest are split on the first =, so
		// "sheetid=9&a=1&b&c=x=y" adds a=1, b="" and c="x=y".
		if (mApiParam.length() > 0) {
			String[] apiParams = mApiParam.split("&");
			for (int i = 1; i < apiParams.length; i++) {
				String[] keyVal = apiParams[i].split("=", 2);
				paramMap.put(keyVal[0], keyVal.length > 1 ? keyVal[1] : "");
			}
		}
		return paramMap;
	}

	/**
	 * URIからスキーム、ホスト、パスのみのURLを取得
	 * @param uri
	 * @return
	 */
	public static String getAbsoluteUrl(Uri uri) {
		if (uri == null) {
			return "";
		}
		return new StringBuilder()
				.append(uri.getScheme()).append("://").append(uri.getHost())
				.append(uri.getEncodedPath()).toString();
	}

	/**
	 * BoxStorageのファイル一覧画面を開くメソッド
	 */
	public void callBoxStorageView(String url) {
		// Forwards the same login fields as moveToSubWebView except the request URL and API
		// parameters, and it neither finishes this screen nor clears the API path.
		Intent intent = new Intent(MainViewActivity.this,
				BoxStorageViewActivity.class);
		intent.putExtra("key_action", "boxstorage_view");
		intent.putExtra("key_url", url);

		intent.putExtra("key_version", mStrVersion);

		intent.putExtra("key_empCode", mStrId);
		intent.putExtra("key_pass", mStrPass);

		intent.putExtra("key_passphrase", mStrPassphrase);

		intent.putExtra("key_has_speech_recognize_license",
				isSpeechRecognizeLicese);
		intent.putExtra("key_has_map_license", isMapLicese);

		intent.putExtra("key_device", mRegId);

		intent.putExtra("key_api_path", mApiPath);
		intent.putExtra("key_authKey", mStrAuthKey);
		intent.putExtra("key_authKeyInput", mStrAuthKeyInput);
		intent.putExtra("key_mobileid", mStrMobileId);

		intent.putExtra("key_use_saml", _useSaml);

		startActivity(intent);
		overridePendingTransition(R.anim.in_open, R.anim.out_open);
	}

	/**
	 * オンラインストレージ起動
	 * @param callBack
	 */
	public void callBoxStoragePicker(String callBack) {
		// コールバックスクリプトを保存
		mCallBack = callBack;
		// Captures the session cookie for mStrUrl before Box authentication, keeping only the
		// JSESSIONID pair.
		if (mCookieManager.hasCookies()) {
			if (cookieMap == null) {
				cookieMap = new HashMap<String, String>();
			}
			String cookieStr = mCookieManager.getCookie(mStrUrl);
			String[] cookieList = cookieStr.split(";");
			for (String cookie : cookieList) {
				String[] cookieKeyVal = cookie.split("=");
				if (cookieKeyVal.length >= 2) {
					String key = cookieKeyVal[0];
					if (key.equals("JSESSIONID")) {
						cookieMap.put(key, cookieKeyVal[1]);
					}
				}
			}
		}
		// Once authentication succeeds, the listener waits one second and then opens the picker; a
		// failed response does nothing.
		BoxFutureTask<BoxSession> boxAuthenticate = BoxStorageFilePickerActivity.getBoxAuthenticate(this, mBoxstorageClientInfo);
		boxAuthenticate.addOnCompletedListener(new BoxFutureTask.OnCompletedListener<BoxSession>() {
			@Override
			public void onCompleted(BoxResponse<BoxSession> response) {
				if (response.isSuccess()) {
					// SystemClock.sleep blocks whichever thread runs the listener for 1000 ms.
					SystemClock.sleep(1000);
					startBoxStorageFilePicker(response);
				}
			}
		});
	}

	/**
	 * Opens the Box picker for a result once the session has a user with a non-blank id.
	 */
	public void startBoxStorageFilePicker(BoxResponse<BoxSession> response) {
		if (!mCookieManager.hasCookies()) {
			// If the cookie store was emptied during authentication, the JSESSIONID captured
			// earlier is written back, and flush persists it.
			mCookieManager.setCookie(mStrUrl, "JSESSIONID=" + cookieMap.get("JSESSIONID"));
			mCookieManager.flush();
		}
		BoxSession session = null;
		try {
			// A failed result leaves session null, and then no picker is opened.
			session = response.getResult();
		} catch (Exception e) {
			e.printStackTrace();
		}

		if (session != null && session.getUser() != null && !SdkUtils.isBlank(session.getUser().getId())) {
			final Intent boxIntent = BoxStorageFilePickerActivity.getBoxStorageFilePickerIntent(MainViewActivity.this, mCallBack, session);
			startActivityForResult(boxIntent, Const.REQ_BOXSTORAGE_PICKER);
			overridePendingTransition(R.anim.in_open, R.anim.out_open);
		}
	}

	/**
	 * BoxStorageのファイルダウンロード画面へ遷移
	 *
	 * @param url
	 */
	public void callBoxStorageFileDownload(String url) {
		// Same forwarding as callBoxStorageView, but with the download action.
		Intent intent = new Intent(getApplicationContext(),
				BoxStorageViewActivity.class);
		intent.putExtra("key_action", "boxstorage_download");
		intent.putExtra("key_url", url);

		intent.putExtra("key_version", mStrVersion);

		intent.putExtra("key_empCode", mStrId);
		intent.putExtra("key_pass", mStrPass);

		intent.putExtra("key_passphrase", mStrPassphrase);

		intent.putExtra("key_has_speech_recognize_license",
				isSpeechRecognizeLicese);
		intent.putExtra("key_has_map_license", isMapLicese);

		intent.putExtra("key_device", mRegId);

		intent.putExtra("key_api_path", mApiPath);
		intent.putExtra("key_authKey", mStrAuthKey);
		intent.putExtra("key_authKeyInput", mStrAuthKeyInput);
		intent.putExtra("key_mobileid", mStrMobileId);

		intent.putExtra("key_use_saml", _useSaml);

		startActivity(intent);
		overridePendingTransition(R.anim.in_open, R.anim.out_open);
	}

	/**
	 * langSetting must be a decimal integer, or Integer.parseInt throws NumberFormatException; the
	 * result comes back under REQ_WEB_CAMERA.
	 */
	public void openCameraForOcr(String langSetting) {
		Intent intent = new Intent(this, CheckCameraPermission.class);
		intent.putExtra("INTENT_REGIST_MODE", "3");
		intent.putExtra("INTENT_OCR_LANGUAGE",
				Integer.parseInt(langSetting));
		intent.setAction(Intent.ACTION_VIEW);

		// startActivityForResult returns at once, so the shared OCR image is cleared before the
		// camera screen can store a new one.
		startActivityForResult(intent, Const.REQ_WEB_CAMERA);
		// OCRに渡すイメージをクリアする
		((EsmApplication) getApplication()).clearOcrImage();
	}

	/**
	 * 追加: 1111、 編集: 1112 が返ってくる
	 */
	public void bizcardAdd(String continueValue) {
		// "add" uses mode 3 and "revise" uses mode 4, each with its own request code; any other
		// value launches nothing but still clears the OCR image.
		Intent intent = new Intent(this, CheckCameraPermission.class);
		intent.setAction(Intent.ACTION_VIEW);
		if ("add".equals(continueValue)) {
			intent.putExtra("INTENT_REGIST_MODE", "3");
			startActivityForResult(intent, Const.REQ_WEB_CAMERA_BIZCARD);
		} else if ("revise".equals(continueValue)) {
			intent.putExtra("INTENT_REGIST_MODE", "4");
			startActivityForResult(intent, Const.REQ_WEB_CAMERA_BIZCARD_MODIFY);
		}
		// OCRに渡すイメージをクリアする
		((EsmApplication) getApplication()).clearOcrImage();
	}

	/**
	 * 連続読み取りなのか名刺登録なのかを引数から判別し意図に応じたダイアログを出す。
	 * 
	 * @param continueValue
	 */
	public void select_act(final String continueValue) {
		// Offers camera and photo library when the device has a camera, otherwise only the
		// library; the item index decides which flow starts.
		bizcardDialog = new AlertDialog.Builder(this);
		if (checkCameraHardware(getApplicationContext())) {
			// Index 0 is the camera and index 1 is the library, matching the cases in the listener
			// below.
			final String[] items = new String[2];
			items[0] = getString(R.string.meishi_main_dialog_camera);
			items[1] = getString(R.string.meishi_main_dialog_lib);
			bizcardDialog
					.setTitle(getString(R.string.meishi_main_dialog_title));
			bizcardDialog.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// 連続読み取り
						if ("revise".equals(continueValue)) {
							bizcardAdd("revise");
							// 名刺登録
						} else if ("add".equals(continueValue)) {
							bizcardAdd("add");
						}
						break;
					case 1:
						// 連続読み取り
						if ("revise".equals(continueValue)) {
							startGallery("revise");
							// 名刺登録
						} else if ("add".equals(continueValue)) {
							startGallery("add");
						}
						break;
					default:
						break;
					}
					dialog.dismiss();
				}
			});

		} else {
			// Without a camera the library becomes index 0, so this listener sends case 0 to
			// startGallery.
			final String[] items = new String[1];
			items[0] = getString(R.string.meishi_main_dialog_lib);
			bizcardDialog
					.setTitle(getString(R.string.meishi_main_dialog_title));
			bizcardDialog.setItems(items, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which) {
					case 0:
						// 連続読み取り
						if ("revise".equals(continueValue)) {
							startGallery("revise");
							// 名刺登録
						} else if ("add".equals(continueValue)) {
							startGallery("add");
						}
						break;
					default:
						break;
					}
					dialog.dismiss();
				}
			});

		}
		bizcardDialog.setNegativeButton(
				getString(R.string.meishi_main_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});

		bizcardDialog.show();
	}

	/**
	 * FEATURE_CAMERA reports a back-facing camera.
	 */
	private boolean checkCameraHardware(Context context) {
		if (context.getPackageManager().hasSystemFeature(
				PackageManager.FEATURE_CAMERA)) {
			// カメラが利用可能
			return true;
		} else {
			// カメラが利用不可
			return false;
		}
	}

	/**
	 * Picks an image through ACTION_GET_CONTENT; "revise" uses REQ_WEB_GALLERY, "add" uses
	 * REQ_WEB_GALLERY_ADD, and any other value uses REQ_WEB_GALLERY_SEND.
	 */
	public void startGallery(String continueValue) {
		Log.d("debug", "gallery called");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_GET_CONTENT);
		intent.setType("image/*");

		if ("revise".equals(continueValue)) {
			// 編集(ギャラリー）
			intent.putExtra("INTENT_REGIST_MODE", "4");
			startActivityForResult(intent, Const.REQ_WEB_GALLERY);
		} else if ("add".equals(continueValue)) {
			// 新規撮影
			startActivityForResult(intent, Const.REQ_WEB_GALLERY_ADD);
		} else {
			// 新規撮影からの事後ギャラリー選択
			startActivityForResult(intent, Const.REQ_WEB_GALLERY_SEND);
		}
		// OCRに渡すイメージをクリアする
		((EsmApplication) getApplication()).clearOcrImage();
	}

	/**
	 * ログイン後、使用するURL処理
	 *
	 * @param sb
	 */
	private void loadUrlLogin(StringBuilder sb) {
		EsmApplication app = (EsmApplication) getApplication();
		String checkUrl = EsmUtil.getReqUrl(mStrUrl, mStrReqUrl);
		if (!_useSaml) {
			// API起動の場合
			if (checkUrlApi(checkUrl, checkUrl + mApiPath)) {
				StringBuilder uri = new StringBuilder();
				uri.append(checkUrl).append(sb.toString());
				postUrl(uri.toString());
				// URL復元用の保持変数
				String param = "";
				if (mApiParam != null && !mApiParam.isEmpty()) {
					// String.replace changes every occurrence of sheetid, not only the key name.
					param = "?" + mApiParam.replace("sheetid", "id");
				}

				firstLoginUrlApi = checkUrl + mApiPath + param;
			} else {
				StringBuilder uri = new StringBuilder();
				uri.append(checkUrl).append(mApiPath).append(sb.toString());
				postUrl(uri.toString());
				// API利用フラグをクリアする
				app.clearApiInfo();
			}
		} else {
			StringBuilder uri = new StringBuilder();
			uri.append(checkUrl).append(mApiPath).append(sb.toString());
			postUrl(uri.toString());
			// API利用フラグをクリアする
			app.clearApiInfo();
		}

		// The login flag is set and the API fields emptied on every path, so the API request is
		// used once.
		app.setIsNowLogin(true);
		mApiPath = "";
		mApiParam = "";
	}

	/**
	 * チェックするURLの形式が適応しているか
	 *
	 * @param checkUrl
	 *            URLの先頭部分
	 * @param reqUrl
	 *            チェックするURL
	 * @return 適応しているかどうか
	 */
	private boolean checkUrlApi(String checkUrl, String reqUrl) {
		String api1 = checkUrl + "/sso/";
		String api2 = checkUrl.substring(0, checkUrl.length() - 3)
				+ "/sso/";
		if (reqUrl.contains(api1) || reqUrl.contains(api2)) {
			return true;
		}
		return false;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Both chooser paths deliver a value even when the user cancels (null), so WebView can
		// open a chooser again, and then drop the callback so it is not used twice.
		if (requestCode == FILECHOOSER_REQUEST_CODE) {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
				if (mFilePathCallback == null) {
					super.onActivityResult(requestCode, resultCode, intent);
					return;
				}
				Uri[] results = null;
				// Check that the response is a good one
				if (resultCode == Activity.RESULT_OK) {
					String dataString = intent.getDataString();
					if (dataString != null) {
						results = new Uri[]{Uri.parse(dataString)};
					}
				}
				mFilePathCallback.onReceiveValue(results);
				mFilePathCallback = null;
			} else {
				if (mUploadMessage == null) {
					super.onActivityResult(requestCode, resultCode, intent);
					return;
				}
				Uri result = null;
				// Check that the response is a good one
				if (resultCode == Activity.RESULT_OK && intent != null) {
					result = intent.getData();
				}

				mUploadMessage.onReceiveValue(result);
				mUploadMessage = null;
			}
		}
		// シェイクジェスチャーの設定値を読み込み
		if (requestCode == 10002) {
			// Reloads the shake gesture setting after that request returns.
			SharedPreferences sp = PreferenceManager
					.getDefaultSharedPreferences(this);
			isShakeGesture = sp.getBoolean("shake_gesture", false);
		}

		if (requestCode == 10000
				|| requestCode == 10001) {
			canRecognizer = true;
		}

		// The picked image is decoded, re-encoded as JPEG at quality 60 and sent as Base64 with
		// NO_WRAP so that no line breaks land inside the JavaScript string; the same data goes as
		// both src and src_originalImg.
		if (requestCode == Const.REQ_WEB_GALLERY && resultCode == Activity.RESULT_OK) {
			try {
				// 選択されたファイルをURI形式でゲット
				Uri uri = intent.getData();
				InputStream in;
				// inにデータ格納
				in = getContentResolver().openInputStream(uri);
				// 基本のbitmapを生成
				Bitmap originalBitmap = BitmapFactory.decodeStream(in);
				in.close();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				originalBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
				// 一旦、byte配列に出力
				byte[] byteArray = stream.toByteArray();

				// Stringに変換、改行含むので除去
				String base64Image = Base64.encodeToString(byteArray, Base64.NO_WRAP);
				String script = "javascript:bizcardFunc.updateModifyBizcardImage({\"src\":\""
						+ base64Image.trim()
						+ "\",\"registContinue\":\"album\",\"src_originalImg\":\""
						+ base64Image.trim() + "\"})";
				// webviewにbase64に変換した画像を送る
				loadUrl(script);
			} catch (Exception e) {
				// Any failure, such as a URI that cannot be opened or an image that cannot be
				// decoded, is only logged, and the page is not called.
				Log.d("debug", e.toString());
			}
		} else if (requestCode == Const.REQ_WEB_GALLERY_ADD && resultCode == Activity.RESULT_OK) {

			// Same conversion as the revise case, but the image goes to addBizcard.
			try {
				// 選択されたファイルをURI形式でゲット
				Uri uri = intent.getData();
				InputStream in;
				// inにデータ格納
				in = getContentResolver().openInputStream(uri);
				// 基本のbitmapを生成
				Bitmap originalBitmap = BitmapFactory.decodeStream(in);
				in.close();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				originalBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
				// 一旦、byte配列に出力
				byte[] byteArray = stream.toByteArray();
				// Stringに変換、改行含むので除去
				String base64Image = Base64.encodeToString(byteArray, Base64.NO_WRAP);
				// webviewにbase64に変換した画像を送る
				loadUrl("javascript:bizcardFunc.addBizcard({\"src\":\""
						+ base64Image.trim()
						+ "\",\"registContinue\":\"album\",\"src_originalImg\":\""
						+ base64Image.trim() + "\"})");
			} catch (Exception e) {
				Log.d("debug", e.toString());
			}
		} else if (requestCode == Const.REQ_WEB_GALLERY_SEND && resultCode == Activity.RESULT_OK) {
			// Same conversion, sent to the OCR page function with language setting 1; the shared
			// OCR image is cleared first.
			try {
				// 選択されたファイルをURI形式でゲット
				Uri uri = intent.getData();
				InputStream in;
				// inにデータ格納
				in = getContentResolver().openInputStream(uri);
				// 基本のbitmapを生成
				Bitmap originalBitmap = BitmapFactory.decodeStream(in);
				in.close();
				ByteArrayOutputStream stream = new ByteArrayOutputStream();
				originalBitmap.compress(Bitmap.CompressFormat.JPEG, 60, stream);
				// 一旦、byte配列に出力
				byte[] byteArray = stream.toByteArray();

				EsmApplication app = (EsmApplication) getApplication();
				String base64Image = Base64.encodeToString(byteArray, Base64.NO_WRAP);
				String script = "javascript:bizcardFunc.sendOcrServerBizcardImage({\"src\":\""
						+ base64Image.trim()
						+ "\",\"src_originalImg\":\""
						+ base64Image.trim()
						+ "\",\"languageSetting\":\"1\"})";

				// メモリ開放
				app.clearOcrImage();
				// webviewにbase64に変換した画像を送る
				loadUrl(script);
			} catch (Exception e) {
				Log.d("debug", e.toString());
			}
		} else if (requestCode != Const.REQ_WEB_GALLERY) {
			// ocr
			if (requestCode != Const.REQ_WEB_CAMERA && resultCode == Const.RST_SAVED) {
				String modeStr = "";
				String fromStr = "";
				byte[] byteArray = null;

				try {
					Bundle bundle = intent.getExtras();
					byteArray = (byte[]) bundle
							.get("INTENT_URI_RESULT");
				} catch (Exception e) {
				}

				// 認識モード
				modeStr = intent.getStringExtra("INTENT_REGIST_MODE");

				if (null != modeStr && modeStr.equals("2")) {
					try {
						fromStr = intent
								.getStringExtra("INTENT_FROM_VIEW");
						if (fromStr.equals("INTENT_URI_CAMERA")) {
							// カメラから来た時の処理は今追加しない
						} else if (fromStr
								.equals("INTENT_URI_GALLERY")) {
							// ギャラリーから来た時の処理は今追加しない

						}
					} catch (Exception e) {
					}
				}
			} else if (requestCode == Const.REQ_DROPBOX_CHOOSER) {
				// Link, icon and thumbnail are reduced by getAbsoluteUrl; only the 64x64 thumbnail
				// is used, and it is sent as "" when that size is missing.
				if (resultCode == Activity.RESULT_OK && dbChooserItem != null) {
					DbxChooser.Result result = new DbxChooser.Result(
							intent);

					String key = dbChooserItem.getId();
					String linkUrl = getAbsoluteUrl(result.getLink());
					String name = result.getName();
					String iconUrl = getAbsoluteUrl(result.getIcon());
					Map<String, Uri> urlMap = result.getThumbnails();
					String thumbnailsUrl = "";
					if (urlMap.containsKey("64x64")) {
						thumbnailsUrl = getAbsoluteUrl(urlMap.get("64x64"));
					}
					String isTypeSp = String.valueOf(dbChooserItem.isTypeSp());
					String isDocument = String.valueOf(dbChooserItem.isDocument());
					String isTimeline = String.valueOf(dbChooserItem.isTimeline());

					String script = "javascript:dropboxFunc.selectedFileForApp("
							+ "\"" + key + "\"," + "\"" + linkUrl + "\","
							+ "\"" + name + "\"," + "\"" + iconUrl + "\","
							+ "\"" + thumbnailsUrl + "\","
							+ "\"" + isTypeSp + "\","
							+ "\"" + isDocument + "\","
							+ "\"" + isTimeline + "\")";
					loadUrl(script);
				}
			} else if (requestCode == Const.REQ_BOXSTORAGE_PICKER) {
				// The picker returns the whole callback script, which runs as a javascript: URL.
				if (resultCode == Activity.RESULT_OK && mBoxstorageClientInfo.isEnabled()) {
					String script = intent.getStringExtra("bs_picker_callback_script");
					loadUrl("javascript:" + script);
				}
			}
		}
		// OCR
		if (requestCode == Const.REQ_WEB_CAMERA) {
			// The generic RST_SAVED branch above skips REQ_WEB_CAMERA, so a camera capture is
			// handled only here; the same bytes go as both the image and the original.
			if (resultCode == Const.RST_SAVED) {
				byte[] byteArray = null;

				Bundle bundle = intent.getExtras();
				byteArray = (byte[]) bundle.get("INTENT_URI_RESULT");
				// 名刺原本データ用
				EsmApplication app = (EsmApplication) getApplication();

				// Stringに変換
				String base64Image = Base64.encodeToString(byteArray, Base64.NO_WRAP);

				String script = "javascript:bizcardFunc.sendOcrServerBizcardImage({\"src\":\""
						+ base64Image.trim()
						+ "\",\"src_originalImg\":\""
						+ base64Image.trim()
						+ "\",\"languageSetting\":\"1\"})";

				// メモリ開放
				app.clearOcrImage();
				// webviewにbase64に変換した画像を送る
				loadUrl(script);
			}
		}

		// OCR編集
		if (requestCode == Const.REQ_WEB_CAMERA_BIZCARD_MODIFY) {
			// Sends the picture from the camera screen as src and the original held by the
			// application as src_originalImg, marked as coming from the camera.
			if (resultCode == Const.RST_SAVED) {
				Log.d("debug", "編集　in");
				byte[] byteArray = null;
				byte[] originalImageBytes = null;

				Bundle bundle = intent.getExtras();
				byteArray = (byte[]) bundle.get("INTENT_URI_RESULT");
				// 名刺原本データ用
				EsmApplication app = (EsmApplication) getApplication();
				originalImageBytes = app.getOcrImage();

				// Stringに変換１
				String base64Image = Base64.encodeToString(byteArray, Base64.NO_WRAP);
				// Stringに変換２（次画面に原本データも渡す）
				String base64OriginalImage = Base64.encodeToString(originalImageBytes,
						Base64.NO_WRAP);

				String script = "javascript:bizcardFunc.updateModifyBizcardImage({\"src\":\""
						+ base64Image.trim()
						+ "\",\"registContinue\":\"camera\",\"src_originalImg\":\""
						+ base64OriginalImage.trim() + "\"})";

				// webviewにbase64に変換した画像を送る
				loadUrl(script);
			}
		}
		// OCR追加
		if (requestCode == Const.REQ_WEB_CAMERA_BIZCARD) {
			// Same pairing of result and original as the edit case, sent to addBizcard, and the
			// shared OCR image is cleared afterwards.
			if (resultCode == Const.RST_SAVED) {
				byte[] byteArray = null;
				byte[] originalImageBytes = null;

				Bundle bundle = intent.getExtras();
				byteArray = (byte[]) bundle.get("INTENT_URI_RESULT");
				// 名刺原本データ用
				EsmApplication app = (EsmApplication) getApplication();
				originalImageBytes = app.getOcrImage();

				// Stringに変換１
				String base64Image = Base64.encodeToString(byteArray, Base64.NO_WRAP);
				// Stringに変換２（次画面に原本データも渡す）
				String base64OriginalImage = Base64.encodeToString(originalImageBytes,
						Base64.NO_WRAP);

				String script = "javascript:bizcardFunc.addBizcard({\"src\":\""
						+ base64Image.trim()
						+ "\",\"registContinue\":\"camera\",\"src_originalImg\":\""
						+ base64OriginalImage.trim() + "\"})";

				// メモリ開放
				app.clearOcrImage();
				// webviewにbase64に変換した画像を送る
				loadUrl(script);
			}
		}

		// Every request code reaches the superclass, so fragments also receive their results; the
		// chooser early returns call it themselves.
		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Required by SensorEventListener; sensor readings are ignored.
	 */
	@Override
	public void onSensorChanged(SensorEvent event) {
	}

	/**
	 * ログイン確認用メソッド
	 *
	 * @param inHtml
	 */
	public void checkLoginView(String inHtml) {
		// Runs on the HTML sent by the script injected at page start and page finish; a login page
		// without the passvalidcheck marker is taken as a lost session, so the screen closes and
		// the timeout toast is shown.
		if (inHtml.indexOf("app_login_page") != -1) {
			if (inHtml.indexOf("passvalidcheck") == -1) {
				finish();
				((EsmApplication) getApplication()).setIsNowLogin(false);
				EsmUtil.showToast(this,
						getString(R.string.err_request_timeout), true, true);
			}
		}
	}

	/**
	 * URLを表示するスレッドの管理。
	 *
	 * @param url
	 */
	public void loadUrl(String url) {
		// Posting to the handler runs the load on the activity's thread, which WebView requires
		// even when the caller is a bridge method on another thread.
		handler.post(new LoadUrlThread(webview, url));
	}

	/**
	 * ログインURLをPOSTで開く（認証情報をURLに載せない）
	 *
	 * @param url パラメータ付きURL
	 */
	private void postUrl(String url) {
		int index = url.indexOf("?");
		webview.postUrl(url.substring(0, index), url.substring(index + 1).getBytes());
	}

	/*
	 * URL処理
	 */
	private class EsmWebViewClient extends WebViewClient {

		/**
		 * Set to null after the first finished page, so later navigations show no progress dialog.
		 */
		ProgressDialog pd = null;

		public EsmWebViewClient(ProgressDialog pd) {
			this.pd = pd;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// Injected at page start and again at finish, so checkLoginView sees the HTML at both
			// points.
			loadUrl("javascript:window.android.checkLoginView("
					+ "document.documentElement.outerHTML);");

			// プログレス表示
			if (pd != null) {
				pd.show();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			loadUrl("javascript:window.android.checkLoginView("
					+ "document.documentElement.outerHTML);");

			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}

		@Override
		public void onReceivedSslError(WebView view, SslErrorHandler handler,
				SslError error) {
			// 証明書エラーが発生した場合は読み込みを中止する
			super.onReceivedSslError(view, handler, error);
		}

		/**
		 * Any load error reported through this callback closes the screen.
		 */
		@Override
		public void onReceivedError(WebView view, int errorCode,
				String description, String failingUrl) {
			// 通信エラーと判定
			finish();
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true stops WebView from handling the URL itself; false lets it continue.
			return checkUrlSchema(view, url);
		}
	}

	/**
	 * URLスキーマを確認する
	 *
	 * @param inView
	 * @param inUrl
	 */
	private boolean checkUrlSchema(WebView inView, String inUrl) {
		// Starts as true, so by default WebView does not handle the URL; links to the server's
		// exact host load in this WebView, other http(s) hosts and esmremix: links go to external
		// apps, and any other scheme is dropped.
		boolean ret = true;
		if (inUrl.startsWith("http:") || inUrl.startsWith("https:")) {
			if (Uri.parse(EsmUtil.getReqUrl(mStrUrl, mStrReqUrl)).getHost().equals(Uri.parse(inUrl).getHost())) {
				inView.loadUrl(inUrl);
				ret = false;
			} else {
				// 接続先以外のページはJavaScriptブリッジのないブラウザで開く
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(inUrl)));
			}
		} else if (inUrl.startsWith("esmremix:")) {
			// カスタムスキームの場合、ブラウザ呼び出し処理に投げる
			Uri uri = Uri.parse(inUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
		}
		return ret;
	}

	private boolean checkErrorUrl(String inUrl) {
		// True only for URLs that start with http (which also covers https) and end with the
		// bizcardAdd bridge call text.
		if (inUrl.startsWith("http") || inUrl.startsWith("https")) {
			if (inUrl.endsWith("window.android.bizcardAdd()")) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Scales both sides to one twentieth, for example 2000x1200 becomes 100x60; a side under 20
	 * pixels becomes 0, which createScaledBitmap rejects with IllegalArgumentException.
	 */
	public Bitmap resizeBitmap(Bitmap bitmap) {
		// 幅
		int pictureWidth = bitmap.getWidth();
		Log.d("debug", "width of bitmap" + pictureWidth);
		// 高さ
		int pictureHeight = bitmap.getHeight();

		// 名刺のイメージサイズ変更
		double scale = 0.05;

		// 幅、高さでスケール決め
		int newWidth = (int) (pictureWidth * scale);
		int newHeight = (int) (pictureHeight * scale);

		bitmap = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);

		return bitmap;
	}

	/**
	 * 戻るボタンを無効化
	 */
	@Override
	public void onBackPressed() {
	}
}
