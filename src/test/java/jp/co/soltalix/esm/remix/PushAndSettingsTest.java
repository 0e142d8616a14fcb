/*
 * Tests push handling in EsmFirebaseMessagingService and the system route into the settings
 * screen. Each push becomes a notice whose id comes from the static noticeId, and whose tap intent
 * carries the message's apiPath and apiParam. That tap intent targets EsmActivity, or a copy of
 * MainViewActivity.mIntentMain while that static is set. The settings test resolves
 * ACTION_APPLICATION_PREFERENCES through the manifest and checks that the static
 * isSpeechRecognizeLicese flag decides whether shake_gesture is enabled. Every static the tests
 * change is reset, so the order of the tests does not matter.
 */
package jp.co.soltalix.esm.remix;

import static jp.co.soltalix.esm.remix.AppFixture.context;
import static jp.co.soltalix.esm.remix.AppFixture.string;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ActivityInfo;

import com.google.firebase.messaging.RemoteMessage;

import jp.co.soltalix.esm.remix.preference.PreferenceSettingActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

/** Jobs 18 and 19: push notices and the settings screen. */
@RunWith(RobolectricTestRunner.class)
public class PushAndSettingsTest {

    private static RemoteMessage message(String text, String apiParam) {
        return new RemoteMessage.Builder("to").addData("apiPath", "/sso/timeline").addData("apiParam", apiParam)
                .addData("message", text).build();
    }

    @Test
    public void pushMessagesBecomeNoticesWithApiPathIdsCyclingZeroToFour() {
        // Null means no main screen is open, so taps target EsmActivity.
        MainViewActivity.mIntentMain = null;
        // Resetting the static counter makes the first notice take id 0.
        EsmFirebaseMessagingService.noticeId = 0;
        EsmFirebaseMessagingService service = Robolectric.setupService(EsmFirebaseMessagingService.class);
        // Messages 1 to 5 take ids 0 to 4 and message 6 wraps to id 0, replacing notice 1, which
        // leaves five notices.
        for (int i = 1; i <= 6; i++) {
            service.onMessageReceived(message("お知らせ" + i, "&id=" + i));
        }
        ShadowNotificationManager notices = shadowOf(context().getSystemService(NotificationManager.class));
        assertEquals(5, notices.size());
        Notification sixth = notices.getNotification(0);
        assertEquals("default", sixth.getChannelId());
        assertEquals(string(R.string.app_name), String.valueOf(sixth.extras.getCharSequence(Notification.EXTRA_TITLE)));
        assertEquals("お知らせ6", String.valueOf(sixth.extras.getCharSequence(Notification.EXTRA_TEXT)));
        // getSavedIntent exposes the intent inside the notice's PendingIntent.
        Intent tap = shadowOf(sixth.contentIntent).getSavedIntent();
        assertEquals(EsmActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("/sso/timeline", tap.getStringExtra("key_api_path"));
        assertEquals("&id=6", tap.getStringExtra("key_api_param"));

        // With the main screen open, tapping reopens its intent.
        MainViewActivity.mIntentMain = new Intent(context(), MainViewActivity.class).putExtra("key_empCode", "tanaka");
        // The counter continues from the wrap, so message 7 takes id 1.
        service.onMessageReceived(message("お知らせ7", "&id=7"));
        tap = shadowOf(notices.getNotification(1).contentIntent).getSavedIntent();
        assertEquals(MainViewActivity.class.getName(), tap.getComponent().getClassName());
        assertEquals("tanaka", tap.getStringExtra("key_empCode"));
        assertEquals("/sso/timeline", tap.getStringExtra("key_api_path"));
        MainViewActivity.mIntentMain = null;
    }

    @Test
    public void systemOpensSettingsWithShakeGestureOffWithoutSpeechLicence() {
        Intent prefs = new Intent(Intent.ACTION_APPLICATION_PREFERENCES).setPackage(context().getPackageName());
        // Resolution goes through the manifest, showing that the system can reach the settings
        // screen through this action.
        ActivityInfo info = context().getPackageManager().resolveActivity(prefs, 0).activityInfo;
        assertEquals(PreferenceSettingActivity.class.getName(), info.name);
        Intent open = new Intent(prefs).setClassName(info.packageName, info.name);

        // The flag is read when the screen is built, so it is set before each build.
        MainViewActivity.isSpeechRecognizeLicese = false;
        PreferenceSettingActivity settings = Robolectric.buildActivity(PreferenceSettingActivity.class, open).setup().get();
        assertFalse(settings.findPreference("shake_gesture").isEnabled());

        // Speech recognition is a licence the stub server refuses: the flag as a licensed login leaves it.
        MainViewActivity.isSpeechRecognizeLicese = true;
        settings = Robolectric.buildActivity(PreferenceSettingActivity.class, open).setup().get();
        assertTrue(settings.findPreference("shake_gesture").isEnabled());
        // Reset so later tests see no licence.
        MainViewActivity.isSpeechRecognizeLicese = false;
    }
}
