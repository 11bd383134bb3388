/*
 * Builds a welcome activity, gives Robolectric's Wi-Fi shadow a single WPA2 scan result and opens
 * the Wi-Fi dialog through DialogFactory. A scan-results broadcast, followed by idling the main
 * looper, fills the dialog's network list. The test then clicks the first row, types a password
 * and clicks the buttonReScan view. Afterwards the first configured network must carry the quoted
 * SSID and key, allow WPA_PSK, and be the network most recently enabled.
 */
package com.solretia.mobi2goprinter.util.wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.EditText;

import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.activity.WelcomeActivity;
import com.solretia.mobi2goprinter.util.DialogFactory;
import com.solretia.mobi2goprinter.view.WifiSettingsDialog;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWifiManager;

/** Joining a scanned WPA network from the Wi-Fi dialog the welcome screen shows. */
@RunWith(RobolectricTestRunner.class)
public class WifiConnectionManagerTest {

    @Test
    public void connectConfiguresAndEnablesTheWpaNetworkWithThePassword() {
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        WifiManager wifiManager = (WifiManager) welcome.getSystemService(Context.WIFI_SERVICE);
        ShadowWifiManager wifi = shadowOf(wifiManager);
        // The capabilities string marks the network as WPA2 with a pre-shared key, which matches
        // the WPA_PSK key management asserted below.
        ScanResult cafe = new ScanResult();
        cafe.SSID = "Cafe";
        cafe.capabilities = "[WPA2-PSK-CCMP][ESS]";
        wifi.setScanResults(Collections.singletonList(cafe));

        WifiSettingsDialog dialog = DialogFactory.getInstance().showWifiSettingsDialog(welcome);
        // The dialog's receiver handles this broadcast on the main looper, which is paused until
        // it is idled on the next line.
        welcome.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView networks = (RecyclerView) dialog.findViewById(R.id.recyclerViewWifiNetworks);
        // Position 0 holds Cafe, the only scan result; clicking its row picks it as the network to
        // join.
        networks.findViewHolderForAdapterPosition(0).itemView.performClick();
        ((EditText) dialog.findViewById(R.id.editTextWifiPassword)).setText("kitchen-pass");
        ((Button) dialog.findViewById(R.id.buttonReScan)).performClick();

        // WifiConfiguration keeps an ASCII SSID and pre-shared key wrapped in double quotes, hence
        // the escaped quotes in the expected values.
        WifiConfiguration joined = wifiManager.getConfiguredNetworks().get(0);
        assertEquals("\"Cafe\"", joined.SSID);
        assertEquals("\"kitchen-pass\"", joined.preSharedKey);
        assertTrue(joined.allowedKeyManagement.get(WifiConfiguration.KeyMgmt.WPA_PSK));
        // getLastEnabledNetwork returns a pair whose first element is the network id, so the
        // network just configured must be the one that was enabled.
        assertEquals(Integer.valueOf(joined.networkId), wifi.getLastEnabledNetwork().first);
    }
}
