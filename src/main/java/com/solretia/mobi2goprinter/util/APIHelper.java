/*
 * Sends authenticated Volley requests for the current store location: reading and changing its
 * open status, and fetching its confirmed orders. Each public request method builds a URL from the
 * location's head office id and location id, attaches a Basic authorization header made from the
 * caller's credentials, and queues the request for a single attempt. Results are not returned;
 * they are broadcast to every ResponseEvents listener in the shared list, which callers fill
 * through getResponseListeners on the one instance kept by getInstance.
 */
package com.solretia.mobi2goprinter.util;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solretia.mobi2goprinter.activity.MainActivity;
import com.solretia.mobi2goprinter.activity.WelcomeActivity;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayListener;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayRequest;
import com.solretia.mobi2goprinter.web.AuthenticationStringRequest;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

public class APIHelper {

    private static boolean isInstantiated = false;
    private static APIHelper instance;

    private final String TAG = APIHelper.class.getSimpleName();
    /**
     * Context from the first getInstance call, handed to every request constructor.
     */
    private Context context;

    private APIHelper(Context context) {
        this.context = context;
    }

    /**
     * The first call creates the instance and keeps its Context; later calls return that same
     * instance and ignore their own Context argument.
     */
    public static APIHelper getInstance(Context context) {
        if (!isInstantiated) {
            instance = new APIHelper(context);
            isInstantiated = true;
        }
        return instance;
    }


    /**
     * Copy-on-write list, so callbacks iterate a snapshot while listeners may be added or removed
     * elsewhere without a ConcurrentModificationException.
     */
    private CopyOnWriteArrayList<ResponseEvents> responseListeners = new CopyOnWriteArrayList<ResponseEvents>();

