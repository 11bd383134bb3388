/*
 * Launches MainActivity with a locations extra of two store ids, as a login to such an account
 * does, and checks the store selection it shows. showStoreSelection builds the Host for a printer
 * or a tablet, sets the key, launches and waits until both stores and Next are shown. The tests
 * then tick stores and check where Next leads and how many entries the static polling list holds.
 * One test instead holds the request queue, destroys the activity before the list request is
 * answered and checks that no dialog appears. The host is closed after every test.
 */
package com.solretia.mobi2goprinter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.android.volley.RequestQueue;
import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.MainScreen;
import com.solretia.mobi2goprinter.activity.MainActivity;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** Store selection after a login to an account with two stores: tick stores, then Next. */
@RunWith(RobolectricTestRunner.class)
public class StoreSelectFragmentTest {

    /**
     * Created in each test rather than at construction, because the printer flag differs from test
     * to test; close() relies on it being set.
     */
    private Host host;

    /** MainActivity as a login with two stores opens it, once the account's list has shown. */
    private void showStoreSelection(boolean printer) throws Exception {
        host = new Host(printer);
        SolreTiaHelperUtils.setApiKey("k_demo_4f2a9c");
        host.launch(new Intent(host.app, MainActivity.class)
                .putExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS, "[{\"id\":4064},{\"id\":4065}]"));
        // The texts must appear in this order: heading, both stores, then Next.
        assertTrue(screen(), host.until(() -> screen().contains("[Select your store] [Demo Pizza Central] [Demo Pizza Harbour] [Next]"), 20000));
    }

    private String screen() {
        return Host.texts(host.current().getWindow().getDecorView());
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void onAPrinterTheTickedStoresOpenTheDashboard() throws Exception {
        showStoreSelection(true);
        assertTrue(host.tap("Demo Pizza Central"));
        assertTrue(host.tap("Demo Pizza Harbour"));
        assertTrue(host.tap("Next"));
        assertTrue(screen(), host.until(() -> screen().contains("[Sales today]"), 20000));
        // Two ticked stores leave two entries in the static polling list.
        assertEquals(2, SolreTiaConstants.POLLING_LOCATION_LIST.size());
    }

    @Test
    public void onATabletTheTickedStoreOpensTheOrderList() throws Exception {
        showStoreSelection(false);
        assertTrue(host.tap("Demo Pizza Harbour"));
        assertTrue(host.tap("Next"));
        assertTrue(screen(), host.until(() -> screen().contains("[DEMO PIZZA HARBOUR] [Active orders"), 20000));
        // On the tablet, one ticked store leaves one polling entry.
        assertEquals(1, SolreTiaConstants.POLLING_LOCATION_LIST.size());
    }

    /** The list's request, refused, ends after the user has left the screen: nothing is left to show. */
    @Test
    public void aListRefusedAfterTheScreenHasGoneShowsNothing() throws Exception {
        host = new Host(true);
        SolreTiaHelperUtils.setApiKey("k_refused");
        // A slow network: the list's request is still out when the user leaves.
        RequestQueue network = ReflectionHelpers.callInstanceMethod(host.app, "getRequestQueue");
        // The queue is stopped before the launch, so the list request stays unsent while the
        // activity is torn down.
        network.stop();
        host.launch(new Intent(host.app, MainActivity.class)
                .putExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS, "[{\"id\":4064},{\"id\":4065}]"));
        // The controller is removed from the host and run through pause, stop and destroy, so no
        // activity exists when the refusal arrives.
        host.activities.remove(0).pause().stop().destroy();
        network.start();
        // Runs the looper for 3 s so the refusal is delivered.
        host.until(() -> false, 3000);
        assertEquals("", MainScreen.dialog());
    }

    @Test
    public void nextWithNoStoreTickedShowsTheSnackbar() throws Exception {
        showStoreSelection(true);
        assertTrue(host.tap("Next"));
        assertTrue(host.until(() -> screen().contains("[You must select at least one store]"), 5000));
        // The selection screen stays up behind the snackbar.
        assertTrue(screen().contains("[Select your store]"));
    }
}
