/*
 * Fetches the authentication config for this device over HTTP and hands the resulting account key
 * to registered listeners. Callers get the one shared instance through getInstance, register
 * Events listeners with addListener, then call downLoadConfig. downLoadConfig builds a GET URL
 * from the encrypted device serial and queues it on the shared ServerConnection request queue. The
 * Volley callbacks later tell every listener about a success, an unreadable reply or a request
 * error. Test skips the network and reports a fixed credential string.
 */
package com.solretia.mobi2goprinter.util;

import android.content.Context;
import android.net.Uri;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Downloads the config used for printer authentication using Volley.
 */
public class ConfigDownloader
{
	/*Logcat tag*/
	final String TAG = ConfigDownloader.class.getSimpleName();

	/*Singleton instance*/
	private static ConfigDownloader instance;
	/*Singleton instantiated variable*/
	private static boolean isInstantiated = false;

	/**
	 * Only used for file logging in the response callback, and it is the context passed to the
	 * first getInstance call.
	 */
	private Context context;

	/**
	 * Listeners are notified in registration order, and addListener keeps this list free of
	 * duplicates.
	 */
	private List<Events> eventListeners;

	/**
	 * Holds the credential read from the "account_key" field of the reply. It is an inner class,
	 * so each ConfigData belongs to this downloader instance.
	 */
	public class ConfigData
	{
		private String credentials;

		public String getCredentials()
		{
			return credentials;
		}

		public void setCredentials(final String credentials)
		{
			this.credentials = credentials;
		}
	}

	/*Singleton Allows for single instance of class*/
	public static ConfigDownloader getInstance(final Context context)
	{
		// The first call creates the instance, and later calls return that same instance and
		// ignore their context argument.
		if (!isInstantiated)
		{
			instance = new ConfigDownloader(context);
			isInstantiated = true;
		}
		return instance;
	}

	/**
	 * Constructor
	 *
	 * @param context
	 */
	private ConfigDownloader(final Context context)
	{
		this.context = context;
		eventListeners = new ArrayList<ConfigDownloader.Events>();
	}

    /*Interfaces that anyone interested in this class should implement*/

	public interface Events
	{
		public void onConfigDownloaded(final ConfigData configData);

		public void onConfigNotDownloaded();

		public void onConfigDownloadError(final VolleyError error);
	}

	/*Notifies the listeners with fixed test credentials*/
	public void Test()
	{
		ConfigData configData = new ConfigData();

		configData.setCredentials("TEST_ACCOUNT_KEY_PLACEHOLDER:");
		for (Events iEvents : eventListeners)
		{
			iEvents.onConfigDownloaded(configData);
		}
	}

	/**
	 * Returns as soon as the request is queued; results arrive later through the listener
	 * callbacks.
	 */
	public void downLoadConfig()
	{
		String url = SolreTiaConstants.SOLRETIA_CONFIG_FILE_URL;

		String serialNumber = SolreTiaHelperUtils.getSerialNumber();

		SolreTiaLog.getInstance().writeToConsole(TAG, "serialNumber " + serialNumber);

		// Stays empty unless both debug flags are set. Each extra parameter starts with "&", so it
		// extends a query that the base URL has already opened.
		String urlParams = "";

		if (SolreTiaConstants.DEBUG_MODE && SolreTiaConstants.DEBUG_MODE_DEV_AUTOAUTH_ENABLED)
		{
			urlParams += "&debug=true";
			urlParams += "&location_id=" + Uri.encode(String.valueOf(SolreTiaConstants.DEBUG_MODE_DEV_LOCATION_ID));
		}

		/*Encrypt the SerialNumber*/
		serialNumber = Uri.encode(Encryption.encrypt(serialNumber, SolreTiaConstants.ENCRYPTION_KEY));

		SolreTiaLog.getInstance().writeToConsole(TAG, "serialNumber encrypted " + serialNumber);
		SolreTiaLog.getInstance().writeToConsole(TAG, "url + serialNumber + urlParams" + url + serialNumber + urlParams);

		// The URL is the base URL followed directly by the encoded serial and then the debug
		// parameters, so with debug on it ends in "<encoded serial>&debug=true&location_id=<id>".
		JsonObjectRequest jsObjRequest = new JsonObjectRequest(
				Request.Method.GET, url + serialNumber + urlParams, null,
				new Response.Listener<JSONObject>()
				{

					@Override
					public void onResponse(JSONObject response)
					{
						try
						{

							ConfigData configData = new ConfigData();
							// getString throws JSONException when the key is missing, which sends
							// control to the catch block, where listeners get
							// onConfigNotDownloaded instead.
							configData.setCredentials(response.getString("account_key"));

							// Lets log this
							SolreTiaLog.getInstance().toFile(context,
															"E=config_download_success, class=" + TAG
															+ ", device_id=" + response.getString("device_id"),
															"INFO"
							);

							// Only reached when both "account_key" and "device_id" are present,
							// because the log line above also reads device_id. A reply that lacks
							// only device_id is still reported as not downloaded.
							for (Events iEvents : eventListeners)
							{
								iEvents.onConfigDownloaded(configData);
							}
						} catch (JSONException e)
						{
							SolreTiaLog.getInstance().toFile(context,
															"E=config_download_error, class=" + TAG + (", message=" + (e.getMessage())),
															"ERROR"
							);
							for (Events iEvents : eventListeners)
							{
								iEvents.onConfigNotDownloaded();
							}
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener()
				{

					// Volley calls this for failures such as a timeout after all retries or an
					// error status. Listeners get the raw VolleyError, which
					// ConnectionStateManager.retrieveError can turn into a ConnectionError.
					@Override
					public void onErrorResponse(VolleyError error)
					{

						SolreTiaLog.getInstance().writeToConsole(TAG, " onErrorResponse " + error.getMessage());
						for (Events iEvents : eventListeners)
						{
							iEvents.onConfigDownloadError(error);
						}
					}
				}
		);

		// The first attempt waits 8000 ms, and up to 3 retries follow. With a multiplier of 1 each
		// retry doubles the timeout (8 s, 16 s, 32 s, 64 s), so there are at most four attempts.
		jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 1f));

		ServerConnection.getInstance().addToRequestQueue(jsObjRequest, "conf_req");
	}

	public void addListener(Events listener)
	{
		// A repeat registration is ignored, so a listener hears each event only once.
		if (!eventListeners.contains(listener))
		{
			eventListeners.add(listener);
		}
	}

	public void removeListener(Events listener)
	{
		if (eventListeners.contains(listener))
		{
			eventListeners.remove(listener);
		}
	}
}
