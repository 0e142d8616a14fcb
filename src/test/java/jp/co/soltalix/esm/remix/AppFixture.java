package jp.co.soltalix.esm.remix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import jp.co.soltalix.esm.remix.com.EsmJavaScriptExtension;
import jp.co.soltalix.esm.remix.com.EsmUtil;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserRec;
import jp.co.soltalix.esm.remix.database.loginuser.LoginUserTable;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import stubserver.SalesServer;

/** Shared steps of the app's tests: the stub server, connection rows, dialogs and the looper. */
final class AppFixture {

    private static final SSLSocketFactory DEVICE_SOCKETS = HttpsURLConnection.getDefaultSSLSocketFactory();

    private AppFixture() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** The stub server on a free 127.0.0.1 port; AsyncTasks run in place so their answers are in. */
    static SalesServer startServer() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainViewActivity.mIntentMain = null;
        return SalesServer.start(Paths.get("stubs/server.properties"), 0);
    }

    /** A new PKCS12 key pair for 127.0.0.1, password changeit. */
    static Path keystore(String name) throws Exception {
        Path file = Files.createTempDirectory("tls").resolve(name + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-alias", name, "-keyalg", "RSA", "-keysize", "2048", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.toString(), "-storepass", "changeit", "-dname", "CN=127.0.0.1",
                "-ext", "san=ip:127.0.0.1").inheritIO().start();
        if (keytool.waitFor() != 0) {
            throw new IllegalStateException("keytool failed");
        }
        return file;
    }

    /** The stub server over https with the given keystore, on a device that has its certificate installed. */
    static SalesServer startHttpsServer(Path keystore, String... settings) throws Exception {
        Path data = keystore.resolveSibling("server.properties");
        StringBuilder text = new StringBuilder(Files.readString(Path.of("stubs/server.properties")));
        text.append("\nhttps.keystore=").append(keystore).append("\nhttps.password=changeit\n");
        for (String setting : settings) {
            text.append(setting).append('\n');
        }
        Files.writeString(data, text);
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            trusted.load(in, "changeit".toCharArray());
        }
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
        return SalesServer.start(data, 0);
    }

    /** Undoes the process-wide https sockets and Basic credentials a test set. */
    static void resetNetworkDefaults() {
        HttpsURLConnection.setDefaultSSLSocketFactory(DEVICE_SOCKETS);
        Authenticator.setDefault(null);
    }

    /** A selected connection row, as the setting screen's Done leaves it. */
    static long addConnection(String url, String dispName) {
        ContentValues values = new ContentValues();
        values.put("URL", url);
        values.put("REQ_URL", EsmUtil.changeUrl(url));
        values.put("DISP_NAME", dispName);
        values.put("USE_SAML", "0");
        values.put("PASSWORD_RESET_ENABLE", "0");
        LoginUserTable.clearSelected(context());
        LoginUserTable.insert(context(), values);
        LoginUserRec[] all = LoginUserRec.getAllRecord(context());
        long rowId = all[all.length - 1].getRowId();
        LoginUserTable.changeSelected(context(), rowId);
        return rowId;
    }

    /** Types ID and password on the login screen and taps the login button. */
    static void login(EsmActivity activity, String id, String password) {
        ((EditText) activity.findViewById(R.id.input_id)).setText(id);
        ((EditText) activity.findViewById(R.id.input_password)).setText(password);
        activity.findViewById(R.id.buttonLogin).performClick();
    }

    /** tanaka's login through the login screen, once the push token is in: its intent to the main screen. */
    static Intent loginIntent(SalesServer server) throws InterruptedException {
        addConnection(server.url(), "営業本部");
        EsmActivity activity = start(EsmActivity.class, new Intent(Intent.ACTION_MAIN));
        for (int i = 0; i < 100 && EsmUtil.getRegistrationId(activity).isEmpty(); i++) {
            Thread.sleep(50);
        }
        login(activity, "tanaka", "pass1234");
        Intent main = nextActivity(activity);
        shadowOf(activity).clearNextStartedActivities(); // the permission request
        return main;
    }

    /** The page's window.android on the main screen. */
    static EsmJavaScriptExtension bridge(Activity main) {
        return (EsmJavaScriptExtension) shadowOf((WebView) main.findViewById(R.id.webview)).getJavascriptInterface("android");
    }

    static void update(long rowId, String column, Object value) {
        ContentValues values = new ContentValues();
        values.put(column, value == null ? null : String.valueOf(value));
        LoginUserTable.update(context(), values, rowId);
    }

    static <T extends Activity> T start(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** The next screen the activity started, past the system's permission request. */
    static Intent nextActivity(Activity activity) {
        Intent next = shadowOf(activity).getNextStartedActivity();
        while (next != null && next.getComponent() == null && String.valueOf(next.getAction()).endsWith("REQUEST_PERMISSIONS")) {
            next = shadowOf(activity).getNextStartedActivity();
        }
        return next;
    }

    static String dialogMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
    }

    /** Every message shown in an alert dialog so far, oldest first. */
    static List<String> dialogMessages() {
        List<String> messages = new ArrayList<>();
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                messages.add(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()));
            }
        }
        return messages;
    }

    static String string(int id, Object... args) {
        return context().getString(id, args);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Posts one request to the server as another client would, and reads its answer line. */
    static Map<String, String> post(String url, String body) throws Exception {
        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        con.setDoOutput(true);
        try (OutputStream out = con.getOutputStream()) {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(con.getInputStream(), StandardCharsets.UTF_8))) {
            return EsmUtil.getResultSetMap(in.readLine());
        }
    }
}
