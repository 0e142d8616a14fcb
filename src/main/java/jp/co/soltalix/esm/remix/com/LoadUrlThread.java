/*
 * A Runnable that loads a fixed URL into a WebView, to be posted to the UI thread, where WebView
 * calls must run.
 */
package jp.co.soltalix.esm.remix.com;

import android.view.View;
import android.webkit.WebView;

/**
 * WebviewのloadUrlをUIスレッドで実行するクラス
 */
public class LoadUrlThread implements Runnable {

	private WebView mWebView = null;
	private String mUrl = "";

	public LoadUrlThread(View webView, String url) {
		this.mUrl = url;
		this.mWebView = (WebView) webView;
	}

	public LoadUrlThread(WebView webView, String url){
		this.mWebView = webView;
		this.mUrl = url;
	}

	@Override
	public void run() {
		mWebView.loadUrl(mUrl, null);
	}

}
