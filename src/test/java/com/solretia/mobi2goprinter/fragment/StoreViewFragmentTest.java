/*
 * Checks the printer's store dashboard against the test server, reading state back two ways.
 * rest() calls the platform API with Basic auth from the key, and location() reads the admin list.
 * open() saves credentials and launches MainActivity with a one-store locations extra. Orders
 * posted from the delivery.json fixture with a fresh id change today's sales. Expected texts are
 * built from the server's own figures (sales, wait times, status and message), so checks follow
 * whatever the server holds. After each test, every activity is destroyed and both stores are put
 * back to the states the tests start from.
 */
package com.solretia.mobi2goprinter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.MainScreen;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.activity.MainActivity;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.Locale;
import java.util.Scanner;

/** The printer's store dashboard and the store status with its offline message. */
@RunWith(RobolectricTestRunner.class)
public class StoreViewFragmentTest {

    private static final String KEY = "k_demo_4f2a9c";
    private final MainScreen screen = new MainScreen(true);
    private final Host host = screen.host;

    @After
    public void restoreStores() throws Exception {
        // Activities are destroyed last to first and before the stores are reset, so none is
        // running while the reset is sent.
        for (int i = host.activities.size() - 1; i >= 0; i--) host.activities.get(i).pause().stop().destroy();
        // 4064 returns to active with no message and a 15-minute prep time; 4065 returns to
        // inactive with the message the second test expects to be offered.
        rest("PUT", "/api/1/headoffice/1728/locations/4064", "{\"status\":\"active\",\"offline_message\":null,\"wait_times\":{\"preparation_time\":15}}");
        rest("PUT", "/api/1/headoffice/1728/locations/4065", "{\"status\":\"inactive\",\"offline_message\":\"Closed for renovation\"}");
    }

    @Test
    public void dashboardShowsTodaysSalesAndWaitTimesAndSendsAChangedTime() throws Exception {
        byte[] order = new String(Files.readAllBytes(Paths.get("src/test/resources/orders/delivery.json")), "UTF-8")
                .replace("27100412", "27100901").getBytes("UTF-8");
        Host.admin("POST", "/admin/orders?location=4064", order);
        // The wait times are read before the dashboard opens, so the expected prep and drive
        // values come from the server.
        JSONObject waits = location(4064).getJSONObject("wait_times");
        int prep = waits.getInt("preparation_time");
        Activity dashboard = open(4064);

        // The sales text is followed by the prep card's minus, value, unit and plus, then the
        // drive card's minus and value. With the reset prep of 15, that reads "[Prep time] [-]
        // [15] [mins] [+] [Drive time] [-] [d]".
        String shown = sales(4064) + String.format(Locale.US, " [Prep time] [-] [%d] [mins] [+] [Drive time] [-] [%d]",
                prep, waits.getInt("drive_time"));
        assertTrue(shown, host.until(() -> Host.texts(dashboard.getWindow().getDecorView()).contains(shown), 20000));

        // One tap on the prep time's plus: the new time shows, and after the pause the server holds it.
        View prepCard = dashboard.findViewById(R.id.cardViewPrepTime);
        prepCard.findViewById(R.id.imageViewWaitTimePositive).performClick();
        // The card text "[Prep time] [-] [16] [mins] [+]" splits on "] [" into "[Prep time", "-",
        // "16", "mins", "+]", so index 2 is the shown value.
        int changed = Integer.parseInt(Host.texts(prepCard).split("\\] \\[")[2]);
        assertTrue(changed > prep);
        assertTrue(host.until(() -> waitTime(4064) == changed, 20000));
        host.until(() -> false, 1000); // a person's pause: the server's answer shows before the next tap
        prepCard.findViewById(R.id.imageViewWaitTimeNegative).performClick();
        // The minus tap must bring the server back to the value read at the start.
        assertTrue(host.until(() -> waitTime(4064) == prep, 20000));

        // The menu's "Order list" leaves the dashboard for the store's order list.
        assertTrue(host.tap("Menu") && host.tap("Order list"));
        // The list heading is the store's display name set in open(), "Store 4064", shown in upper
        // case.
        assertTrue(host.until(() -> Host.texts(dashboard.getWindow().getDecorView()).contains("[STORE 4064] [Active orders ("), 5000));
    }

