/*
 * Schedules and cancels AlarmManager repeating alarms, each of which starts one service class.
 * Every public method funnels into setRepeatingAlarm or cancelAlarm, which identify an alarm only
 * by a PendingIntent built from that service class. The first run comes one interval after the
 * call, not at once. The clock is elapsed real time, so wall-clock changes do not move it and the
 * alarm wakes the device. restartPollers re-arms the update, orders sync and view refresh alarms,
 * and leaves the socket retry alarm as it stands.
 */
package com.solretia.mobi2goprinter.solretia;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.solretia.mobi2goprinter.service.AppUpdaterService;
import com.solretia.mobi2goprinter.service.OrdersSyncService;
import com.solretia.mobi2goprinter.service.SocketConnectRetryService;
import com.solretia.mobi2goprinter.service.ViewRefreshService;

/**
 * Repeating alarms that start the services which check for updates, sync the orders, refresh the
 * views and retry the socket connection.
 */
public class SolreTiaPollManager {

    private static final String TAG = SolreTiaPollManager.class.getSimpleName();

    /**
     * AlarmManager.INTERVAL_HOUR is 3,600,000 ms.
     */
    public static final long UPDATE_INTERVAL_MILLIS = AlarmManager.INTERVAL_HOUR;
    /**
     * 5 × 60 × 1000 = 300,000 ms, computed in int and widened to long. The two intervals below
     * work the same way, giving 60,000 ms and 30,000 ms.
     */
    public static final long ORDERS_SYNC_INTERVAL_MILLIS = 5 * 60 * 1000;
    public static final long VIEW_REFRESH_INTERVAL_MILLIS = 60 * 1000;
    public static final long SOCKET_CONNECT_RETRY_INTERVAL_MILLIS = 30 * 1000;

    public static void setRepeatingUpdateAlarm(Context context) {
        setRepeatingAlarm(context, AppUpdaterService.class, UPDATE_INTERVAL_MILLIS);
    }

    public static void cancelUpdatePolling(Context context) {
        cancelAlarm(context, AppUpdaterService.class);
    }

    public static void setRepeatingOrdersSyncAlarm(Context context) {
        setRepeatingAlarm(context, OrdersSyncService.class, ORDERS_SYNC_INTERVAL_MILLIS);
    }

    public static void setViewRefreshPoll(Context context) {
        setRepeatingAlarm(context, ViewRefreshService.class, VIEW_REFRESH_INTERVAL_MILLIS);
    }

    public static void cancelViewRefreshPolling(Context context) {
        cancelAlarm(context, ViewRefreshService.class);
    }

    /**
     * Repeats until a successful poll cancels it.
     */
    public static void setSocketConnectRetryPoll(Context context) {
        setRepeatingAlarm(context, SocketConnectRetryService.class, SOCKET_CONNECT_RETRY_INTERVAL_MILLIS);
    }

    public static void cancelSocketConnectRetryPoll(Context context) {
        cancelAlarm(context, SocketConnectRetryService.class);
    }

    /**
     * After a connection error or a forced reconnect, the pollers start their intervals anew.
     */
    public static void restartPollers(Context context) {
        // Each set call replaces that service's earlier alarm, so a running countdown restarts
        // from now.
        SolreTiaLog.getInstance().writeToConsole(TAG, "restartPollers");
        setRepeatingUpdateAlarm(context);
        setRepeatingOrdersSyncAlarm(context);
        setViewRefreshPoll(context);
    }

    /**
     * Setting an alarm for the same service replaces the earlier one.
     */
    private static void setRepeatingAlarm(Context context, Class<?> service, long intervalMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The trigger is now plus one interval. For view refresh, the first start comes 60,000 ms
        // after this call, then every 60,000 ms.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + intervalMillis,
                intervalMillis, getPendingIntent(context, service));
    }

    private static void cancelAlarm(Context context, Class<?> service) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // Cancel only finds the alarm if this PendingIntent matches the one that was set: same
        // request code 0 and an Intent for the same class.
        alarmManager.cancel(getPendingIntent(context, service));
    }

    private static PendingIntent getPendingIntent(Context context, Class<?> service) {
        // Every service shares request code 0. The Intent's target class alone tells the
        // PendingIntents apart, so setting one service again replaces its own alarm without
        // touching another service's.
        return PendingIntent.getService(context, 0, new Intent(context, service), PendingIntent.FLAG_UPDATE_CURRENT);
    }
}
