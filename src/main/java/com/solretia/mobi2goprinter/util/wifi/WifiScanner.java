package com.solretia.mobi2goprinter.util.wifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Bundle;

import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class handles wifi scanning and connection state events and forwards them to its listeners.
 */
public class WifiScanner {

	private static final String TAG = WifiScanner.class.getSimpleName();

	private WifiManager wifiManager;
	private WifiScanBroadcastReceiver wifiScanBroadcastReceiver;
	private WifiStateChangedBroadcastReceiver wifiStateChangedBroadcastReceiver;
	private static WifiScanner instance;
	private static boolean isInstantiated = false;
	private List<WifiScannerEvents> listeners;

	/**
	 * Later calls ignore their context, and the WifiManager from the first call is kept for the
	 * life of the process.
	 */
	public static WifiScanner getInstance(Context context) {
		if (!isInstantiated) {
			instance = new WifiScanner(context);
			isInstantiated = true;
		}

		return instance;
	}

	/**
	 * Interface definition for a callback to be invoked when any action related to Wifi manager has
	 * been detected.
	 */
	public interface WifiScannerEvents {
		/**
		 * Called when a scan is started. View should get ready for new entries.
		 */
		public void onWifiScanBegin();

		/**
		 * Called when the scan is complete. View should update on new entries.
		 */
		public void onWifiScanResult(List<ScanResult> wifiList);

		/**
		 * Called when a Wifi connection is established or being established.
		 */
		public void onWifiConnected(NetworkInfo info);

		public void onWifiConnectionError(NetworkInfo info);
	}

	/**
	 * Only the WifiManager is taken from the context. The receivers are built here but never
	 * registered by this class.
	 */
	private WifiScanner(Context context) {
		wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		// A copy-on-write list: the Wi-Fi dialog leaves it while onWifiConnected is being delivered
		// (its dismissal detaches it).
		listeners = new CopyOnWriteArrayList<WifiScannerEvents>();
		wifiScanBroadcastReceiver = new WifiScanBroadcastReceiver();
		wifiStateChangedBroadcastReceiver = new WifiStateChangedBroadcastReceiver();
	}

	/**
	 * Turns the radio on first because a scan cannot run with Wi-Fi off. onWifiScanBegin fires
	 * right after the request, whatever startScan returns.
	 */
	public void scan() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
		wifiManager.startScan();

		for (WifiScannerEvents listener : listeners) {
			listener.onWifiScanBegin();
		}
	}

	/**
	 * This class registers nothing itself, so the caller is responsible for registering and
	 * unregistering this receiver.
	 */
	public WifiScanBroadcastReceiver getScanReceiver() {
		return wifiScanBroadcastReceiver;
	}

	public WifiStateChangedBroadcastReceiver getStateReceiver() {
		return wifiStateChangedBroadcastReceiver;
	}

	/**
	 * This receiver forwards the scan results to the listeners.
	 */
	public class WifiScanBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Results are read from the manager, not the intent. Any broadcast delivered here
			// forwards the manager's current list.
			final List<ScanResult> wifiList = wifiManager.getScanResults();
			for (WifiScannerEvents listener : listeners) {
				listener.onWifiScanResult(wifiList);
			}
		}
	}

	public class WifiStateChangedBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

			// Used only for supplicant errors. It is the active network, which may be null or may
			// not be Wi-Fi.
			NetworkInfo info = connManager.getActiveNetworkInfo();

			// Both branches below dereference extras, so intents reaching them must carry extras.
			Bundle extras = intent.getExtras();

			if( intent.getAction().equalsIgnoreCase("android.net.wifi.supplicant.STATE_CHANGE") )
			{

				if (extras.containsKey("supplicantError"))
				{
					// Only code 1 is forwarded to listeners; other codes are ignored.
					if ((extras.getInt("supplicantError") == WifiManager.ERROR_AUTHENTICATING)) {
						final ListIterator<WifiScannerEvents> itr = listeners.listIterator();
						while (itr.hasNext()) {
							final WifiScannerEvents listener = itr.next();
							listener.onWifiConnectionError(info);
						}
					}
				}
			}


			if (intent.getAction().equalsIgnoreCase("android.net.conn.CONNECTIVITY_CHANGE")) {

				// The network from the broadcast replaces the active-network lookup for this
				// branch. Only a Wi-Fi network is told to the listeners.
				info = (NetworkInfo) extras.get("networkInfo");

				if (info != null && info.getType() == ConnectivityManager.TYPE_WIFI)
				{
					final boolean isConnected = info.getState() == NetworkInfo.State.CONNECTED;
					final boolean isConnecting = info.getState() == NetworkInfo.State.CONNECTING;

					if (isConnected | isConnecting) {
						if (info.isConnectedOrConnecting()) {
							// save the configuration after a successful connection
							wifiManager.saveConfiguration();
							final ListIterator<WifiScannerEvents> itr = listeners.listIterator();
							while (itr.hasNext()) {
								final WifiScannerEvents listener = itr.next();
								listener.onWifiConnected(info);
							}
						} else {
							// was there an error?
							final ListIterator<WifiScannerEvents> itr = listeners.listIterator();
							while (itr.hasNext()) {
								final WifiScannerEvents listener = itr.next();
								listener.onWifiConnectionError(info);
							}
						}
					}
				}

			}
		}
	}

	/**
	 * Dumps the action, the component and every extra to the console.
	 */
	@SuppressWarnings("unused")
	private void debugIntent(Intent intent, String tag) {

		SolreTiaLog.getInstance().writeToConsole(TAG + " " + tag, "action: " + intent.getAction());
		SolreTiaLog.getInstance().writeToConsole(TAG + " " + tag, "component: " + intent.getComponent());
		Bundle extras = intent.getExtras();
		if (extras != null) {
			for (String key : extras.keySet()) {
				SolreTiaLog.getInstance().writeToConsole(TAG + " " + tag, "key [" + key + "]: " + extras.get(key));
			}
		} else {
			SolreTiaLog.getInstance().writeToConsole(TAG + " " + tag, "no extras");
		}
	}

	/**
	 * Duplicates are detected with equals, so adding the same listener twice is a no-op.
	 */
	public void addListener(WifiScannerEvents listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * Removing a listener that is absent does nothing.
	 */
	public void removeListener(WifiScannerEvents listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

}
