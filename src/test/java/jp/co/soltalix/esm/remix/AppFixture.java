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
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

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