    @Test
    public void storeWithoutDeliveryShowsItsStatusAndStoresEachChoice() throws Exception {
        Activity dashboard = open(4065);
        Spinner status = dashboard.findViewById(R.id.spinnerStoreStatus);
        // Store 4065 has no delivery, so no drive time; its stored status shows once read.
        assertTrue(host.until(() -> {
            String shown = Host.texts(dashboard.getWindow().getDecorView());
            // The check needs the prep card, no drive card and the stored status with its message
            // button all at once.
            return shown.contains("[Prep time]") && !shown.contains("[Drive time]") && shown.contains("[INACTIVE] [Change offline message]");
        }, 20000));

        assertTrue(host.tap("Change offline message"));
        // The dialog first offers the message the server holds; a new one is saved while the
        // status stays inactive.
        assertEquals("Closed for renovation", saveMessage("Closed today"));
        assertTrue(host.until(() -> "inactive Closed today".equals(statusAndMessage(4065)), 20000));

        choose(status, "ACTIVE");
        assertTrue(host.until(() -> statusAndMessage(4065).startsWith("active "), 20000));
        choose(status, "HIDDEN");
        assertTrue(host.until(() -> statusAndMessage(4065).startsWith("hidden "), 20000));

        choose(status, "INACTIVE");
        // The change to INACTIVE is sent as soon as it is chosen; the person types after that.
        assertTrue(host.until(() -> statusAndMessage(4065).startsWith("inactive "), 20000));
        // saveMessage asserts that the latest dialog is showing, so choosing INACTIVE must have
        // opened the message dialog.
        saveMessage("Closed for renovation");
        assertTrue(host.until(() -> "inactive Closed for renovation".equals(statusAndMessage(4065)), 20000));
    }

    /** The dashboard shown again after another card is the one of the stores now chosen. */
    @Test
    public void dashboardShownAgainSendsNoStatusOfItsOwnAndRefreshesOnANewOrder() throws Exception {
        screen.open(4064, 4065);
        // Only the second store is ticked, so the dashboard shows 4065's inactive status.
        assertTrue(host.until(() -> host.tap("Demo Pizza Harbour"), 20000) && host.tap("Next"));
        assertTrue(host.until(() -> screen.screen().contains("[INACTIVE] [Change offline message]"), 20000));
        screen.menu("Order list");
        // Going to the order list and back shows the dashboard again with the same status.
        screen.menu("Dashboard");
        assertTrue(host.until(() -> screen.screen().contains("[INACTIVE] [Change offline message]"), 5000));

        screen.menu("Change store location");
        // Change store location leads back to store selection, where the other store is picked
        // this time.
        assertTrue(host.until(() -> host.tap("Demo Pizza Central"), 20000) && host.tap("Next"));
        assertTrue(host.until(() -> screen.screen().contains("[Store status] [ACTIVE]"), 20000));
        // Runs the looper for 2 s, so any status the app would send reaches the server before it
        // is read.
        host.until(() -> false, 2000); // time for any status the app would send
        assertTrue(statusAndMessage(4064).startsWith("active "));
        // 4065 keeps its status and message, so the dashboard sent nothing for the store it had
        // shown before.
        assertEquals("inactive Closed for renovation", statusAndMessage(4065));
        assertEquals("", MainScreen.dialog());

        screen.menu("Order list");
        screen.menu("Dashboard");
        // Sales are read before the new order, so the first wait checks the shown card and the
        // second its refresh.
        String before = sales(4064);
        assertTrue(host.until(() -> screen.screen().contains(before), 20000));
        byte[] order = new String(Files.readAllBytes(Paths.get("src/test/resources/orders/delivery.json")), "UTF-8")
                .replace("27100412", "27100902").getBytes("UTF-8");
        Host.admin("POST", "/admin/orders?location=4064", order);
        String after = sales(4064);
        assertTrue(host.until(() -> screen.screen().contains(after), 20000));
    }

    /**
     * Requests that fail, here while the app asks the test server that debug mode names and that
     * cannot be reached, leave the cards loading and sending again once the server answers.
     */
    @Test
    public void dashboardCardsLoadAndSendAgainAfterFailedRequests() throws Exception {
        Activity dashboard = open(4064);
        String first = sales(4064);
        assertTrue(host.until(() -> Host.texts(dashboard.getWindow().getDecorView()).contains(first), 20000));
        try {
            // The currency request fails, and so does its retry; the next new order shows in the sales.
            SolreTiaConstants.SOLRETIA_SERVER = SolreTiaConstants.SOLRETIA_TEST_SERVER;
            newOrder("27100903");
            // Four seconds of looper let the request and its retry fail before the live server is
            // restored.
            host.until(() -> false, 4000);
            SolreTiaConstants.SOLRETIA_SERVER = SolreTiaConstants.SOLRETIA_LIVE_SERVER;
            newOrder("27100904");
            String second = sales(4064);
            // The sales shown after the next order must include both orders, the one whose refresh
            // failed as well.
            assertTrue(second, host.until(() -> Host.texts(dashboard.getWindow().getDecorView()).contains(second), 20000));

            // The same for the sales figures' own request.
            SolreTiaConstants.DEBUG_MODE = true;
            newOrder("27100905");
            host.until(() -> false, 4000);
            SolreTiaConstants.DEBUG_MODE = false;
            newOrder("27100906");
            String fourth = sales(4064);
            assertTrue(fourth, host.until(() -> Host.texts(dashboard.getWindow().getDecorView()).contains(fourth), 20000));

            // A changed prep time fails to reach the server, and so do its retries; the next change reaches it.
            View prepCard = dashboard.findViewById(R.id.cardViewPrepTime);
            int prep = waitTime(4064);
            SolreTiaConstants.DEBUG_MODE = true;
            prepCard.findViewById(R.id.imageViewWaitTimePositive).performClick();
            // Nine seconds cover the send and its retries failing before debug mode is switched
            // off.
            host.until(() -> false, 9000);
            SolreTiaConstants.DEBUG_MODE = false;
            prepCard.findViewById(R.id.imageViewWaitTimePositive).performClick();
            int changed = Integer.parseInt(Host.texts(prepCard).split("\\] \\[")[2]);
            // The failed tap still moved the shown value, so the second tap shows two above the
            // start. For example, 15 becomes 16 and then 17, and only 17 reaches the server.
            assertTrue(changed > prep + 1);
            assertTrue(host.until(() -> waitTime(4064) == changed, 20000));
        } finally {
            // The finally block restores both static settings, which are shared with later tests,
            // even if an assertion fails.
            SolreTiaConstants.SOLRETIA_SERVER = SolreTiaConstants.SOLRETIA_LIVE_SERVER;
            SolreTiaConstants.DEBUG_MODE = false;
        }
    }

