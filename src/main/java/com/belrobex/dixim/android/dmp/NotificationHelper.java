/*
 * Builds status-bar notifications for a ProgressListService; tapping one opens the list activity
 * the service names. Progress and foreground notices share a number on the service that runs from
 * 1 to 10 and is added to the service's base id. Each call posts under the next id and cancels the
 * one before. Error notices use one fixed id instead. All three use the "others" channel and
 * repeat a non-empty ticker as a toast.
 */
package com.belrobex.dixim.android.dmp;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.belrobex.dixim.android.util.ProgressListService;

public class NotificationHelper {

    /**
     * From API 23, FLAG_IMMUTABLE is ORed into the caller's flags. Every caller here passes 0, so
     * the result is exactly FLAG_IMMUTABLE there and no flags on older versions.
     */
    private static PendingIntent getActivityPendingIntent(Context context, int requestCode, Intent intent, int flags) {
        int myFlags = flags;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            myFlags |= PendingIntent.FLAG_IMMUTABLE;
        }
        return PendingIntent.getActivity(context, requestCode, intent, myFlags);
    }

    /**
     * Posts a tappable, auto-cancelled progress notice under a new rotating id after taking the
     * service out of the foreground.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showProgressNotification(ProgressListService service, int icon, String tickerText,
            String contentText) {

        // Notification 作成用オブジェクトを取得
        NotificationManager notificationManager = (NotificationManager) service
                .getSystemService(Context.NOTIFICATION_SERVICE);

        // 通知をクリックした時のIntentを用意
        Intent notificationIntent = new Intent();
        // This intent, unlike the other two, sets no launch flags.
        notificationIntent.setClassName(service.getClassPackageName(), service.getListActivityClassName());
        PendingIntent pendingIntent = getActivityPendingIntent(service, 0, notificationIntent, 0);

        NotificationCompat.Builder myBuilder =
                new NotificationCompat.Builder(service, "others")
                .setSmallIcon(icon)
                .setWhen(0L)
                .setOnlyAlertOnce(true)
                .setAutoCancel(true)
                .setContentIntent(pendingIntent)
                .setTicker(tickerText)
                .setContentTitle(service.getAppName())
                .setContentText(contentText);

        Notification n = myBuilder.build();

        // 通知番号を進めて通知し、前回の通知を削除 (番号は1〜10で循環)
        int previousNotificationId = service.getNotificationNumber();
        int notificationNumber = previousNotificationId;
        notificationNumber++;
        service.setNotificationNumber(notificationNumber);
        // Example: a stored number of 10 becomes 11, is reset to 1, the notice goes to base+1 and
        // base+10 is cancelled. A stored 0 becomes 1, and nothing is cancelled because the
        // previous number is not above 0.
        if (service.getNotificationNumber() > 10) {
            notificationNumber = 1;
            service.setNotificationNumber(notificationNumber);
        }

        // Removes the foreground notice first, so the one posted next is not tied to a foreground
        // service.
        service.stopForeground(true);
        notificationManager.notify(service.getNotificationIdBaseNumber() + service.getNotificationNumber(), n);
        if (previousNotificationId > 0) {
            notificationManager.cancel(service.getNotificationIdBaseNumber() + previousNotificationId);
        }
        // Null or empty ticker text skips the toast.
        if (tickerText != null && tickerText.length() > 0) {
            Toast.makeText(service, tickerText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Uses the single id from getErrorNotificationId, so a new error replaces the last one instead
     * of stacking. It is not auto-cancelled, and FLAG_NO_CLEAR keeps clear-all from removing it.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showErrorNotification(ProgressListService service, int icon, String tickerText, String contentText) {

        // Notification 作成用オブジェクトを取得
        NotificationManager notificationManager = (NotificationManager) service .getSystemService(Context.NOTIFICATION_SERVICE);

        // 通知をクリックした時のIntentを用意
        Intent notificationIntent = new Intent();
        notificationIntent.setClassName(service.getClassPackageName(), service.getListActivityClassName());
        // CLEAR_TOP with SINGLE_TOP reuses a running list activity instead of stacking another
        // copy.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = getActivityPendingIntent(service, 0, notificationIntent, 0);

        NotificationCompat.Builder myBuilder =
                new NotificationCompat.Builder(service, "others")
                .setSmallIcon(icon)
                .setWhen(0L)
                .setContentIntent(pendingIntent)
                .setTicker(tickerText)
                .setContentTitle(service.getAppName())
                .setContentText(contentText);

        Notification n = myBuilder.build();
        n.flags |= Notification.FLAG_NO_CLEAR ;

        // Notification をステータスバー上通知
        notificationManager.cancel(service.getErrorNotificationId());
        notificationManager.notify(service.getErrorNotificationId(), n);
        if (tickerText != null && tickerText.length() > 0) {
            Toast.makeText(service, tickerText, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Rotates the number the same way as showProgressNotification. The new notice is ongoing and
     * is bound to the service through startForeground, which keeps it shown while the service runs
     * in the foreground.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void showForegroundNotification(ProgressListService service, int icon, String tickerText, String contentText) {

        // Notification 作成用オブジェクトを取得
        NotificationManager notificationManager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);

        // 通知をクリックした時のIntentを用意
        Intent notificationIntent = new Intent();
        notificationIntent.setClassName(service.getClassPackageName(), service.getListActivityClassName());
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = getActivityPendingIntent(service, 0, notificationIntent, 0);

        NotificationCompat.Builder myBuilder =
                new NotificationCompat.Builder(service, "others")
                .setSmallIcon(icon)
                .setWhen(0L)
                .setOngoing(true)
                .setContentIntent(pendingIntent)
                .setTicker(tickerText)
                .setContentTitle(service.getAppName())
                .setContentText(contentText);

        Notification n = myBuilder.build();

        // 新しい番号でフォアグラウンド通知し、前回の通知を削除
        int previousNotificationId = service.getNotificationNumber();
        int notificationNumber = previousNotificationId;
        notificationNumber++;
        service.setNotificationNumber(notificationNumber);
        if (service.getNotificationNumber() > 10) {
            notificationNumber = 1;
            service.setNotificationNumber(notificationNumber);
        }
        service.startForeground(service.getNotificationIdBaseNumber() + service.getNotificationNumber(), n);
        if (previousNotificationId > 0) {
            notificationManager.cancel(service.getNotificationIdBaseNumber() + previousNotificationId);
        }
        if (tickerText != null && tickerText.length() > 0) {
            Toast.makeText(service, tickerText, Toast.LENGTH_LONG).show();
        }
    }
}
