package com.solretia.mobi2goprinter.web;

import android.app.Application;
import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.solretia.mobi2goprinter.util.DataHelper;
import com.solretia.mobi2goprinter.util.Helper;

/**
 * The application: holds the Volley queue and the context that services and static helpers use.
 */
public class ServerConnection extends Application {

    private static ServerConnection instance;
    private RequestQueue requestQueue;

    /**
     * The device type and the stored orders are read from the first screen on, so they are set up
     * before any activity or service starts.
     */
    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        Helper.setDeviceType();
        DataHelper dataHelper = new DataHelper().getInstance();
        dataHelper.loadOrdersList();
        dataHelper.loadCompletedOrdersList();
    }

    public static ServerConnection getInstance() {
        return instance;
    }

    public static Context getAppContext() {
        return instance == null ? null : instance.getApplicationContext();
    }

    private synchronized RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }
        return requestQueue;
    }

    public <T> void addToRequestQueue(Request<T> req, String tag) {
        req.setTag(tag);
        getRequestQueue().add(req);
    }
}
