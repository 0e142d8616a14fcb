/*
 * Shows Box storage pages inside a subclass of SubWebViewActivity that overrides how its WebView
 * is built. createWebView inflates sub_web_view, enables JavaScript and hands any download to an
 * external ACTION_VIEW intent. It also locks portrait on non-tablets, then loads the URL that
 * EsmUtil.getReqUrl builds from the inherited _strUrl and _strReqUrl. The cancel button and
 * download-only launches both close through closeBoxStorageView. On releases before Lollipop,
 * WebView cookie syncing is started in onResume and stopped in onPause.
 */
package jp.co.soltalix.esm.remix.boxstorage;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.WebView;

import java.io.UnsupportedEncodingException;

import jp.co.soltalix.esm.remix.R;
import jp.co.soltalix.esm.remix.SubWebViewActivity;
import jp.co.soltalix.esm.remix.com.EsmUtil;

public class BoxStorageViewActivity extends SubWebViewActivity {

    /** 依存のクッキー連携バージョン */
    private static final int DEP_COOKIE_SYNC_VERSION = Build.VERSION_CODES.LOLLIPOP;

    /*
     * (非 Javadoc)
     *
     * @see
     * jp.co.soltalix.esm.remix.SubWebViewActivity#createWebView(android.app.ProgressDialog)
     */
    @Override
    public void createWebView(final ProgressDialog progressDialog) {

        setContentView(R.layout.sub_web_view);

        view = findViewById(R.id.sub_webview);

        // The sub_webview view must be a WebView, or this cast throws ClassCastException.
        subWebview = (WebView) view;

        // Webviewにクライアントを設定
        subWebview.setWebViewClient(new SubWebViewClient(progressDialog));

        subWebview.getSettings().setJavaScriptEnabled(true);

        subWebview.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        // ダウンロードのハンドリング登録
        subWebview.setDownloadListener(new DownloadListener() {
            @Override
            public void onDownloadStart(String url, String userAgent,
                    String contentDisposition, String mimetype, long contentLength) {
                // ダウンロードの場合は、デフォルトブラウザを立ち上げる
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                // The download runs in whatever app handles the URL, not in this WebView.
                startActivity(intent);

                // 同じ画面でダウンロードのみの場合、ダウンロード開始後に自分自身を閉じる
                if ("boxstorage_download".equals(_intentMain.getStringExtra("key_action"))) {
                    // The "key_action" extra set to "boxstorage_download" marks a launch made only
                    // to download, so the page closes once the download is handed off.
                    closeBoxStorageView();
                }
            }
        });

        // isTablet is stored in the inherited field; on tablets rotation stays free.
        isTablet = isTablet(getApplicationContext().getResources().getConfiguration());
        if (!isTablet) {
            // 自動回転を禁止にする
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // 画面ロード
        loadUrl(EsmUtil.getReqUrl(_strUrl, _strReqUrl));
    }

    /**
     * BOXストレージの画面を閉じる
     */
    public void closeBoxStorageView() {
        finish();
        // Called right after finish so the close animation pair applies to this exit.
        overridePendingTransition(R.anim.in_close, R.anim.out_close);
    }

    /** 前画面へ戻るボタンのハンドラー */
    @Override
    public void buttonCancelClickHandler(View v) throws UnsupportedEncodingException {
        closeBoxStorageView();
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();

        // Android5.0未満ではWebViewのCookie情報の同期を開始する
        if (Build.VERSION.SDK_INT < DEP_COOKIE_SYNC_VERSION) {
            CookieSyncManager.getInstance().startSync();
        }
    }

    /*
     * (非 Javadoc)
     *
     * @see android.app.Activity#onPause()
     */
    @Override
    public void onPause() {
        super.onPause();
        // Mirrors the version check in onResume, so stopSync only runs where startSync ran.
        if (Build.VERSION.SDK_INT < DEP_COOKIE_SYNC_VERSION) {
            CookieSyncManager.getInstance().stopSync();
        }
    }

}
