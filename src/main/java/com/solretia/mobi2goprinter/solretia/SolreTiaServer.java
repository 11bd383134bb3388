/*
 * Sends two Basic-auth GET requests through ServerConnection's Volley queue and passes each reply
 * or error to every registered LoginEvents listener. doAuthenticatedApiKeyRequest reports through
 * the onApiKeyRetrieval callbacks and doAuthenticatedLogin through the onLogin callbacks. The
 * class does not chain the two requests itself; each call stands alone. One instance serves the
 * whole process and keeps the application context from the first getInstance call.
 */
package com.solretia.mobi2goprinter.solretia;

import android.content.Context;
import android.util.Base64;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayListener;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayRequest;
import com.solretia.mobi2goprinter.web.AuthenticationStringRequest;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;

/**
 * Logs in to the server: gets the API key for the user's credentials, then the account's stores.
 * The results go to every listener in getLoginListeners.
 */
public class SolreTiaServer {

    private static final String TAG = SolreTiaServer.class.getSimpleName();
    private static boolean isInstantiated = false;
    private static SolreTiaServer instance;

    /**
     * Kept as the application context, so the singleton holds no activity.
     */
    private Context context;
    /**
     * Listeners add and remove themselves in their lifecycle, also while a result is delivered.
     */
    private List<LoginEvents> loginListeners = new CopyOnWriteArrayList<LoginEvents>();

    private SolreTiaServer(Context context) {
        // The first getInstance call must pass a non-null context or this throws. Later calls
        // never reach here, and the context they pass is ignored.
        this.context = context.getApplicationContext();
    }

    public static synchronized SolreTiaServer getInstance(Context context) {
        if (!isInstantiated) {
            instance = new SolreTiaServer(context);
            isInstantiated = true;
        }
        return instance;
    }

    /**
     * Returns the live list, not a copy, so callers register and unregister directly on it.
     */
    public List<LoginEvents> getLoginListeners() {
        return loginListeners;
    }

    /**
     * The reply is passed on as text, {"key": "..."}.
     *
     * @param credentials "user:password", or "apikey:" for a key already known
     */
    public void doAuthenticatedApiKeyRequest(String credentials) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "doAuthenticatedApiKeyRequest");
        String url = SolreTiaHelperUtils.resolveServerUrl(SolreTiaConstants.SOLRETIA_SERVER_API_KEY_URL);
        AuthenticationStringRequest request = new AuthenticationStringRequest(Request.Method.GET, url, "",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The CopyOnWriteArrayList iterator walks a snapshot. A listener that
                        // removes itself inside this callback neither throws nor makes the loop
                        // skip the others.
                        for (LoginEvents listener : loginListeners) {
                            listener.onApiKeyRetrievalSuccess(response);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SolreTiaLog.getInstance().writeToConsole(TAG, "doAuthenticatedApiKeyRequest error " + error);
                for (LoginEvents listener : loginListeners) {
                    listener.onApiKeyRetrievalError(error);
                }
            }
        }, getBasicAuthorization(credentials), context);
        // Both requests carry the tag "auth_req", so cancelling that tag on the queue would drop
        // either one.
        ServerConnection.getInstance().addToRequestQueue(request, "auth_req");
    }

    /**
     * Lists the account's stores, the same request as StoreSelectFragment.populateListAsync.
     *
     * @param credentials "apikey:"
     */
    public void doAuthenticatedLogin(String credentials) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "doAuthenticatedLogin");
        String url = SolreTiaHelperUtils.resolveServerUrl(SolreTiaConstants.SOLRETIA_SERVER_LOCATIONS_URL);
        AuthenticationJSONArrayRequest request = new AuthenticationJSONArrayRequest(Request.Method.GET, url, null,
                new AuthenticationJSONArrayListener() {
                    @Override
                    public void onJSONArrayResponse(JSONArray jsonArray) {
                        // Every listener receives every result, including replies to requests it
                        // did not start.
                        for (LoginEvents listener : loginListeners) {
                            listener.onLoginSuccess(jsonArray);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                SolreTiaLog.getInstance().writeToConsole(TAG, "doAuthenticatedLogin error " + error);
                for (LoginEvents listener : loginListeners) {
                    listener.onLoginError(error);
                }
            }
        }, getBasicAuthorization(credentials), context);
        // Timeout 8000 ms, up to 4 retries, backoff multiplier 1.0. Volley adds timeout ×
        // multiplier after each failure, so the attempts wait 8, 16, 32, 64 and 128 seconds. The
        // API key request sets no policy here.
        request.setRetryPolicy(new DefaultRetryPolicy(8000, 4, 1.0f));
        ServerConnection.getInstance().addToRequestQueue(request, "auth_req");
    }

    private String getBasicAuthorization(String credentials) {
        // getBytes uses the platform charset, UTF-8 on Android, and NO_WRAP keeps the header on
        // one line. For example, "apikey:" becomes "Basic YXBpa2V5Og==". A null credentials
        // argument throws here.
        return "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP);
    }

    public interface LoginEvents {
        void onLoginSuccess(JSONArray jsonArray);

        void onLoginError(VolleyError volleyError);

        void onApiKeyRetrievalSuccess(String response);

        void onApiKeyRetrievalError(VolleyError volleyError);
    }
}
