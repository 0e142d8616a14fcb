package com.box.androidsdk.content.auth;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * Stand-in for the Box SDK's sign-in screen. Box's sign-in service can't be reached here: the
 * screen shows the layout the app gives and a note in its WebView.
 */
public abstract class OAuthActivity extends Activity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getContentView());
        WebView webView = (WebView) findViewById(getOAuthWebViewRId());
        webView.loadData("<p>Box sign-in is not reachable here.</p>", "text/html", "UTF-8");
    }

    public abstract int getContentView();

    public abstract int getOAuthWebViewRId();
}
