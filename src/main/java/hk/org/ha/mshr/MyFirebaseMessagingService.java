/*
 * Turns each incoming push message that carries a data map into a system notification.
 * onMessageReceived passes the data map to showNotification, which takes the title and body from
 * the "alert" entry, repairs the "data" entry into JSON and puts the CryptoHelper.encryptString
 * results of its "data" field and of the raw alert into an intent for MSHRViewActivity.
 * configureNotificationIcon picks the icons for the running API level, and from Android 8.0 a
 * high-importance channel whose id is the app name is registered before notify is called. A JSON
 * parse failure is printed and no notification is posted.
 */
package hk.org.ha.mshr;

import app.config.CryptoHelper;
import app.ids.IdGenerator;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.media.RingtoneManager;
import android.os.Build;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import androidx.core.app.NotificationCompat;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private String TAG = "MyFirebaseMessagingService";

    public MyFirebaseMessagingService() {
    }

    /**
     * Returns the small-icon resource. From API 24 up it also sets the accent colour and a large
     * icon decoded from ic_logo on the builder and returns the notification drawable; below that
     * the builder is untouched and ic_logo itself is the small icon.
     */
    private int configureNotificationIcon(NotificationCompat.Builder builder) {
        int iconNotifyId = R.drawable.ic_logo;
        if (Build.VERSION.SDK_INT > 23) {
            builder.setColor(0x5C93CC);
            Bitmap bm = BitmapFactory.decodeResource(getResources(), R.drawable.ic_logo);
            builder.setLargeIcon(bm);
            iconNotifyId = R.drawable.ic_logo_notification;
        }
        return iconNotifyId;
    }

    /**
     * Expects string values in the map; "badge" is optional and gives 0 when absent, while "alert"
     * and "data" are read as present.
     */
    private void showNotification(RemoteMessage.Notification remoteMessageNotification, Map map) {

        try {
            String message = (String) map.get("alert");
            String enrypted_message = (String) map.get("data");
            String  badge = (String) map.get("badge");

            // The same id is the PendingIntent request code and the notification id, so
            // notifications with different ids neither replace each other nor share one
            // PendingIntent, since intent matching ignores extras.
            int notification_id = IdGenerator.next();
            int badge_number = 0;
            if (badge != null) {
                badge_number = Integer.parseInt(badge);
            }
            // Rebuilds nested JSON: %s becomes a quote, every backslash is dropped, then a quoted
            // object is unwrapped, e.g. {"data":"{"k":1}"} becomes {"data":{"k":1}"} and then
            // {"data":{"k":1}}.
            enrypted_message = enrypted_message.replaceAll("%s", "\"");
            enrypted_message = enrypted_message.replaceAll("\\\\", "");
            enrypted_message = enrypted_message.replaceAll("\"\\{\"", "\\{\"");
            enrypted_message = enrypted_message.replaceAll("\\}\"\\}", "\\}\\}");

            String title = "";
            String message_body = "";

            // Two alert formats: CRLF-separated text whose first line is the title and second the
            // body, or a JSON object with title and body fields.
            if (message.contains("\r\n")) {

                String[] message_datas = message.split("\r\n");
                title = message_datas[0];
                message_body = message_datas[1];
            } else {
                JSONObject message_obj = new JSONObject(message);
                title = message_obj.get("title").toString();
                message_body = message_obj.get("body").toString();

            }
            JSONObject jObj = new JSONObject(enrypted_message);
            String data =  jObj.getString("data");
            CryptoHelper ch = new CryptoHelper();

            Intent intent = new Intent(this, MSHRViewActivity.class);
            intent.putExtra("encryptedData", ch.encryptString(data));
            intent.putExtra("alertString", ch.encryptString(message));
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            // FLAG_ONE_SHOT lets the intent fire once; API 31 and later require an explicit
            // mutability flag such as FLAG_IMMUTABLE.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, notification_id /* Request code */, intent,
                    PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

            SpannableString boldTitle = new SpannableString(title);
            // Bolds the whole title; an empty title gives a zero-length span.
            boldTitle.setSpan(new StyleSpan(Typeface.BOLD), 0, title.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


            final String idString = getString(R.string.app_name);

            // The builder's channel id must equal the id of the channel created below for Android
            // 8.0 and later.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, idString);

            int iconNotifyId = configureNotificationIcon(notificationBuilder);

            long[] pattern = {500, 500, 500, 500};

            notificationBuilder
                    .setSmallIcon(iconNotifyId)
                    .setContentTitle(boldTitle)
                    .setContentText(message_body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(message_body))
                    .setNumber(badge_number)
                    .setAutoCancel(true)
                    .setVibrate(pattern)
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent);


            NotificationManager notificationManager =
                    (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            // Creating a channel whose id already exists keeps its importance, so repeating this
            // for every message only refreshes its name and description.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = getString(R.string.app_name);
                String description = getString(R.string.app_name);

                int importance = NotificationManager.IMPORTANCE_HIGH;

                NotificationChannel channel = new NotificationChannel(idString, name, importance);

                channel.setDescription(description);
                channel.setShowBadge(true);
                NotificationManager channelManager = getSystemService(NotificationManager.class);
                channelManager.createNotificationChannel(channel);
            }

            notificationManager.notify(notification_id /* ID of notification */, notificationBuilder.build());


        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

    private void handleNewToken(String token) {}

    /**
     * Only a non-empty data map leads to a notification; a message carrying just a notification
     * payload posts nothing from this method.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            new StringBuilder("Message data payload: ").append(remoteMessage.getData());

            showNotification(remoteMessage.getNotification(),remoteMessage.getData());

        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            new StringBuilder("Message Notification Body: ").append(remoteMessage.getNotification().getBody());
        }


    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        handleNewToken(token);

    }
}
