/*
 * Background service that, on every start command, logs the call and asks the shared AppUpdater to
 * check the server for a newer version. The updater is fetched once in onCreate, which Android
 * runs before the first onStartCommand, so it is set whenever a check starts. It implements the
 * updater's event callbacks, but each one is empty, and binding is refused by returning null from
 * onBind.
 */
package com.solretia.mobi2goprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.model.AppUpdateModel;
import com.solretia.mobi2goprinter.util.AppUpdater;

public class AppUpdaterService extends Service implements AppUpdater.Events {

    private static final String TAG = AppUpdaterService.class.getSimpleName();

    /**
     * Application updater instance
     */
    private AppUpdater appUpdater;

    @Override
    public void onCreate() {
        appUpdater = AppUpdater.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "Update alarm ");
        appUpdater.checkServerUpdateVersion();
        // Keeps the default Service start mode.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Check for update event
     */
    @Override
    public void onCheckForUpdate() {

    }

    /**
     * No update found event
     */
    @Override
    public void onNoUpdateFound() {

    }

    /**
     * Update Found event
     */
    @Override
    public void onUpdateFound(AppUpdateModel appUpdateModel) {

    }

    /**
     * Update Begin event
     */
    @Override
    public void onUpdateBegin() {

    }

    /**
     * Update Progress event
     */
    @Override
    public void onUpdateProgress(Integer updateProgress) {

    }

    /**
     * Update End
     */
    @Override
    public void onUpdateEnd() {

    }
}
