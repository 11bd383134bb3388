package com.solretia.mobi2goprinter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.solretia.mobi2goprinter.MainScreen;
import com.solretia.mobi2goprinter.service.ViewRefreshService;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaPollManager;
import com.solretia.mobi2goprinter.web.SocketService;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The main screen after login: the account reported, and the dashboard refreshed by its alarm. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private final MainScreen screen = new MainScreen(true);

    @Test
    public void accountNameAndEmailReachCrashReportsAndAnalytics() throws Exception {
        screen.open();
        assertTrue(screen.host.until(() -> logged("RaygunClient", "SetUser Demo Account owner@demo.example 42")
                && logged("FlurryAgent", "setUserId owner@demo.example"), 20000));
    }

    /**
     * Store 4064 goes inactive on the platform; the dashboard shows it after the view-refresh alarm,
     * also after a pause (a dialog activity over it), which leaves the orders' connection open.
     */
    @Test
    public void viewRefreshAlarmRefreshesTheDashboard() throws Exception {
        screen.open();
        assertTrue(screen.host.until(() -> SolreTiaConstants.IS_SOCKET_CONNECTED && screen.screen().contains("[Store status] [ACTIVE]"), 20000));
        screen.host.activities.get(0).pause().resume();
        setStatus("inactive");
        try {
            screen.host.step(SolreTiaPollManager.VIEW_REFRESH_INTERVAL_MILLIS);
            assertTrue(screen.host.services.containsKey(SocketService.class.getName()));
            assertTrue(screen.host.services.containsKey(ViewRefreshService.class.getName()));
            assertTrue(screen.screen(), screen.host.until(() -> screen.screen().contains("[Store status] [INACTIVE]"), 20000));
        } finally {
            setStatus("active");
        }
    }

    /**
     * A turn of the screen brings the dashboard back once, not a second one stacked over it, and
     * the app's shared receiver gets the next view refresh once.
     */
    @Test
    public void recreatedScreenShowsTheDashboardOnceAndHearsEachBroadcastOnce() throws Exception {
        screen.open();
        screen.main = (MainActivity) screen.host.activities.get(0).recreate().get();
        screen.host.step(500);
        assertEquals(screen.screen(), 1, screen.screen().split("\\[Sales today\\]", -1).length - 1);
        screen.host.step(SolreTiaPollManager.VIEW_REFRESH_INTERVAL_MILLIS);
        assertEquals(1, ShadowLog.getLogsForTag("EventBroadCastResponseReceiver").stream()
                .filter(log -> log.msg.equals("ORDER POLLER RESPONSE RECEIVED com.solretia.VIEW_REFRESH_BROADCAST")).count());
    }

    private static boolean logged(String tag, String message) {
        return ShadowLog.getLogsForTag(tag).stream().anyMatch(log -> log.msg.equals(message));
    }

    /** The platform's own store update, as its web dashboard would make it. */
    private static void setStatus(String status) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL(SolreTiaConstants.SOLRETIA_LIVE_SERVER
                + "/api/1/headoffice/1728/locations/4064").openConnection();
        call.setRequestMethod("PUT");
        call.setRequestProperty("Authorization", "Basic " + Base64.encodeToString("k_demo_4f2a9c:".getBytes(), Base64.NO_WRAP));
        call.setDoOutput(true);
        try (OutputStream out = call.getOutputStream()) {
            out.write(("{\"status\":\"" + status + "\"}").getBytes());
        }
        call.getInputStream().close();
    }
}
