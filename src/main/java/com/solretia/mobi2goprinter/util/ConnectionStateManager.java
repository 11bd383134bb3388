/*
 * Reports the device's network state and turns Volley failures into ConnectionError values with
 * fixed codes and user-facing text. Every member is static. The connectivity checks each query the
 * active network, and isConnectedFast hands the speed decision to isConnectionFast by type and
 * subtype. doWifiNotConnectedDialog shows a prompt that cannot be cancelled and offers the Wi-Fi
 * settings screen; a shared flag and a weak reference to its activity stop prompts from stacking.
 * retrieveError rebuilds its ConnectionError set from string resources, then chooses one by the
 * error message, then by the JSON response body, then by the Volley error class.
 */
package com.solretia.mobi2goprinter.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkError;
import com.android.volley.NoConnectionError;
import com.android.volley.ParseError;
import com.android.volley.ServerError;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.lang.ref.WeakReference;

import org.json.JSONObject;

public class ConnectionStateManager
{
	/**
	 * retrieveError assigns a fresh ConnectionError to each of these fields on every call, so a
	 * caller holding an earlier result keeps its own object. The codes are -1 to -9 and -99, with
	 * -6 left for errors read from a response body.
	 */
	private static ConnectionError connectionErrorNoConnectionError;

	private static ConnectionError connectionErrorTimeout;

	private static ConnectionError connectionErrorAuthFailureError;

	private static ConnectionError connectionErrorNetworkError;

	private static ConnectionError connectionErrorServerError;

	private static ConnectionError connectionErrorParseError;

	private static ConnectionError connectionErrorUnknown;

	private static ConnectionError connectionErrorSocketConnectionRetrying;

	private static ConnectionError connectionErrorNone;

	/**
	 * Stops a second wifi dialog from stacking on the first. The dialog's Yes or No button clears
	 * it; a dialog whose activity was destroyed (say, rotated) no longer counts as showing.
	 */
	private static boolean wifiDialogShowing = false;

	/**
	 * Weak, so the dialog bookkeeping never keeps a finished activity in memory. It starts empty,
	 * so the first check in doWifiNotConnectedDialog falls through.
	 */
	private static WeakReference<Activity> wifiDialogActivity = new WeakReference<>(null);

	private static final String TAG = ConnectionStateManager.class.getSimpleName();

	/**
	 * May return null when no network is active, and each caller below checks for null before
	 * using the result.
	 */
	public static NetworkInfo getNetworkInfo(Context context)
	{
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return cm.getActiveNetworkInfo();
	}

	/**
	 * Check if there is any connectivity
	 *
	 * @param context
	 * @return is Connected boolean
	 */
	public static boolean isConnected(Context context)
	{
		NetworkInfo info = ConnectionStateManager.getNetworkInfo(context);
		return (info != null && info.isConnected());
	}

