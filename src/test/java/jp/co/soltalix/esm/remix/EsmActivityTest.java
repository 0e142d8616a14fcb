/*
 * Tests the login screen against a stub sales server: what it shows at launch, manual login, the
 * Enter key, input and server checks, mobile ids, automatic login with a stored passphrase, and
 * password reset. Rows are added with addConnection and update, and the server's answers are
 * varied with server.set, AppFixture.post or by stopping it. Each test then checks the intent the
 * activity started next (or null when none), the dialog message shown, and the stored
 * LoginUserRec. Automatic login only runs when no key_action extra is given, so tests that start a
 * plain launch may log in straight away.
 */
package jp.co.soltalix.esm.remix;

import static jp.co.soltalix.esm.remix.AppFixture.addConnection;
import static jp.co.soltalix.esm.remix.AppFixture.dialogMessage;
import static jp.co.soltalix.esm.remix.AppFixture.login;
import static jp.co.soltalix.esm.remix.AppFixture.nextActivity;
import static jp.co.soltalix.esm.remix.AppFixture.start;
import static jp.co.soltalix.esm.remix.AppFixture.string;
import static jp.co.soltalix.esm.remix.AppFixture.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import jp.co.soltalix.esm.remix.database.loginuser.LoginUserRec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.SalesServer;

/** Jobs 1, 4, 5 and 10: the login screen at launch, login, automatic login, password reset. */
@RunWith(RobolectricTestRunner.class)
public class EsmActivityTest {

    private SalesServer server;

    @Before
    public void setUp() throws Exception {
        server = AppFixture.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private EsmActivity launch() {
        // No key_action extra, so a stored passphrase may trigger automatic login at once.
        return start(EsmActivity.class, new Intent(Intent.ACTION_MAIN));
    }


    @Test
    public void launcherShowsLoginScreenAndAsksPermissions() throws Exception {
        // Resolves the manifest's launcher entry to prove the login screen is what the launcher
        // opens.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(AppFixture.context().getPackageName());
        ResolveInfo launcher = AppFixture.context().getPackageManager().queryIntentActivities(main, 0).get(0);
        assertEquals(EsmActivity.class.getName(), launcher.activityInfo.name);

        EsmActivity activity = start(EsmActivity.class, main);
        // With no rows, the label asks the user to choose a connection and the reset link is
        // hidden.
        assertEquals(string(R.string.choose_connection), ((TextView) activity.findViewById(R.id.loginDispLabel)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.linearPasswordReset).getVisibility());
        // The first permission asked for at launch is the camera.
        assertTrue(shadowOf(activity).getLastRequestedPermission().requestedPermissions[0].equals(Manifest.permission.CAMERA));
    }

    @Test
    public void selectedConnectionFillsScreenAndResumeShowsLicenceRefusal() {
        long rowId = addConnection(server.url(), "営業本部");
        update(rowId, "ID", "tanaka");
        // A row with PASSWORD_RESET_ENABLE set makes the reset link visible.
        update(rowId, "PASSWORD_RESET_ENABLE", 1);

        EsmActivity activity = launch();
        // The label joins the display name, the URL and a third part, empty here, with " - "
        // between them.
        assertEquals("営業本部 - " + server.url() + " - ", ((TextView) activity.findViewById(R.id.loginDispLabel)).getText().toString());
        assertEquals(server.url(), ((TextView) activity.findViewById(R.id.input_url)).getText().toString());
        assertEquals("tanaka", ((TextView) activity.findViewById(R.id.input_id)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearLayoutPass).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.linearPasswordReset).getVisibility());
        // updateUI asks the server on resume: its licence answer is refused.
        assertEquals("モバイルライセンスがありません。管理者に連絡してください。", dialogMessage());
    }

