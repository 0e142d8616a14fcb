package jp.co.soltalix.esm.remix;

import static jp.co.soltalix.esm.remix.AppFixture.addConnection;
import static jp.co.soltalix.esm.remix.AppFixture.dialogMessage;
import static jp.co.soltalix.esm.remix.AppFixture.nextActivity;
import static jp.co.soltalix.esm.remix.AppFixture.start;
import static jp.co.soltalix.esm.remix.AppFixture.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import stubserver.SalesServer;

/** Jobs 6 to 9: esmremix links (connection, SSO, API) and SAML login. */
@RunWith(RobolectricTestRunner.class)
public class LinkTest {

    private SalesServer server;

    @Before
    public void setUp() throws Exception {
        server = AppFixture.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static Intent link(String uri) {
        // A VIEW intent on the parsed URI, as a browser or another app would send it.
        return new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
    }


    @Test
    public void connectionLinkShowsLicenceRefusalAndTurnsLoginOff() {
        // A regist link carrying the server URL and an ID runs the server check. The licence
        // refusal must be the first dialog shown, and the login button must be disabled.
        EsmActivity activity = start(EsmActivity.class, link("esmremix://regist?x=1&uri=" + server.url() + "&id=tanaka"));
        assertEquals("モバイルライセンスがありません。管理者に連絡してください。", AppFixture.dialogMessages().get(0));
        assertFalse(activity.findViewById(R.id.buttonLogin).isEnabled());
    }

    @Test
    public void ssoLinkLogsIntoMainScreenWithItsCallback() throws Exception {
        // The stub issues a token for a user through its ssoIssue action; the token comes back
        // under ssoParam.
        String token = AppFixture.post(server.url(), "pg=app&apt=appa&action=ssoIssue&id=suzuki&pw=secret99").get("ssoParam");
        EsmActivity activity = start(EsmActivity.class,
                link("esmremix://sso?url=" + server.url() + "&sso=" + token + "&CallbackURL=https://portal.example/back"));
        Intent main = nextActivity(activity);
        assertEquals(MainViewActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("ssoApp", main.getStringExtra("key_action"));
        assertEquals(token, main.getStringExtra("key_sso_param"));
        assertEquals("suzuki", main.getStringExtra("key_empCode"));
        assertEquals("https://portal.example/back", main.getStringExtra("key_callback_url"));
        // After a successful sign-on the login form area is hidden.
        assertEquals(View.GONE, activity.findViewById(R.id.linearLogin).getVisibility());
    }

    @Test
    public void ssoLinkIsRefusedForUsedTokenOrWhenServerTurnsSsoOff() throws Exception {
        String token = AppFixture.post(server.url(), "pg=app&apt=appa&action=ssoIssue&id=suzuki&pw=secret99").get("ssoParam");
        // With sign-on turned off by the server, the link starts nothing.
        server.set("enable_sso", "false");
        EsmActivity activity = start(EsmActivity.class, link("esmremix://sso?url=" + server.url() + "&sso=" + token));
        assertNull(nextActivity(activity));

        server.set("enable_sso", "true");
        // Presenting the same token again, even with sign-on back on, must fail with the sign-on
        // failure message.
        activity = start(EsmActivity.class, link("esmremix://sso?url=" + server.url() + "&sso=" + token));
        assertNull(nextActivity(activity));
        assertEquals("シングルサインオンに失敗しました。", dialogMessage());
    }

    @Test
    public void apiLinkOpensMainScreenOnItsPathWhenNotLoggedIn() throws Exception {
        AppFixture.loginIntent(server);
        ((EsmApplication) AppFixture.context()).setIsNowLogin(false);
        EsmActivity activity = start(EsmActivity.class, link("esmremix://host/sso/timeline/detail?a=1&id=5"));
        Intent main = nextActivity(activity);
        assertEquals(MainViewActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("/sso/timeline/detail", main.getStringExtra("key_api_path"));
        // The path is the URI's path. In the parameters "id" is renamed: "a=1&id=5" becomes
        // "a=1&sheetid=5".
        assertEquals("a=1&sheetid=5", main.getStringExtra("key_api_param"));
        assertTrue(main.getBooleanExtra("key_is_api", false));
    }

    @Test
    public void apiPathGoesToApplicationWhenLoggedIn() throws Exception {
        AppFixture.loginIntent(server);
        EsmApplication app = (EsmApplication) AppFixture.context();
        app.setIsNowLogin(true);
        // A push notice's intent carries the same path as extras.
        EsmActivity activity = start(EsmActivity.class, new Intent()
                .putExtra("key_api_path", "/sso/timeline/detail").putExtra("key_api_param", "&a=1&id=5"));
        assertNull(nextActivity(activity));
        assertTrue(activity.isFinishing());
        assertEquals("/sso/timeline/detail", app.getApiPath());
        // Logged in, the extras go to the application and the activity finishes without starting
        // anything. The leading "&" is dropped, "&a=1&id=5" becomes "a=1&id=5", and here "id" is
        // not renamed.
        assertEquals("a=1&id=5", app.getApiParam());
    }

    @Test
    public void samlConnectionLogsInWithCheckAndThroughSamlLink() throws Exception {
        long rowId = addConnection(server.url(), "SAML");
        update(rowId, "USE_SAML", 1);
        // Back on the login screen: no login at once; the button logs in with the server's check.
        EsmActivity activity = start(EsmActivity.class, new Intent().putExtra("key_action", "back"));
        activity.findViewById(R.id.buttonLogin).performClick();
        Intent main = nextActivity(activity);
        assertEquals(MainViewActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("R4.2.0.0", main.getStringExtra("key_version"));

        // The refused SAML licence made that login save the row as a plain one: written back as a
        // licensed server's answer would have left it. The server is down at launch, then the SAML
        // login completes in the browser, which returns through the link.
        update(rowId, "USE_SAML", 1);
        // The port is kept so the restarted server answers at the URL stored in the row.
        int port = server.port();
        server.stop();
        // setup() runs the full create, start and resume; with the server down, nothing may start.
        ActivityController<EsmActivity> controller = Robolectric.buildActivity(EsmActivity.class, new Intent()).setup();
        assertNull(nextActivity(controller.get()));
        server = SalesServer.start(java.nio.file.Paths.get("stubs/server.properties"), port);
        // newIntent delivers the SAML return link to the running activity, which must then open
        // the main screen.
        controller.newIntent(link("esmremix://samlSsoLogin"));
        assertEquals(MainViewActivity.class.getName(), nextActivity(controller.get()).getComponent().getClassName());
    }
}
