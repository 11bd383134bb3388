/*
 * Fetches the order list on each start command: onCreate gets the APIHelper instance once, and
 * every start asks it for the orders using the stored API key.
 */
package com.solretia.mobi2goprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.util.APIHelper;

public class OrdersSyncService extends Service {

    private static final String TAG = OrdersSyncService.class.getSimpleName();

    private APIHelper apiHelper;

    @Override
    public void onCreate() {
        apiHelper = APIHelper.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "Orders Sync alarm ");

        // The key is passed with a colon appended and nothing after it; the request and its
        // response are handled inside APIHelper.
        apiHelper.getOrderList(SolreTiaHelperUtils.getInstance(this).getApiKey() + ":");

        return super.onStartCommand(intent, flags, startId);
    }
}
