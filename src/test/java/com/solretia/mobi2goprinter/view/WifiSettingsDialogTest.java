/*
 * Drives WelcomeActivity with no active network and location off, and checks each Wi-Fi setup step
 * in order. First a prompt sends the user to the location settings. The returned result then
 * brings up a second dialog, which a scan broadcast fills with networks. Choosing a network and
 * entering a password leads to Connect. A mobile connectivity broadcast leaves that dialog open,
 * and only a Wi-Fi one closes it and leads to the success message. The two helpers read and click
 * a dialog's views by their text through its decor view.
 */
package com.solretia.mobi2goprinter.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.TextView;

import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.activity.WelcomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.Collections;

/** The Wi-Fi setup the first start asks for when the device is offline: location prompt, scan list, connect. */
@RunWith(RobolectricTestRunner.class)
public class WifiSettingsDialogTest {

    private final Host host = new Host(true);

    private static String texts(Dialog dialog) {
        return Host.texts(dialog.getWindow().getDecorView());
    }

    private static void tap(Dialog dialog, String text) {
        Host.find(dialog.getWindow().getDecorView(), text).performClick();
    }

    @Test
    public void offlineWithLocationOffPromptsForLocationThenListsScanAndConnects() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept before it is cleared, so the same connected network can be made active again when
        // the Wi-Fi join is simulated near the end.
        NetworkInfo wifiUp = connectivity.getActiveNetworkInfo();
        // With no active network, the welcome screen is expected to open a dialog within 20 s; the
        // first dialog must be the location prompt.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        LocationManager location = (LocationManager) host.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(location).setLocationEnabled(false);
        // The only scan result the shadow WifiManager returns. It shows up in the list only after
        // the scan-results broadcast is sent.
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe";
        cafe.capabilities = "[WPA2-PSK-CCMP][ESS]";
        shadowOf((WifiManager) host.app.getSystemService(Context.WIFI_SERVICE)).setScanResults(Collections.singletonList(cafe));

        Activity welcome = host.launch(WelcomeActivity.class);
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null, 20000));
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(texts(prompt), texts(prompt).contains("Location must be turned on to scan for Wi-Fi networks"));
        tap(prompt, "Open settings");
        // The prompt's button must start the location settings for a result, because the later
        // receiveResult call delivers its answer back to that request.
        Intent settings = shadowOf(welcome).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, settings.getAction());

        // The user turns location on in the settings screen and comes back.
        shadowOf(location).setLocationEnabled(true);
        // Location is switched on before the result is delivered, so any check the activity makes
        // on return already sees it enabled.
        shadowOf(welcome).receiveResult(settings, Activity.RESULT_OK, null);
        host.step(1100);
        Dialog wifi = ShadowDialog.getLatestDialog();
        // The list must be a new dialog, not the prompt shown again, and it must be showing after
        // the pause.
        assertTrue(wifi != prompt && wifi.isShowing());
        welcome.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        host.step(100);
        assertTrue(texts(wifi), texts(wifi).contains("[Cafe]"));

        tap(wifi, "Cafe");
        EditText password = (EditText) wifi.findViewById(R.id.editTextWifiPassword);
        password.setText("1234567");
        // With a seven-character password, the view with id buttonReScan is expected to be
        // disabled.
        assertFalse(wifi.findViewById(R.id.buttonReScan).isEnabled());
        password.setText("12345678");
        tap(wifi, "Connect");

        // Mobile data coming up is no Wi-Fi join: the dialog stays.
        welcome.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED)));
        // A CONNECTED broadcast of type TYPE_MOBILE must not count as joining the chosen network,
        // so the dialog is still showing afterwards.
        host.step(100);
        assertTrue(wifi.isShowing());

        // The network comes up.
        shadowOf(connectivity).setActiveNetworkInfo(wifiUp);
        // The active network is restored before the broadcast, so both the broadcast's extra and
        // getActiveNetworkInfo report Wi-Fi when the app reacts.
        welcome.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION).putExtra(ConnectivityManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED)));
        host.step(100);
        assertFalse(wifi.isShowing());
        TextView message = (TextView) welcome.findViewById(R.id.textViewMessage);
        // The success text may appear later than the dialog closes, so it is awaited for up to 10
        // s rather than checked at once.
        assertTrue(host.until(() -> message.getText().toString().equals("Connection successful!"), 10000));
    }
}
