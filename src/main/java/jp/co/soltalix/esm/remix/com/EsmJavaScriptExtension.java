/*
 * Exposes methods to page JavaScript through the WebView @JavascriptInterface bridge. Each call is
 * forwarded to the MainViewActivity given at construction, which does the work. Bridge calls
 * arrive on the WebView's own background thread rather than the UI thread, so the activity methods
 * reached from here run on that thread. Some entry points pass the page's argument on, while
 * others replace it with a fixed mode string.
 */
package jp.co.soltalix.esm.remix.com;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.webkit.JavascriptInterface;

import jp.co.soltalix.esm.remix.MainViewActivity;

/**
 * Javascript連携クラス.
 *
 */
public class EsmJavaScriptExtension {
	/**
	 * Handler() with no looper binds to the looper of the constructing thread, so this object has
	 * to be built on a thread that has a looper, such as the UI thread.
	 */
	public Handler handler = new Handler();
	public MainViewActivity mainViewActivity;
	public Context context;

	/**
	 * コンストラクタ
	 * @param mainViewActivity
	 * @param context
	 */
	public EsmJavaScriptExtension(MainViewActivity mainViewActivity, Context context) {
		this.mainViewActivity = mainViewActivity;
		this.context = context;
	}

	/**
	 * キーダウンを発生させる
	 * 
	 * @param keyCode キーコード
	 * @param event イベント情報
	 * @return キーダウンの処理結果
	 */
	@JavascriptInterface
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return mainViewActivity.onKeyDown(keyCode, event);
	}

	/**
	 * JavaScript側から呼ばれるログアウト処理メソッド
	 * @param showMessage タイムアウトのメッセージを表示するかのフラグ
	 */
	@JavascriptInterface
	public void callLogout(boolean showMessage) {
		// The flag is passed straight through, and the activity decides whether a timeout message
		// appears.
		mainViewActivity.callLogout(showMessage);
	}

	/**
	 * 電話の呼び出し
	 * @param number
	 */
	@JavascriptInterface
	public void callAppTel(String number) {
		mainViewActivity.callAppTel(number);
	}

	/**
	 * 地図アプリの呼び出し
	 * @param address
	 */
	@JavascriptInterface
	public void callAppMap(String address) {
		mainViewActivity.callAppMap(address);
	}

	/**
	 * 地図アプリの呼び出し
	 * @param address
	 */
	@JavascriptInterface
	public void appMap(String address) {
		// appMap and appmap are aliases of callAppMap. JavaScript method lookup is case sensitive,
		// so each spelling a page uses needs its own entry point.
		mainViewActivity.callAppMap(address);
	}

	/**
	 * 地図アプリの呼び出し
	 * @param address
	 */
	@JavascriptInterface
	public void appmap(String address) {
		mainViewActivity.callAppMap(address);
	}

	/**
	 * ブラウザアプリの呼び出し
	 * @param url
	 */
	@JavascriptInterface
	public void callAppBrowser(String url) {
		mainViewActivity.callAppBrowser(url);
	}

	/**
	 * GMailアプリの呼び出し
	 * @param address
	 */
	@JavascriptInterface
	public void callAppGmail(String address) {
		mainViewActivity.callAppGmail(address);
	}

	/**
	 * ログイン情報をセット
	 * @param loginInfo
	 */
	@JavascriptInterface
	public void checkLoginView(String loginInfo) {
		mainViewActivity.checkLoginView(loginInfo);
	}

	/**
	 * Dropbox呼び出し
	 * @param multiselect 複数選択
	 * @param success
	 * @param cancel
	 * @param error
	 * @param linkType
	 */
	@JavascriptInterface
	public void callAppDropboxChooser(String multiselect, String success, String cancel, String error, String linkType) {
	}

	@JavascriptInterface
	public void openCameraButton(){
	}

	@JavascriptInterface
	public void checkCamera(){
	}

	/**
	 * ギャラリーを開くonclick
	 */
	@JavascriptInterface
	public void openGalleryButton() {
		Log.d("debug", "at openGallery 1" );
	}

	/**
	 * 名刺編集ボタンが押されたよ！
	 */
	@JavascriptInterface
	public void bizcardModify(String param) {
		Log.d("debug", "at bizcard modify 1" );
		// This passes the fixed action "revise" to select_act, and bizcardAdd passes "add". The
		// page's param is not forwarded.
		mainViewActivity.select_act("revise");
	}

	/**
	 * ocr用カメラを開くonclick
	 */
	@JavascriptInterface
	public void openCameraForOcr(String param) {
		Log.d("debug", "at opencameraforocr" );
		// Unlike openGalleryForOcr, this passes the page's param on to the activity.
		mainViewActivity.openCameraForOcr(param);
	}

	/**
	 * ocr用ギャラリーを開くonclick
	 */
	@JavascriptInterface
	public void openGalleryForOcr(String param) {
		Log.d("debug", "at openGallery 2" );
		// This opens the gallery in the fixed mode "send" and does not pass param on.
		mainViewActivity.startGallery("send");
	}

	/**
	 * 名刺編集
	 */
	@JavascriptInterface
	public void bizcardModifyForOcr(String param) {
		Log.d("debug", "at bizcard modify 2" );
	}

	/**
	 * 名刺選択
	 */
	@JavascriptInterface
	public void bizcardAdd() {
		Log.d("debug","at bizcardAdd");
		mainViewActivity.select_act("add");
	}

	@JavascriptInterface
	public void callBoxStorageView(String uri) {
		// The Box storage entry points forward the page's URI unchanged, and any parsing is left
		// to the activity.
		mainViewActivity.callBoxStorageView(uri);
	}

	@JavascriptInterface
	public void callBoxStorageFileDownload(String uri) {
		mainViewActivity.callBoxStorageFileDownload(uri);
	}

	@JavascriptInterface
	public void callBoxStoragePicker(String uri) {
		mainViewActivity.callBoxStoragePicker(uri);
	}

	@JavascriptInterface
	public void attestation(String operation, String callback) {
	}
}
