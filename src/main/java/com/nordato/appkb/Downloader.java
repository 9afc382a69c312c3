/*
 * Static helpers for downloads: the current network kind, starting a DownloadTask registered with
 * DownloadInitializer, and posting download notifications. DownloadTask calls getNetworkType both
 * to remember the network it started on and, after a failure, to tell a lost connection from other
 * errors.
 */
package com.nordato.appkb;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;

import com.nordato.appkb.download.DownloadInitializer;
import com.nordato.appkb.download.DownloadListener;
import com.nordato.appkb.download.DownloadTask;

/**
 * 下载与通知栏工具
 *
 */
public class Downloader {

    /**
     * null without an active network, "wifi" on Wi-Fi, else the network's type name.
     */
    public static String getNetworkType(Context context) {
        ConnectivityManager conMan = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // Needs the ACCESS_NETWORK_STATE permission.
        NetworkInfo info = conMan.getActiveNetworkInfo();
        if (info == null)
            return null;
        if (info.getType() == ConnectivityManager.TYPE_WIFI)
            return "wifi";
        // For any other network this is the name NetworkInfo reports, such as "MOBILE".
        return info.getTypeName();
    }

    /**
     * Registers the task so that BR can resume it, and runs it on its own thread.
     */
    public static void start(Context context, DownloadTask task, DownloadListener listener) {
        // The task joins the list before it starts, so even a task that fails at once is already
        // there.
        DownloadInitializer.init(context).getTasks().add(task);
        task.start(context, listener);
    }

    /**
     * Posts notification id. A progress of 0 to 100 shows a bar, -1 none.
     */
    public static void showNotification(Context context, int icon, String title, int id,
            int flags, Intent intent, String text, int progress) {
        NotificationManager manager = (NotificationManager) context
                .getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // From Android O a notification needs a channel; creating a channel whose id already
            // exists only updates it, so doing it on every call does no harm.
            manager.createNotificationChannel(new NotificationChannel("appkb", "appkb",
                    NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "appkb");
        } else {
            builder = new Notification.Builder(context);
        }
        // The notification id doubles as the PendingIntent request code, so each notification
        // keeps its own intent. FLAG_UPDATE_CURRENT swaps in the newest extras, and FLAG_IMMUTABLE
        // is required from Android 12.
        builder.setSmallIcon(icon).setContentTitle(title).setContentText(text)
                .setContentIntent(PendingIntent.getActivity(context, id, intent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (progress >= 0) {
            // The maximum is 100, so progress reads as a percentage: 40 fills two fifths of the
            // bar.
            builder.setProgress(100, progress, false);
        }
        Notification notification = builder.build();
        // Caller flags such as FLAG_ONGOING_EVENT or FLAG_AUTO_CANCEL are ORed into those the
        // builder set.
        notification.flags |= flags;
        // Posting again with the same id replaces the earlier notification, which is how progress
        // moves forward.
        manager.notify(id, notification);
    }
}
