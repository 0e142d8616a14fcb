/*
 * Static helpers shared across the app: an HTTPS probe of the server using Basic credentials and
 * an optional client certificate, alert, stop and toast UI, string checks, SHA-256 hex digests,
 * parsing of "key:value" lists, version lookup and an asynchronous push-token fetch. getAuthStatus
 * builds on getCertFile, getSSLConfig and createCertFolder, and may replace the process-wide
 * default HTTPS socket factory, which affects every later HttpsURLConnection. regId is static
 * shared state: getRegistrationId starts a background fetch while it is blank and returns the
 * cached token afterwards. The dialog helpers need a live Activity on the UI thread.
 */
package jp.co.soltalix.esm.remix.com;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import jp.co.soltalix.esm.remix.MainViewActivity;
import jp.co.soltalix.esm.remix.R;
import jp.co.soltalix.esm.remix.permission.Permission;

/**
 * esmRemix共通ユーティリティメソッドクラス.
 *
 */
public class EsmUtil {

	/**
	 * All four descriptors use the same request code 43. A result handler therefore has to tell
	 * them apart by permission name, not by code.
	 */
	public static Permission mCameraPermission = new Permission.Builder(Manifest.permission.CAMERA).setRequestCode(43).build();
	public static Permission mWifiPermission = new Permission.Builder(Manifest.permission.ACCESS_WIFI_STATE).setRequestCode(43).build();
	public static Permission mLocationPermission = new Permission.Builder(Manifest.permission.ACCESS_FINE_LOCATION).setRequestCode(43).build();
	public static Permission mWriteStoragePermission = new Permission.Builder(Manifest.permission.WRITE_EXTERNAL_STORAGE).setRequestCode(43).build();
	/**
	 * Holds the cached push token. It stays "" until the background fetch in getRegistrationId
	 * succeeds, and it is written from that thread.
	 */
	private static String regId = "";

	/**
	 * Sends a GET to urlStr and returns the HTTP status. It returns -1 for a null or empty URL or
	 * any other failure, and -2 when the server's certificate chain has no trust anchor, after
	 * creating the certificate folder. It returns -3 when a certificate file exists but no
	 * passphrase is given or saved. The URL is first passed through changeUrl, so ".../esales" is
	 * probed as ".../esales-bp".
	 */
	public static int getAuthStatus(Context context,String urlStr, String userName, String password, String certPassphrase) {
		if(urlStr != null && urlStr.length() != 0) {
			try {
				urlStr = changeUrl(urlStr);

				URL url = new URL(urlStr);
				// Credentials from the installed default Authenticator, if it returns any, take
				// precedence over the userName and password arguments.
				PasswordAuthentication basicAuth = Authenticator.requestPasswordAuthentication(
						url.getHost(), null, url.getPort(), url.getProtocol(), null, null);
				if (basicAuth != null && basicAuth.getUserName() != null && basicAuth.getPassword() != null) {
					userName = basicAuth.getUserName();
					password = String.valueOf(basicAuth.getPassword());
				}

				//証明書選択
				if(certPassphrase == null){
					//端末から読み込む
					SharedPreferences pref = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
					// The preference key is the URL after changeUrl, so a passphrase must be saved
					// under that rewritten form to be found here.
					certPassphrase = pref.getString(urlStr,null);
				}
				if(certPassphrase != null) {
					if(getCertFile()!=null) {
						// This replaces the default socket factory for every HttpsURLConnection in
						// the process, not just this one. If getSSLConfig returns null because of
						// a wrong passphrase or an unreadable file, getSocketFactory throws a
						// NullPointerException, which the catch below turns into -1.
						HttpsURLConnection.setDefaultSSLSocketFactory(getSSLConfig(certPassphrase).getSocketFactory());
					}
					else{
						//SDからの読み込みに失敗した場合は、保存済みの情報を消去
						SharedPreferences pref = context.getSharedPreferences("myAppPrefs", Context.MODE_PRIVATE);
						// Removing the entry stops later calls from retrying client authentication
						// with a passphrase whose certificate file is gone.
						pref.edit().remove(urlStr).apply();
					}
				}
				else {
					//専用の証明書があるならエラーで返す
					if(getCertFile()!=null){
						// This returns before any connection is opened.
						return -3;
					}
				}

				// The cast assumes an https URL. An http URL gives a plain HttpURLConnection, and
				// the resulting ClassCastException ends up as -1.
				HttpsURLConnection con = (HttpsURLConnection) url.openConnection();
				con.setRequestMethod("GET");
				// Redirects are not followed, so a 3xx status such as 302 is returned as is rather
				// than the target page's status.
				con.setInstanceFollowRedirects(false);
				con.setDoInput(true);
				if(userName != null && password != null) {
					String basicInfo = userName + ":" + password;
					// NO_WRAP keeps the Base64 value on one line. Base64.DEFAULT would append a
					// newline inside the header value. The bytes use the platform default charset.
					con.setRequestProperty("Authorization","Basic " + Base64.encodeToString(basicInfo.getBytes(),Base64.NO_WRAP));
				}
				con.connect();
				return con.getResponseCode();
			} catch (Exception e){
				e.printStackTrace();
				// Only this trust-anchor message maps to -2. Any other exception falls through to
				// -1.
				if( e.getMessage() != null && e.getMessage().contains("Trust anchor for certification path not found.") ){
					createCertFolder();
					return -2;
				}
			}
		}
		return -1;
	}

