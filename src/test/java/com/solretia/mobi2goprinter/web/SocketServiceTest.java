/*
 * Runs MainActivity against a socket.io and REST server that the tests drive through Host.admin,
 * with one store, 4064, passed in the launch intent. Every test calls start first, which saves the
 * key and launches the activity. Unless another key is given, start also waits for the socket
 * flag. After each test, stop destroys the activities. Orders and commands go in through the admin
 * POST paths, which answer with a sequence id. The helpers then poll the GET acks list until the
 * device's matching acknowledgement appears or time runs out. Printed bytes are read from a ttyS1
 * file at an offset taken before each order, and sounds are counted on the shadow of the app's
 * sound pool.
 */
package com.solretia.mobi2goprinter.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.SoundPool;

import com.solretia.citaq_v8.SoundManager;
import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.activity.MainActivity;
import com.solretia.mobi2goprinter.service.OrderPollerService;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;

import io.socket.client.Socket;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.io.RandomAccessFile;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Orders and commands over socket.io, from the stand-in server through MainActivity with one store
 * chosen (store 4064), as WelcomeActivity starts it: printing, acknowledgements, the new-order
 * alert, and the connection status header. Also the store's HTTP order polls, short and long.
 */
@RunWith(RobolectricTestRunner.class)
public class SocketServiceTest {

    /**
     * The account key the server accepts. start waits for the socket connection only when it is
     * given this key.
     */
    private static final String KEY = "k_demo_4f2a9c";
    /**
     * Key of the socket service in host.services, which maps class names to the running services.
     */
    private static final String SOCKET_SERVICE = SocketService.class.getName();
    /**
     * Output file for printed bytes: ttyS1 in the serialport.dir folder, or the temp folder when
     * that property is unset.
     */
    private final File printer = new File(System.getProperty("serialport.dir", System.getProperty("java.io.tmpdir")), "ttyS1");
    private Host host;