    /**
     * Asks the server for the location's status and offline_message fields; the raw result reaches
     * listeners through onGetStoreStatusSuccess or onGetStoreStatusError.
     */
    public void getStoreStatus(String credentials) {
        SolreTiaLocation location = Helper.getLocation();

        // Without a current location no request is sent and no listener hears anything.
        if (location == null) return;

        String url = SolreTiaConstants.SOLRETIA_SERVER_CLIENT_HEADOFFICE_DATA + location.getHeadOfficeId() + "/locations/" + location.getId();
        url = SolreTiaHelperUtils.resolveServerUrl(url);

        Uri uriBuilder = Uri.parse(url)
                .buildUpon()
                .appendQueryParameter("fields", "status,offline_message")
                .build();
        url = uriBuilder.toString();

        SolreTiaLog.getInstance().writeToConsole(TAG, "getStoreStatus URL :: " + url);

        // The Authorization value is "Basic " plus the credentials Base64-encoded with NO_WRAP,
        // since Base64 without that flag inserts line breaks that would corrupt the header.
        AuthenticationStringRequest jsonObjReq = new AuthenticationStringRequest(Request.Method.GET, url, "",
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    // Volley delivers this on the main thread; the response string goes to each
                    // listener unparsed.
                    for (ResponseEvents r : responseListeners) {
                        r.onGetStoreStatusSuccess(response);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    for (ResponseEvents r : responseListeners) {
                        r.onGetStoreStatusError(error);
                    }
                }
            },
            "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP),
            context
        );
        // 2500 ms timeout, zero retries, backoff multiplier 1.0: a slow or failed call reports its
        // error once and is not resent.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "auth_req");
    }

    /**
     * Sends the new status with PUT; message is only used when status is INACTIVE.
     */
    public void setStoreStatus(String credentials, String status, String message) {
        SolreTiaLocation location = Helper.getLocation();

        // A missing location or an empty status drops the call with no request and no listener
        // callback.
        if (location == null || Helper.isEmpty(status)) return;

        String url = SolreTiaConstants.SOLRETIA_SERVER_CLIENT_HEADOFFICE_DATA + location.getHeadOfficeId() + "/locations/" + location.getId();
        url = SolreTiaHelperUtils.resolveServerUrl(url);
        SolreTiaLog.getInstance().writeToConsole(TAG, "setStoreStatus URL :: " + url);

        String text;
        // Matched case-insensitively and sent lower-cased: status "Inactive" with message m gives
        // {"status":"inactive","offline_message":<sanitized m>}, while "Active" gives
        // {"status":"active"} and the message is dropped.
        if ("INACTIVE".equalsIgnoreCase(status)) {
            String sanitizedMessage = Helper.sanitizeString(message);
            DataHelper dataHelper = new DataHelper();
            // The sanitized message is saved locally before the request is queued, so it is kept
            // even if the PUT later fails.
            dataHelper.getInstance().setString("STORE_STATUS_OFFLINE_MESSAGE_KEY", sanitizedMessage);
            text = "{\"status\":\"" + status.toLowerCase() + "\",\"offline_message\":\"" + sanitizedMessage + "\"}";
        } else {
            text = "{\"status\":\"" + status.toLowerCase() + "\"}";
        }

        AuthenticationStringRequest jsonObjReq = new AuthenticationStringRequest(Request.Method.PUT, url, text,
            new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    for (ResponseEvents r : responseListeners) {
                        r.onSetStoreStatusSuccess(response);
                    }
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    for (ResponseEvents r : responseListeners) {
                        r.onSetStoreStatusError(error);
                    }
                }
            },
            "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP),
            context
        );
        jsonObjReq.setBodyText(text);
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "auth_req");
    }

    /**
     * Fetches the location's orders and hands the resulting JSONArray to each listener before
     * logging its length.
     */
    public void getOrderList(String credentials) {
        SolreTiaLocation location = Helper.getLocation();

        // With no location, the welcome screen is opened unless MainActivity is currently active;
        // either way no request or callback follows.
        if (location == null) {
            if (!MainActivity.active) {
                Context c = ServerConnection.getAppContext();
                Intent intent = new Intent(c, WelcomeActivity.class);
                // NEW_TASK is needed because the activity is started from the application context
                // rather than from an activity.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                c.startActivity(intent);
            }
            return;
        }

        String baseUrl = SolreTiaConstants.SOLRETIA_SERVER_CLIENT_HEADOFFICE_DATA + location.getHeadOfficeId() + "/locations/" + location.getId() + "/orders/";
        baseUrl = SolreTiaHelperUtils.resolveServerUrl(baseUrl);

        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd");
        String todayDate = dateFormatter.format(Calendar.getInstance().getTime());

        // Only confirmed, non-test orders are asked for, earliest expected_at first, with
        // expected_at ranging from today to a far-future date so there is in effect no upper
        // bound.
        Uri uriBuilder = Uri.parse(baseUrl)
                .buildUpon()
                .appendQueryParameter("progress_phase", "confirmed")
                .appendQueryParameter("order_by", "expected_at")
                .appendQueryParameter("sort_by", "asc")
                .appendQueryParameter("expected_at", "today,3000-01-01")
                .appendQueryParameter("is_test", "false")
                .build();

        String url = uriBuilder.toString();
        SolreTiaLog.getInstance().writeToConsole(TAG, "getOrderList URL :: " + url);

        AuthenticationJSONArrayRequest jsonObjReq = new AuthenticationJSONArrayRequest(Request.Method.GET, url, null,
            new AuthenticationJSONArrayListener() {
                @Override
                public void onJSONArrayResponse(JSONArray response) {
                    for (ResponseEvents r : responseListeners) {
                        r.onGetOrderListSuccess(response);
                    }

                    SolreTiaLog.getInstance().writeToConsole(TAG, "getOrderList response length :: " + response.length());
                }
            },
            new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    for (ResponseEvents r : responseListeners) {
                        r.onGetOrderListError(error);
                    }

                    SolreTiaLog.getInstance().writeToConsole(TAG, "getOrderList error");
                }
            },
            "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP),
            true,
            context
        );
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(2500, 0, 1.0f));
        ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "auth_req");
    }

    /**
     * One success/error pair per request method; for each completed request Volley calls one
     * member of the pair, which is then called on every listener.
     */
    public interface ResponseEvents {

        void onGetStoreStatusSuccess(String response);

        void onGetStoreStatusError(VolleyError error);

        void onSetStoreStatusSuccess(String response);

        void onSetStoreStatusError(VolleyError error);

        void onGetOrderListSuccess(JSONArray response);

        void onGetOrderListError(VolleyError error);
    }

    /**
     * Returns the live list, not a copy: callers register by adding to it, and nothing checks for
     * duplicates, so a listener added twice hears each event twice.
     */
    public List<ResponseEvents> getResponseListeners() {
        return responseListeners;
    }
}
