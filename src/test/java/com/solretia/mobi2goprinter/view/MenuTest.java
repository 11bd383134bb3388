/*
 * Opens the dashboard through the MainScreen helper and works each item of the drop-down menu,
 * checking what the item changes: the fragment on the card, a dialog, a system service, or state
 * shared across the app. The helper's host advances time with step, waits on conditions with
 * until, taps views by their text and keeps the service instances it runs. Several checks rely on
 * process-wide state such as POLLING_LOCATION_LIST, IS_SOCKET_CONNECTED and the WifiScanner
 * singleton, so their waits are bounded at 20 seconds and never assume a clean start.
 */
package com.solretia.mobi2goprinter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.SeekBar;

import com.solretia.mobi2goprinter.MainScreen;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.fragment.LoginFragment;
import com.solretia.mobi2goprinter.fragment.OrdersListFragment;
import com.solretia.mobi2goprinter.fragment.SettingsFragment;
import com.solretia.mobi2goprinter.fragment.StoreOverviewFragment;
import com.solretia.mobi2goprinter.fragment.StoreSelectFragment;
import com.solretia.mobi2goprinter.service.SocketConnectRetryService;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.util.wifi.WifiScanner;
import com.solretia.mobi2goprinter.web.SocketService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;

/** The drop-down menu on the dashboard of a printer device and what each of its items does. */
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    /**
     * JUnit makes a new instance for each test method, so each test gets its own MainScreen.
     */
    private final MainScreen screen = new MainScreen(true);

    @Test
    public void menuButtonOpensItAndTheBackdropClosesIt() throws Exception {
        screen.open();
        CustomMenu menu = (CustomMenu) screen.main.findViewById(R.id.custom_menu);
        // Clicking the action-bar item through the activity shadow opens the custom menu, and the
        // step gives it time to appear before its visibility is checked.
        shadowOf(screen.main).clickMenuItem(R.id.action_menu);
        screen.host.step(1000);
        assertTrue(menu.isVisible());
        // Clicking the backdrop behind the menu closes the menu and leaves the backdrop INVISIBLE
        // rather than GONE.
        screen.main.findViewById(R.id.relativeLayoutMenuBackdrop).performClick();
        screen.host.step(1000);
        assertFalse(menu.isVisible());
        assertEquals(View.INVISIBLE, screen.main.findViewById(R.id.relativeLayoutMenuBackdrop).getVisibility());
    }

    @Test
    public void sliderSetsTheVolumeAndMuteUnmuteSwapTheItem() throws Exception {
        screen.open();
        AudioManager audio = (AudioManager) screen.main.getSystemService(Context.AUDIO_SERVICE);
        shadowOf(screen.main).clickMenuItem(R.id.action_menu);
        screen.host.step(1000);
        ((SeekBar) screen.main.findViewById(R.id.seekBarVolume)).setProgress(6);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_RING));

        // Mute and unmute act on the music stream, not on the ring stream that the slider set.
        // Unmute brings the level back to 6, and the item's label swaps back to "Mute volume".
        assertTrue(screen.host.tap("Mute volume"));
        screen.host.step(100);
        assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(screen.host.tap("Unmute volume"));
        screen.host.step(100);
        assertEquals(6, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
        assertTrue(screen.screen(), screen.screen().contains("[Mute volume]"));
    }

    @Test
    public void wifiItemOpensTheWifiDialog() throws Exception {
        screen.open();
        // Android only returns Wi-Fi scan results while location is on, so the location shadow
        // reports it enabled before the Wi-Fi item is used.
        shadowOf((LocationManager) screen.main.getSystemService(Context.LOCATION_SERVICE)).setLocationEnabled(true);
        screen.menu("Wi-Fi settings");
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.recyclerViewWifiNetworks));

        // Cancelled and opened again, the dialog still lists what a scan finds.
        MainScreen.tapInDialog("Cancel");
        screen.host.step(500);
        assertTrue(screen.host.tap("Wi-Fi settings"));
        screen.host.step(500);
        ScanResult bistro = new ScanResult();
        bistro.SSID = "Bistro";
        bistro.capabilities = "[WPA2-PSK-CCMP][ESS]";
        // The app's scanner keeps the Wi-Fi manager of the screen it was first made with, maybe an earlier test's.
        WifiManager wifi = ReflectionHelpers.getField(WifiScanner.getInstance(screen.main), "wifiManager");
        shadowOf(wifi).setScanResults(Collections.singletonList(bistro));
        // The broadcast makes the reopened dialog read scan results again, and the step lets it
        // redraw its list before the text check.
        screen.main.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        screen.host.step(500);
        assertTrue(MainScreen.dialog(), MainScreen.dialog().contains("[Bistro]"));
    }

    /** The disconnect arms the socket-retry alarm and the new connection's success disarms it. */
    @Test
    public void forceNewConnectionReconnectsAndTheRetryAlarmComesAndGoes() throws Exception {
        screen.open();
        // The first socket connection must be up before the force, or there would be no disconnect
        // to arm the alarm.
        assertTrue(screen.host.until(() -> SolreTiaConstants.IS_SOCKET_CONNECTED, 20000));
        // The recorded SocketService instance from before the force is compared with the one after
        // it, to show that a new service was created.
        Object before = screen.host.services.get(SocketService.class.getName());
        screen.menu("Force new connection");
        // The old socket's disconnect sets the alarm on the socket's thread; the main looper is not
        // run meanwhile, so the new connection's success cannot cancel it before it is seen.
        long end = System.currentTimeMillis() + 20000;
        while (!retryAlarmSet() && System.currentTimeMillis() < end) Thread.sleep(20);
        assertTrue("retry alarm set", retryAlarmSet());
        // The new connection's success must now cancel the retry alarm and set IS_SOCKET_CONNECTED
        // again, both within 20 seconds.
        assertTrue("retry alarm cancelled", screen.host.until(() -> !retryAlarmSet() && SolreTiaConstants.IS_SOCKET_CONNECTED, 20000));
        Object after = screen.host.services.get(SocketService.class.getName());
        // A non-null instance different from the earlier one shows that the service was replaced
        // rather than kept.
        assertTrue(after != null && after != before);
    }

    @Test
    public void deviceSettingsOpensTheSettingsCard() throws Exception {
        screen.open();
        screen.menu("Device settings");
        assertTrue(screen.card() instanceof SettingsFragment);
        assertTrue(screen.screen(), screen.screen().contains("[Check for updates]"));
    }

    @Test
    public void changeStoreGoesBackToStoreSelectionWhereRefreshReloadsTheList() throws Exception {
        screen.open(4064, 4065);
        // The store list loads asynchronously, so until retries the tap until the store's row
        // exists and the tap succeeds.
        assertTrue(screen.host.until(() -> screen.host.tap("Demo Pizza Central"), 20000));
        screen.host.tap("Next");
        screen.host.step(500);
        assertTrue(screen.card() instanceof StoreOverviewFragment);

        screen.menu("Change store location");
        assertTrue(screen.card() instanceof StoreSelectFragment);
        assertTrue(screen.host.until(() -> screen.host.tap("Demo Pizza Harbour"), 20000));
        // Changing store clears the earlier choice: after tapping Harbour, the shared polling list
        // holds one store rather than two.
        assertEquals(1, SolreTiaConstants.POLLING_LOCATION_LIST.size());
        screen.menu("Refresh store list");
        // Refreshing empties the polling list and reloads it. The hidden progress bar marks the
        // reload as finished, after which Harbour must be listed again.
        assertTrue(screen.host.until(() -> SolreTiaConstants.POLLING_LOCATION_LIST.isEmpty()
                && screen.main.findViewById(R.id.progressBar2).getVisibility() != View.VISIBLE, 20000));
        assertTrue(screen.screen(), screen.screen().contains("[Demo Pizza Harbour]"));
    }

    @Test
    public void serialNumberItemShowsTheSerial() throws Exception {
        screen.open();
        screen.menu("Get serial number");
        // The serial the dialog shows must be the device's test serial, ST0000TEST01.
        assertTrue(MainScreen.dialog(), MainScreen.dialog().contains("ST0000TEST01"));
    }

    @Test
    public void orderListAndDashboardItemsSwitchScreens() throws Exception {
        screen.open();
        screen.menu("Order list");
        assertTrue(screen.card() instanceof OrdersListFragment);
        screen.menu("Dashboard");
        assertTrue(screen.card() instanceof StoreOverviewFragment);
    }

    @Test
    public void logOutAsksThenShowsTheLoginCard() throws Exception {
        screen.open();
        // Log out first asks for confirmation. Only the dialog's own "Log out" button confirms,
        // after which the login card shows and the helper reports no one logged in.
        screen.menu("Log out");
        assertTrue(MainScreen.dialog(), MainScreen.dialog().contains("Are you sure you want to log out?"));
        MainScreen.tapInDialog("Log out");
        screen.host.step(500);
        assertTrue(screen.card() instanceof LoginFragment);
        assertFalse(SolreTiaHelperUtils.getInstance(screen.main).isLoggedIn());
    }

    /**
     * Scans the scheduled alarms for one whose PendingIntent targets SocketConnectRetryService.
     * Alarms without a PendingIntent are skipped, and false means no such alarm is set.
     */
    private boolean retryAlarmSet() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(screen.host.app.getSystemService(android.app.AlarmManager.class)).getScheduledAlarms()) {
            PendingIntent operation = alarm.operation;
            if (operation != null && SocketConnectRetryService.class.getName().equals(
                    shadowOf(operation).getSavedIntent().getComponent().getClassName())) return true;
        }
        return false;
    }
}
