/*
 * Turns each start command into a socket reconnect request: it writes an INFO line to the log file
 * and then sends a local broadcast on the reconnect action, doing no connecting itself and keeping
 * no state.
 */
package com.solretia.mobi2goprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

public class SocketConnectRetryService extends Service {

    private static final String TAG = SocketConnectRetryService.class.getSimpleName();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // The message uses key=value pairs, so the log file line names the event and this class.
        SolreTiaLog.getInstance().toFile(this,
                "E=socket_reconnect_retrying, class=" + TAG, "INFO");

        Intent reconnectIntent = new Intent("com.solretia.SOCKET_RECONNECT_BROADCAST");
        LocalBroadcastManager.getInstance(this).sendBroadcast(reconnectIntent);

        return super.onStartCommand(intent, flags, startId);
    }
}
