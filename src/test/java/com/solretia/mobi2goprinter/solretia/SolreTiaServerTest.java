/*
 * Runs real logins through the SolreTiaServer singleton, with the test class itself as the
 * LoginEvents listener that stores whatever callback arrives. login registers the listener, starts
 * the authenticated login, then polls until a result is stored or 20 seconds pass. The After hook
 * takes the listener off again, because the singleton outlives each test instance.
 */
package com.solretia.mobi2goprinter.solretia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.android.volley.VolleyError;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Login against the stand-in platform: the account's key lists its stores, a wrong key is unauthorised. */
@RunWith(RobolectricTestRunner.class)
public class SolreTiaServerTest implements SolreTiaServer.LoginEvents {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * getInstance returns one shared server, so a listener added by one test stays on it until
     * removed.
     */
    private final SolreTiaServer server = SolreTiaServer.getInstance(app);
    private Object result;

    @After
    public void removeListener() {
        server.getLoginListeners().remove(this);
    }

    private Object login(String credentials) throws InterruptedException {
        server.getLoginListeners().add(this);
        server.doAuthenticatedLogin(credentials);
        // Sleeping lets the request progress off the test thread, and idling the paused main
        // looper then delivers any posted callback. If nothing arrives in time, null is returned
        // and the caller's checks fail.
        for (long end = System.currentTimeMillis() + 20000; result == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return result;
    }

    @Test
    public void theAccountsKeyListsItsTwoStores() throws Exception {
        JSONArray stores = (JSONArray) login("k_demo_4f2a9c:");
        assertEquals(2, stores.length());
        assertEquals(4064, stores.getJSONObject(0).getInt("id"));
        assertEquals(4065, stores.getJSONObject(1).getInt("id"));
    }

    @Test
    public void aWrongKeyIsAnAuthErrorThatLogsOut() throws Exception {
        Object error = login("k_wrong:");
        assertTrue(String.valueOf(error), error instanceof VolleyError);
        // retrieveError turns the Volley error into the app's error code; -2 is the code asserted
        // for a rejected key.
        assertEquals(-2, ConnectionStateManager.retrieveError(app, (VolleyError) error).getErrorCode());
    }

    @Override
    public void onLoginSuccess(JSONArray jsonArray) {
        result = jsonArray;
    }

    @Override
    public void onLoginError(VolleyError volleyError) {
        result = volleyError;
    }

    /**
     * Key retrieval belongs to LoginEvents but plays no part in these login tests, so both of its
     * callbacks do nothing.
     */
    @Override
    public void onApiKeyRetrievalSuccess(String response) {
    }

    @Override
    public void onApiKeyRetrievalError(VolleyError volleyError) {
    }
}
