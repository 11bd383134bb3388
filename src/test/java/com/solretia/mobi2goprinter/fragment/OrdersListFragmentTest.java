/*
 * Drives the tablet order list through a shared MainScreen and its Host, which tap views by their
 * text, step the main looper and poll a condition until a timeout. Orders are posted to the test
 * server's admin endpoint from the pickup.json fixture. The fixture's order id and first name are
 * swapped so each order is distinct and can be picked out on screen. The first test lets only the
 * periodic sync fetch its order, then moves it from active to completed. The second posts an order
 * over a connected socket, recreates the activity and prepares the order there. Tab counts are
 * read back by parsing the tab labels out of the rendered text.
 */
package com.solretia.mobi2goprinter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.MainScreen;
import com.solretia.mobi2goprinter.activity.MainActivity;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaPollManager;
import com.solretia.mobi2goprinter.web.SocketService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** The tablet's order list, filled by the orders-sync alarm. */
@RunWith(RobolectricTestRunner.class)
public class OrdersListFragmentTest {

    private final MainScreen screen = new MainScreen(false);
    /**
     * host is the same object the screen drives, so taps and steps made through either act on one
     * app.
     */
    private final Host host = screen.host;

    @Test
    public void syncAddsTheStoresOrderWhichOpensWithItsDetailsAndMovesToCompletedWhenPrepared() throws Exception {
        // Store selection for the account's two stores; one of them is ticked.
        Activity list = screen.open(4064, 4065);
        // until retries the tap because the store rows arrive asynchronously and tap returns false
        // while a row is not shown; Next is tapped only once the store is ticked.
        assertTrue(host.until(() -> host.tap("Demo Pizza Central"), 20000) && host.tap("Next"));
        // The host leaves the socket.io service down, so only the sync can bring the order in.
        Intent socket = shadowOf(host.app).getNextStartedService();
        // The first queued service start is checked to be the socket service, and the intent is
        // kept so the test can start it itself at the end.
        assertEquals(SocketService.class.getName(), socket.getComponent().getClassName());
        // Replacing the id and first name gives an order no other test posts, and it shows as the
        // row "Sync Baker" checked below.
        String order = new String(Files.readAllBytes(Paths.get("src/test/resources/orders/pickup.json")), "UTF-8")
                .replace("27100415", "27100911").replace("\"first_name\":\"Tom\"", "\"first_name\":\"Sync\"");
        // The sequence_id from the admin reply is kept so the last step can find this order among
        // the acknowledgements.
        String given = new JSONObject(Host.admin("POST", "/admin/orders?location=4064", order.getBytes("UTF-8"))).getString("sequence_id");
        host.step(1000);
        // After one second both tabs still count zero, so nothing has delivered the order before
        // the sync runs.
        assertTrue(texts(list), texts(list).contains("[DEMO PIZZA] [Active orders (0)] [Completed orders (0)]"));

        // Advancing the clock by the sync interval fires the sync. The row then shows its name,
        // due time, type, payment state and total.
        host.step(SolreTiaPollManager.ORDERS_SYNC_INTERVAL_MILLIS);
        assertTrue(host.until(() -> texts(list).contains("[Sync Baker] [Pickup Due ASAP] [Pickup] [TO PAY] [$17.50]"), 20000));
        // Each new order's dialog is acknowledged; the counts follow.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            // Only dialogs still showing are acknowledged, since the shown-dialogs list also holds
            // ones already closed.
            if (dialog.isShowing()) Host.find(dialog.getWindow().getDecorView(), "OK").performClick();
        }
        // A tap on the row as the closed dialogs update the list, before it is laid out again, opens nothing.
        Dialog before = ShadowDialog.getLatestDialog();
        // Posted to the main looper, the tap runs during the step below, in the same turn as the
        // list updates queued by the dismissals. It still has to find the row, hence the assert.
        new Handler(Looper.getMainLooper()).post(() -> assertTrue(host.tap("Sync Baker")));
        host.step(100);
        // An unchanged latest dialog means the early tap opened no details.
        assertEquals(before, ShadowDialog.getLatestDialog());
        // Only a lower bound is asserted. The later check compares against this value as read, so
        // it holds whatever else is active.
        int active = count(list, "Active");
        assertTrue(active >= 1);

        assertTrue(host.tap("Sync Baker"));
        Dialog details = ShadowDialog.getLatestDialog();
        String shown = Host.texts(details.getWindow().getDecorView());
        // The details dialog must show the item line with its price, the tax line and the payment
        // line. The rendered text is the failure message.
        assertTrue(shown, shown.contains("[Pepperoni  (Regular)\n 17.50]") && shown.contains("GST\n 2.28") && shown.contains("[TO PAY] [$17.50]"));
        Host.find(details.getWindow().getDecorView(), "Prepared").performClick();
        host.step(100);
        assertEquals(active - 1, count(list, "Active"));
        assertEquals(1, count(list, "Completed"));

        // A completed order opens without "Prepared".
        assertTrue(host.tap("Completed orders (1)"));
        host.step(100);
        assertTrue(host.tap("Sync Baker"));
        assertFalse(Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains("[Prepared]"));

        // The order kept for the store goes out to this device now, not to a later test's.
        host.app.startService(socket);
        host.until(() -> acks().contains(given), 10000);
    }

    /** An order that came before a turn of the screen is marked prepared on the turned screen's list. */
    @Test
    public void anOrderComingBeforeATurnIsPreparedOnTheTurnedScreen() throws Exception {
        screen.open();
        // Waiting for the static connected flag means the order below comes in over the socket,
        // not through the sync.
        assertTrue(host.until(() -> SolreTiaConstants.IS_SOCKET_CONNECTED, 20000));
        String order = new String(Files.readAllBytes(Paths.get("src/test/resources/orders/pickup.json")), "UTF-8")
                .replace("27100415", "27100921").replace("\"first_name\":\"Tom\"", "\"first_name\":\"Turn\"");
        Host.admin("POST", "/admin/orders?location=4064", order.getBytes("UTF-8"));
        // A non-empty dialog text means the new-order dialog is up, so the order arrived before
        // the turn.
        assertTrue(host.until(() -> !MainScreen.dialog().isEmpty(), 20000));
        // recreate() replaces the activity as a configuration change would. Storing the new
        // instance in screen.main makes the later reads use the turned screen.
        screen.main = (MainActivity) host.activities.get(0).recreate().get();
        host.step(500);
        // The completed count is read before preparing, so the check below is relative, e.g. 2
        // before gives 3 after.
        int completed = count(screen.main, "Completed");
        assertTrue(screen.screen(), host.tap("Turn Baker"));
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "Prepared").performClick();
        host.step(100);
        assertEquals(completed + 1, count(screen.main, "Completed"));
    }

    /**
     * Checked exceptions are rethrown unchecked, so the call can sit inside the condition passed
     * to until.
     */
    private static String acks() {
        try {
            return Host.admin("GET", "/admin/acks", null);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String texts(Activity activity) {
        return Host.texts(activity.getWindow().getDecorView());
    }

    private static int count(Activity activity, String tab) {
        // The tab name is spliced into the pattern. With tab "Completed" and text containing
        // "[Completed orders (1)]", group 1 is "1". Only the first match is used, and the test
        // fails if the label is absent.
        Matcher m = Pattern.compile("\\[" + tab + " orders \\((\\d+)\\)\\]").matcher(texts(activity));
        assertTrue(m.find());
        return Integer.parseInt(m.group(1));
    }
}