    @Test
    public void samlConnectionHidesIdAndPassword() {
        long rowId = addConnection(server.url(), "SAML");
        update(rowId, "USE_SAML", 1);
        server.set("version", "R3.1.0.0"); // the login it tries at once stops at the version dialog

        EsmActivity activity = launch();
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutId).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutPass).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.linearPasswordReset).getVisibility());
    }

    @Test
    public void loginWithPasswordSavesRowAndOpensMainScreen() {
        addConnection(server.url(), "営業本部");
        EsmActivity activity = launch();
        login(activity, "tanaka", "pass1234");

        Intent next = nextActivity(activity);
        assertEquals(MainViewActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(server.url(), next.getStringExtra("key_url"));
        assertEquals("tanaka", next.getStringExtra("key_empCode"));
        assertEquals("R4.2.0.0", next.getStringExtra("key_version"));
        // The password itself is never passed on. The main screen gets the passphrase instead, the
        // same one stored in the row, with LOGIN_STAT "1" and the server's version.
        assertNull(next.getStringExtra("key_pass"));
        LoginUserRec row = LoginUserRec.getSelectedRecord(activity);
        assertEquals(next.getStringExtra("key_passphrase"), row.getPassphrase());
        assertNotNull(row.getPassphrase());
        assertEquals("1", row.getLoginStat());
        assertEquals("tanaka", row.getId());
        assertEquals("R4.2.0.0", row.getVersion());
        // The password field is cleared after a successful login.
        assertEquals("", ((EditText) activity.findViewById(R.id.input_password)).getText().toString());
    }

    @Test
    public void enterKeyInPasswordLogsIn() {
        addConnection(server.url(), "営業本部");
        EsmActivity activity = launch();
        ((EditText) activity.findViewById(R.id.input_id)).setText("tanaka");
        EditText password = activity.findViewById(R.id.input_password);
        password.setText("pass1234");
        // A key-down Enter alone, with no key-up, must be enough to start the login.
        password.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(MainViewActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
    }

    @Test
    public void inputChecksStopLogin() {
        addConnection(server.url(), "営業本部");
        EsmActivity activity = launch();
        // A space-only ID counts as empty and gives the required-field message for "ID".
        login(activity, " ", "pass1234");
        assertEquals(string(R.string.err_required, "ID"), dialogMessage());
        // This password is 33 characters, one over the 32 allowed, so the length message names 32.
        login(activity, "tanaka", "123456789012345678901234567890123");
        assertEquals(string(R.string.err_less_than_characters, "Pass", 32), dialogMessage());
        // Neither refused attempt may have started the main screen.
        assertNull(nextActivity(activity));
    }

    @Test
    public void serverAnswersStopLogin() throws Exception {
        long rowId = addConnection(server.url(), "営業本部");
        EsmActivity activity = launch();
        login(activity, "tanaka", "wrong");
        // A wrong password shows the server's message for bad credentials.
        assertEquals("IDまたはパスワードが正しくありません。", dialogMessage());

        server.set("version", "R3.1.0.0");
        login(activity, "tanaka", "pass1234");
        assertEquals(string(R.string.err_msg_unsupported_app), dialogMessage());

        server.set("version", "R4.2.0.0");
        server.set("use_mobid_flag", "2");
        // Another device first registers its mobile id for the same user, so this device's login
        // fails mobile-id certification.
        AppFixture.post(server.url(), "pg=app&apt=appa&action=mobid&nm=tanaka&mobid=another-device");
        login(activity, "tanaka", "pass1234");
        assertEquals(string(R.string.err_msg_mobileid_certification), dialogMessage());

        String root = server.url().replace("/esales", "/");
        // The URL is pointed at the server root without its path, so the answer is not recognised
        // as an eSM server.
        update(rowId, "URL", root);
        update(rowId, "REQ_URL", root);
        // Relaunched so the screen reads the edited row.
        activity = launch();
        login(activity, "tanaka", "pass1234");
        assertEquals(string(R.string.err_not_esm_url), dialogMessage());

        server.stop();
        login(activity, "tanaka", "pass1234");
        assertEquals(string(R.string.err_not_connect), dialogMessage());
        assertNull(nextActivity(activity));
    }

    @Test
    public void mobileIdIsIssuedKeptAndSentHashed() {
        server.set("use_mobid_flag", "2");
        addConnection(server.url(), "営業本部");
        EsmActivity activity = launch();
        login(activity, "tanaka", "pass1234");
        Intent main = nextActivity(activity);
        String raw = LoginUserRec.getSelectedRecord(activity).getMobileid();
        // The row keeps the raw mobile id, but the main screen receives only its SHA-256.
        assertEquals(jp.co.soltalix.esm.remix.com.EsmUtil.getSHA256(raw), main.getStringExtra("key_mobileid"));

        // The same device logs in again with the id it keeps.
        activity = launch();
        login(activity, "tanaka", "pass1234");
        assertEquals(MainViewActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        // A second login reuses the id already stored rather than getting a new one.
        assertEquals(raw, LoginUserRec.getSelectedRecord(activity).getMobileid());
    }

    @Test
    public void storedPassphraseLogsInAtLaunchUnlessActionIsSet() throws Exception {
        // Called only for what it leaves stored: a selected row with a passphrase that the launch
        // below logs in with.
        AppFixture.loginIntent(server);

        EsmActivity activity = launch();
        Intent main = nextActivity(activity);
        assertEquals(MainViewActivity.class.getName(), main.getComponent().getClassName());
        assertEquals("tanaka", main.getStringExtra("key_empCode"));
        assertEquals(LoginUserRec.getSelectedRecord(activity).getPassphrase(), main.getStringExtra("key_passphrase"));

        // With key_action "back", the stored passphrase must not log in.
        activity = start(EsmActivity.class, new Intent().putExtra("key_action", "back"));
        assertNull(nextActivity(activity));
    }

    @Test
    public void stalePassphraseIsRefusedAtLaunch() throws Exception {
        AppFixture.loginIntent(server);
        // Another login of the same user replaces the passphrase the app keeps.
        AppFixture.post(server.url(), "pg=app&apt=appa&id=tanaka&pw=pass1234&appal=true");

        EsmActivity activity = launch();
        assertNull(nextActivity(activity));
        // The expired-automatic-login message is searched among all dialogs shown, since others
        // may also appear at launch.
        assertTrue(AppFixture.dialogMessages().contains("自動ログインの有効期限が切れました。パスワードを入力してください。"));
    }

    @Test
    public void passwordResetOpensServerPageOrAsksForConnection() {
        EsmActivity activity = launch();
        activity.resetPassword(null);
        // Without any row there is no reset page, so the user is told to register a connection.
        assertEquals(string(R.string.err_msg_not_regist_url), dialogMessage());

        addConnection(server.url(), "営業本部");
        activity.findViewById(R.id.password_reset).performClick();
        Intent browser = nextActivity(activity);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // The browser opens the row's request URL with "?fg=true" added, e.g. server.url() +
        // "-bp?fg=true".
        assertEquals(server.url() + "-bp?fg=true", browser.getDataString());
    }
}
