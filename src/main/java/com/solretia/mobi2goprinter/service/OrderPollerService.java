/*
 * Polls the order endpoints of a list of stores, one store per start command, prints any orders
 * that come back and reports each print result to the server. onStartCommand uses a running
 * counter to pick the next store from the shared SolreTiaConstants.POLLING_LOCATION_LIST, then
 * calls pollServer, which queues an authenticated Volley GET. While Volley parses that response,
 * the X-Poll-Time header is handed to parsePollTime. A non-empty order array goes to an
 * AsyncPrinterThread, whose callbacks at the end of the class PUT a JSON result back through
 * sendResponse. Outcomes reach the rest of the app as LocalBroadcastManager broadcasts and are
 * also logged to Flurry and Raygun.
 */
package com.solretia.mobi2goprinter.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.flurry.android.FlurryAgent;
import com.solretia.mobi2goprinter.async.AsyncPrinterThread;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayListener;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayRequest;
import com.solretia.mobi2goprinter.web.AuthenticationStringRequest;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the printer thread's callbacks so that print jobs started in handlePollSuccess report
 * back to this service; onBind returns null, so the service can only be started, not bound.
 */
public class OrderPollerService extends Service
        implements AsyncPrinterThread.AsyncPrinterThreadEvents {

    private static final String TAG = OrderPollerService.class.getSimpleName();

    /**
     * Retry settings shared by the GET poll and the PUT response: the first attempt times out
     * after 8000 ms and up to 3 retries follow.
     */
    private int RETRY_INTERVAL = 8000;
    private int RETRY_COUNT = 3;

    /**
     * Counts start commands and is incremented before use, so with 3 stores the first start polls
     * index 1, then index 2, then index 0.
     */
    private int storePollCounter;
    /**
     * Starts at 5000, but once parsePollTime has changed it, this holds the last poll time the
     * server sent, not the per-store millisecond value that was broadcast.
     */
    private int pollInterval = 5000;
    /**
     * Store count used in the last poll-time calculation; when the list size changes,
     * parsePollTime recomputes and rebroadcasts even if the server time is unchanged.
     */
    private int pollLocationSize = 0;

    @Override
    public void onCreate() {
        super.onCreate();

        // The counter restarts at zero only when the system creates a new instance; later start
        // commands reuse the same instance and keep counting.
        storePollCounter = 0;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Queues one GET for the store's unacknowledged orders and returns at once; the result reaches
     * handlePollSuccess or handlePollFailure later, through Volley's listeners.
     */
    private void pollServer(String href) {

        // An empty href queues nothing and opens no timed Flurry event, so that start command
        // reports no poll outcome at all.
        if (href.length() < 1) return;

        Map<String, String> params = new HashMap<String, String>();
        params.put("STORE_HREF", href);
        // Passing true makes this a timed event; whichever listener runs closes it with
        // endTimedEvent under the same name.
        FlurryAgent.logEvent(TAG+" pollServer()", params, true);

        String url = href + SolreTiaConstants.SOLRETIA_SERVER_UNACKNOWLEDGED_ORDERS_URL;

        SolreTiaLog.getInstance().writeToConsole(TAG, "storeHref url " + href);
        url = SolreTiaHelperUtils.resolveServerUrl(url);
        SolreTiaLog.getInstance().writeToConsole(TAG, "Poll url " + url);

        String creds = SolreTiaHelperUtils.getInstance(this).getCredentials();

        // request type is GET because we are basically reading json object from server
        AuthenticationJSONArrayRequest jsonObjReq = new AuthenticationJSONArrayRequest(Request.Method.GET,
                url, null,

                new AuthenticationJSONArrayListener() {

                    @Override
                    public void onJSONArrayResponse(JSONArray response) {
                        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL SUCCESS pollServer " + response.toString());

                        Map<String, String> params = new HashMap<String, String>();
                        params.put("POLL_SUCCESS", "true");
                        params.put("RESPONSE", response.toString());
                        FlurryAgent.endTimedEvent(TAG + " pollServer()", params);

                        handlePollSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("POLL_SUCCESS", "false");
                params.put("RESPONSE", error.getMessage());
                FlurryAgent.endTimedEvent(TAG + " pollServer()", params);

                handlePollFailure(error);
            }
        }, "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP), this) {

            /**
             * Custom header parsing to extract the polling time header
             *
             * @param response the HTTP header in its raw data format
             * @return the parsed JSON array, or a parse error
             */
            @Override
            protected Response parseNetworkResponse(NetworkResponse response) {
                // Volley calls this on its network thread before either listener runs, so the poll
                // time is applied and broadcast before the order array is handled.
                try {
                    String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));

                    // The header carries the poll time in seconds; parsePollTime multiplies it by
                    // 1000.
                    int serverPollTime = Integer.parseInt(response.headers.get("X-Poll-Time"));

                    parsePollTime(serverPollTime);

                    return Response.success(new JSONArray(jsonString), HttpHeaderParser.parseCacheHeaders(response));
                } catch (UnsupportedEncodingException e) {
                    RaygunClient.Send(e);

                    // Encoding and JSON failures are sent to Raygun and wrapped in a ParseError,
                    // which Volley hands to the error listener and so to handlePollFailure.
                    return Response.error(new ParseError(e));
                } catch (JSONException je) {
                    RaygunClient.Send(je);

                    return Response.error(new ParseError(je));
                }
            }
        };

        // Volley grows the timeout by the multiplier on each retry, so 1.0 doubles it: 8000, then
        // 16000, 32000 and 64000 ms across the four attempts.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(RETRY_INTERVAL, RETRY_COUNT, 1.0f));

        // Adding request to volley request queue
        ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "poll_tag");
    }

    private void handlePollSuccess(JSONArray response) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL SUCCESS ");

        Map<String, String> params = new HashMap<String, String>();
        params.put("Poll Response", response.toString());
        FlurryAgent.logEvent(TAG + " handlePollSuccess()", params);

        // Only a non-empty array starts printing; each order's result then returns through
        // onPrintingSuccess or onPrintingError.
        if (response.length() > 0) {

            SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL PRINTING " + response.toString());

            // print the received orders on a background task
            AsyncPrinterThread asyncPrinterThread = new AsyncPrinterThread(this);
            // Registering this service before execute routes the thread's results to the two
            // printing callbacks below.
            asyncPrinterThread.addListener(this);
            asyncPrinterThread.execute(response);

        } else {

            SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL NOT PRINTING ");

            // An empty poll still counts as a success: receivers get the JSON text, which for an
            // empty array is "[]".
            Intent pollIntent = new Intent("com.solretia.SUCCESS_BROADCAST")
                    .putExtra("com.solretia.SUCCESS_BROADCAST_JSON", response.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(pollIntent);
        }
    }

    private void handlePollFailure(VolleyError error) {

        // Every poll failure is sent to Raygun, including the ParseError produced in
        // parseNetworkResponse.
        RaygunClient.Send(error);

        Map<String, String> params = new HashMap<String, String>();
        params.put("Error", ConnectionStateManager.retrieveError(this, error).getErrorMessage());
        FlurryAgent.logEvent(TAG + " handlePollFailure()", params);

        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL ERROR 0" + ConnectionStateManager.retrieveError(this, error).getErrorMessage());

        // The VolleyError itself is attached as a Serializable extra, so receivers can examine the
        // cause and not just a message.
        Intent errorIntent = new Intent("com.solretia.ERROR_BROADCAST")
                .putExtra("com.solretia.ERROR_BROADCAST_VOLLEY", error);
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }

    /**
     * sendResponse
     *
     * @param href     the order href
     * @param bodyText the JSON body reporting the print result
     */
    private void sendResponse(final String href, final String bodyText) {
        // The timed Flurry event opened here is closed by whichever of the two listeners Volley
        // calls for this PUT.
        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("BODY_TEXT", bodyText);
        eventParams.put("ORDER_HREF", href);
        FlurryAgent.logEvent(TAG + " sendResponse()", eventParams, true);

        // The href is the order's own link, so each order gets its own response URL.
        String url = href + SolreTiaConstants.SOLRETIA_SERVER_ORDER_RESPONSE;
        url = SolreTiaHelperUtils.resolveServerUrl(url);

        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER RESPONSE URL " + url + " BODY TEXT " + bodyText);

        String creds = SolreTiaHelperUtils.getInstance(this).getCredentials();

        // request type is PUT because we are sending object to server
        AuthenticationStringRequest authObjReq = new AuthenticationStringRequest(Request.Method.PUT,
                url,
                bodyText,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Map<String, String> params = new HashMap<String, String>();
                        params.put("RESPONSE", response);
                        params.put("RESPONSE_SUCCESS", "true");
                        FlurryAgent.endTimedEvent(TAG + " sendResponse()", params);

                        SolreTiaLog.getInstance().writeToConsole(TAG, "onResponse " + response.toString());
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Map<String, String> params = new HashMap<String, String>();
                params.put("RESPONSE_SUCCESS", "false");
                params.put("RESPONSE", error.getMessage());
                FlurryAgent.endTimedEvent(TAG + " sendResponse()", params);

                // A failed response is only logged and reported; beyond the retry policy it is not
                // resent, and nothing is broadcast to the app.
                handleResponseFailure(error);
            }
        }, "Basic " + Base64.encodeToString(creds.getBytes(), Base64.NO_WRAP), this);

        authObjReq.setBodyText(bodyText);

        authObjReq.setRetryPolicy(new DefaultRetryPolicy(RETRY_INTERVAL, RETRY_COUNT, 1.0f));
        ServerConnection.getInstance().addToRequestQueue(authObjReq, "auth_req");

        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER SENDING RESPONSE URL " + url);
    }

    private void handleResponseSuccess(JSONObject response) {

        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL SUCCESS response " + response.toString());
    }

    private void handleResponseFailure(VolleyError error) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL ERROR response 1 " + ConnectionStateManager.retrieveError(this, error).getErrorMessage() +
                " " + error.toString());

        Map<String, String> params = new HashMap<String, String>();
        params.put("error", ConnectionStateManager.retrieveError(this, error).getErrorMessage() + " " + error.toString());
        FlurryAgent.logEvent(TAG + " handleResponseFailure()", params, true);

        RaygunClient.Send(error);
        error.printStackTrace();
    }

    /**
     * Polls the next store in the polling list, round robin.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // Each start command polls exactly one store, so a full pass over N stores takes N starts.
        SolreTiaLog.getInstance().writeToConsole(TAG, "onHandleIntent " + SolreTiaConstants.POLLING_LOCATION_LIST.size());

        storePollCounter = storePollCounter + 1;

        // With an empty list nothing is polled or broadcast, but the counter has still advanced.
        if (SolreTiaConstants.POLLING_LOCATION_LIST.size() > 0) {
            // Example: with 3 stores, a counter of 4 selects index 4 % 3 = 1.
            int i = (storePollCounter) % SolreTiaConstants.POLLING_LOCATION_LIST.size();

            SolreTiaLocation refLocation = SolreTiaConstants.POLLING_LOCATION_LIST.get(i);

            // announce which store is being polled
            Intent pollIntent = new Intent("com.solretia.POLLING_SERVER_BROADCAST")
                    .putExtra("com.solretia.POLLING_SERVER_KEY", refLocation.getName());
            LocalBroadcastManager.getInstance(this).sendBroadcast(pollIntent);

            SolreTiaLog.getInstance().writeToConsole(TAG, "Polling store " + refLocation.getName());

            pollServer(refLocation.getHref());
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * parsePollTime
     *
     * @param newPollTime the poll time sent by the server
     */
    private void parsePollTime(int newPollTime) {

        // Runs for every poll response that parseNetworkResponse handles, on Volley's network
        // thread.
        SolreTiaLog.getInstance().writeToConsole(TAG, "PARSING POLL TIME " + newPollTime + " " + pollInterval);

        // Recomputes only when the server value differs from the stored one or the store list has
        // changed size since the last calculation.
        if (newPollTime != pollInterval ||
                SolreTiaConstants.POLLING_LOCATION_LIST.size() != pollLocationSize) {

            pollLocationSize = SolreTiaConstants.POLLING_LOCATION_LIST.size();
            if (pollLocationSize > 0) {
                // The server time is spread over all stores in milliseconds. For example, 30 across
                // 3 stores gives 10000. A time of 2 across 3 stores gives 666.
                pollInterval = newPollTime * 1000 / pollLocationSize;
            } else {
                // With no stores the division is skipped, which avoids dividing by zero; the whole
                // server time is used, converted to milliseconds.
                pollInterval = newPollTime * 1000;
            }

            SolreTiaLog.getInstance().writeToConsole(TAG, "PARSING POLL TIME " + newPollTime + " " + pollInterval);

            // broadcast the per-store poll interval in milliseconds
            Intent pollIntent = new Intent("com.solretia.POLL_TIME")
                    .putExtra("com.solretia.SUCCESS_BROADCAST_POLL_TIME_CHANGED", pollInterval);
            LocalBroadcastManager.getInstance(this).sendBroadcast(pollIntent);

            // Setting the field back to the raw server value makes the check at the top compare
            // server value with server value; for example, two responses of 30 with 3 stores
            // broadcast 10000 only once.
            pollInterval = newPollTime;

            Map<String, String> params = new HashMap<String, String>();
            params.put("NEW_POLL_TIME", "" + newPollTime);
            FlurryAgent.logEvent(TAG + " parsePollTime()", params);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        FlurryAgent.logEvent(TAG + " onDestroy()");

        // Stopping the service is sent on the error action with an empty VolleyError, so error
        // receivers also learn that polling has stopped.
        Intent errorIntent = new Intent("com.solretia.ERROR_BROADCAST")
                .putExtra("com.solretia.ERROR_BROADCAST_VOLLEY", new VolleyError());
        LocalBroadcastManager.getInstance(this).sendBroadcast(errorIntent);
    }

    @Override
    public void onPrintingSuccess(AsyncPrinterThread.AsyncPrinterThreadResult asyncPrinterThreadResult) {
        // AsyncPrinterThread calls this once a print succeeds; the href names the order whose
        // response URL sendResponse builds.
        SolreTiaLog.getInstance().writeToConsole(TAG, "onPrintingSuccess " + asyncPrinterThreadResult.getResult());
        SolreTiaLog.getInstance().writeToConsole(TAG, "onPrintingSuccess href " + asyncPrinterThreadResult.getHref());

        // The body is {"success":true,"message":<result>}, with the result quoted as a JSON string.
        sendResponse(asyncPrinterThreadResult.getHref(), "{" +
                "\"success\":true," +
                "\"message\":" + JSONObject.quote(asyncPrinterThreadResult.getResult()) +
                "}");
    }

    @Override
    public void onPrintingError(AsyncPrinterThread.AsyncPrinterThreadResult asyncPrinterThreadResult) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onPrintingError " + asyncPrinterThreadResult.getResult());
        SolreTiaLog.getInstance().writeToConsole(TAG, "onPrintingError href " + asyncPrinterThreadResult.getHref());

        // Same body shape with success false; quote wraps and escapes the text, so a result of
        // Paper out becomes "message":"Paper out".
        sendResponse(asyncPrinterThreadResult.getHref(), "{" +
                "\"success\":false," +
                "\"message\":" + JSONObject.quote(asyncPrinterThreadResult.getResult()) +
                "}");
    }
}
