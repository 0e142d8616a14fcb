/*
 * Drives the Box screens under Robolectric against a stub sales server. Each test logs in through
 * AppFixture to get the main screen's JavaScript bridge, calls one bridge method, then starts the
 * activity from the intent the main screen queued. Picker tests write files into a temporary
 * folder whose path goes into the esm.box.folder system property, and the picker lists what is
 * there. setUp must set that property before any picker starts, and tearDown clears it. The
 * picker's result is handed back to the main screen by hand, and the test checks the javascript:
 * URL that the main WebView loads last.
 */
package jp.co.soltalix.esm.remix;

import static jp.co.soltalix.esm.remix.AppFixture.nextActivity;
import static jp.co.soltalix.esm.remix.AppFixture.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;

import jp.co.soltalix.esm.remix.boxstorage.BoxStorageFilePickerActivity;
import jp.co.soltalix.esm.remix.boxstorage.BoxStorageViewActivity;
import jp.co.soltalix.esm.remix.boxstorage.auth.EsmOAuthActivity;
import jp.co.soltalix.esm.remix.com.EsmJavaScriptExtension;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.SalesServer;

/** Jobs 15 to 17: Box view and download, Box picker into the main screen, Box sign-in screen. */
@RunWith(RobolectricTestRunner.class)
public class BoxStorageTest {

    /**
     * Gives each test a new empty folder, deleted afterwards; setUp publishes its root as
     * esm.box.folder.
     */
    @Rule
    public TemporaryFolder box = new TemporaryFolder();

    private SalesServer server;
    /**
     * Set by page(); result() sends the picker's answer to this instance, so page() must run first
     * in the same test.
     */
    private MainViewActivity main;
    /**
     * Set by picker() and reused by result(), which delivers the result against this same request
     * intent.
     */
    private Intent pickIntent;

    @Before
    public void setUp() throws Exception {
        server = AppFixture.startServer();
        // System properties are JVM-wide, so tearDown must clear this one; otherwise later tests
        // would see a folder that has already been deleted.
        System.setProperty("esm.box.folder", box.getRoot().getPath());
    }

    @After
    public void tearDown() throws Exception {
        server.stop();
        System.clearProperty("esm.box.folder");
    }


    /** The page's window.android on the main screen after login. */
    private EsmJavaScriptExtension page() throws InterruptedException {
        // A login intent from the stub server is needed because the bridge only exists on a
        // logged-in main screen.
        main = start(MainViewActivity.class, AppFixture.loginIntent(server));
        return AppFixture.bridge(main);
    }

    /** The page (holding its session cookie) opens the picker. */
    private BoxStorageFilePickerActivity picker(String script) throws InterruptedException {
        EsmJavaScriptExtension page = page();
        // The cookie is set before the bridge call, so it already exists for the server URL when
        // the picker is launched.
        CookieManager.getInstance().setCookie(server.url(), "JSESSIONID=page-session");
        page.callBoxStoragePicker(script);
        // If the bridge call started no activity or a different one, the class-name check fails
        // here, before the picker starts.
        pickIntent = nextActivity(main);
        assertEquals(BoxStorageFilePickerActivity.class.getName(), pickIntent.getComponent().getClassName());
        return start(BoxStorageFilePickerActivity.class, pickIntent);
    }

