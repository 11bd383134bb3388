/*
 * Starts and stops SocketService, the order connection. open sends it the API key and the ids of
 * the selected stores as intent extras, and close stops it.
 */
package com.solretia.mobi2goprinter.solretia;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.solretia.mobi2goprinter.web.SocketService;

import java.util.ArrayList;
import java.util.List;

/**
 * Opens and closes the order connection, SocketService, for the stores in POLLING_LOCATION_LIST.
 * The service is the state, so any instance can close what another opened.
 */
public class SolreTiaApiConnectionManager {

    private static final String TAG = SolreTiaApiConnectionManager.class.getSimpleName();
    private Context context;

    public SolreTiaApiConnectionManager(Context context) {
        this.context = context;
    }

    public void open() {
        // The ids are joined into one comma-separated text, so ids 12 and 40 become "12,40", and
        // an empty list sends "".
        List<Integer> locationIds = new ArrayList<>();
        for (SolreTiaLocation location : SolreTiaConstants.POLLING_LOCATION_LIST) {
            locationIds.add(location.getId());
        }
        SolreTiaLog.getInstance().writeToConsole(TAG, "open " + locationIds);
        Intent intent = new Intent(context, SocketService.class);
        intent.putExtra(SolreTiaConstants.INTENT_KEY_API_KEY, SolreTiaHelperUtils.getApiKey());
        intent.putExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS, TextUtils.join(",", locationIds));
        // If the service is already running, Android hands it this new intent instead of starting
        // a second copy.
        context.startService(intent);
    }

    public void close() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "close");
        context.stopService(new Intent(context, SocketService.class));
    }
}
