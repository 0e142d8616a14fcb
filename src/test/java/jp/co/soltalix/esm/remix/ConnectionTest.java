/*
 * Exercises the connection list and the add, edit and delete screen against a stub sales server,
 * with rows written straight into the login database through AppFixture helpers. Tests start an
 * activity with key_action and key_row_id extras, fire a handler or a focus change, then check the
 * shown dialog message, the next started intent or the stored LoginUserRec rows. The server's
 * answers are varied with server.set or by stopping it. The HTTPS tests swap in a TLS server built
 * from test keystores and may replace JVM-wide HTTPS defaults, which is why tearDown resets
 * network defaults after every test.
 */
package jp.co.soltalix.esm.remix;

import static jp.co.soltalix.esm.remix.AppFixture.addConnection;
import static jp.co.soltalix.esm.remix.AppFixture.dialogMessage;
import static jp.co.soltalix.esm.remix.AppFixture.nextActivity;
import static jp.co.soltalix.esm.remix.AppFixture.start;
import static jp.co.soltalix.esm.remix.AppFixture.string;
import static jp.co.soltalix.esm.remix.AppFixture.update;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Environment;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;

import jp.co.soltalix.esm.remix.database.loginuser.LoginUserRec;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import stubserver.SalesServer;

/** Jobs 2 and 3: the connection list, and adding, editing and deleting a connection. */
@RunWith(RobolectricTestRunner.class)
public class ConnectionTest {

    /**
     * Dialog text the tests expect when a reachable stub server's check refuses a mobile licence,
     * which it does unless a test changes it.
     */
    private static final String LICENCE_REFUSED = "モバイルライセンスがありません。管理者に連絡してください。";
    private SalesServer server;

    @Before
    public void setUp() throws Exception {
        server = AppFixture.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // Runs after every test, passing or failing, because the HTTPS tests change
        // HttpsURLConnection's JVM-wide default socket factory.
        AppFixture.resetNetworkDefaults();
    }

    private SettingConnectionActivity setting(String action, long rowId) {
        // key_action is "add" or "modify"; for "add" the row id is 0 because no row exists yet.
        return start(SettingConnectionActivity.class, new Intent().putExtra("key_action", action).putExtra("key_row_id", rowId));
    }

    /** Types the URL and leaves the field, as the user does. */
    private void enterUrl(SettingConnectionActivity activity, String url) {
        EditText field = activity.findViewById(R.id.editSettingUrl);
        // The server check under test runs when the field loses focus, so focus is taken before
        // the text is set and dropped after.
        field.requestFocus();
        field.setText(url);
        field.clearFocus();
    }

