/*
 * Receives Firebase Cloud Messaging callbacks: data messages become high-importance system
 * notifications that open ConfirmActivity, and refreshed tokens are stored in the session and
 * posted to the server. The data payload carries a JSON string under "message" whose "body" field
 * is itself JSON; the title comes from the outer level and the description, ids and notification
 * type from the inner one. Messages with no data entries produce no notification here.
 */
package com.jalbevo.lss.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import com.jalbevo.lss.ConfirmActivity;
import com.jalbevo.lss.MainActivity;
import com.jalbevo.lss.R;
import com.jalbevo.lss.utils.JsonUtils;
import com.jalbevo.lss.utils.SessionUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Objects;

import org.json.JSONObject;

public class FirebaseNotificationService extends FirebaseMessagingService {

    private static final String TAG = "FirebaseNotificationService";

    /**
     * Channel id for the channel created on Oreo and later in the five-argument sendNotification;
     * every data notification is posted on it.
     */
    public static final String NOTIFICATION_CHANNEL_ID = "10001";
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {


        Log.d(TAG, "From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData()  +  " notification : " + remoteMessage.getNotification());
            // The title is read from this outer object before jsonObject is replaced by the parsed
            // body.
            JSONObject jsonObject = JsonUtils.parseJson( remoteMessage.getData().get("message"));
            String title =  JsonUtils.getValue(jsonObject, "title");
            // The body field holds a nested JSON document with the notification details
            jsonObject = JsonUtils.parseJson( JsonUtils.getValue(jsonObject, "body"));

            String  notificationtype  =  JsonUtils.getValue(jsonObject,"notification_type");
            // Argument order matters: the body's "_id" becomes the notification id, "id" the item
            // id, and notification_type the itemName extra sent to ConfirmActivity.
            sendNotification( title,  JsonUtils.getValue(jsonObject,"description") ,  JsonUtils.getValue(jsonObject,"_id") ,  JsonUtils.getValue(jsonObject,"id"),notificationtype);
        }
    }


    @Override
    public void onNewToken(String token ) {
        Log.d(TAG, "Refreshed token: " + token);

        // Runs on each token refresh; nothing is stored or sent when no user is signed in.
        sendRegistrationToServer(token);
    }

    /**
     * Keeps the new token for the signed-in user and registers it with the server.
     *
     * @param token The new token.
     */
    private void sendRegistrationToServer(String token ) {
        if (SessionUtils.getUser(this) != null) {
            SessionUtils.updateUserFirebaseId(this, token);
            // The session copy is updated first; the HTTP registration blocks, so it runs on its
            // own thread and its outcome is not reported back here.
            new Thread(() -> new FirebaseTokenUtil().registerFirebaseRegKeyWithServer(this, token)).start();
        }
    }

    private void sendNotification(String messageBody) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0 /* Request code */, intent,
                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String channelId = getString(R.string.default_notification_channel_id);
        Uri defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(getString(R.string.fcm_message))
                        .setContentText(messageBody)
                        .setAutoCancel(true)
                        .setSound(defaultSoundUri)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(channelId,
                    "Channel human readable title",
                    NotificationManager.IMPORTANCE_DEFAULT);
            notificationManager.createNotificationChannel(channel);
        }

        notificationManager.notify(0 /* ID of notification */, notificationBuilder.build());
    }

    private void sendNotification(String title,  String body, String notificationId,String itemId, String itemName ) {
        // Built without a channel id; on Oreo and later the channel is attached below with
        // setChannelId before build().
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this)
                        .setSmallIcon(R.drawable.ic_stat_ic_notification)
                        .setContentTitle(title)
                        .setContentText(body) ;

        Intent resultIntent = new Intent(this, ConfirmActivity.class);
        // The three extras carry the notification id, item id and type into the ConfirmActivity
        // opened on tap.
        resultIntent.putExtra("id", notificationId);
        resultIntent.putExtra("itemId" ,itemId);
        resultIntent.putExtra("itemName" ,itemName);

        // Objects.hashCode(notificationId) is both the request code here and the notification id
        // below, so each distinct id gets its own PendingIntent and notification, a repeated id
        // replaces the earlier one, and a null id maps to 0; FLAG_UPDATE_CURRENT makes a reused
        // PendingIntent carry the latest extras.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, Objects.hashCode(notificationId), resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        notificationBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // Since android Oreo notification channel is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            // Recreating a channel that already exists keeps the importance, lights and vibration
            // it was first created with, so changes to these settings take effect only under a new
            // channel id or after the channel is deleted.
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "NOTIFICATION_CHANNEL_NAME", importance);
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationBuilder.setChannelId(NOTIFICATION_CHANNEL_ID);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationManager.notify(Objects.hashCode(notificationId), notificationBuilder.build());
    }
}