    /** MainActivity on the dashboard (printer) or the order list (tablet), once it is online. */
    private void start(boolean printerDevice, String apiKey) throws Exception {
        host = new Host(printerDevice);
        // Credentials are kept as key plus colon with an empty password, while setApiKey sets the
        // key separately. A later test replaces only the credentials.
        SolreTiaHelperUtils.getInstance(host.app).saveCredentials(KEY + ":");
        SolreTiaHelperUtils.getInstance(host.app).setIsLoggedIn();
        SolreTiaHelperUtils.setApiKey(apiKey);
        JSONObject store = new JSONObject().put("id", 4064).put("headoffice_id", 1728).put("name", "Demo Pizza Central")
                .put("href", SolreTiaConstants.SOLRETIA_LIVE_SERVER + "/api/1/headoffice/1728/locations/4064");
        host.launch(new Intent(host.app, MainActivity.class)
                .putExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS, new JSONArray().put(store).toString()));
        host.step(0);
        // Under any other key the connection is expected to be refused, so waiting for the flag
        // would only time out.
        if (apiKey.equals(KEY)) assertTrue(host.until(() -> SolreTiaConstants.IS_SOCKET_CONNECTED, 20000));
    }

    /** Closes the connection and lets its delayed error broadcast pass before the next test. */
    @After
    public void stop() throws Exception {
        for (ActivityController<? extends Activity> controller : host.activities) controller.destroy();
        host.step(0);
        // The condition is never true, so until runs for its whole 6000 ms. This is a plain timed
        // wait.
        host.until(() -> false, 6000);
    }

    private String screen() {
        return Host.texts(host.current().getWindow().getDecorView());
    }

    private static JSONObject order() throws Exception {
        JSONObject order = new JSONObject(new String(Files.readAllBytes(Paths.get("src/test/resources/orders/delivery.json")), "UTF-8"));
        // A fresh id for each call from nanoTime modulo 100000000, at most eight digits. For
        // example, nanoTime 123456789012 gives 56789012. Resending the same object reuses its id.
        return order.put("id", String.valueOf(System.nanoTime() % 100000000L));
    }

    private static String give(String path, JSONObject body) throws Exception {
        // A null body is sent as no bytes, as the shutdown command does. The answer's sequence_id
        // is the value acknowledgements are matched on.
        return new JSONObject(Host.admin("POST", path, body == null ? null : body.toString().getBytes("UTF-8"))).getString("sequence_id");
    }

    /** The device's acknowledgement of that message, as the server received it. */
    private JSONObject ack(String sequenceId) throws Exception {
        return ack("sequence_id", sequenceId, 20000);
    }

    /** The acknowledgement with that field's value as the server received it, or null in time. */
    private JSONObject ack(String field, String value, long millis) throws Exception {
        // A one-element array, because the lambda can only change a captured variable's contents,
        // not the variable.
        JSONObject[] found = new JSONObject[1];
        host.until(() -> {
            try {
                JSONArray acks = new JSONArray(Host.admin("GET", "/admin/acks", null));
                for (int i = 0; i < acks.length(); i++) {
                    // The scan does not stop at a match, so when several entries carry the value
                    // the last one wins.
                    if (value.equals(acks.getJSONObject(i).optString(field))) found[0] = acks.getJSONObject(i);
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return found[0] != null;
        }, millis);
        // Null when nothing matched within millis. Tests use this to assert that no
        // acknowledgement came.
        return found[0];
    }

    /** Single (not looped) plays of a raw sound on the app's sound pool. */
    private static long plays(int raw) throws Exception {
        // mSoundPool is read as a static field (get with null), so the count covers every play on
        // that shared pool.
        Field pool = SoundManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        ShadowSoundPool shadow = shadowOf((SoundPool) pool.get(null));
        // Looped playbacks are left out, so a looping alert sound does not raise the count.
        return shadow.getResourcePlaybacks(raw).stream().filter(p -> p.loop == 0).count();
    }

    private byte[] printedSince(long offset) throws Exception {
        // Only the bytes appended after offset are read. The file must not shrink between taking
        // the offset and this call.
        byte[] bytes = new byte[(int) (printer.length() - offset)];
        try (RandomAccessFile file = new RandomAccessFile(printer, "r")) {
            file.seek(offset);
            file.readFully(bytes);
        }
        return bytes;
    }

    @Test
    public void aPrinterPrintsTheOrderInTheSetCopiesSoundsItAndKnowsItAgain() throws Exception {
        start(true, KEY);
        SolreTiaHelperUtils.setNumPrintCopies(2);
        // Three notification sounds are expected for one order; the assertion after the wait
        // checks exactly 3 single plays.
        SolreTiaHelperUtils.setNumNotificationEmit(3);
        assertTrue(screen(), screen().contains("[Printer online]"));
        // The offset is taken before the order, so printedSince returns only this order's two
        // copies.
        long printed = printer.length();
        JSONObject order = order();

        JSONObject ack = ack(give("/admin/orders?location=4064", order));
        assertTrue(ack.toString(), ack.getBoolean("success"));
        assertEquals("Order(" + order.getString("id") + ") successfully printed", ack.getString("data"));
        byte[] bytes = printedSince(printed);
        assertTrue(new String(bytes, "UTF-8").contains("Aroha Ngata"));
        // Comparing the two halves works only if both copies are byte-identical and nothing else
        // was printed. With 2 copies, each half is one copy.
        assertTrue("two equal copies", Arrays.equals(Arrays.copyOf(bytes, bytes.length / 2),
                Arrays.copyOfRange(bytes, bytes.length / 2, bytes.length)));
        // A timed wait of 3.5 s so all repeated sounds have played before they are counted.
        host.until(() -> false, 3500);
        assertEquals(3, plays(R.raw.plasterbrain));

        // A new offset, so the later check proves that the repeated order printed nothing.
        printed = printer.length();
        ack = ack(give("/admin/orders?location=4064", order));
        assertTrue(ack.getBoolean("success"));
        // The same object is sent again with the same id. It is acknowledged as a success but must
        // not reach the printer.
        assertEquals("Order already in database, no need to process", ack.getString("data"));
        assertEquals(printed, printer.length());
    }

    @Test
    public void theLogCommandIsAnsweredWithTheLogAndAnUnknownOneIsRefused() throws Exception {
        start(true, KEY);
        // The command's end field is 2, and the answer's data must hold exactly two
        // newline-separated lines.
        JSONObject ack = ack(give("/admin/commands?location=4064&type=log", new JSONObject().put("end", 2)));
        assertTrue(ack.getBoolean("success"));
        String[] lines = ack.getString("data").split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0], lines[0].contains("SolreTia.PrinterTablet"));

        ack = ack(give("/admin/commands?location=4064&type=shutdown", null));
        assertFalse(ack.getBoolean("success"));
        // A type the device does not handle is acknowledged with success false and names the type
        // back.
        assertEquals("Not interested in message type shutdown", ack.getString("data"));
    }

    @Test
    public void aTabletShowsTheNewOrderAlertAndListsTheOrder() throws Exception {
        start(false, KEY);
        assertTrue(screen(), screen().contains("[Tablet online]") && screen().contains("[Active orders (0)]"));

        assertTrue(ack(give("/admin/orders?location=4064", order())).getBoolean("success"));
        // Not asserted: the next line reads the latest dialog, which must be the new-order alert.
        host.until(() -> ShadowDialog.getLatestDialog() != null, 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String alert = Host.texts(dialog.getWindow().getDecorView());
        assertTrue(alert, alert.contains("Delivery Due: 6:45PM Fri 31 Oct") && alert.contains("[Order total: $50.50]"));
        Host.find(dialog.getWindow().getDecorView(), "OK").performClick();
        host.step(100);
        assertTrue(screen(), screen().contains("[Active orders (1)]") && screen().contains("[Aroha Ngata]"));

        // An order for the 1st of next month, in the store's zone (+13), is listed too.
        String due = LocalDate.now(ZoneOffset.ofHours(13)).plusMonths(1).withDayOfMonth(1) + "T18:45:00+13:00";
        assertTrue(ack(give("/admin/orders?location=4064", order().put("expected_at", due))).getBoolean("success"));
        // The second alert must be a different dialog from the first, which was already dismissed.
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != dialog, 5000));
        Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "OK").performClick();
        host.step(100);
        assertTrue(screen(), screen().contains("[Active orders (2)]"));
    }

    @Test
    public void inTheBackgroundANewOrderPostsASystemNotification() throws Exception {
        start(false, KEY);
        // Pausing and stopping the activity puts the screen in the background while the socket
        // service keeps running.
        host.activities.get(0).pause().stop();
        // The connection stays open while the screen is in the background.
        host.step(1000);
        assertTrue(SolreTiaConstants.IS_SOCKET_CONNECTED);

        give("/admin/orders?location=4064", order());
        NotificationManager notifications = (NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE);
        String[] text = new String[1];
        assertTrue(host.until(() -> {
            for (Notification n : shadowOf(notifications).getAllNotifications()) {
                // Only the notification with this exact title is read. Its text is kept for the
                // check on the order total.
                if ("New Order Received!".equals(n.extras.getString(Notification.EXTRA_TITLE))) text[0] = n.extras.getString(Notification.EXTRA_TEXT);
            }
            return text[0] != null;
        }, 20000));
        assertTrue(text[0], text[0].endsWith("Order Total: $50.50"));
    }

    @Test
    public void aRefusedConnectionShowsOfflineWithTheErrorSoundAndReconnects() throws Exception {
        // The server drops a connection with a key it does not know.
        start(true, "k_unknown");
        // The service entry is kept so that a different entry later shows the socket service was
        // started again.
        Object first = host.services.get(SOCKET_SERVICE);
        assertTrue(host.until(() -> screen().contains("[Printer offline]"), 20000));
        assertTrue(screen(), screen().contains("[No internet connection]"));
        // Exactly one single play of the network error sound for the refused connection.
        assertEquals(1, plays(R.raw.networkconnection_error));
        // A new entry in host.services under the same name means the service was restarted after
        // the refusal.
        assertTrue(host.until(() -> host.services.get(SOCKET_SERVICE) != first, 5000));
    }

    @Test
    public void anUnauthorisedAnswerLogsOutToTheLoginCard() throws Exception {
        start(true, KEY);
        // Only the saved credentials are replaced. The poller's request then carries a key the
        // server answers with 401.
        SolreTiaHelperUtils.getInstance(host.app).saveCredentials("k_revoked:");
        // The HTTP order poll: its 401 {"error":"unauthorised"} goes out as the error broadcast.
        host.app.startService(new Intent(host.app, OrderPollerService.class));
        assertTrue(host.until(() -> screen().contains("[Log in]"), 20000));
        String dialog = Host.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        assertTrue(dialog, dialog.contains("Something's not right"));
        assertFalse(SolreTiaHelperUtils.getInstance(host.app).isLoggedIn());
        // Logging out must also stop the socket service, so its entry is gone.
        assertFalse(host.services.containsKey(SOCKET_SERVICE));
    }

    @Test
    public void anOrderWithoutCustomerIsRefusedWithoutALaterWatchdogAndAnErrorPacketShowsOffline() throws Exception {
        start(true, KEY);
        SocketService service = (SocketService) host.services.get(SOCKET_SERVICE).get();
        // The watchdog restart count before the order. It must be unchanged after the watchdog's
        // time has passed.
        int watchers = service.getCounterThreadRestart();
        JSONObject order = order();
        // Without customer the device refuses the order, acknowledging it with "Exception: Empty
        // data object".
        order.remove("customer");

        JSONObject ack = ack(give("/admin/orders?location=4064", order));
        assertFalse(ack.getBoolean("success"));
        assertEquals("Exception: Empty data object", ack.getString("data"));
        // Past the print watchdog's 10 s: it must have ended with the refused item.
        host.until(() -> false, 11000);
        assertEquals(watchers, service.getCounterThreadRestart());

        // An error packet from the server reaches the client's error event with its payload.
        Field field = SocketService.class.getDeclaredField("serverSocket");
        field.setAccessible(true);
        ((ServerSocket) field.get(service)).getRawSocket().emit(Socket.EVENT_ERROR, "Not authorized");
        assertTrue(host.until(() -> screen().contains("[Printer offline]"), 10000));
    }

    @Test
    public void theShortPollAnswersEveryOrderOfABatch() throws Exception {
        start(true, KEY);
        // Two fresh ids. The second is a different fresh id with "1" appended, so the two cannot
        // be equal.
        String[] ids = {order().getString("id"), order().getString("id") + "1"};
        // Each order is first delivered and acknowledged over the socket before the short poll is
        // started.
        for (String id : ids) ack(give("/admin/orders?location=4064", order().put("id", id)));

        host.app.startService(new Intent(host.app, OrderPollerService.class));
        for (String id : ids) {
            // Short-poll answers are matched by the order's href. Their print_response holds the
            // JSON body the device posted.
            JSONObject ack = ack("order_href", SolreTiaConstants.SOLRETIA_LIVE_SERVER + "/api/1/headoffice/1728/locations/4064/orders/" + id, 20000);
            assertTrue(id, ack != null && new JSONObject(ack.getString("print_response")).getBoolean("success"));
        }
        // The batch's unseen orders play the printing animation; it ends before the screen closes.
        host.until(() -> false, 2000);
    }

    @Test
    public void theLongPollAcknowledgesARecordedOrderAndEndsWithItsStartOrService() throws Exception {
        start(true, KEY);
        // Printed and recorded over socket.io, so the long poll gets an order it has seen.
        JSONObject seen = order();
        assertTrue(ack(give("/admin/orders?location=4064", seen)).getBoolean("success"));

        Intent poller = new Intent(host.app, OrderPoller_V2.class);
        host.app.startService(poller);
        // Long-poll acknowledgements carry order_id, receipt_handle and the request's content
        // type, so they are matched by order_id.
        JSONObject ack = ack("order_id", seen.getString("id"), 20000);
        assertTrue(ack != null && ack.getString("receipt_handle").startsWith("rh-"));
        assertTrue(ack.getString("content_type"), ack.getString("content_type").startsWith("application/json"));

        // Started again with no store left, it leaves the earlier poller; with its store back it polls.
        List<SolreTiaLocation> stores = new ArrayList<>(SolreTiaConstants.POLLING_LOCATION_LIST);
        SolreTiaConstants.POLLING_LOCATION_LIST.clear();
        host.app.startService(poller);
        host.step(0);
        JSONObject later = order();
        give("/admin/orders?location=4064", later);
        // With the list empty, restarting the poller must leave the earlier one ended, so no
        // acknowledgement arrives within 6 s.
        assertEquals(null, ack("order_id", later.getString("id"), 6000));
        SolreTiaConstants.POLLING_LOCATION_LIST.addAll(stores);
        host.app.startService(poller);
        // With the store back, starting the poller again picks up the order given while the list
        // was empty.
        assertTrue(ack("order_id", later.getString("id"), 20000) != null);

        host.app.stopService(poller);
        host.step(0);
        JSONObject after = order();
        give("/admin/orders?location=4064", after);
        // After stopService no poll runs, so the new order gets no acknowledgement within 6 s.
        assertEquals(null, ack("order_id", after.getString("id"), 6000));
    }
}