    /** Hands the finished picker's result (request 1010) to the main screen: the URL its WebView loads. */
    private String result(BoxStorageFilePickerActivity picker) {
        assertTrue(picker.isFinishing());
        // receiveResult replays onActivityResult with the picker's own code and data; idle() then
        // drains the main looper so the resulting load has happened.
        shadowOf(main).receiveResult(pickIntent, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
        AppFixture.idle();
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    private static void tap(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        // FIND_VIEWS_WITH_TEXT matches a case-insensitive substring, so "say" finds a longer file
        // name. If nothing matches, get(0) throws and the test fails.
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        found.get(0).performClick();
    }

    /** The cancel button, last in the layouts of both screens. */
    private static void cancel(WebView web) {
        ViewGroup root = (ViewGroup) web.getParent();
        // Relies on the cancel control being the last child of the WebView's parent; a layout that
        // adds a later child would click something else.
        root.getChildAt(root.getChildCount() - 1).performClick();
    }

    @Test
    public void viewLoadsItsUrlAndCancelCloses() throws Exception {
        String url = server.url() + "?pg=box&folder=12";
        page().callBoxStorageView(url);
        BoxStorageViewActivity view = start(BoxStorageViewActivity.class, nextActivity(main));
        WebView web = view.findViewById(R.id.sub_webview);
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        cancel(web);
        assertTrue(view.isFinishing());
    }

    @Test
    public void downloadOpensInAnotherAppAndClosesOnlyForDownloadAction() throws Exception {
        EsmJavaScriptExtension page = page();
        String file = "https://app.box.com/shared/static/report.pdf";
        // Runs twice: the download entry point first, then the plain view entry point. Both must
        // hand the file to another app, but only the download entry point may finish.
        for (boolean download : new boolean[] {true, false}) {
            if (download) {
                page.callBoxStorageFileDownload(server.url() + "?pg=boxdl");
            } else {
                page.callBoxStorageView(server.url() + "?pg=box");
            }
            BoxStorageViewActivity view = start(BoxStorageViewActivity.class, nextActivity(main));
            // Calls the WebView's DownloadListener directly, as if a download started: URL, user
            // agent, content disposition, MIME type and a length of 10.
            shadowOf((WebView) view.findViewById(R.id.sub_webview)).getDownloadListener()
                    .onDownloadStart(file, "agent", "attachment", "application/pdf", 10);
            Intent open = shadowOf(view).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, open.getAction());
            assertEquals(file, open.getDataString());
            assertEquals(download, view.isFinishing());
        }
    }

    @Test
    public void pickerRunsScriptWithChosenFile() throws Exception {
        // "12345" is five UTF-8 bytes, so ${size} must come out as "5".
        Files.write(box.newFile("report.pdf").toPath(), "12345".getBytes(StandardCharsets.UTF_8));
        BoxStorageFilePickerActivity picker = picker("boxFunc.picked(${id},${name},${size},${url})");
        tap(picker, "report.pdf");
        String link = new File(box.getRoot(), "report.pdf").toURI().toString();
        // Each placeholder becomes a double-quoted string. The file sits at the folder root, so
        // the id and the name are both "report.pdf", and the URL is the file's own file: URI.
        assertEquals("javascript:boxFunc.picked(\"report.pdf\",\"report.pdf\",\"5\",\"" + link + "\")", result(picker));
    }

    @Test
    public void folderOpensAndBookmarkEndsPickerWithValuesAsLiterals() throws Exception {
        File docs = box.newFolder("docs");
        // The name holds double quotes and a literal ${size}; the content holds a single quote and
        // ends in a newline. Both must survive as literals.
        Files.write(new File(docs, "say \"hi\" ${size}.url").toPath(), "https://box.example/s/a'b\n".getBytes(StandardCharsets.UTF_8));
        BoxStorageFilePickerActivity picker = picker("f(${name},${url},${id})");
        // A folder entry is shown with a trailing slash; tapping it opens the folder instead of
        // ending the picker.
        tap(picker, "docs/");
        assertFalse(picker.isFinishing());
        tap(picker, "say");
        assertEquals("javascript:f(\"say \\\"hi\\\" \\u0024{size}\",\"https://box.example/s/a\\'b\","
                + "\"docs/say \\\"hi\\\" \\u0024{size}.url\")", result(picker));
    }

    @Test
    public void signInScreenShowsItsLayoutAndCancelCloses() throws Exception {
        // Started directly with an explicit intent, with no login or bridge call.
        EsmOAuthActivity signIn = start(EsmOAuthActivity.class, new Intent(AppFixture.context(), EsmOAuthActivity.class));
        WebView web = signIn.findViewById(R.id.esm_box_oauthview);
        assertNotNull(web); // its own layout, esm_box_oauthview
        cancel(web);
        assertTrue(signIn.isFinishing());
    }

    @Test
    public void boxDisabledInLoginAnswerLeavesClientInfoOff() throws Exception {
        // With Box turned off in the login answer, the login intent must carry no Box client info
        // extra at all.
        server.set("box.enabled", "false");
        assertNull(AppFixture.loginIntent(server).getSerializableExtra("key_boxstorage_client_info"));
    }
}
