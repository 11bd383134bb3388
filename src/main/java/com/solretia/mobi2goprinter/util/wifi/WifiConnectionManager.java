package com.solretia.mobi2goprinter.util.wifi;

import android.content.Context;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;

import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

/**
 * Joins a scanned network. Nothing is returned: the outcome reaches the listeners through
 * WifiScanner's state receiver.
 */
public class WifiConnectionManager {

	private static final String TAG = WifiConnectionManager.class.getSimpleName();

	private WifiManager wifiManager;

	public WifiConnectionManager(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * The network's security is read from the scan result's capabilities, e.g. "[WPA2-PSK-CCMP][ESS]".
	 * The password is ignored for open networks.
	 */
	public void attemptConnection(ScanResult scanResult, String password) {
		WifiConfiguration config = new WifiConfiguration();
		// The framework expects a plain-text SSID in quotes.
		config.SSID = "\"" + scanResult.SSID + "\"";

		String capabilities = scanResult.capabilities;
		if (capabilities.contains("WEP")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.OPEN);
			config.allowedAuthAlgorithms.set(WifiConfiguration.AuthAlgorithm.SHARED);
			// A WEP key of 10, 26 or 58 hex digits is given bare; any other key is ASCII and quoted.
			if (password.matches("[0-9A-Fa-f]{10}|[0-9A-Fa-f]{26}|[0-9A-Fa-f]{58}")) {
				config.wepKeys[0] = password;
			} else {
				config.wepKeys[0] = "\"" + password + "\"";
			}
			config.wepTxKeyIndex = 0;
		} else if (capabilities.contains("PSK") || capabilities.contains("WPA")) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
			config.preSharedKey = "\"" + password + "\"";
		} else {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		}

		int networkId = wifiManager.addNetwork(config);
		if (networkId == -1) {
			SolreTiaLog.getInstance().writeToConsole(TAG, "addNetwork failed for " + scanResult.SSID);
			return;
		}
		wifiManager.enableNetwork(networkId, true);
		wifiManager.reconnect();
		SolreTiaLog.getInstance().writeToConsole(TAG, "Connecting to " + scanResult.SSID);
	}
}