	/**
	 * Builds a TLS context that presents the client certificate from the PKCS12 file, using the
	 * passphrase both to open the store and to unlock its key. It returns null on any failure,
	 * including a wrong passphrase or a missing file. Trust managers are null, so the platform's
	 * default trust is used.
	 */
	static SSLContext getSSLConfig(String passphrase){
		char[] passphraseChars = passphrase.toCharArray();
		try {
			// getCertFile opens a new stream on each call, and KeyStore.load reads this one.
			InputStream cert = getCertFile();
			KeyStore clientStore = KeyStore.getInstance("PKCS12");
			clientStore.load(cert, passphraseChars);
			KeyManagerFactory kmf = KeyManagerFactory.getInstance("X509");
			kmf.init(clientStore, passphraseChars);
			KeyManager[] kms = kmf.getKeyManagers();

			SSLContext sslcontext = SSLContext.getInstance("TLS");
			sslcontext.init(kms, null, null);
			return sslcontext;
		} catch(Exception e){

		}
		return null;
	}

	/**
	 * Returns a new FileInputStream on esmRemix/cert.p12.eSM under external storage, or null when
	 * that file does not exist or cannot be opened.
	 */
	static InputStream getCertFile(){
		try {
			File sdcard = Environment.getExternalStorageDirectory();
			File file = new File(sdcard + "/esmRemix/cert.p12.eSM");
			if (file.exists()) {
				return new FileInputStream(file);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Creates the esmRemix folder under external storage, at the path that getCertFile reads the
	 * certificate from. getAuthStatus calls this when the server certificate is not trusted.
	 */
	static void createCertFolder() {
		File sdcard = Environment.getExternalStorageDirectory();
		File file = new File(sdcard + "/esmRemix/");
		if(!file.exists()) {
			file.mkdirs();
		}
		else{
			Log.d("error", "dir. already exists");
		}
	}

	/**
	 * Returns {user, password} that the default Authenticator supplies for the URL's host, port
	 * and protocol. Both elements stay null for an empty or malformed URL or when no credentials
	 * are supplied. Unlike getAuthStatus, this does not pass the URL through changeUrl.
	 */
	public static String[] getAuthInfo(String urlStr) {
		String[] authInfo = new String[2];
		if(urlStr != null && urlStr.length() != 0) {

			try{
				URL url = new URL(urlStr);
				PasswordAuthentication basicAuth = Authenticator.requestPasswordAuthentication(
						url.getHost(), null, url.getPort(), url.getProtocol(), null, null);
				if(basicAuth != null && basicAuth.getUserName() != null && basicAuth.getPassword() != null) {
					authInfo[0] = basicAuth.getUserName();
					authInfo[1] = String.valueOf(basicAuth.getPassword());
				}
			} catch(Exception e){
				e.printStackTrace();
			}


		}
		return authInfo;
	}

	/**
	 * アラートダイアログ表示.
	 *
	 * @param msg
	 *            表示メッセージ
	 * @param activity
	 */
	public static void showAlertDialog(String msg, Activity activity) {
		// アラートダイアログのボタンを押した時の動作
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		// Literal backslash-n sequences in msg are turned into real line breaks before display.
		alertBuilder.setMessage(convertLineSeparator(msg)).setCancelable(true).setPositiveButton("OK",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/**
	 * 処理停止ダイアログ表示.
	 *
	 * @param activity
	 */
	public static void showStopDialog(Activity activity) {
		// アラートダイアログのボタンを押した時の動作
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setMessage(
				"電波が届かないか回線が混雑しています。\n" + "もう一度最初から操作をしてください。").setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Pressing OK ends the whole process with System.exit(-1), not just this
						// activity.
						System.exit(-1);
					}
				});
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

	/**
	 * 必須入力エラーダイアログ表示.
	 *
	 * @param itemName
	 *            項目名
	 * @param activity
	 */
	public static void showRequiredAlertDialog(String itemName, Activity activity) {
		// The resource string formats itemName into its placeholder. showMaxLengthAlertDialog
		// fills in both itemName and maxLength.
		String msg = activity.getApplicationContext().getString(R.string.err_required, itemName);
		showAlertDialog(msg, activity);
	}

	/**
	 * 最大文字数エラーダイアログ表示.
	 *
	 * @param itemName
	 *            項目名
	 * @param maxLength
	 *            最大値
	 * @param activity
	 */
	public static void showMaxLengthAlertDialog(String itemName, int maxLength, Activity activity) {
		String msg = activity.getApplicationContext().getString(R.string.err_less_than_characters, itemName, maxLength);
		showAlertDialog(msg, activity);
	}

	/**
	 * トースト表示
	 *
	 * @param activity Activity
	 * @param msg メッセージ
	 * @param isLong 表示時間
	 * @param isCenter 画面中央に表示するかどうか(TRUE:中央表示)
	 */
	public static void showToast(Activity activity, String msg, boolean isLong, boolean isCenter){
		int duration = isLong ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT;

		Toast toast = Toast.makeText(activity, msg, duration);

		if(isCenter) {
			toast.setGravity(Gravity.CENTER, 0, 0);
		}
		toast.show();
	}

	/**
	 * 改行文字置換
	 *
	 * @param string
	 * @return 文字列
	 */
	public static String convertLineSeparator(String string) {
		// Replaces the two-character text backslash plus n with the platform line separator. A
		// null string throws.
		return string.replace("\\n", System.getProperty("line.separator"));
	}

	/**
	 * UUIDを生成.
	 *
	 * @return UUID
	 */
	public static String getUUID() {
        return UUID.randomUUID().toString();
    }

	/**
	 * 文字列をSHA256で変換.
	 *
	 * @param input
	 * @return SHA256変換した文字列
	 */
	public static String getSHA256(String input) {
		try {
			// Each digest byte becomes two lowercase hex digits, so the result is 64 characters.
			// Any exception, including one from a null input, returns "".
			MessageDigest digest = MessageDigest.getInstance("SHA-256");
			StringBuilder sb = new StringBuilder();
			for (byte b : digest.digest(input.getBytes())) {
				sb.append(String.format("%02x",b));
			}
			return sb.toString();

		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * 文字列がnullまたはブランクかを判定.
	 *
	 * @param string
	 * @return 判定結果
	 */
	public static boolean isBlank(String string) {
		if (string == null) {
			return true;
		}
		// A string of only whitespace counts as blank, so "  " returns true.
		if ("".equals(string.trim())) {
			return true;
		}
		return false;
	}

	/**
	 * 文字列がnullまたはブランクでないかを判定.
	 *
	 * @param string
	 * @return 判定結果
	 */
	public static boolean isNotBlank(String string) {
		if (string == null) {
			return false;
		}
		if ("".equals(string.trim())) {
			return false;
		}
		return true;
	}

	/**
	 * 文字列の最大文字数以内かを判定.
	 *
	 * @param string
	 * @param maxLength
	 * @return 判定結果
	 */
	public static boolean isMaxLengthAndUnder(String string, int maxLength) {
		if (string == null) {
			return false;
		}
		// Length is measured after trimming. With maxLength 2, "ab  " passes, and null always
		// fails.
		if (string.trim().length() > maxLength) {
			return false;
		}
		return true;
	}

	/**
	 * SQLのresult_Set型の文字列からプロパティ名とプロパティを返します。
	 *
	 * @param resultSetString
	 * @return マップ
	 */
	public static Map<String, String> getResultSetMap(String resultSetString){
		// Splits on commas first and then on colons. A comma-separated fragment with no colon is
		// appended to the previous key's value, and extra colons are joined back into the value.
		// For example, "a:1,2,b:x:y" gives a→"1,2" and b→"x:y". A leading fragment with no colon
		// is dropped because no key has been seen yet. A fragment after a comma that does contain
		// a colon starts a new key.
		String[] entries = resultSetString.split(",");
		String property = "";
		String propertyDetail = "";
		Map<String, String> map = new HashMap<>();

		for(String entry : entries){
			// Limit -1 keeps trailing empty strings, so "k:" yields key k with value "" instead of
			// being appended to the previous key.
			String[] keyValue = entry.split(":", -1);
			if(keyValue == null || keyValue.length == 0){
				return null;
			} else if(keyValue.length == 1){
				// 値にカンマを含む場合、直前のプロパティの値に連結
				String current = map.get(property);
				if(current != null) {
					map.put(property, current + "," + keyValue[0]);
				}
			} else if(keyValue.length > 2){
				// (key:value:value...)
				// : 含むvalueの場合
				property = keyValue[0];
				propertyDetail = keyValue[1];
				for( int i = 2; keyValue.length > i; i++){
					propertyDetail += ":" + keyValue[i];
				}
				map.put(property, propertyDetail);
			} else {
				// (key:value)
				property = keyValue[0];
				propertyDetail = keyValue[1];
				map.put(property, propertyDetail);
			}
		}

		return map;
	}

	/**
	 * バージョン名取得
	 * @param ctx コンテキスト
	 * @return バージョン名
	 */
	public static String getNewVersionName(Context ctx) {
		PackageManager pm = ctx.getPackageManager();
		String versionName = "";

		try {
			// Reads versionName from the installed package and returns "" if the lookup throws.
			versionName = pm.getPackageInfo(ctx.getPackageName(), 0).versionName;
		} catch (Exception e) {
			versionName = "";
			e.printStackTrace();
		}

		return versionName;
	}

	/**
	 * 2.0.0を表すバージョンを取得
	 * @return バージョン文字列
	 */
	public static String getVersionName(){
		// This fixed string does not depend on the installed version that getNewVersionName
		// returns.
		return "2.0.0";
	}

	/**
	 * SHA256変換メソッド
	 */
	public static String sha256(String input){
		// Produces the same 64-character lowercase hex as getSHA256 by emitting the high and low
		// nibbles separately. The &0xf masks drop the sign extension of negative bytes. Unlike
		// getSHA256, a null input throws here.
		MessageDigest digest;
		try {
			digest = MessageDigest.getInstance("SHA-256");
		} catch (NoSuchAlgorithmException e) {
			return "";
		}
		digest.reset();
		digest.update(input.getBytes());
		byte[] hash = digest.digest();
		StringBuffer hexString = new StringBuffer();
		for (int i = 0; i < hash.length; i++) {
			hexString.append(Integer.toHexString((hash[i]>>4)&0xf));
			hexString.append(Integer.toHexString (hash[i]&0xf));
		}
		return hexString.toString();
	}

	/**
	 * xwalkを起動可能な端末かどうかを判断
	 * @return boolean
	 */
	public static boolean isUseXwalk(){
		// True on SDK 14 (Ice Cream Sandwich) or later.
		return Build.VERSION.SDK_INT>= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	/**
	 * 登録IDを取得
	 * 未取得の場合は別スレッドで取得し、取得後にメイン画面を再表示する
	 * @return 登録ID(未取得の場合は空文字)
	 */
	public static String getRegistrationId(final Activity activity){
		// While no token is cached, this starts a thread and returns "" at once. When the token
		// arrives, the thread restarts MainViewActivity.mIntentMain with KEY_IS_GET_REG_ID set, so
		// that the screen can call this method again and get regId. Each call made before the
		// fetch finishes starts another thread.
		if(isBlank(regId)){
		final String senderId = activity.getString(R.string.firebase_sender_id);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						regId = FirebaseInstanceId.getInstance().getToken(senderId, "FCM");
						Intent mainIntent = MainViewActivity.mIntentMain;
						// SINGLE_TOP hands the intent to an existing top instance through
						// onNewIntent instead of creating a new one.
						mainIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
						mainIntent.putExtra(EsmConst.KEY_IS_GET_REG_ID, true);
						activity.startActivity(mainIntent);
					} catch (Exception e) {
						Log.d("Token Error", e.getMessage());
					}
				}

			}).start();
		}
		return isNotBlank(regId) ? regId : "";
	}


	public static String changeUrl(String url) {
		// esalesが最後にくるときは esales-bp に置き換える
		return Pattern.compile("/esales$").matcher(url).find() ? url.replaceFirst("/esales$", "/esales-bp") : url;
	}

	/**
	 * reqUrl is returned when it is non-empty. A null or "" reqUrl falls back to url.
	 */
	public static String getReqUrl(String url, String reqUrl) {
			if(reqUrl != null && !"".equals(reqUrl)){
				return reqUrl;
			}
			return url;
	}

	public static void showAppVersionDialog(final Activity activity) {
		// アラートダイアログのボタンを押した時の動作
		AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity);
		alertBuilder.setMessage(activity.getString(R.string.err_msg_unsupported_app)).setCancelable(true)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						// ストアへのLinkを開く
						Intent i = new Intent(Intent.ACTION_VIEW);
						// The store link comes from a string resource and opens in whichever app
						// handles ACTION_VIEW for it.
						i.setData(Uri.parse(activity.getString(R.string.esm_remix_new_app_link)));
						activity.startActivity(i);
					}
				});
		AlertDialog alert = alertBuilder.create();
		alert.show();
	}

}
