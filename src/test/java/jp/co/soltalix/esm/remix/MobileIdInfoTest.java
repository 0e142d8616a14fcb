/*
 * Tests for MobileIdInfo's id rules under flags 0, 1 and 2, its check against the stub server, and
 * EsmUtil's camera permission wrapper. Flag 0 yields an empty id and passes the check without
 * contacting the server. Flag 1 reads the Wi-Fi MAC address. Flag 2 hashes the MOBILEID stored on
 * a connection row, and the server accepts only the first id it saw for a user.
 */
package jp.co.soltalix.esm.remix;

import static jp.co.soltalix.esm.remix.AppFixture.addConnection;
import static jp.co.soltalix.esm.remix.AppFixture.context;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiManager;

import jp.co.soltalix.esm.remix.com.EsmUtil;
import jp.co.soltalix.esm.remix.mobid.MobileIdInfo;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import stubserver.SalesServer;

/** The rules of the mobile id (flags 0, 1, 2, the server's check) and of runtime permissions. */
@RunWith(RobolectricTestRunner.class)
public class MobileIdInfoTest {

    private SalesServer server;
    private WifiManager wifi;

    @Before
    public void setUp() throws Exception {
        server = AppFixture.startServer();
        // Taken from the app context, so the shadow MAC address set below is the one MobileIdInfo
        // reads.
        wifi = (WifiManager) context().getSystemService(Context.WIFI_SERVICE);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void flagZeroUsesNoIdAndNeedsNoRequest() {
        MobileIdInfo none = new MobileIdInfo(0);
        assertEquals("", none.getMobileId(wifi, context()));
        // Stopping the server first shows that flag 0's check makes no request.
        server.stop();
        assertTrue(none.check(server.url(), "tanaka", ""));
    }

    @Test
    public void flagOneTakesTheDevicesWifiAddress() {
        shadowOf(wifi.getConnectionInfo()).setMacAddress("0a:1b:2c:3d:4e:5f");
        assertEquals("0a:1b:2c:3d:4e:5f", new MobileIdInfo(1).getMobileId(wifi, context()));
    }

    @Test
    public void flagTwoSendsTheHashOfTheKeptIdAndServerKeepsTheFirstIdPerUser() {
        MobileIdInfo issued = new MobileIdInfo(2);
        // With no connection row holding a MOBILEID, flag 2 yields an empty id.
        assertEquals("", issued.getMobileId(wifi, context()));
        long rowId = addConnection(server.url(), "営業本部");
        AppFixture.update(rowId, "MOBILEID", "6f1c0b1e-uuid");
        String hashed = issued.getMobileId(wifi, context());
        assertEquals(EsmUtil.getSHA256("6f1c0b1e-uuid"), hashed);

        assertTrue(issued.check(server.url(), "tanaka", hashed));
        // The same result with the "-bp" base URL shows that both server addresses are accepted.
        assertTrue(issued.check(server.url() + "-bp", "tanaka", hashed));
        // A second device hash for tanaka is refused because the first one is kept.
        assertFalse(issued.check(server.url(), "tanaka", EsmUtil.getSHA256("another-device")));
        server.stop();
        // Once the server is stopped, flag 2's check fails instead of passing.
        assertFalse(issued.check(server.url(), "suzuki", hashed));
    }

    @Test
    public void permissionIsGrantedOnlyWhenTheAppHoldsIt() {
        Application app = (Application) context();
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA);
        assertFalse(EsmUtil.mCameraPermission.isGranted(app));
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        assertTrue(EsmUtil.mCameraPermission.isGranted(app));
    }
}
