/*
 * Runs one long-poll loop against a location's queued-orders endpoint and posts acknowledgements
 * for the orders it delivered. doLongPoll sends a GET with a 20-second wait time. A body that
 * parses as a JSON array goes to each listener's onPollResponse, wrapped in a LongPollData with
 * the poller's url and position. After any response or error, every listener gets
 * onPollDisconnected. The poller never polls again by itself, so a listener must call doLongPoll
 * from onPollDisconnected to keep the loop going. Outside debug mode, acknowledge appends to the
 * url left by the last doLongPoll, so at least one poll must come first.
 */
package com.solretia.mobi2goprinter.web;

import android.content.Context;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.flurry.android.FlurryAgent;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LongPoller {

    private final String TAG = LongPoller.class.getSimpleName();

    /**
     * Socket timeout per attempt in milliseconds; it is above the 20-second wait asked for in the
     * query, so a held request is not cut off before the server answers.
     */
    private int LONG_POLL_TIMEOUT = 30000;

    private Thread thread;
    private Runnable longPollRunnable;

    private Context context;
    /**
     * Index of this poller in its owner's collection, handed back through onPollDisconnected and
     * LongPollData so the owner can find the poller; the constructor always replaces the -1.
     */
    private int position = -1;
    private String credentials;
    /**
     * Location href from the latest doLongPoll; both the poll path and the acknowledge path are
     * built by appending to it.
     */
    private String url;

    /**
     * Callbacks go to the listeners in the order they were added; addListener keeps the list free
     * of duplicates.
     */
    private List<longPollerEvents> listeners;

    /**
     * The credentials argument is the raw text to encode and must not be null, since getBytes is
     * called on it.
     */
    public LongPoller(Context context, int position, String credentials){
        this.context = context;
        // Encoded once here, since doLongPoll is called again on every reconnect. It is the whole
        // Basic Authorization value, as the debug credentials are.
        this.credentials = "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);

        this.position = position;

        this.listeners = new ArrayList<longPollerEvents>();
    }

    /**
     * The locationString becomes the poller's url, which an onPollDisconnected handler can read
     * back through getUrl to poll the same location again.
     */
    public void doLongPoll(String locationString){


        // In debug mode a fixed location and fixed credentials replace the argument and the
        // constructor's value, and the credentials override stays for later acknowledge calls.
        if(SolreTiaConstants.DEBUG_MODE){
            locationString = "http://203.0.113.10:8080/api/1/headoffice/213/locations/2788";
            this.credentials = "Basic " + Base64.encodeToString("support@printer.example:PASSWORD".getBytes(), Base64.NO_WRAP);
        }

        this.url = locationString;

        SolreTiaLog.getInstance().writeToConsole(TAG, "Connected url " + this.url+ "/orders/queued?wait_time_seconds=20");
        StringRequest jsonObjReq = new StringRequest(
                Request.Method.GET, this.url+ "/orders/queued?wait_time_seconds=20",

                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        SolreTiaLog.getInstance().writeToConsole(TAG, "response " + response.toString());

                        // Listeners get the orders before the disconnect notice, so a batch is
                        // handed over before the next poll is started.
                        processLongPollResponse(response.toString());
                        // This runs even when the body did not parse, so a bad response does not
                        // end the loop.
                        for(longPollerEvents listener : listeners){
                            listener.onPollDisconnected(position);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SolreTiaLog.getInstance().writeToConsole(TAG, "Exception " + ConnectionStateManager.retrieveError(context, error ));

                for(longPollerEvents listener : listeners){

                }

                // An error ends the request the same way a response does, so listeners poll again
                // after failures too; this callback adds no delay of its own.
                for(longPollerEvents listener : listeners){
                    listener.onPollDisconnected(position);
                }
            }


        }){

            @Override
            public Map getHeaders() throws com.android.volley.AuthFailureError {

                // Headers for each attempt, retries included, are built from the current
                // credentials field.
                return SolreTiaHelperUtils.getInstance(context).getAuthHeaders(credentials);

            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                // Runs on Volley's network thread before the listener callbacks, which Volley
                // delivers on the main thread.
                SolreTiaLog.getInstance().writeToConsole(TAG, "doLongPoll statusCode " + response.statusCode + " " + response.data);
                return super.parseNetworkResponse(response);
            }
        };

        // One retry with multiplier 1.0: after a timed-out try Volley adds timeout times
        // multiplier, so the first attempt waits 30000 ms and the retry 60000 ms before the error
        // listener runs.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(LONG_POLL_TIMEOUT, 1, 1.0f));

        // The tag groups poll requests in the shared queue apart from acknowledgements, which are
        // tagged auth_req.
        ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "poll_tag");
    }

    /**
     * A body that is not a JSON array, an empty string included, is only printed as a stack trace;
     * listeners hear nothing of it except the onPollDisconnected that follows.
     */
    private void processLongPollResponse(String response) {

        try {
            JSONArray jsonArray = new JSONArray(response);

            // Each listener gets its own LongPollData, but all of them share one JSONArray
            // instance.
            for(longPollerEvents listener : listeners){
                listener.onPollResponse(
                        new LongPollData(this.url, jsonArray, this.position)
                );
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * POSTs acknowledgeObject as a UTF-8 JSON body to the location's queued-orders acknowledge
     * endpoint. The outcome goes to onPollAcknowledged or onPollAcknowledgeError. The context
     * parameter is used only for the error text.
     */
    public void acknowledge(final JSONObject acknowledgeObject, final Context context){

        if(SolreTiaConstants.DEBUG_MODE){
            this.url = "http://203.0.113.10:8080/api/1/headoffice/213/locations/2788";
            this.credentials = "Basic " + Base64.encodeToString("support@printer.example:PASSWORD".getBytes(), Base64.NO_WRAP);
        }

        // A local, so the poller's own url stays the location href that doLongPoll polls again.
        String url = this.url + "/orders/queued/acknowledge";

        SolreTiaLog.getInstance().writeToConsole(TAG, "acknowledgeurl " + url);
        SolreTiaLog.getInstance().writeToConsole(TAG, "acknowledgeObject " + acknowledgeObject);

        StringRequest authObjReq = new StringRequest(Request.Method.POST, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        HashMap<String, String> params = new HashMap<>();
                        params.put("ACKNOWLEDGE", response);
                        params.put("ACKNOWLEDGE_SUCCESS", "true");
                        // Logged as a timed Flurry event, with the raw response text as a
                        // parameter.
                        FlurryAgent.logEvent(TAG + " acknowledge()", params, true);

                        SolreTiaLog.getInstance().writeToConsole(TAG, "acknowledge onResponse " + response.toString());

                        for(longPollerEvents listener : listeners){
                            listener.onPollAcknowledged(response);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                HashMap<String, String> params = new HashMap<>();
                params.put("ACKNOWLEDGE_SUCCESS", "false");
                params.put("ACKNOWLEDGE", error.getMessage());
                FlurryAgent.logEvent(TAG + " acknowledge()", params, true);

                SolreTiaLog.getInstance().writeToConsole(TAG, "acknowledge onErrorResponse " + ConnectionStateManager.retrieveError(context, error ));


                for(longPollerEvents listener : listeners){
                    listener.onPollAcknowledgeError(error);
                }

            }
        }) {

            @Override
            public Map getHeaders() throws com.android.volley.AuthFailureError {

                Map headers = new HashMap();
                // The credentials value, with its Basic scheme, is sent directly as the
                // Authorization header, not through getAuthHeaders as the poll request is.
                headers.put("Authorization", credentials);
                return headers;
            }

            @Override
            protected Response<String> parseNetworkResponse(NetworkResponse response) {
                SolreTiaLog.getInstance().writeToConsole(TAG, "acknowledge statusCode " + response.statusCode + " " + response.data);
                return super.parseNetworkResponse(response);
            }

            @Override
            public String getBodyContentType() {
                return "application/json; charset=UTF-8";
            }

            // Java guarantees UTF-8 support, so in practice the platform-charset fallback below is
            // not reached.
            @Override
            public byte[] getBody() {
                try {
                    return acknowledgeObject.toString().getBytes("UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                return acknowledgeObject.toString().getBytes();
            }
        };

        ServerConnection.getInstance().addToRequestQueue(authObjReq, "auth_req");

    }

    /**
     * Url of the last doLongPoll, or in debug mode the fixed value set there or by acknowledge;
     * null before the first poll.
     */
    public String getUrl(){ return url;}

    /**
     * Calls from this class come from Volley response callbacks; position identifies which poller
     * a disconnect came from.
     */
    public interface longPollerEvents{
        public void onPollResponse(LongPollData longPollData);
        public void onPollDisconnected(int position);
        public void onPollError(Exception ex);
        public void onPollAcknowledged(String response);
        public void onPollAcknowledgeError(VolleyError error);
    }

    /**
     * Duplicates are refused because each onPollDisconnected call may start a new poll, and a
     * listener added twice would start two.
     */
    public void addListener(longPollerEvents listener){

        if(!listeners.contains(listener)){
            listeners.add(listener);
        }
    }

    /**
     * Removing a listener that was never added does nothing. A poller left with no listener is
     * not polled again once its current request ends.
     */
    public void removeListener(longPollerEvents listener){
        listeners.remove(listener);
    }

    /**
     * Inner, non-static class, so each instance belongs to the LongPoller that made it; the
     * position lets a listener that serves many pollers route its acknowledgement back to the
     * right one.
     */
    public class LongPollData{

        private String url;
        private JSONArray jsonResponse;
        private int position;

        public LongPollData() {
        }

        public LongPollData(String url, JSONArray jsonResponse, int position) {
            this.url = url;
            this.jsonResponse = jsonResponse;
            this.position = position;
        }

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public JSONArray getJsonResponse() {
            return jsonResponse;
        }

        public void setJsonResponse(JSONArray jsonResponse) {
            this.jsonResponse = jsonResponse;
        }

        public int getPosition() {
            return position;
        }

        public void setPosition(int position) {
            this.position = position;
        }
    }
}
