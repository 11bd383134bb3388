/*
 * Checks that the connection manager starts SocketService with the saved API key and the selected
 * stores as intent extras, then stops that same service, reading both intents back from
 * Robolectric's shadow of the application. The store list is static and shared, so the After hook
 * empties it once each test is done.
 */
package com.solretia.mobi2goprinter.solretia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.solretia.mobi2goprinter.web.SocketService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** open() starts the order connection for the selected stores; close() stops it. */
@RunWith(RobolectricTestRunner.class)
public class SolreTiaApiConnectionManagerTest {

    @After
    public void clearStores() {
        // POLLING_LOCATION_LIST is a static list, so stores added here could otherwise stay in it
        // for later tests that run in the same class loader.
        SolreTiaConstants.POLLING_LOCATION_LIST.clear();
    }

    @Test
    public void openStartsSocketServiceWithKeyAndStoresAndCloseStopsIt() {
        Application app = RuntimeEnvironment.getApplication();
        SolreTiaHelperUtils.setApiKey("k_demo_4f2a9c");
        // The two stores share the first number, 1728, and differ in the second. The expected
        // locations extra below is those second numbers joined by a comma in insertion order,
        // "4064,4065".
        SolreTiaConstants.POLLING_LOCATION_LIST.add(new SolreTiaLocation(1728, 4064, "Central", "Central", null));
        SolreTiaConstants.POLLING_LOCATION_LIST.add(new SolreTiaLocation(1728, 4065, "Harbour", "Harbour", null));
        SolreTiaApiConnectionManager manager = new SolreTiaApiConnectionManager(app);

        manager.open();
        // getNextStartedService hands back the oldest start intent not yet read, which here is the
        // one open() sent.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(SocketService.class.getName(), started.getComponent().getClassName());
        assertEquals("k_demo_4f2a9c", started.getStringExtra(SolreTiaConstants.INTENT_KEY_API_KEY));
        assertEquals("4064,4065", started.getStringExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS));

        manager.close();
        assertEquals(SocketService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}