    @Test
    public void listShowsNewestSelectionFirstAndSelectsTappedRow() {
        long older = addConnection("http://127.0.0.1:1/esales", "旧");
        long newer = addConnection("http://127.0.0.1:2/esales", "新");
        // Overrides only the older row's SELECTED_DATE; the assertions below still expect the
        // newer row to be first and highlighted.
        update(older, "SELECTED_DATE", "20260101000000");
        SelectConnectActivity activity = start(SelectConnectActivity.class, new Intent());
        LinearLayout list = activity.findViewById(R.id.user_list);
        LinearLayout first = (LinearLayout) list.getChildAt(0);
        // In each list row, the first child is a layout whose first TextView shows the display
        // name.
        assertEquals("新", ((TextView) ((LinearLayout) first.getChildAt(0)).getChildAt(0)).getText().toString());
        // Only the first row gets the highlight colour rgb(198, 224, 242); the other row has no
        // background at all.
        assertEquals(Color.rgb(198, 224, 242), ((ColorDrawable) first.getBackground()).getColor());
        assertNull(list.getChildAt(1).getBackground());

        // Row views are tagged with their row id. Clicking the older row must both open login for
        // that id and make it the stored selected record.
        list.getChildAt(1).findViewWithTag(older).performClick();
        Intent login = nextActivity(activity);
        assertEquals(EsmActivity.class.getName(), login.getComponent().getClassName());
        assertEquals(older, login.getLongExtra("key_row_id", 0));
        assertEquals(older, LoginUserRec.getSelectedRecord(activity).getRowId());

        ((LinearLayout) first).getChildAt(1).performClick();
        // The row's second child is the edit control; it opens the settings screen in "modify"
        // mode for that row.
        Intent edit = nextActivity(activity);
        assertEquals(SettingConnectionActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("modify", edit.getStringExtra("key_action"));
        assertEquals(newer, edit.getLongExtra("key_row_id", 0));
    }

    @Test
    public void addIsRefusedAtTwentyRowsAndBackReturnsToLogin() throws Exception {
        SelectConnectActivity activity = start(SelectConnectActivity.class, new Intent());
        // The handler is given a null view. Below the limit it opens the settings screen in "add"
        // mode.
        activity.buttonAddClickHandler(null);
        assertEquals("add", nextActivity(activity).getStringExtra("key_action"));
        // Twenty rows now exist, so the next add must show the maximum-connections message and
        // start nothing.
        for (int i = 0; i < 20; i++) {
            addConnection("http://127.0.0.1:" + (i + 1) + "/esales", "c" + i);
        }
        activity.buttonAddClickHandler(null);
        assertEquals(string(R.string.err_msg_connection_max), dialogMessage());
        assertNull(nextActivity(activity));

        activity.buttonBackClickHandler(null);
        assertEquals(EsmActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
        // The on-screen back button and the back-key handler must both return to the login screen.
        activity.handleBackButton(null);
        assertEquals(EsmActivity.class.getName(), nextActivity(activity).getComponent().getClassName());
    }

    @Test
    public void leavingUrlAsksServerWhichRefusesLicence() {
        SettingConnectionActivity activity = setting("add", 0);
        enterUrl(activity, server.url());
        assertEquals(LICENCE_REFUSED, dialogMessage());
        // After a refused check, Done stays disabled, so the connection cannot be saved.
        assertFalse(activity.findViewById(R.id.buttonDone).isEnabled());
    }

    @Test
    public void serverErrorsShowTheirMessages() {
        SettingConnectionActivity activity = setting("add", 0);
        // The stub reports an older release string; the check must answer with the unsupported-app
        // message.
        server.set("version", "R3.1.0.0");
        enterUrl(activity, server.url());
        assertEquals(string(R.string.err_msg_unsupported_app), dialogMessage());

        // With the server gone the same check fails to connect, and Done must stay disabled.
        server.stop();
        enterUrl(activity, server.url());
        assertEquals(string(R.string.err_not_connect), dialogMessage());
        assertFalse(activity.findViewById(R.id.buttonDone).isEnabled());
    }

    @Test
    public void doneSavesNewSelectedRowAndUpdatesEditedOne() throws Exception {
        SettingConnectionActivity activity = setting("add", 0);
        ((EditText) activity.findViewById(R.id.editSettingUrl)).setText(server.url());
        ((EditText) activity.findViewById(R.id.editSettingDispLabel)).setText("本社");
        // Done runs without the field ever losing focus, so no server check dialog appears before
        // saving.
        activity.buttonDoneClickHandler(activity.findViewById(R.id.buttonDone));
        assertEquals("done", nextActivity(activity).getStringExtra("key_action"));
        LoginUserRec row = LoginUserRec.getSelectedRecord(activity);
        assertEquals("本社", row.getDispName());
        // The stored request URL is the entered URL with "-bp" appended: server.url() becomes
        // server.url() + "-bp".
        assertEquals(server.url() + "-bp", row.getReqUrl());

        update(row.getRowId(), "USE_SAML", "1"); // as a licensed SAML server's check leaves it
        update(row.getRowId(), "PASSWORD_RESET_ENABLE", "1");
        // Modify mode loads the row's URL back into the field. Changing only the label must keep
        // the SAML and password-reset flags and the request URL, and must leave a single row
        // rather than add one.
        activity = setting("modify", row.getRowId());
        assertEquals(server.url(), ((EditText) activity.findViewById(R.id.editSettingUrl)).getText().toString());
        ((EditText) activity.findViewById(R.id.editSettingDispLabel)).setText("支社");
        activity.buttonDoneClickHandler(activity.findViewById(R.id.buttonDone));
        LoginUserRec[] rows = LoginUserRec.getAllRecord(activity);
        assertEquals(1, rows.length);
        assertEquals("支社", rows[0].getDispName());
        assertTrue(rows[0].useSaml() && rows[0].getPasswordReset());
        assertEquals(server.url() + "-bp", rows[0].getReqUrl());
        // Reading by row id must agree with the full listing.
        assertEquals(server.url() + "-bp", LoginUserRec.getRecordByRowId(activity, row.getRowId()).getReqUrl());
    }

    @Test
    public void checkAnswerKeepsAnEmptyValue() throws Exception {
        server.set("disp_name", "");
        // Called statically, with no activity. An empty disp_name must come back as "" rather than
        // as a missing key.
        Map<String, String> answer = SettingConnectionActivity.checkConnection(server.url(), "2.0.0", "");
        assertEquals("", answer.get("dispName"));
        assertEquals("R4.2.0.0", answer.get("version"));
    }

    @Test
    public void versionFiveDatabaseUpgradesKeepingItsConnection() {
        // Builds a version-5 database by hand, with the older LOGIN_USER columns and one row.
        // Opening it through LoginUserRec then has to upgrade it without losing that row's ID and
        // URL.
        File file = AppFixture.context().getDatabasePath("esmRemixCloudDB");
        file.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(file, null);
        db.execSQL("CREATE TABLE LOGIN_USER(ID VARCHAR(100),PASSWORD VARCHAR(32),URL VARCHAR(1000),PASSPHRASE VARCHAR(100),"
                + "LOGIN_STAT CHAR(1),VERSION VARCHAR(8),LAST_LOGIN_DATE VARCHAR(14),USE_MOBILEID_INFO INTEGER,"
                + "MOBILEID VARCHAR(100),AUTH_KEY VARCHAR(100))");
        db.execSQL("INSERT INTO LOGIN_USER(ID,URL) VALUES('tanaka','http://127.0.0.1:1/esales')");
        // Setting user_version to 5 marks the file as the older schema when the app opens it.
        db.setVersion(5);
        db.close();
        LoginUserRec row = LoginUserRec.getSelectedRecord(AppFixture.context());
        assertEquals("tanaka", row.getId());
        assertEquals("http://127.0.0.1:1/esales", row.getUrl());
    }

    @Test
    public void deleteAsksThenRemovesRowAndSelectsAnother() throws Exception {
        long kept = addConnection("http://127.0.0.1:1/esales", "残す");
        long deleted = addConnection(server.url(), "消す");
        SettingConnectionActivity activity = setting("modify", deleted);
        activity.buttonDeleteClickHandler(activity.findViewById(R.id.buttonDelete));
        // Delete only asks first; both rows must still exist until the positive button is clicked.
        assertEquals(2, LoginUserRec.getAllRecord(activity).length);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Drains the main looper so the deletion and the new selection have run before the checks.
        AppFixture.idle();
        assertNull(LoginUserRec.getRecordByRowId(activity, deleted));
        // Once its row is deleted, the remaining row becomes the selected one.
        assertEquals(kept, LoginUserRec.getSelectedRecord(activity).getRowId());
        assertEquals("delete", nextActivity(activity).getStringExtra("key_action"));
    }

    @Test
    public void basicAuthAsksForCredentialsAndRetriesWithThem() throws Exception {
        server.stop();
        // An HTTPS stub that demands basic authentication with the given user and password.
        server = AppFixture.startHttpsServer(AppFixture.keystore("server"), "basic.user=web", "basic.password=webpass");
        SettingConnectionActivity activity = setting("add", 0);
        enterUrl(activity, server.url());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.basic_auth_msg), String.valueOf(shadowOf(dialog).getTitle()));
        ((EditText) dialog.findViewById(R.id.customDlg1_id)).setText("web");
        ((EditText) dialog.findViewById(R.id.customDlg1_pass)).setText("webpass");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        // The server answered the retried check: its licence refusal is shown.
        assertEquals(LICENCE_REFUSED, dialogMessage());
    }