    private static void newOrder(String id) throws Exception {
        byte[] order = new String(Files.readAllBytes(Paths.get("src/test/resources/orders/delivery.json")), "UTF-8")
                .replace("27100412", id).getBytes("UTF-8");
        Host.admin("POST", "/admin/orders?location=4064", order);
    }

    /** MainActivity as WelcomeActivity starts it for an account with one store. */
    private Activity open(int store) throws Exception {
        SolreTiaHelperUtils.getInstance(host.app);
        SolreTiaHelperUtils.setApiKey(KEY);
        // The credentials are the key followed by a colon, the same form rest() encodes for Basic
        // auth.
        SolreTiaHelperUtils.getInstance(host.app).saveCredentials(KEY + ":");
        String href = SolreTiaConstants.SOLRETIA_LIVE_SERVER + "/api/1/headoffice/1728/locations/" + store;
        // A one-element array carrying the id, head office, names and an href on the live server.
        // The display name is what the order list heading shows.
        String locations = new JSONArray().put(new JSONObject().put("id", store).put("headoffice_id", 1728)
                .put("name", "Store " + store).put("display_name", "Store " + store).put("href", href)).toString();
        return host.launch(new Intent(host.app, MainActivity.class).putExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS, locations));
    }

    private void choose(Spinner spinner, String status) throws Exception {
        // The adapter gives the position of the status label. The step lets the spinner's
        // selection listener run and send the change.
        spinner.setSelection(((android.widget.ArrayAdapter<String>) spinner.getAdapter()).getPosition(status));
        host.step(100);
    }

    /** Types the message into the shown offline-message dialog and saves it; returns the text it offered. */
    private String saveMessage(String message) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText text = dialog.findViewById(R.id.editTextOfflineMessage);
        // The offered text is read before it is overwritten, so callers can check what the dialog
        // showed.
        String offered = text.getText().toString();
        text.setText(message);
        Host.find(dialog.getWindow().getDecorView(), "Save").performClick();
        host.step(100);
        return offered;
    }

    /** The sales card's texts for the store's orders of today on the server. */
    private static String sales(int id) throws Exception {
        // Only the first element of the metrics array is used.
        JSONObject sales = new JSONArray(rest("GET", "/api/1/headoffice/1728/locations/" + id + "/metrics/sales", null)).getJSONObject(0);
        int count = sales.getInt("count");
        // A total of 45.5 with a count of 2 gives "[$45.50] [2 orders]"; a count of 1 gives
        // "order". The comma flag groups thousands, as in "$1,234.00".
        return String.format(Locale.US, "[$%,.2f] [%d %s]", sales.getDouble("total"), count, count == 1 ? "order" : "orders");
    }

    private static JSONObject location(int id) throws Exception {
        JSONArray all = new JSONArray(Host.admin("GET", "/admin/locations", null));
        // The loop has no bound; an id missing from the list ends in the JSONException that
        // getJSONObject throws past the end.
        for (int i = 0; ; i++) if (all.getJSONObject(i).getInt("id") == id) return all.getJSONObject(i);
    }

    private static int waitTime(int id) {
        try {
            return location(id).getJSONObject("wait_times").getInt("preparation_time");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String statusAndMessage(int id) {
        try {
            JSONObject location = location(id);
            // Joins status and message with a space, e.g. "inactive Closed today", which the tests
            // compare whole or by prefix.
            return location.getString("status") + " " + location.optString("offline_message");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** A call on the stand-in's platform API with the account key. */
    private static String rest(String method, String path, String body) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL(SolreTiaConstants.SOLRETIA_LIVE_SERVER + path).openConnection();
        call.setRequestMethod(method);
        // Basic auth with the key as the user name and an empty password, i.e. the Base64 of the
        // key plus ":".
        call.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString((KEY + ":").getBytes("UTF-8")));
        if (body != null) {
            call.setDoOutput(true);
            // A body is written only when given, as for the PUT calls; GET calls send none.
            call.getOutputStream().write(body.getBytes("UTF-8"));
        }
        try (Scanner in = new Scanner(call.getInputStream(), "UTF-8")) {
            // The "\A" delimiter makes next() return the whole response body in one token.
            return in.useDelimiter("\\A").next();
        }
    }
}
