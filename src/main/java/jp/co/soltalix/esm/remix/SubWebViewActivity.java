package jp.co.soltalix.esm.remix;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import jp.co.soltalix.esm.remix.boxstorage.BoxStorageClientInfo;
import jp.co.soltalix.esm.remix.com.EsmUtil;
import jp.co.soltalix.esm.remix.com.LoadUrlThread;
import jp.co.soltalix.esm.remix.com.Version;

/**
 * サブWebViewクラス
 */
public class SubWebViewActivity extends Activity {
	/** 親アクティビティ保持（終了時に使用） */
	public static Intent _intentMain;
	/**
	 * 音声入力機能利用可否
	 */
	public static boolean _hasSpeechRecognizeLicese = false;
	/**
	 * WebView
	 */
	protected View view;
	/**
	 * Points at the same object as view once createWebView runs; onDestroy tears it down through
	 * view.
	 */
	protected WebView subWebview;
	/**
	 * URL
	 */
	protected String _strUrl;
	/**
	 * Joined with _strUrl by EsmUtil.getReqUrl to form the address that is POSTed to and shown in
	 * input_url.
	 */
	protected String _strReqUrl;
	protected String _regId = "";
	protected String _strVersion;
	protected String _strId;
	protected String _strPass;
	protected String _strPassphrase;
	protected String _strAuthKey;
	protected String _strAuthKeyInput;
	/**
	 * This class never assigns it, so authCommand is posted only when other code sets this
	 * protected field.
	 */
	protected String _strAuthCommand;
	protected String _apiPath = "";
	protected String _apiParam = "";
	protected String _strMobileId;
	protected boolean _useSaml = false;
	/**
	 * 地図機能利用可否
	 */
	protected boolean _hasMapLicense;
	/** 連携しているBOXストレージサービスのクライアント情報 */
	private BoxStorageClientInfo _boxstorageClientInfo;

	protected boolean isTablet = false;
	/**
	 * Set once the SAML scheme is seen so onPageStarted calls moveToMainWebView only once;
	 * setValues resets it.
	 */
	protected boolean isStop = false;

	/**
	 * Created with no Looper argument, so it is bound to the thread that constructs the activity
	 * (the UI thread), and loadUrl's posts run there.
	 */
	protected Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// need to make sure dialogs are properly dismissed, to avoid memory leak
		ProgressDialog pd = new ProgressDialog(SubWebViewActivity.this);
		pd.setMessage(getString(R.string.progress_title));

		//タイトルバー非表示
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Activityからの値を受け取る。
		setValues();

