/*
 * Turns each incoming Firebase data message into a status-bar notification. onMessageReceived
 * passes the data map to generateNotification. That method registers the "default" channel on
 * Android 8.0 and later, then builds a notification whose tap reopens the app with the message's
 * apiPath and apiParam as Intent extras. The static noticeId counter rotates notifications through
 * MAX_NOTICE_COUNT slots, so once all five are used, each new message replaces the oldest slot.
 */
package jp.co.soltalix.esm.remix;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class EsmFirebaseMessagingService extends FirebaseMessagingService {

    public static final int MAX_NOTICE_COUNT = 5;
    public static int noticeId = 0;	//	通知IDの採番用（MAX_NOTICE_COUNT件で循環）

    @Override
    public void onMessageReceived(RemoteMessage message) {
        generateNotification(this, message.getData());
        Log.d("emsRemix", message.getData().toString());
    }

    private NotificationCompat.Builder builder;
    private NotificationManager mNotificationManager;
    private String NOTIFICATION_CHANNEL_ID = "my_channel_id_01";

    /**
     * ステータスバーに通知を表示
     *
     * @param context
     * @param notice
     */
    private void generateNotification(Context context, Map<String, String> notice) {

        // notification channel設定
        initChannels(context);

        // 端末のOSバージョンがAndroid 8.0以上の場合
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The "default" channel is the one initChannels has just registered; below Android 8.0
            // a channel id has no effect.
            builder = new NotificationCompat.Builder(context, "default");
        } else {
            builder = new NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID);
        }

        Intent notificationIntent = new Intent(context, EsmActivity.class);

        //	 メイン画面のIntentがあればそれを使用
        if (MainViewActivity.mIntentMain != null) {
            // This assigns the shared Intent object itself, so the flags and extras below are also
            // written into MainViewActivity.mIntentMain.
            notificationIntent = MainViewActivity.mIntentMain;
        }

        //	 起動済みの画面があれば再利用
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

        // notice.get returns null when the payload lacks the key, so the extra is then null.
        notificationIntent.putExtra("key_api_path", notice.get("apiPath"));
        notificationIntent.putExtra("key_api_param", notice.get("apiParam"));

        // The slot number is both the request code and the notification id. For example, noticeId
        // 7 gives slot 2, so this message replaces notification 2, and FLAG_UPDATE_CURRENT updates
        // that PendingIntent's extras instead of adding a sixth notification.
        PendingIntent contentIntent = PendingIntent
                .getActivity(context, noticeId % MAX_NOTICE_COUNT, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(contentIntent);
        // アイコン設定
        builder.setSmallIcon(R.drawable.icon_push);
        // 表示するアプリ名
        builder.setContentTitle(context.getString(R.string.app_name));
        // 詳細部のメッセージ
        builder.setContentText(notice.get("message"));
        // 時間設定
        builder.setWhen(System.currentTimeMillis());
        // 音、バイブ、LEDで通知
        builder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE
                | NotificationCompat.DEFAULT_LIGHTS);
        // 通知を自動キャンセルします
        builder.setAutoCancel(true);
        // 通知を表示します
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        // Builder からNotification「 」を作って通知を実行します
        mNotificationManager.notify(noticeId % MAX_NOTICE_COUNT, builder.build());

        // Incremented only after notify, so the next message takes the next slot.
        noticeId++;
    }

    private void initChannels(Context context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        NotificationChannel channel = new NotificationChannel("default",
                "default",
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setDescription("Channel description");
        // Creating a channel whose id already exists does not add a second one, so calling this
        // for every message keeps a single channel.
        mNotificationManager.createNotificationChannel(channel);
    }
}
