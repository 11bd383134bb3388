/*
 * Relays each start command as a local view-refresh broadcast to receivers in the same process;
 * the service keeps no state and cannot be bound.
 */
package com.solretia.mobi2goprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

public class ViewRefreshService extends Service {

    private static final String TAG = ViewRefreshService.class.getSimpleName();

    /**
     * The system calls this constructor before onCreate, so the log line marks when the instance
     * is created, not each start.
     */
    public ViewRefreshService() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "ViewRefreshService");
    }

    @Override
    public void onCreate() {

        super.onCreate();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        SolreTiaLog.getInstance().writeToConsole(TAG, "onStartCommand ");

        Intent refreshIntent = new Intent("com.solretia.VIEW_REFRESH_BROADCAST");
        LocalBroadcastManager.getInstance(this).sendBroadcast(refreshIntent);
        // The intent has an action but no data URI, so getDataString returns null and this logs
        // "localIntent null".
        SolreTiaLog.getInstance().writeToConsole(TAG, "localIntent " + refreshIntent.getDataString());

        return super.onStartCommand(intent, flags, startId);
    }
}