		createWebView(pd);
	}

	/**
	 * WebView生成。
	 *
	 * @param pd ProgressDialog
	 */
	protected void createWebView(ProgressDialog pd) {
		//レイアウト設定
		setContentView(R.layout.sub_web_view);
		// 認証ダイアログで確認する接続先URL
		((TextView) findViewById(R.id.input_url)).setText(EsmUtil.getReqUrl(_strUrl, _strReqUrl));
		// WebViewの取得
		this.view = findViewById(R.id.sub_webview);
		subWebview = (WebView) this.view;
		// モバイルPG呼出
		subWebview.setWebViewClient(new SubWebViewClient(pd));
		// JavaScriptを実行する
		subWebview.getSettings().setJavaScriptEnabled(true);
		// スクロールバーをコンテンツ内に重ねて表示
		subWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

		Configuration config = getApplicationContext().getResources().getConfiguration();
		// Computed before createParamMap because the parameter map carries the isTablet value.
		isTablet = this.isTablet(config);

		// パラメータ取得
		HashMap<String, String> params = createParamMap();

		// スマートフォンの場合、縦画面に固定する
		if (!isTablet) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}

		// Builds "?k1=v1&k2=v2" from the map; HashMap gives no fixed order, so parameter order
		// varies. For {pg=L, id=abc} it gives "?pg=L&id=abc", and substring(1) below drops the "?"
		// to leave "pg=L&id=abc" as the POST body.
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : params.entrySet()) {
			if (sb.length() == 0) {
				sb.append("?");
			}else{
				sb.append("&");
			}
			sb.append(entry.getKey());
			sb.append("=");
			sb.append(entry.getValue());
		}

		// アプリ内通知または他Activityから呼び出し（認証情報をURLに載せないよう、パラメータはPOSTで送る）
        subWebview.postUrl(EsmUtil.getReqUrl(_strUrl, _strReqUrl) + _apiPath, sb.substring(1).getBytes());
        // Cleared after use, so a later moveToMainWebView forwards an empty key_api_path.
        _apiPath = "";
	}

	/**
	 * メイン画面へ遷移する。
	 *
	 * @param url 遷移のきっかけとなったURL
	 */
	protected void moveToMainWebView(String url) {
		// 親Activityの生成
		Intent mainIntent = new Intent(getApplicationContext(), MainViewActivity.class);
		// アクション（EsmMobile：切替）
		mainIntent.putExtra("key_action", "switchView");
		// URL
		mainIntent.putExtra("key_url", _strUrl);
		// Forwards the stored values under the same extra keys setValues reads, so
		// MainViewActivity receives the session this screen got.
		mainIntent.putExtra("key_req_url", _strReqUrl);
		// アプリバージョン
		mainIntent.putExtra("key_version", _strVersion);
		// 社員番号
		mainIntent.putExtra("key_empCode", _strId);
		// パスワード
		mainIntent.putExtra("key_pass", _strPass);
		// パスフレーズ
		mainIntent.putExtra("key_passphrase", _strPassphrase);
		//音声入力サービス利用可否
		mainIntent.putExtra("key_has_speech_recognize_license", _hasSpeechRecognizeLicese);
		//地図機能利用可否
		mainIntent.putExtra("key_has_map_license", _hasMapLicense);
		// デバイストークン
		mainIntent.putExtra("key_device", _regId);
		// 処理（String)
		mainIntent.putExtra("key_api_path", _apiPath);
		// パラメータ（String)
		mainIntent.putExtra("key_api_param", _apiParam.replaceAll("(^|&)id=", "$1sheetid="));
		// 認証鍵
		mainIntent.putExtra("key_authKey", _strAuthKey);
		// 入力された認証鍵
		mainIntent.putExtra("key_authKeyInput", _strAuthKeyInput);
		// 端末ID
		mainIntent.putExtra("key_mobileid", _strMobileId);
		// SAML認証の利用有無
		mainIntent.putExtra("key_use_saml", _useSaml);
		// 連携しているBOXストレージサービスのクライアント情報
		mainIntent.putExtra("key_boxstorage_client_info", _boxstorageClientInfo);

		// The key_api_param extra above renames each id= key to sheetid=, as "a=1&id=5" becomes
		// "a=1&sheetid=5", while "uid=3" stays because the match needs the string start or "&"
		// before id. Both fields are cleared after being copied.
		_apiPath = "";
		_apiParam = "";

		startActivity(mainIntent);
		finish();
		// Called after finish so the closing animation replaces the default transition.
		overridePendingTransition(R.anim.in_close, R.anim.out_close);
	}

	@Override
	protected void onDestroy() {
		// The window is hidden first; the WebView is then stopped, its clients detached and
		// destroyed so no more callbacks reach this finished activity.
		this.setVisible(false);
		super.onDestroy();

		WebView webView = (WebView) this.view;
		webView.stopLoading();
		webView.setWebChromeClient(null);
		webView.setWebViewClient(null);
        this.unregisterForContextMenu(this.view);

		webView.destroy();
		this.view = null;
	}

	/**
	 * Reads every extra into fields; missing string extras become null and missing booleans false.
	 */
	protected void setValues() {
		// 親アクティビティの取得（メイン画面へ戻る時に使用）
		Intent intent = super.getIntent();
		// Static, so it is shared with other code and outlives this instance until
		// buttonCancelClickHandler clears it.
		_intentMain = intent;
		// URLの設定
		_strUrl = intent.getStringExtra("key_url");
		_strReqUrl = intent.getStringExtra("key_req_url");
		// 社員ｺｰﾄﾞの設定
		_strId = intent.getStringExtra("key_empCode");
		// パスワードの設定
		_strPass = intent.getStringExtra("key_pass");
		// パスフレーズの設定
		_strPassphrase = intent.getStringExtra("key_passphrase");
		// アプリバージョンの設定
		_strVersion = intent.getStringExtra("key_version");
		// デバイスID取得
		_regId = intent.getStringExtra("key_device");
		// 処理
		_apiPath = intent.getStringExtra("key_api_path");
		// パラメータ
		_apiParam = intent.getStringExtra("key_api_param");
		// 認証鍵
		_strAuthKey = intent.getStringExtra("key_authKey");
		// 入力された認証鍵
		_strAuthKeyInput = intent.getStringExtra("key_authKeyInput");
		// 端末ID
		_strMobileId = intent.getStringExtra("key_mobileid");
		// SAML認証の利用可否
		_useSaml = intent.getBooleanExtra("key_use_saml", false);
		// 連携しているBOXストレージサービスのクライアント情報
		_boxstorageClientInfo = (BoxStorageClientInfo) intent.getSerializableExtra("key_boxstorage_client_info");
		// 音声入力機能利用可否
		_hasSpeechRecognizeLicese = intent.getBooleanExtra("key_has_speech_recognize_license", false);
		//地図機能利用可否
		_hasMapLicense = intent.getBooleanExtra("key_has_map_license", false);

		// Allows the SAML redirect to trigger the switch again for the newly read values.
		isStop = false;
	}

	/**
	 * パラメータ値生成。
	 * @return パラメータ値
	 */
	private HashMap<String, String> createParamMap() {
		HashMap<String, String> params = new HashMap<String, String>();
		// Any action other than "logout" (including none) posts the full login set; logout posts
		// only pg=L and lo=true and clears _apiPath so the POST goes to the base URL.
		String strAction = super.getIntent().getStringExtra("key_action");
		if (strAction == null || !"logout".equals(strAction)) {
			// Mobile PG
			params.put("pg"	, "L");
			// Uri.encode percent-encodes reserved characters, so a space becomes %20.
			if (_strId != null) {
				// 社員ｺｰﾄﾞ
    			params.put("id"	, Uri.encode(_strId));
			}
			// パスワード
			if (_strVersion != null  &&  _strPass == null  &&  Version.getInstance(_strVersion).compare(Version.getInstance("R3.2.3.0")) >= 0) {
				// パスフレーズ
    			params.put("pap", Uri.encode(_strPassphrase));
			} else {
				try {
	    			params.put("pw"	, URLEncoder.encode(_strPass, "UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
			}
			// 端末ID
			params.put("mobid", _strMobileId);
			// スマホアプリ判定情報
			params.put("appa"		, "true");
			params.put("apt"		, "appa");
			// アプリバージョン
			params.put("appVersion"	, EsmUtil.getVersionName());
			// 端末画面幅
			WindowManager manager = (WindowManager) getSystemService(WINDOW_SERVICE);
			// Width and height are the default display size in pixels, sent as sp_width and
			// sp_height.
			Display display = manager.getDefaultDisplay();
			params.put("sp_width"	, String.valueOf(display.getWidth()));
			params.put("sp_height"	, String.valueOf(display.getHeight()));
			//デバイストークン
			params.put("device"		, _regId);
			// タブレットかどうかを保持する
			params.put("isTablet"		, String.valueOf(isTablet));
			// 認証鍵
			params.put("appAuthKey"	, Uri.encode(_strAuthKey));
			// ﾕｰｻﾞが入力した認証鍵
			if (_strAuthKeyInput != null) {
				// Added only when the user typed a key, as is authCommand below.
				params.put("authKeyInput", Uri.encode(_strAuthKeyInput));
			}
			// 認証鍵をデバイスに保存するかどうかコマンド
			if (_strAuthCommand != null) {
    			params.put("authCommand", _strAuthCommand);
			}
			// 追加パラメータ
			if (_apiParam.length() > 0) {
				// The first "&"-separated piece is skipped. For "x&a=1&b&c=p=q" this adds a=1, b
				// with an empty value, and c=p=q, since split with limit 2 keeps later "=" in the
				// value. A key repeated here overwrites the value set above, including built-in
				// keys such as pg.
				String[] apiParams = _apiParam.split("&");
				// 先頭要素は飛ばす
				for (int i=1; i < apiParams.length; i++) {
					String[] keyValue = apiParams[i].split("=", 2);
					params.put(keyValue[0], keyValue.length > 1 ? keyValue[1] : "");
				}
			}
		} else {
			// Mobile PG
			params.put("pg"	, "L");
			// ログアウトﾌﾗｸﾞ
			params.put("lo"	, "true");

			// 処理
			_apiPath = "";
		}
		return params;
	}

	/**
	 * URLロード。
	 * @param url URL
	 */
	public void loadUrl(String url) {
		// Posts a LoadUrlThread built from view and url onto the UI-thread handler, so loadUrl can
		// be called from any thread.
		this.handler.post(new LoadUrlThread(this.view, url));
	}

	/**
	 * タブレットかチェック。
	 * @param checkConfig Configuration
	 */
	protected boolean isTablet(Configuration checkConfig) {
		// Before API 13 a screen size class of large or more counts as a tablet; from API 13 the
		// smallest width must be at least 600dp.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB_MR2) {
			// 画面サイズ区分で判定
			return (checkConfig.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
		} else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			// より正確な判定を行う
			return checkConfig.smallestScreenWidthDp >= 600;
		}
		return false;
	}

	// ハードウェアキーが押された時の動作
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back first walks the page history; only with no history does the default handling close
		// the activity.
		if (keyCode == KeyEvent.KEYCODE_BACK  &&  subWebview.canGoBack()) {
			subWebview.goBack();
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * アプリバージョン取得。
	 * @return アプリバージョン
	 */
	private String getAppVersion() {
		// 親アクティビティの取得
		Intent intent = super.getIntent();
		// アプリバージョンの設定
		return intent.getStringExtra("key_version");
	}

	/**
	 * キャンセルボタン押下時のイベント処理
	 *
	 * @param v 呼び出し元のView
	 * @throws UnsupportedEncodingException
	 */
	public void buttonCancelClickHandler(View v) throws UnsupportedEncodingException {
		// Closes without switching to the main view and clears the static parent intent.
		SubWebViewActivity._intentMain = null;
		finish();
		overridePendingTransition(R.anim.in_close, R.anim.out_close);
	}

	/**
	 * 戻るボタン押下時のイベント処理
	 *
	 * @param v 呼び出し元のView
	 * @throws UnsupportedEncodingException
	 */
	public void buttonBackClickHandler(View v) throws UnsupportedEncodingException {
		if (subWebview.canGoBack()) {
			subWebview.goBack();
		}
	}

	/**
	 * 進むボタン押下時のイベント処理
	 * @param v 呼び出し元のView
	 * @throws UnsupportedEncodingException
	 */
	public void buttonNextClickHandler(View v) throws UnsupportedEncodingException {
		if (subWebview.canGoForward()) {
			subWebview.goForward();
		}
	}

	/**
	 * Prompts for a user name and password; the host shown as the message comes from the input_url
	 * text and stays "" if that text is not a valid URL.
	 */
	private void showAuthDialog(final HttpAuthHandler handler) {
		LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View layout = inflater.inflate(R.layout.custom_dlg1, findViewById(R.id.customDlg1));
		String currentUrl = ((TextView)findViewById(R.id.input_url)).getText().toString();
		String host = "";
		try {
			host = new URL(currentUrl).getHost();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		AlertDialog.Builder builder = new AlertDialog.Builder(SubWebViewActivity.this);

		//Yesボタンがタップされた時のリスナ
		DialogInterface.OnClickListener dialogButtonOk = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(final DialogInterface dialog, int which) {
				TextView url = findViewById(R.id.input_url);
				EditText idInput = layout.findViewById(R.id.customDlg1_id);
				EditText passwordInput = layout.findViewById(R.id.customDlg1_pass);

				String currentUrl = url.getText().toString();
				final String userName = idInput.getText().toString();
				final String passWord = passwordInput.getText().toString();
				Log.d("AuthDialog", "ID=" + userName);
				try {
					// setDefault replaces the process-wide Authenticator, so these credentials
					// also answer later HttpURLConnection challenges and
					// requestPasswordAuthentication in onReceivedHttpAuthRequest.
					Authenticator.setDefault(new Authenticator() {
						@Override
						protected PasswordAuthentication getPasswordAuthentication() {
							return new PasswordAuthentication(userName, passWord.toCharArray()); 
						}
					});
					// The WebView request proceeds only when the server check returns 200; on
					// another status or an exception neither proceed nor cancel is called here.
					if (EsmUtil.getAuthStatus(getApplicationContext(), currentUrl, userName, passWord, null) == HttpURLConnection.HTTP_OK) {
						handler.proceed(userName, passWord);
						dialog.cancel();
					}
	    		} catch (Exception e) {
	    			e.printStackTrace();
	    		}
			}
		};

		//Noボタンがタップされた時のリスナ
		DialogInterface.OnClickListener dialogButtonNg = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Cancelling tells the WebView to stop the authenticated load.
				handler.cancel();
				dialog.cancel();
			}
		};

		builder.setIcon(android.R.drawable.ic_dialog_info)
		.setTitle(this.getString(R.string.basic_auth_msg))
		.setMessage(host)
		.setView(layout)
		.setPositiveButton("OK", dialogButtonOk)
		.setNegativeButton("キャンセル",dialogButtonNg).show();
	}

	/**
	 * Holds the dialog passed from onCreate; pd becomes null after its first dismissal, so later
	 * loads show no dialog.
	 */
	public class SubWebViewClient extends WebViewClient {
		ProgressDialog pd = null;

		public SubWebViewClient(ProgressDialog pd) {
			this.pd = pd;
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			if (pd != null) {
				pd.show();
			}

			// カスタムスキーム「esmremix://samlSsoLogin」がURLに指定されたら認証完了
			if (url.startsWith("esmremix://samlSsoLogin")  &&  !isStop) {

				// Set before stopping and switching so a repeated start for the same scheme is
				// ignored.
				isStop = true;
				view.stopLoading();
				moveToMainWebView(url);

				if (pd != null) {
					pd.dismiss();
					pd = null;
				}
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// ボタン表示設定
			if (subWebview.canGoBack() || subWebview.canGoForward()) {
				SubWebViewActivity.this.findViewById(R.id.subWebViewToolBar).setVisibility(View.VISIBLE);
			} else {
				SubWebViewActivity.this.findViewById(R.id.subWebViewToolBar).setVisibility(View.GONE);
			}
			if (subWebview.canGoBack()) {
				SubWebViewActivity.this.findViewById(R.id.webviewBack).setVisibility(View.VISIBLE);
			} else {
				SubWebViewActivity.this.findViewById(R.id.webviewBack).setVisibility(View.INVISIBLE);
			}
			if (subWebview.canGoForward()) {
				SubWebViewActivity.this.findViewById(R.id.webviewNext).setVisibility(View.VISIBLE);
			} else {
				SubWebViewActivity.this.findViewById(R.id.webviewNext).setVisibility(View.INVISIBLE);
			}

			if (pd != null) {
				pd.dismiss();
				pd = null;
			}
		}

		// intent:／boxopendirect:スキームは外部アプリで開く（開けない場合はBoxアプリのストアページへ）
		@Override
        public boolean shouldOverrideUrlLoading(WebView view, String strUrl) {
            // Returning true means this method handled the URL; false lets the WebView load it.
            if (strUrl.startsWith("intent:")  || strUrl.startsWith("boxopendirect:")) {
            	view.stopLoading();
	            try {
	                // URI_INTENT_SCHEME parses the intent: syntax; the BROWSABLE category and the
	                // cleared component and selector limit the match to activities that accept
	                // browsable intents instead of one named in the URL.
	                Intent intent = Intent.parseUri(strUrl, Intent.URI_INTENT_SCHEME);
	                intent.addCategory(Intent.CATEGORY_BROWSABLE);
	                intent.setComponent(null);
	                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
	                    intent.setSelector(null);
	                }
	                startActivity(intent);
	            } catch (Exception e) {
	                // Reached when parsing fails or no activity accepts the intent; any URL
	                // containing boxopendirect opens the store page for com.box.android, and other
	                // intent: URLs fall back to the WebView.
	                if (strUrl.contains("boxopendirect")) {
	                    Uri uri = Uri.parse("market://details?id=com.box.android");
	                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
	                    startActivity(intent);
	                } else {
	                    return false;
	                }
	            }
	            return true;
            } else {
            	return false;
            }
        }

		/**
		 * 認証ダイアログ。
		 * @param view WebView
		 * @param handler HttpAuthHandler
		 * @param host ホスト
		 * @param realm レルム
		 */
		@Override
		public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
			// Asks the default Authenticator for the host, with port and protocol from the request
			// URL (getPort gives -1 when the URL has no explicit port). With no default installed
			// the call returns null, the next line throws, and the catch cancels the request.
			try {
				URL reqUrl = new URL(EsmUtil.getReqUrl(_strUrl, _strReqUrl));

	      		PasswordAuthentication pa = Authenticator.requestPasswordAuthentication(host, null, reqUrl.getPort(), reqUrl.getProtocol(), null, null);
	      		String userName = pa.getUserName();
	      		String passWord = String.valueOf(pa.getPassword());
	    		Log.d("userName=>", userName);

				// Both values must be non-empty; stored credentials that the server does not
				// accept with 200 lead to the manual dialog, while empty ones cancel at once.
				if(userName != null && userName.length() > 0  &&  passWord != null && passWord.length() > 0) {
					if (EsmUtil.getAuthStatus(getApplicationContext(), EsmUtil.getReqUrl(_strUrl, _strReqUrl), userName, passWord, null) == HttpURLConnection.HTTP_OK) {
						handler.proceed(userName, passWord);
	    			} else {
	    				// ﾕｰｻﾞ・PASSﾀﾞｲｱﾛｸﾞを表示する
	    				showAuthDialog(handler);
	    			}
	    		} else {
					handler.cancel();
					return;
	    		}
			} catch (Exception e) {
				e.printStackTrace();
				handler.cancel();
			}
		}
	}
}