	/**
	 * Check if there is any connectivity to a Wifi network
	 *
	 * @param context
	 * @return is Connected Wifi boolean
	 */
	public static boolean isConnectedWifi(Context context)
	{
		NetworkInfo info = ConnectionStateManager.getNetworkInfo(context);
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_WIFI);
	}

	/**
	 * Check if there is any connectivity to a mobile network
	 *
	 * @param context
	 * @return is Connected Mobile boolean
	 */
	public static boolean isConnectedMobile(Context context)
	{
		NetworkInfo info = ConnectionStateManager.getNetworkInfo(context);
		return (info != null && info.isConnected() && info.getType() == ConnectivityManager.TYPE_MOBILE);
	}

	/**
	 * Check if there is fast connectivity
	 *
	 * @param context
	 * @return is Connected Fast boolean
	 */
	public static boolean isConnectedFast(Context context)
	{
		NetworkInfo info = ConnectionStateManager.getNetworkInfo(context);
		// A connected network whose type is neither Wi-Fi nor mobile still counts as slow, because
		// isConnectionFast returns false for it.
		return (info != null && info.isConnected() && ConnectionStateManager.isConnectionFast(info.getType(), info.getSubtype()));
	}

	/**
	 * Check if the connection is fast
	 *
	 * @param type
	 * @param subType
	 * @return is connection boolean
	 */
	public static boolean isConnectionFast(int type, int subType)
	{
		// Wi-Fi always counts as fast. For mobile the subtype decides, and each case notes its
		// rated speed, so TYPE_MOBILE with NETWORK_TYPE_LTE gives true and with NETWORK_TYPE_EDGE
		// gives false. An unlisted subtype or any other connection type counts as slow.
		if (type == ConnectivityManager.TYPE_WIFI)
		{
			return true;
		} else if (type == ConnectivityManager.TYPE_MOBILE)
		{
			switch (subType)
			{
				case TelephonyManager.NETWORK_TYPE_1xRTT:
					return false; // ~ 50-100 kbps
				case TelephonyManager.NETWORK_TYPE_CDMA:
					return false; // ~ 14-64 kbps
				case TelephonyManager.NETWORK_TYPE_EDGE:
					return false; // ~ 50-100 kbps
				case TelephonyManager.NETWORK_TYPE_EVDO_0:
					return true; // ~ 400-1000 kbps
				case TelephonyManager.NETWORK_TYPE_EVDO_A:
					return true; // ~ 600-1400 kbps
				case TelephonyManager.NETWORK_TYPE_GPRS:
					return false; // ~ 100 kbps
				case TelephonyManager.NETWORK_TYPE_HSDPA:
					return true; // ~ 2-14 Mbps
				case TelephonyManager.NETWORK_TYPE_HSPA:
					return true; // ~ 700-1700 kbps
				case TelephonyManager.NETWORK_TYPE_HSUPA:
					return true; // ~ 1-23 Mbps
				case TelephonyManager.NETWORK_TYPE_UMTS:
					return true; // ~ 400-7000 kbps
				case TelephonyManager.NETWORK_TYPE_EHRPD:
					return true; // ~ 1-2 Mbps
				case TelephonyManager.NETWORK_TYPE_EVDO_B:
					return true; // ~ 5 Mbps
				case TelephonyManager.NETWORK_TYPE_HSPAP:
					return true; // ~ 10-20 Mbps
				case TelephonyManager.NETWORK_TYPE_IDEN:
					return false; // ~25 kbps
				case TelephonyManager.NETWORK_TYPE_LTE:
					return true; // ~ 10+ Mbps
				default:
					return false;
			}
		} else
		{
			return false;
		}
	}

	/*Pops up a dialog for when wifi disconnected*/
	public static void doWifiNotConnectedDialog(final Context context)
	{
		// Returns early only when a prompt was shown and its activity is still alive. If that
		// activity was collected or destroyed, a new prompt appears even though the flag is still
		// true.
		if (wifiDialogShowing && wifiDialogActivity.get() != null && !wifiDialogActivity.get().isDestroyed())
		{
			return;
		}

		ServerConnection.getAppContext().getResources();

		// The context must be an Activity, because the Yes handler and the weak reference below
		// both cast it to Activity.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

		// set title
		alertDialogBuilder.setTitle("No Connection detected");

		// set dialog message
		alertDialogBuilder
				.setMessage("Do you want to open the device settings?")
				.setCancelable(false)
				.setPositiveButton("Yes", new DialogInterface.OnClickListener()
				{
					// Opens the Wi-Fi settings screen with request code 0, so the calling activity
					// gets the outcome in onActivityResult.
					public void onClick(DialogInterface dialog, int id)
					{
						// SELECT YES - OPEN SCREEN
						((Activity) context).startActivityForResult(new Intent(android.provider.Settings.ACTION_WIFI_SETTINGS), 0);
						wifiDialogShowing = false;
					}
				})
				.setNegativeButton("No", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int id)
					{
						dialog.cancel();
						wifiDialogShowing = false;
					}
				});

		// create alert dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();

		// The dialog cannot be cancelled, so while its activity lives one of the two buttons runs
		// and clears this flag.
		wifiDialogShowing = true;
		// Recorded after show so that the next call can tell whether this prompt's activity still
		// lives.
		wifiDialogActivity = new WeakReference<>((Activity) context);
	}

	/**
	 * The rules are applied in a fixed order. A recognised message keyword wins first. If the
	 * server sent a response, its body decides next. Otherwise the Volley error class decides, and
	 * anything left over is reported as unknown.
	 */
	public static ConnectionError retrieveError(final Context context, final VolleyError volleyError)
	{
		// Texts are read from resources on every call, so they follow the current locale.
		final Resources res = context.getResources();

		connectionErrorTimeout = new ConnectionError(
				res.getString(R.string.error_timeout),
				-3,
				context.getResources().getString(R.string.timeout_error_friendly)
		);

		connectionErrorNoConnectionError = new ConnectionError(
				res.getString(R.string.error_no_connection),
				-1,
				context.getResources().getString(R.string.connection_error_friendly)
		);

		connectionErrorAuthFailureError = new ConnectionError(
				res.getString(R.string.error_authentication),
				-2,
				context.getResources().getString(R.string.authentication_error_friendly)
		);

		connectionErrorServerError = new ConnectionError(
				res.getString(R.string.error_no_server),
				-4,
				context.getResources().getString(R.string.server_error_friendly)
		);

		connectionErrorNetworkError = new ConnectionError(
				res.getString(R.string.error_no_network),
				-5,
				context.getResources().getString(R.string.network_error_friendly)
		);

		connectionErrorParseError = new ConnectionError(
				res.getString(R.string.error_parse),
				-7,
				context.getResources().getString(R.string.parse_error_friendly)
		);

		connectionErrorUnknown = new ConnectionError(
				res.getString(R.string.error_unknown),
				-99,
				context.getResources().getString(R.string.unknown_error_friendly)
		);

		connectionErrorSocketConnectionRetrying = new ConnectionError(
				res.getString(R.string.error_trying_to_reconnect),
				-8,
				context.getResources().getString(R.string.connection_retry_error_friendly)
		);

		connectionErrorNone = new ConnectionError(
				res.getString(R.string.error_no_printer_error),
				-9,
				context.getResources().getString(R.string.no_error_friendly)
		);

		SolreTiaLog.getInstance().writeToConsole(TAG, "ConnectionError retrieveError " + volleyError.getMessage());

		// A null or empty message skips the keyword checks and goes on to the response and class
		// tests. Keywords are compared case-insensitively, so "Disconnected" gives code -1, and
		// both "connection retrying" and "websocket error" give -8.
		if (volleyError.getMessage() == null
			|| volleyError.getMessage().length() == 0)
		{
			/*We do nothing*/
		} else if ("disconnected".equals(volleyError.getMessage().toLowerCase()))
		{
			return connectionErrorNoConnectionError;
		} else if ("connection retrying".equals(volleyError.getMessage().toLowerCase()))
		{
			return connectionErrorSocketConnectionRetrying;
		} else if ("websocket error".equals(volleyError.getMessage().toLowerCase()))
		{
			return connectionErrorSocketConnectionRetrying;
		} else if ("no error".equals(volleyError.getMessage().toLowerCase()))
		{
			return connectionErrorNone;
		}

		// When the server answered, only its body decides, and the class checks are skipped even
		// for a ServerError or AuthFailureError.
		if (volleyError.networkResponse != null)
		{
			try
			{
				// The body is decoded as UTF-8 and parsed as JSON. A non-JSON body, a missing
				// "error" field or null data throws, is caught here, and ends in the unknown error
				// (-99).
				String jsonString = new String(volleyError.networkResponse.data, "utf-8");

				JSONObject responseJson = new JSONObject(jsonString);
				SolreTiaLog.getInstance().writeToConsole(TAG, "responseJson: " + responseJson + ", error: " + volleyError.getMessage());
				// For example, {"error":"Unauthorised"} gives the -2 authentication error.
				// {"error":"Quota Exceeded"} gives code -6, with message "quota exceeded" and the
				// friendly text exactly as sent.
				if ("unauthorised".equals(responseJson.getString("error").toLowerCase()))
				{
					return connectionErrorAuthFailureError;
				} else
				{
					return new ConnectionError(
							responseJson.getString("error").toLowerCase(),
							-6,
							responseJson.getString("error")
					);
				}
			} catch (Exception e)
			{
				e.printStackTrace();
			}
		} else
		{
			// In Volley, NoConnectionError extends NetworkError, so it must be tested before the
			// NetworkError branch to get code -1 instead of -5.
			if (volleyError instanceof TimeoutError)
			{
				return connectionErrorTimeout;
			}
			if (volleyError instanceof NoConnectionError)
			{
				return connectionErrorNoConnectionError;
			}
			if (volleyError instanceof AuthFailureError)
			{
				SolreTiaLog.getInstance().writeToConsole(TAG, "AuthFailureError");
				return connectionErrorAuthFailureError;
			}
			if (volleyError instanceof ServerError)
			{
				return connectionErrorServerError;
			} else if (volleyError instanceof NetworkError)
			{
				return connectionErrorNetworkError;
			} else if (volleyError instanceof ParseError)
			{
				return connectionErrorParseError;
			}
		}
		// Reached when nothing matched, including a body that could not be parsed and any Volley
		// error class not tested above.
		return connectionErrorUnknown;
	}

}