    @Test
    public void clientCertificateFileAsksForItsPassword() throws Exception {
        server.stop();
        server = AppFixture.startHttpsServer(AppFixture.keystore("server"));
        // The app looks for the client certificate file under external storage in an esmRemix
        // folder; finding it makes the check ask for its password.
        File certDir = new File(Environment.getExternalStorageDirectory(), "esmRemix");
        certDir.mkdirs();
        Files.copy(AppFixture.keystore("client"), new File(certDir, "cert.p12.eSM").toPath());

        // Kept so that replacing the default factory can be detected by identity below.
        SSLSocketFactory trusted = HttpsURLConnection.getDefaultSSLSocketFactory();
        SettingConnectionActivity activity = setting("add", 0);
        enterUrl(activity, server.url());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(string(R.string.COMFIRM_INPUT_REQUEST_PASSWORD), String.valueOf(shadowOf(dialog).getMessage()));
        ((EditText) dialog.findViewById(R.id.customDlg1_pass)).setText("changeit");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppFixture.idle();
        // The certificate opened with that password now serves every https connection; this
        // device's trust store lacks the server's certificate, so the connection is refused.
        assertFalse(HttpsURLConnection.getDefaultSSLSocketFactory() == trusted);
        assertEquals(string(R.string.err_not_connect), dialogMessage());
    }

    @Test
    public void untrustedCertificateShowsItIsNotInstalled() throws Exception {
        server.stop();
        server = AppFixture.startHttpsServer(AppFixture.keystore("server"));
        // The device's own trust store, which lacks the server's certificate.
        SSLContext device = SSLContext.getInstance("TLS");
        // Null arguments make the TLS context use the platform's default key and trust managers;
        // making it the default factory means the app's HTTPS uses it.
        device.init(null, null, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(device.getSocketFactory());

        SettingConnectionActivity activity = setting("add", 0);
        enterUrl(activity, server.url());
        assertEquals(string(R.string.ERR_MSG_CERTIFICATE_IS_NOT_INSTALLED), dialogMessage());
        // The check must also leave an esmRemix folder on external storage, where a certificate
        // can be placed.
        assertTrue(new File(Environment.getExternalStorageDirectory(), "esmRemix").isDirectory());
        assertFalse(activity.findViewById(R.id.buttonDone).isEnabled());
    }
}
