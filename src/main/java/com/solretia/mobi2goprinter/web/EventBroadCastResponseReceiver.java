/*
 * A single shared broadcast receiver that turns the app's polling and socket broadcasts into calls
 * on registered OrderPollerResponseListener objects. onReceive picks a case by intent action,
 * reads that action's extra and invokes the matching callback on every listener; unknown actions
 * are ignored. Listeners are held in a CopyOnWriteArrayList, so registering or unregistering
 * during dispatch does not disturb the loop in progress. Instances come only from getInstance,
 * because the constructor is private, and the receiver must still be registered with a Context
 * before broadcasts can arrive.
 */
package com.solretia.mobi2goprinter.web;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.android.volley.VolleyError;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.util.Helper;

import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class EventBroadCastResponseReceiver extends BroadcastReceiver {
    private static final String TAG = EventBroadCastResponseReceiver.class.getSimpleName();
    private static EventBroadCastResponseReceiver instance;
    /**
     * Records whether instance exists: getInstance creates it on the first call and returns that
     * same object afterwards.
     */
    private static boolean isInstantiated = false;
    /**
     * Iteration works on a snapshot, so a listener that unregisters itself inside a callback does
     * not cause a ConcurrentModificationException in the current dispatch.
     */
    private CopyOnWriteArrayList<OrderPollerResponseListener> listeners;

    public static EventBroadCastResponseReceiver getInstance(){
        if(!isInstantiated){
            instance = new EventBroadCastResponseReceiver();
            isInstantiated = true;
        }

        return instance;
    }


    private EventBroadCastResponseReceiver(){
        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER RESPONSE CREATED");
        listeners = new CopyOnWriteArrayList<>();
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER RESPONSE RECEIVED " + intent.getAction());
        switch (intent.getAction()) {
            case "com.solretia.ERROR_BROADCAST":
                // The extra is read as a Serializable and cast, and the same VolleyError object
                // goes to every listener.
                VolleyError error = (VolleyError)intent.getSerializableExtra("com.solretia.ERROR_BROADCAST_VOLLEY");
                for (OrderPollerResponseListener listener : listeners) {
                    listener.onConnectionFailure(error);
                }
                break;
            case "com.solretia.SUCCESS_BROADCAST":
                String jsonArrayString = intent.getStringExtra("com.solretia.SUCCESS_BROADCAST_JSON");

                // The string is parsed once here and the resulting array is shared by all
                // listeners, unlike the printing case below, which passes the raw string.
                JSONArray jsonArray = Helper.getJSONArrayFromString(jsonArrayString);
                for (OrderPollerResponseListener listener : listeners) {
                    listener.onPollSuccess(jsonArray);
                }
                SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER SUCCESS RESPONSE SENDING " +jsonArrayString);
                break;
            case "com.solretia.POLL_TIME":
                // When the extra is missing, listeners get the default of 10000 ms, which is 10
                // seconds.
                int milliseconds = intent.getIntExtra("com.solretia.SUCCESS_BROADCAST_POLL_TIME_CHANGED",10000);

                for (OrderPollerResponseListener listener : listeners) {
                    listener.onPollTimeChanged(milliseconds);
                }
                break;
            case "com.solretia.SUCCESS_BROADCAST_PRINTING":
                // Reads the same extra key as the success case but hands listeners the unparsed
                // string.
                String jsonArrayStringForPrinting = intent.getStringExtra("com.solretia.SUCCESS_BROADCAST_JSON");
                for (OrderPollerResponseListener listener : listeners) {
                    listener.onPollSuccessPrinting(jsonArrayStringForPrinting);
                }
                SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER PRINTING RESPONSE SENDING " +jsonArrayStringForPrinting);
                break;
            case "com.solretia.POLLING_SERVER_BROADCAST":
                String serverLocation = intent.getStringExtra("com.solretia.POLLING_SERVER_KEY");
                for (OrderPollerResponseListener listener : listeners) {
                    listener.onServerLocationChanged(serverLocation);
                }
                break;
            case "com.solretia.POLLING_DISPATCHER_BROADCAST":
                String dispatchMode = intent.getStringExtra("com.solretia.POLLING_DISPATCHER_KEY");
                for (OrderPollerResponseListener listener : listeners) {
                    listener.onDispatcherChanged(dispatchMode);
                }
                break;
            case "com.solretia.VIEW_REFRESH_BROADCAST":
                for (OrderPollerResponseListener listener : listeners) {
                    listener.onViewRefreshTriggered();
                }
                break;
            case "com.solretia.SOCKET_RECONNECT_BROADCAST":
                for(OrderPollerResponseListener listener : listeners){
                    listener.onSocketReconnectTriggered();
                }
                break;
            case "com.solretia.SOCKET_RESTART_BROADCAST":
                for(OrderPollerResponseListener listener : listeners){
                    listener.onRestartAppTriggered();
                }
                break;
            default:
                break;
        }

    }

    /**
     * PUBLIC METHODS
     */

    public void registerListener(OrderPollerResponseListener newListener) {
        // Duplicates are judged by equals, so registering the same listener twice still gives one
        // callback per broadcast.
        if (!listeners.contains(newListener)) {
            listeners.add(newListener);
        }
    }

    /**
     * Removing a listener that was never registered does nothing.
     */
    public void unregisterListener(OrderPollerResponseListener listenerToUnregister) {
        if (listeners.contains(listenerToUnregister)) {
            listeners.remove(listenerToUnregister);
        }
    }

    /**
     * INTERFACE
     */
    public interface OrderPollerResponseListener {

        /**
         * Each callback matches one action in onReceive and is called for each listener in turn,
         * on the thread that delivers the broadcast.
         */
        void onPollSuccessPrinting(String jsonArrayStringForPrinting);

        void onPollSuccess(JSONArray jsonArray);

        void onPollTimeChanged(int milliseconds);

         void onConnectionFailure(VolleyError error);

         void onServerLocationChanged(String serverName);

         void onDispatcherChanged(String mode);

        void onViewRefreshTriggered();

        void onSocketReconnectTriggered();

        void onRestartAppTriggered();

    }

}
