/*
 * Builds and posts notifications that open a given Intent when tapped. getNotification wraps the
 * intent in a PendingIntent and sets the icon, ticker, title and text. On Android O and later it
 * also creates the channel and attaches it. createNotification posts under id 0, so each new
 * notification replaces the previous one.
 */
package com.beldario.appid903.helper;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.beldario.appid903.R;

public class NotificationHelper {
    private Context context;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder mBuilder;
    public static final String NOTIFICATION_CHANNEL_ID = "10001";

    public NotificationHelper(Context context) {
        this.context = context;
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    public void createNotification(String title, String text, Intent intent, String channelId, String channelName, int channelType) {
        Notification notification = getNotification(title, text, intent, channelId, channelName, channelType);
        notificationManager.notify(0, notification);
    }

    /**
     * @param channelId   channel ID
     * @param channelName channel name
     * @param channelType channel importance
     */
    public Notification getNotification(String title, String text, Intent intent, String channelId, String channelName, int channelType) {

        int PENDING_REQUEST_CODE = 123234;
        int flags = PendingIntent.FLAG_CANCEL_CURRENT;
        // FLAG_CANCEL_CURRENT with a fixed request code cancels the earlier PendingIntent, so only
        // the newest tap intent stays valid.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, PENDING_REQUEST_CODE, intent, flags);

        Resources resources = context.getResources();
        mBuilder = new NotificationCompat.Builder(context);
        Uri alarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        mBuilder.setContentIntent(pendingIntent)
                .setSmallIcon(getNotificationIcon())
                .setWhen(System.currentTimeMillis())
                .setAutoCancel(true)
                .setTicker(title)
                .setContentTitle(resources.getString(R.string.info_error));


        if (title != null) {
            mBuilder.setContentTitle(title);
        }

        if (text != null) {
            mBuilder.setContentText(text);
        }

        // Android O and later require a notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {//Build.VERSION_CODES.O = Oreo
            // Runs on every call; Android keeps an existing channel's importance, so channelType
            // takes effect only the first time a channelId is created.
            NotificationChannel notificationChannel = new NotificationChannel(channelId, channelName, channelType);
            mBuilder.setChannelId(channelId);
            notificationManager.createNotificationChannel(notificationChannel);
        }
        return mBuilder.build();

    }

    /**
     * Makes a service that may be started with startForegroundService (Android O on) a foreground
     * one, with a quiet notification that opens openIntent.
     */
    public void startForeground(Service service, int id, Intent openIntent) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.startForeground(id, getNotification(context.getString(R.string.app_name), "", openIntent,
                    "channel_info", "Info", NotificationManager.IMPORTANCE_MIN));
        }
    }

    private int getNotificationIcon() {
        // Lollipop and later use offline_map_sil; earlier versions use the regular icon.
        boolean whiteIcon = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return whiteIcon ? R.drawable.offline_map_sil : R.drawable.icon;
    }
}
