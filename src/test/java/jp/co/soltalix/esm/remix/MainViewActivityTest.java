/*
 * Robolectric tests that drive the main screen and the sub-screen against a stub sales server
 * started fresh for each test. Each test opens an activity from an AppFixture login intent and
 * drains the main looper. It then inspects the shadowed WebView: the posted URL and form, the last
 * loaded URL, and its client and chrome callbacks. The page-script bridge is called directly, and
 * results are read back as started intents, toasts, notifications, the stored login row and static
 * intent fields. setUp and tearDown clear the shared server and static state around every test.
 */
package jp.co.soltalix.esm.remix;

import static jp.co.soltalix.esm.remix.AppFixture.addConnection;
import static jp.co.soltalix.esm.remix.AppFixture.bridge;
import static jp.co.soltalix.esm.remix.AppFixture.loginIntent;
import static jp.co.soltalix.esm.remix.AppFixture.idle;
import static jp.co.soltalix.esm.remix.AppFixture.nextActivity;
import static jp.co.soltalix.esm.remix.AppFixture.start;
import static jp.co.soltalix.esm.remix.AppFixture.string;
import static jp.co.soltalix.esm.remix.AppFixture.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.InputStream;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import jp.co.soltalix.esm.remix.com.EsmJavaScriptExtension;
import jp.co.soltalix.esm.remix.com.EsmUtil;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserRec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import stubserver.SalesServer;

