/*
 * Drives the business-card flows under Robolectric. A bridge call on the main screen opens a
 * Camera/Library dialog or starts a request directly. The test then plays the permission check,
 * camera or picker side and feeds the result back, checking which page function is called and what
 * image it carries. Camera tests use a PNG drawn with OpenCV whose path is stored in the
 * esm.camera.picture system property. Because the capture icon appears only after a background
 * analysis run, tests poll for it.
 */
package jp.co.soltalix.esm.remix;

import static jp.co.soltalix.esm.remix.AppFixture.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.soltalix.esm.remix.com.EsmUtil;
import jp.co.soltalix.esm.remix.ocr.CameraActivity;
import jp.co.soltalix.esm.remix.ocr.CheckCameraPermission;
import jp.co.soltalix.esm.remix.ocr.camerafrag.opencv_fragment;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.opencv.core.Core;
import org.opencv.core.CvType;
import org.opencv.core.Mat;
import org.opencv.core.MatOfByte;
import org.opencv.core.MatOfPoint;
import org.opencv.core.Point;
import org.opencv.core.Scalar;
import org.opencv.imgcodecs.Imgcodecs;
import org.opencv.imgproc.Imgproc;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowActivity.PermissionsRequest;
import stubserver.SalesServer;

/** Jobs 13 and 14: business cards by camera or library, and OCR, from the bridge to the page's call. */
@RunWith(RobolectricTestRunner.class)
public class BizcardTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private SalesServer server;
    private MainViewActivity main;
    /**
     * Dialog item labels come from resources, so items are clicked by their text rather than their
     * position.
     */
    private String camera;
    private String library;

    @Before
    public void setUp() throws Exception {
        server = AppFixture.startServer();
        camera = AppFixture.string(R.string.meishi_main_dialog_camera);
        library = AppFixture.string(R.string.meishi_main_dialog_lib);
        // The camera feature is on and permission is granted by default; single tests turn either
        // one off.
        shadowOf(AppFixture.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The extras EsmActivity.moveToMainView sends after a login.
        main = AppFixture.start(MainViewActivity.class, new Intent(AppFixture.context(), MainViewActivity.class)
                .putExtra("key_url", server.url()).putExtra("key_req_url", EsmUtil.changeUrl(server.url()))
                .putExtra("key_empCode", "tanaka").putExtra("key_passphrase", "pp").putExtra("key_version", "R4.2.0.0")
                .putExtra("key_use_mobileid_flag", 0).putExtra("key_device", "token")
                .putExtra("key_api_path", "").putExtra("key_api_param", ""));
        // Drains the main looper so work posted while the screen was set up has run before any
        // test acts.
        idle();
        // The default picture contains a card; tests that need a bare table overwrite the
        // property.
        System.setProperty("esm.camera.picture", picture(true));
    }

    @After
    public void tearDown() {
        server.stop();
    }


    /** Picks an item of the Camera/Library dialog; the intent the main screen started, of the request code given. */
    private Intent choose(String item, int requestCode) {
        // The latest dialog is the one the preceding bridge call opened.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(dialog).clickOnItem(Arrays.asList(shadowOf(dialog).getItems()).indexOf(item));
        return started(requestCode);
    }

    private Intent started(int requestCode) {
        IntentForResult next = shadowOf(main).getNextStartedActivityForResult();
        // Fails on a mismatched request code, for example 1111 for a new card by camera against
        // 1112 for modifying one.
        assertEquals(requestCode, next.requestCode);
        shadowOf(main).getNextStartedActivity(); // the same intent, off the shared queue
        return next.intent;
    }

    /** A light card on a dark table (or the bare table) as a PNG file. */
    private String picture(boolean card) throws Exception {
        // Must run before any Mat is built; repeated calls in the same class loader do nothing.
        System.loadLibrary("opencv_java4");
        // 720 rows by 1280 columns with three 8-bit channels, in a dark colour.
        Mat table = new Mat(720, 1280, CvType.CV_8UC3, new Scalar(40, 50, 45));
        if (card) {
            // A slightly tilted quad with sides of about 500 and 300 pixels, a ratio near 1.66.
            // Its area is roughly 16% of the frame, inside the 2% to 90% bounds the detector
            // accepts.
            Imgproc.fillConvexPoly(table, new MatOfPoint(new Point(400, 520), new Point(900, 500), new Point(880, 200), new Point(380, 220)), new Scalar(235, 235, 230));
        }
        // The file is named true.png or false.png, so both pictures can exist in one folder.
        String path = new File(tmp.getRoot(), card + ".png").getPath();
        Imgcodecs.imwrite(path, table);
        return path;
    }

    /** CheckCameraPermission and CameraActivity, each started with the intent before it started: the capture icon, the buttons given, next. */
    private Intent shoot(Intent started, int... buttons) throws Exception {
        return shoot(camera(started), buttons);
    }

    private CameraActivity camera(Intent started) {
        // Launched with the same intent the main screen started; with permission held it forwards
        // to the camera at once.
        CheckCameraPermission check = Robolectric.buildActivity(CheckCameraPermission.class, started).setup().get();
        Intent next = shadowOf(check).getNextStartedActivity();
        assertEquals(CameraActivity.class.getName(), next.getComponent().getClassName());
        // If it did not finish and forward, the camera's result would go to the check activity
        // instead of the main screen.
        assertTrue(check.isFinishing() && (next.getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0);
        // Built from the forwarded intent, so the camera screen receives the same extras.
        return Robolectric.buildActivity(CameraActivity.class, next).setup().get();
    }

    /** The camera screen's views of the class given. */
    private static List<View> views(CameraActivity camera, Class<?> type) {
        // Icons and buttons are direct children of this layout, so only one level is scanned.
        FrameLayout frame = camera.findViewById(R.id.frameLayout1);
        List<View> found = new ArrayList<>();
        for (int j = 0; j < frame.getChildCount(); j++) {
            if (type.isInstance(frame.getChildAt(j))) {
                found.add(frame.getChildAt(j));
            }
        }
        return found;
    }

    /** The capture icon of an analysis run after the one that drew the icon given (null: of any run). */
    private static ImageView icon(CameraActivity camera, ImageView before) throws Exception {
        // Polls up to 200 times, 50 ms apart, which is about 10 seconds. Each pass drains the main
        // looper so results posted by the background analysis get drawn.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(50);
            idle();
            List<View> icons = views(camera, ImageView.class);
            // The newest icon is the last child, and an identity check against before tells a
            // redrawn icon from the old one.
            if (!icons.isEmpty() && icons.get(icons.size() - 1) != before) {
                return (ImageView) icons.get(icons.size() - 1);
            }
        }
        throw new AssertionError("capture icon");
    }

    private Intent shoot(CameraActivity camera, int... buttons) throws Exception {
        // Tapping the icon opens the confirmation view, and idle lets it appear before its buttons
        // are used.
        icon(camera, null).performClick();
        idle();
        // Optional extra buttons, such as the rotate buttons, are pressed before Next.
        for (int id : buttons) {
            camera.findViewById(id).performClick();
        }
        camera.findViewById(R.id.button_next).performClick();
        assertTrue(camera.isFinishing());
        assertEquals(1007, shadowOf(camera).getResultCode());
        return shadowOf(camera).getResultIntent();
    }

    /** The page's call after the result: its function, and the size and brightness of the JPEG it sends. */
    private String call(Intent started, int resultCode, Intent data, String function) {
        // Delivers the result to the main screen as the system would for the intent it started.
        shadowOf(main).receiveResult(started, resultCode, data);
        idle();
        // The loaded URL must begin with bizcardFunc.<function>({"src":"<base64>". Group 1
        // captures the function and group 2 the image.
        Matcher m = Pattern.compile("javascript:bizcardFunc\\.(\\w+)\\(\\{\"src\":\"([^\"]+)\"").matcher(lastUrl());
        assertTrue(lastUrl(), m.lookingAt());
        assertEquals(function, m.group(1));
        Mat sent = Imgcodecs.imdecode(new MatOfByte(Base64.decode(m.group(2), Base64.DEFAULT)), Imgcodecs.IMREAD_COLOR);
        // A green-channel mean above 150 counts as light. The card is 235 and the table 50, so a
        // cut-out card reads light, while the whole frame averages about 0.16*235+0.84*50, roughly
        // 80, which is dark.
        return sent.width() + "x" + sent.height() + (Core.mean(sent).val[1] > 150 ? " light" : " dark");
    }

    private String lastUrl() {
        return shadowOf((WebView) main.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    @Test
    public void cameraCardEndsInAddBizcard() throws Exception {
        // bizcardAdd shows the Camera/Library dialog; OCR calls below skip it.
        AppFixture.bridge(main).bizcardAdd();
        Intent started = choose(camera, 1111);
        assertEquals("600x375 light", call(started, 1007, shoot(started), "addBizcard")); // the card, cut out by CutCourner
    }

    @Test
    public void ocrCameraEndsInSendOcrServerBizcardImage() throws Exception {
        AppFixture.bridge(main).openCameraForOcr("1");
        Intent started = started(1001);
        assertEquals("600x375 light", call(started, 1007, shoot(started), "sendOcrServerBizcardImage"));
    }

    @Test
    public void libraryImageEndsInSameCalls() throws Exception {
        AppFixture.bridge(main).bizcardAdd();
        // A library pick is sent as the whole picture: 1280x720 and dark, with no card cut out.
        assertEquals("1280x720 dark", pick(choose(library, 10022), "addBizcard"));
        AppFixture.bridge(main).bizcardModify("{}");
        // 1002 is the modify request from the library and 10022 the new-card one.
        assertEquals("1280x720 dark", pick(choose(library, 1002), "updateModifyBizcardImage"));
        AppFixture.bridge(main).openGalleryForOcr("{}");
        // OCR from the gallery starts without a dialog, using code 10023.
        assertEquals("1280x720 dark", pick(started(10023), "sendOcrServerBizcardImage"));
    }

    private String pick(Intent started, String function) throws Exception {
        assertEquals(Intent.ACTION_GET_CONTENT, started.getAction());
        // hashCode gives each picked request its own URI, so the three registered streams stay
        // apart.
        Uri uri = Uri.parse("content://media/external/images/media/" + started.hashCode());
        byte[] png = Files.readAllBytes(new File(System.getProperty("esm.camera.picture")).toPath());
        // The main screen reads the image through its content resolver at this URI.
        shadowOf(main.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(png));
        return call(started, Activity.RESULT_OK, new Intent().setData(uri), function);
    }

    @Test
    public void refusedCameraEndsWithoutCallAllowedOpensIt() {
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        String before = lastUrl();
        AppFixture.bridge(main).bizcardAdd();
        Intent started = choose(camera, 1111);
        CheckCameraPermission check = Robolectric.buildActivity(CheckCameraPermission.class, started).setup().get();
        // The activity asked for camera permission itself, since it was denied beforehand.
        PermissionsRequest asked = shadowOf(check).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA}, asked.requestedPermissions);
        check.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertTrue(check.isFinishing());
        // After the refusal no camera screen is started.
        assertNull(AppFixture.nextActivity(check));
        // Nothing was forwarded, so the main screen receives a cancel and must leave the page
        // untouched.
        shadowOf(main).receiveResult(started, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(before, lastUrl());
        // Asked again and allowed, it opens the camera.
        check = Robolectric.buildActivity(CheckCameraPermission.class, started).setup().get();
        check.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals(CameraActivity.class.getName(), AppFixture.nextActivity(check).getComponent().getClassName());
    }

    @Test
    public void deviceWithoutCameraOffersLibraryAlone() {
        shadowOf(AppFixture.context().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, false);
        AppFixture.bridge(main).bizcardAdd();
        // Without the camera feature, the dialog offers only the library item.
        assertArrayEquals(new CharSequence[]{library}, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getItems());
        assertEquals(Intent.ACTION_GET_CONTENT, choose(library, 10022).getAction());
    }

    @Test
    public void frameWithoutCardSendsWholeFrame() throws Exception {
        System.setProperty("esm.camera.picture", picture(false));
        AppFixture.bridge(main).bizcardModify("{}");
        Intent started = choose(camera, 1112);
        // With no card found, the whole frame is sent, so it stays 1280x720 and dark.
        assertEquals("1280x720 dark", call(started, 1007, shoot(started), "updateModifyBizcardImage"));
    }

    @Test
    public void laterRunReplacesIconAndButtons() throws Exception {
        AppFixture.bridge(main).openCameraForOcr("1");
        Intent started = started(1001);
        CameraActivity camera = camera(started);
        // Waits for a second run's icon after the first run's icon, then checks that the first
        // run's views were removed.
        icon(camera, icon(camera, null));
        assertEquals(1, views(camera, ImageView.class).size());
        assertEquals(1, views(camera, Button.class).size()); // the card's
        assertEquals("600x375 light", call(started, 1007, shoot(camera), "sendOcrServerBizcardImage"));
    }

    @Test
    public void captureSendsFrameOfItsRunNotLaterOne() throws Exception {
        System.clearProperty("esm.camera.picture"); // no frames but the test's
        AppFixture.bridge(main).bizcardModify("{}");
        Intent started = choose(camera, 1112);
        CameraActivity camera = camera(started);
        // The fragment is fetched so the test can feed it frames directly.
        opencv_fragment fragment = (opencv_fragment) camera.getSupportFragmentManager().findFragmentById(R.id.container);
        // Four channels, as in an RGBA camera frame.
        Mat table = new Mat(720, 1280, CvType.CV_8UC4, new Scalar(40, 50, 45, 255));
        Mat buffer = new Mat(); // one buffer for all frames, as a camera reuses it
        for (int i = 0; i < 31; i++) { // one analysis run
            table.copyTo(buffer);
            // The same buffer is handed in every time, as a camera would.
            fragment.onCameraFrame(buffer);
        }
        buffer.setTo(new Scalar(235, 235, 230, 255)); // a later frame, no card either
        // A dark 1280x720 image shows the capture used the frame of its own run, since the shared
        // buffer now holds a light frame.
        assertEquals("1280x720 dark", call(started, 1007, shoot(camera), "updateModifyBizcardImage"));
    }

    @Test
    public void turnButtonsTurnSentImage() throws Exception {
        for (int button : new int[]{R.id.button_rotate, R.id.button_rerotate}) {
            AppFixture.bridge(main).openCameraForOcr("1");
            Intent started = started(1001);
            // Either rotate button turns the 600x375 card a quarter turn, so width and height swap
            // to 375x600.
            assertEquals("375x600 light", call(started, 1007, shoot(started, button), "sendOcrServerBizcardImage"));
        }
    }
}
