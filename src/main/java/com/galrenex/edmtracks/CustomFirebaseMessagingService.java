/*
 * Turns each incoming data message into a system notification on a high-importance channel. Title
 * and message come from the data map. An optional image link is downloaded on the spot to show as
 * a big picture, with expanded text as the fallback. Tapping reopens the app's launch activity,
 * passing the whole data map as a JSON string extra. A static counter gives each notification and
 * its pending intent their own id.
 */
package com.galrenex.edmtracks;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Map;

import org.json.JSONObject;

public class CustomFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseService";
    public final static String JSON_EXTRA_NAME = "pushNotificationJson";

    /**
     * Shared across messages for the process lifetime and restarts from zero when the process
     * restarts.
     */
    private static int notificationId = 0;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        final Map<String, String> data = remoteMessage.getData();
        final String title = data.get("title");
        final String message = data.get("message");
        final String imageLink = data.get("imageLink");

        // create notification channel
        final NotificationChannel channel = new NotificationChannel("all", "All Notifications", NotificationManager.IMPORTANCE_HIGH);

        // build notification
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channel.getId())
                        .setSmallIcon(R.drawable.ic_logo_web)
                        .setColor(getResources().getColor(R.color.galrenexPink, getTheme()))
                        .setAutoCancel(true);

        // Missing or empty fields are left unset rather than shown blank.
        if (!TextUtils.isEmpty(title)) {
            notificationBuilder.setContentTitle(title);
        }
        if (!TextUtils.isEmpty(message)) {
            notificationBuilder.setContentText(message);
        }
        Bitmap bitmap;
        // The assignment inside the condition fetches only when a link exists; a failed or
        // undecodable download leaves bitmap null and the text style is used.
        if (!TextUtils.isEmpty(imageLink) && (bitmap = fetchBitmap(imageLink)) != null) {
            notificationBuilder.setLargeIcon(bitmap)
                    .setStyle(new NotificationCompat.BigPictureStyle().bigPicture(bitmap).bigLargeIcon(null));
        } else {
            notificationBuilder.setStyle(new NotificationCompat.BigTextStyle().bigText(message));
        }

        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // If the launch activity is already in the task, activities above it are cleared and it
        // gets the intent instead of a new copy being stacked.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra(JSON_EXTRA_NAME, new JSONObject(data).toString());
        // The counter as request code keeps each PendingIntent separate; with one shared code,
        // FLAG_UPDATE_CURRENT would overwrite earlier notifications' extras.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, notificationId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(pendingIntent);

        // show the notification
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Creating the channel on every message is allowed; recreating an existing channel id
        // keeps its current settings.
        notificationManager.createNotificationChannel(channel);
        notificationManager.notify(notificationId, notificationBuilder.build());

        notificationId++;
    }

    /**
     * Blocking download on the calling thread; returns null on an I/O error or when the bytes
     * don't decode as an image.
     */
    private static Bitmap fetchBitmap(String url) {
        try (InputStream in = new URL(url).openConnection().getInputStream()) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.e(TAG, "Error fetching bitmap from image link", e);
        }
        return null;
    }
}