/** Jobs 11, 12, 20 and 21: the main screen, its bridge, logout, the push token, the sub-screen. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MainViewActivityTest.PostingWebView.class)
public class MainViewActivityTest {

    /** A WebView that keeps what is posted to it: the URL with the posted form as its query. */
    @Implements(WebView.class)
    public static class PostingWebView extends ShadowWebView {
        /**
         * Null until postUrl runs; each post overwrites it, so it holds only the latest post.
         */
        String posted;

        @Implementation
        protected void postUrl(String url, byte[] postData) {
            // The form bytes are decoded as UTF-8 and joined after "?", so Uri.parse reads each
            // form field as a query parameter, e.g. url ending "-bp" with form "pg=L&id=tanaka"
            // gives "...-bp?pg=L&id=tanaka".
            posted = url + "?" + new String(postData, StandardCharsets.UTF_8);
        }
    }

    private static String posted(Activity activity) {
        return ((PostingWebView) web(activity)).posted;
    }

    private SalesServer server;

    @Before
    public void setUp() throws Exception {
        server = AppFixture.startServer();
        // _intentMain is static and outlives an activity, so it is cleared first to let later
        // assertions that it becomes null mean something.
        SubWebViewActivity._intentMain = null;
    }

    @After
    public void tearDown() {
        server.stop();
        // Authenticator.setDefault in the https test is process-wide, so shared network state is
        // handed to AppFixture for reset after every test, passed or failed.
        AppFixture.resetNetworkDefaults();
    }


    /**
     * Callers get the activity only after the queued load or post has run; without idle(), posted
     * would still be null.
     */
    private static <T extends Activity> T open(Class<T> type, Intent intent) {
        T activity = start(type, intent);
        idle(); // loadUrl is posted to a Handler
        return activity;
    }

    private static ShadowWebView web(Activity activity) {
        // Any activity that is not a MainViewActivity is looked up by the sub-screen's WebView id.
        return shadowOf((WebView) activity.findViewById(activity instanceof MainViewActivity ? R.id.webview : R.id.sub_webview));
    }


    private static void assertStarted(Activity activity, String action, String data) {
        // getNextStartedActivity removes the intent it returns, so successive calls check
        // successive starts in order; when nothing was started, next is null and the test fails.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(action, next.getAction());
        assertEquals(data, next.getDataString());
    }

    /**
     * Fetches with a plain GET, so a URL built from a post sends its form as a query string to the
     * stub server.
     */
    private static String page(String url) throws Exception {
        try (InputStream in = new URL(url).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    @Test
    public void mainScreenLoadsServerWithLoginParametersAndPushToken() throws Exception {
        // With only a passphrase and the fixture's version, the login goes out as pap with no pw,
        // plus the push token as device.
        Intent login = loginIntent(server);
        String url = posted(open(MainViewActivity.class, login));
        Uri uri = Uri.parse(url);
        // The URL is passed as the failure message so a mismatch shows what was posted.
        assertTrue(url, url.startsWith(server.url() + "-bp?"));
        assertEquals("L", uri.getQueryParameter("pg"));
        assertEquals("tanaka", uri.getQueryParameter("id"));
        assertEquals(login.getStringExtra("key_passphrase"), uri.getQueryParameter("pap"));
        assertNull(uri.getQueryParameter("pw"));
        // The expected value comes from the same FCM token call, made in the test environment.
        assertEquals(FirebaseInstanceId.getInstance().getToken(null, "FCM"), uri.getQueryParameter("device"));
        assertTrue(page(url).contains("ようこそ tanaka"));

        // A password (or a server older than R3.2.3.0) goes as pw; the API path and parameters join the form.
        Intent other = new Intent(login).putExtra("key_pass", "p&ss 1").putExtra("key_version", "R3.2.2.0")
                .putExtra("key_authKey", "k&y=1 +").putExtra("key_api_path", "/m/list").putExtra("key_api_param", "&sheetid=5&x=y&flag");
        // The extras are added to a copy of the login intent, so the first intent keeps its
        // original extras.
        uri = Uri.parse(posted(open(MainViewActivity.class, other)));
        // key_api_path is appended to the bp path: "/esales-bp" plus "/m/list".
        assertEquals("/esales-bp/m/list", uri.getPath());
        assertEquals("p&ss 1", uri.getQueryParameter("pw"));
        assertNull(uri.getQueryParameter("pap"));
        // The leading "&" of key_api_param joins its pairs onto the form, and "flag" with no "="
        // reads back as an empty value.
        assertEquals("5", uri.getQueryParameter("sheetid"));
        assertEquals("y", uri.getQueryParameter("x"));
        assertEquals("", uri.getQueryParameter("flag"));
        // key_authKey is posted under the name appAuthKey, and its "&", "=", space and "+" come
        // back intact, so the form values are encoded.
        assertEquals("k&y=1 +", uri.getQueryParameter("appAuthKey"));
    }

    @Test
    public void bridgeOpensAppsAndShowsServerSsoUrlsAsPushDetail() throws Exception {
        MainViewActivity main = open(MainViewActivity.class, loginIntent(server));
        EsmJavaScriptExtension js = bridge(main);
        // Each bridge call is checked by the action and data of the intent it started.
        js.callAppTel("0312345678");
        assertStarted(main, Intent.ACTION_DIAL, "tel:0312345678");
        js.callAppMap("東京都千代田区");
        assertStarted(main, Intent.ACTION_VIEW, "geo:0,0?q=東京都千代田区");
        js.callAppGmail("sato@example.jp");
        assertStarted(main, Intent.ACTION_VIEW, "mailto:sato@example.jp");
        js.callAppBrowser("https://www.example.jp/news");
        assertStarted(main, Intent.ACTION_VIEW, "https://www.example.jp/news");

        // A URL on the server's own address is not handed to a browser: the part after
        // server.url() up to "?" becomes apiPath, the rest becomes apiParam.
        js.callAppBrowser(server.url() + "/sso/timeline?id=5");
        // The javascript: load is queued, so the looper must run before the last loaded URL is
        // read.
        idle();
        assertNull(shadowOf(main).getNextStartedActivity());
        assertEquals("javascript:timelineFunc.printPushDetailPage({\"apiPath\":\"/sso/timeline\", \"apiParam\":\"id=5\"})",
                web(main).getLastLoadedUrl());
    }

    @Test
    public void serverLinksStayInScreenAndOtherSitesOpenInBrowser() throws Exception {
        MainViewActivity main = open(MainViewActivity.class, loginIntent(server));
        WebView webView = main.findViewById(R.id.webview);
        WebViewClient client = web(main).getWebViewClient();
        // The server's own URL returns false and also shows as the last loaded URL, so it stays in
        // this WebView.
        assertFalse(client.shouldOverrideUrlLoading(webView, server.url() + "-bp?pg=M"));
        assertEquals(server.url() + "-bp?pg=M", web(main).getLastLoadedUrl());
        // Any other host returns true and goes out as an ACTION_VIEW intent.
        assertTrue(client.shouldOverrideUrlLoading(webView, "https://www.example.jp/news"));
        assertStarted(main, Intent.ACTION_VIEW, "https://www.example.jp/news");
    }

    @Test
    public void loginPageHandedToCheckLoginViewEndsSession() throws Exception {
        MainViewActivity main = open(MainViewActivity.class, loginIntent(server));
        String url = posted(main);
        // The finished page is the posted URL, as a real load would report it.
        web(main).getWebViewClient().onPageFinished(main.findViewById(R.id.webview), url);
        idle();
        // onPageFinished hands the page's whole HTML back to the bridge's checkLoginView.
        assertEquals("javascript:window.android.checkLoginView(document.documentElement.outerHTML);", web(main).getLastLoadedUrl());
        bridge(main).checkLoginView(page(url));
        // Neither the welcome page nor this hand-written login-like markup ends the session.
        bridge(main).checkLoginView("<html><body id=\"app_login_page\"><input id=\"passvalidcheck\"></body></html>");
        assertFalse(main.isFinishing());

        // Another login of tanaka replaces the passphrase: the same URL now gives the login page.
        AppFixture.post(server.url(), "pg=app&apt=appa&id=tanaka&pw=pass1234&appal=true");
        // The old passphrase no longer matches, so the server answers with its own login page, and
        // checkLoginView finishes the screen with the timeout toast.
        bridge(main).checkLoginView(page(url));
        assertTrue(main.isFinishing());
        assertEquals(string(R.string.err_request_timeout), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void fileChooserReturnsPickedFileAndBookflashDownloadOpensWithToken() throws Exception {
        MainViewActivity main = open(MainViewActivity.class, loginIntent(server));
        WebView webView = main.findViewById(R.id.webview);
        // A one-slot holder, because the lambda cannot assign a local variable.
        Uri[][] picked = new Uri[1][];
        // FileChooserParams is null, so the chooser must be built without it.
        web(main).getWebChromeClient().onShowFileChooser(webView, uris -> picked[0] = uris, null);
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, chooser.getAction());
        Uri file = Uri.parse("content://media/external/file/12");
        // Delivers RESULT_OK for the chooser's request, and the activity passes the picked Uri to
        // the callback.
        shadowOf(main).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(file));
        assertEquals(file, picked[0][0]);

        // A plain file download on the server starts no activity.
        web(main).getDownloadListener().onDownloadStart(server.url() + "/doc.pdf", "ua", "", "application/pdf", 1);
        assertNull(shadowOf(main).getNextStartedActivity());
        String bfd = server.url() + "-bp?pg=bfd&bid=3";
        web(main).getDownloadListener().onDownloadStart(bfd, "ua", "", "application/octet-stream", 1);
        String opened = shadowOf(main).getNextStartedActivity().getDataString();
        // Example: employee code "tanaka" adds nm=tanaka and token=SHA-256("tanaka") to the pg=bfd
        // URL before it is opened.
        assertEquals(bfd + "&nm=tanaka&token=" + EsmUtil.getSHA256("tanaka"), opened);
        assertEquals("Stub download for tanaka\n", page(opened));
    }

    @Test
    public void logoutClearsPassphraseClosesScreenAndCancelsNotices() throws Exception {
        Intent login = loginIntent(server);
        NotificationManager notices = AppFixture.context().getSystemService(NotificationManager.class);
        // False runs first because the latest toast persists: if the timeout pass ran first, the
        // null check would still see its toast.
        for (boolean timeout : new boolean[] {false, true}) {
            // The previous pass's logout cleared the passphrase, so it is set again before each
            // login.
            update(LoginUserRec.getSelectedRecord(AppFixture.context()).getRowId(), "PASSPHRASE", "p1");
            // A posted notice lets the test show that logout cancels notices.
            notices.notify(1, new Notification());
            MainViewActivity main = open(MainViewActivity.class, login);
            bridge(main).callLogout(timeout);
            assertNull(LoginUserRec.getSelectedRecord(main).getPassphrase());
            assertTrue(main.isFinishing());
            assertEquals(0, shadowOf(notices).size());
            assertNull(MainViewActivity.mIntentMain);
            assertEquals(timeout ? string(R.string.err_request_timeout) : null, ShadowToast.getTextOfLatestToast());
            // A plain login has no callback URL, so logout starts nothing.
            assertNull(shadowOf(main).getNextStartedActivity());
        }
    }

    @Test
    public void ssoLoginLogoutOpensCallbackAndKeepsRow() throws Exception {
        // Adds a named connection row and gives it a passphrase, to check that SSO logout leaves
        // that row unchanged.
        long rowId = addConnection(server.url(), "営業本部");
        update(rowId, "PASSPHRASE", "kept");
        String sso = AppFixture.post(server.url(), "pg=app&apt=appa&action=ssoIssue&id=tanaka&pw=pass1234").get("ssoParam");
        EsmActivity login = start(EsmActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("esmremix://sso?url="
                + server.url() + "&sso=" + sso + "&CallbackURL=https://portal.example.jp/back")));
        // nextActivity returns the main-screen intent that the link handler started.
        MainViewActivity main = open(MainViewActivity.class, nextActivity(login));
        bridge(main).callLogout(false);
        assertTrue(main.isFinishing());
        assertEquals("kept", LoginUserRec.getSelectedRecord(main).getPassphrase());
        // Logging out of an SSO login opens its CallbackURL instead of clearing the passphrase.
        assertStarted(main, Intent.ACTION_VIEW, "https://portal.example.jp/back");
    }

    /** The sub-screen a SAML login's logout opens (SAML is a refused licence: the flag as a licensed login sets it). */
    private Intent samlLogout(Intent login, boolean timeout) {
        // Works on a copy, so callers can still read the original login extras afterwards.
        MainViewActivity main = open(MainViewActivity.class, new Intent(login).putExtra("key_use_saml", true));
        bridge(main).callLogout(timeout);
        assertTrue(main.isFinishing());
        // The returned intent is opened by the callers, often with extras added on top.
        Intent sub = shadowOf(main).getNextStartedActivity();
        assertEquals(SubWebViewActivity.class.getName(), sub.getComponent().getClassName());
        return sub;
    }

    @Test
    public void samlLogoutShowsSubScreenWhoseToolbarFollowsHistoryAndSamlLoginReturnsToMainScreen() throws Exception {
        Intent login = loginIntent(server);
        // The extras added here replace or join those the logout put on the sub-screen intent.
        SubWebViewActivity timeout = open(SubWebViewActivity.class, samlLogout(login, true)
                .putExtra("key_authKey", "k&y=1 +").putExtra("key_api_param", "&sheetid=5&flag"));
        Uri page = Uri.parse(posted(timeout));
        // A timeout logout posts no lo parameter at all, while a normal one posts lo=true.
        assertNull(page.getQueryParameter("lo"));
        assertEquals("k&y=1 +", page.getQueryParameter("appAuthKey"));
        assertEquals("", page.getQueryParameter("flag"));
        assertEquals(login.getStringExtra("key_passphrase"), page.getQueryParameter("pap"));
        // Cancel finishes the sub-screen and clears the static _intentMain.
        timeout.buttonCancelClickHandler(null);
        assertTrue(timeout.isFinishing());
        assertNull(SubWebViewActivity._intentMain);

        SubWebViewActivity sub = open(SubWebViewActivity.class, samlLogout(login, false));
        assertEquals("true", Uri.parse(posted(sub)).getQueryParameter("lo"));
        WebView webView = sub.findViewById(R.id.sub_webview);
        WebViewClient client = web(sub).getWebViewClient();
        // Two history entries, so both back and forward are possible from the second one.
        web(sub).pushEntryToHistory(server.url() + "?pg=L&p=1");
        web(sub).pushEntryToHistory(server.url() + "?pg=L&p=2");
        client.onPageFinished(webView, webView.getUrl());
        // isShown needs the toolbar and every parent visible, so this proves onPageFinished showed
        // it once history existed.
        assertTrue(sub.findViewById(R.id.subWebViewToolBar).isShown());
        sub.findViewById(R.id.webviewBack).performClick();
        assertEquals(server.url() + "?pg=L&p=1", webView.getUrl());
        sub.findViewById(R.id.webviewNext).performClick();
        assertEquals(server.url() + "?pg=L&p=2", webView.getUrl());

        // Starting the custom-scheme page is what sends the user back to the main screen, without
        // any load.
        client.onPageStarted(webView, "esmremix://samlSsoLogin", null);
        Intent main = shadowOf(sub).getNextStartedActivity();
        assertEquals(MainViewActivity.class.getName(), main.getComponent().getClassName());
        // Each key is the failure message, so a mismatch names the extra that was not copied.
        for (String key : new String[] {"key_url", "key_req_url", "key_empCode", "key_passphrase", "key_version"}) {
            assertEquals(key, login.getStringExtra(key), main.getStringExtra(key));
        }
        assertTrue(main.getBooleanExtra("key_use_saml", false));
        assertTrue(sub.isFinishing());
    }

    @Test
    public void subScreenOpensAppLinksOrBoxStoreAndAnswersHttpAuth() throws Exception {
        Intent login = loginIntent(server);
        SubWebViewActivity sub = open(SubWebViewActivity.class, samlLogout(login, false));
        WebView webView = sub.findViewById(R.id.sub_webview);
        WebViewClient client = web(sub).getWebViewClient();
        // With checkActivities on, starting an intent that nothing resolves throws, so each
        // expected start needs a resolvable target.
        shadowOf(sub.getApplication()).checkActivities(true);
        ResolveInfo store = new ResolveInfo();
        store.activityInfo = new ActivityInfo();
        // One chained assignment gives the fake store activity the same package and class name.
        store.activityInfo.packageName = store.activityInfo.name = "com.android.vending";
        String market = "market://details?id=com.box.android";
        // Only ACTION_VIEW with exactly this market URI resolves to the fake store.
        shadowOf(sub.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(market)), store);

        assertFalse(client.shouldOverrideUrlLoading(webView, server.url() + "?pg=L"));
        assertTrue(client.shouldOverrideUrlLoading(webView,
                "intent://samlSsoLogin#Intent;scheme=esmremix;package=" + sub.getPackageName() + ";end"));
        Intent app = shadowOf(sub).getNextStartedActivity();
        assertEquals("esmremix://samlSsoLogin", app.getDataString());
        assertEquals(sub.getPackageName(), app.getPackage());
        // A box file link is replaced by the market page for the box app.
        assertTrue(client.shouldOverrideUrlLoading(webView, "boxopendirect://open?fileId=12"));
        assertStarted(sub, Intent.ACTION_VIEW, market);

        // An https server asking for Basic auth: stored credentials it accepts are used, others make
        // the screen ask, and with none stored the request is cancelled.
        SalesServer https = AppFixture.startHttpsServer(AppFixture.keystore("server"), "basic.user=web", "basic.password=webpass");
        // key_url and key_req_url point the sub-screen at the https server, so its auth requests
        // are for that server.
        sub = open(SubWebViewActivity.class, samlLogout(login, false)
                .putExtra("key_url", https.url()).putExtra("key_req_url", https.url()));
        webView = sub.findViewById(R.id.sub_webview);
        client = web(sub).getWebViewClient();
        // One-element arrays let the anonymous Authenticator and handler read and change these
        // values.
        String[] answer = {null}, stored = {"web", "webpass"};
        // The default Authenticator supplies the stored credentials that the client tries first.
        Authenticator.setDefault(new Authenticator() {
            @Override
            protected PasswordAuthentication getPasswordAuthentication() {
                return new PasswordAuthentication(stored[0], stored[1].toCharArray());
            }
        });
        HttpAuthHandler handler = new HttpAuthHandler() {
            @Override
            public void proceed(String user, String password) {
                answer[0] = user + ":" + password;
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "SalesServer");
        assertEquals("web:webpass", answer[0]);

        answer[0] = null;
        stored[1] = "wrong";
        // Rejected stored credentials leave the handler untouched and show the login dialog
        // instead.
        client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "SalesServer");
        assertNull(answer[0]);
        assertEquals(string(R.string.basic_auth_msg), String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));

        stored[0] = ""; // no stored user
        client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "SalesServer");
        assertEquals("cancel", answer[0]);

        // The asking dialog's OK with credentials the server accepts lets the page through;
        // with no authenticator at all the request is cancelled.
        AlertDialog asked = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) asked.findViewById(R.id.customDlg1_id)).setText("web");
        ((EditText) asked.findViewById(R.id.customDlg1_pass)).setText("webpass");
        // OK checks the typed credentials; the looper run lets the result reach handler.proceed.
        asked.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("web:webpass", answer[0]);
        // With no default Authenticator, the request is cancelled at once.
        Authenticator.setDefault(null);
        answer[0] = null;
        client.onReceivedHttpAuthRequest(webView, handler, "127.0.0.1", "SalesServer");
        assertEquals("cancel", answer[0]);
        https.stop();
    }
}
