/*
 * Service that, for each start intent carrying extras, requests the dispatcher address built from
 * the passed href and publishes the raw reply to the app through a local broadcast. A start with a
 * null intent or no extras sends nothing. Each start sends one request and nothing in the class
 * repeats it, so any polling rhythm comes from whoever starts the service.
 */
package com.solretia.mobi2goprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.web.ServerConnection;

/**
 * Service for polling dispatcher.
 */
public class DispatcherPollerService extends Service {

    private static final String TAG = DispatcherPollerService.class.getSimpleName();
    /**
     * Extra key under which the starter passes the base address.
     */
    public static final String HREF_TAG = "href";
    /**
     * Holds the last href received; it is replaced on each start that has extras.
     */
    private String href = "-1";

    public DispatcherPollerService() {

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
        if (intent != null) {
            if (intent.getExtras() != null) {
                this.href = intent.getExtras().getString(HREF_TAG);
                // For a base value B, the request goes to B followed by "/dispatcher".
                checkDispatcher(this.href + "/dispatcher");
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }


    /**
     * Requests the dispatcher URL and broadcasts the response locally.
     *
     * @param url dispatcher URL
     */
    @Deprecated
    public void checkDispatcher(final String url) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "checkDispatcher " + url);
        StringRequest jsObjRequest = new StringRequest (Request.Method.GET, url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                SolreTiaLog.getInstance().toFile(DispatcherPollerService.this, "E=checking_dispatcher, class=" + TAG +
                        ", url=" + url +
                        ", response=" + response.toString(), "INFO");

                // Only receivers registered with LocalBroadcastManager in this process get the
                // reply, under this action and extra key.
                Intent localIntent = new Intent("com.solretia.POLLING_DISPATCHER_BROADCAST")
                        .putExtra("com.solretia.POLLING_DISPATCHER_KEY", response);
                LocalBroadcastManager.getInstance(DispatcherPollerService.this).sendBroadcast(localIntent);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A VolleyError message can be null, so "unknown" is logged in its place.
                SolreTiaLog.getInstance().toFile(DispatcherPollerService.this, "E=checking_dispatcher, class=" + TAG +
                        ", reason=" + ((error.getMessage() != null) ? error.getMessage() : "unknown"), "ERROR");
            }
        });
        // Queued on the shared request queue under the tag "disp_req".
        ServerConnection.getInstance().addToRequestQueue(jsObjRequest, "disp_req");
    }
}
