/*
 * Shows today's order count and sales total on the standby card, using a two-step authenticated
 * request chain. retrieveSalesData first fetches the head office's currency symbol and stores it
 * through SolreTiaHelperUtils. On success it calls retrieveSalesStats, which reads the location's
 * metrics and fills the text views. Each step has its own retry counter, which updateView resets.
 * A failed step schedules a delayed restart of the whole chain on the handler. A Flurry timed
 * event is started before the stats request and ended in its callbacks.
 */
package com.solretia.mobi2goprinter.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayListener;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayRequest;
import com.solretia.mobi2goprinter.web.AuthenticationJSONObjectRequest;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * Filename: CardViewSales
 * Description:
 * This class is responsible for retrieving and displaying the sales data on the standby screen
 */
public class CardViewSales extends CustomCardView {

	private final String TAG = CardViewSales.class.getSimpleName();

	/**
	 * Created only by the attrs constructor. Failure retries are posted to it, so a card built
	 * with the one-argument constructor has no handler and no inflated views.
	 */
	private Handler handler;

	/**
	 * unique credentials for connection validation with server
	 */
	private String credentials;

	/**
	 * container displaying the sales costs
	 */
	private RelativeLayout container;
	/**
	 * This TextView displays the number of orders
	 */
	private TextView orders;

	/**
	 * This TextView displays the sales amount
	 */
	private TextView sales;

	/**
	 * Currency formatter
	 */
	private NumberFormat numberFormat;
	private int headOfficeId;

	// Test Flag: set to true when updateView() is triggered in unit testing mode
	private boolean viewUpdateTriggered;

	/**
	 * Per-refresh retry counts for the currency step and the stats step. Both are reset to zero in
	 * updateView.
	 */
	private int salesRetryCount = 0;
	private int statsRetryCount = 0;
	/**
	 * Caps the delayed retries and also serves as the Volley retry count. With a value of 1, each
	 * step gets one extra delayed attempt on top of Volley's own single retry.
	 */
	private static int MAX_RETRY_ATTEMPTS = 1;

	public CardViewSales(Context context) {
		super(context);
	}

	public CardViewSales(Context context, AttributeSet attrs) {
		super(context, attrs);

		// do not instantiate in the gui edit tool!! (throws exception)
		if (isInEditMode()) return;

		handler = new Handler();
		numberFormat = NumberFormat.getCurrencyInstance();
		initUI(context);
	}

	protected void initUI(Context context) {

		credentials = SolreTiaHelperUtils.getInstance(context).getCredentials();
		SolreTiaLog.getInstance().writeToConsole(TAG, "credentials " + (credentials != null ? "set" : "null"));

		// using typeface
		Typeface robotoFont = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");

		LayoutInflater layoutInflater = LayoutInflater.from(context);
		View view = layoutInflater.inflate(R.layout.fragment_poll_store_sales_cardview, null);

		container = (RelativeLayout) view.findViewById(R.id.relativeLayoutContainer);
		sales = (TextView) view.findViewById(R.id.textViewSalesText);
		orders = (TextView) view.findViewById(R.id.textViewOrderText);

		sales.setTypeface(robotoFont);
		orders.setTypeface(robotoFont);

		addViewToCard(view);

	}

	/**
	 * Under the unit-testing flag, it only records that it was called, which getUpdateTriggered
	 * exposes, and sends no request.
	 */
	public void updateView() {
		if (SolreTiaConstants.FLAG_UNIT_TESTING) {
			viewUpdateTriggered = true;
			return;
		}

		// Each refresh starts with its own retry allowance.
		salesRetryCount = 0;
		statsRetryCount = 0;
		retrieveSalesData();
	}

	/*
	 * Description: return date formatted as yyyy-MM-dd
	 */
	private String getDate() {
		return new SimpleDateFormat("yyyy-MM-dd ").format(new Date());
	}

	/*
	 * Description: Retrieve sales data in JSON format and set corresponding fields
	 */
	private void retrieveSalesData() {

		// limit the number of retries
		if (salesRetryCount > MAX_RETRY_ATTEMPTS) return;

		// Without a location or with a head office id of 0 there is nothing to query, so the
		// refresh stops silently.
		if (Helper.getLocation()==null || Helper.getLocation().getHeadOfficeId() == 0) return;

		// get currency symbol from server
		final String url = SolreTiaHelperUtils.resolveServerUrl(SolreTiaConstants.SOLRETIA_SERVER_CLIENT_HEADOFFICE_DATA + Helper.getLocation().getHeadOfficeId());

		AuthenticationJSONObjectRequest currencyReq = new AuthenticationJSONObjectRequest(com.android.volley.Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
			@Override
			public void onResponse(JSONObject response) {
				try {
					// The symbol is stored globally rather than on this card. The stats response
					// reads it back when it formats the total.
					String currencyAbr = response.getString("currency_symbol");
					SolreTiaLog.getInstance().writeToConsole(TAG, "currencyAbr " + currencyAbr);
					SolreTiaHelperUtils.setCurrencySymbol(currencyAbr);

					// Stats are fetched only after the currency symbol has been stored, so the
					// total is never shown with an unset symbol from this refresh.
					retrieveSalesStats();

				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				SolreTiaLog.getInstance().writeToConsole(TAG, "onErrorResponse " + ConnectionStateManager.retrieveError(getContext(), error).getErrorMessage());
				Map<String, String> flurryParams = new HashMap<String, String>();
				flurryParams.put("SUCCESS", "false");
				flurryParams.put("RESPONSE", error.getMessage());
				FlurryAgent.endTimedEvent(TAG + " update()", flurryParams);
				setToNotLoadingMode();

				// try again in a bit
				if (salesRetryCount < MAX_RETRY_ATTEMPTS) {
					salesRetryCount++;
					// The retry is posted after 1000 ms on the handler's thread. It re-enters
					// through the guard above, which lets it through.
					handler.postDelayed(() -> retrieveSalesData(), 1000);
				}
			}
		}, "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP), getContext() );

		// 8000 ms timeout, MAX_RETRY_ATTEMPTS Volley-level retries, and a backoff multiplier of 1.
		currencyReq.setRetryPolicy(new DefaultRetryPolicy(8000, MAX_RETRY_ATTEMPTS, 1));


		// Adding JsonObject request to request queue
		ServerConnection.getInstance().addToRequestQueue(currencyReq, "currency_tag");
	}

	/**
	 * Starts the process of retrieving sales stats
	 */
	private void retrieveSalesStats() {

		// limit the number of retries
		if (statsRetryCount > MAX_RETRY_ATTEMPTS) return;


		String url = SolreTiaHelperUtils.resolveServerUrl( Helper.getLocation().getHref()+ SolreTiaConstants.SOLRETIA_SERVER_CLIENT_METRICS_URL);

		Map<String, String> flurryParams = new HashMap<String, String>();
		flurryParams.put("URL", url);
		// The final argument makes this a timed event. Both the success and error callbacks below
		// end it under the same name.
		FlurryAgent.logEvent(TAG + " update()", flurryParams, true);

		// The replacement happens after the URL is logged to Flurry, so the event records the
		// unreplaced URL.
		if(SolreTiaConstants.DEBUG_MODE){
			// in debug mode switch live and test server
			url = url.replace(SolreTiaConstants.SOLRETIA_LIVE_SERVER, SolreTiaConstants.SOLRETIA_TEST_SERVER);
		}

		SolreTiaLog.getInstance().writeToConsole(TAG, "update url " + url);

		AuthenticationJSONArrayRequest jsonObjReq = new AuthenticationJSONArrayRequest(

				com.android.volley.Request.Method.GET,
				url,
				null,
				new AuthenticationJSONArrayListener() {
					@Override
					public void onJSONArrayResponse(JSONArray response) {
						 SolreTiaLog.getInstance().writeToConsole(TAG, " onJSONArrayResponse " + response.toString());

						Map<String, String> flurryParams = new HashMap<String, String>();
						flurryParams.put("SUCCESS", "true");
						flurryParams.put("RESPONSE", response.toString());
						FlurryAgent.endTimedEvent(TAG + " update()", flurryParams);

						try {
							Resources res = getContext().getResources();
							// Only the first array element is read, and it must carry "total" and
							// "count".
							JSONObject data = response.getJSONObject(0);
							sales.setText(SolreTiaHelperUtils.getCurrencySymbol() + Helper.costValueToDisplayString(data.getDouble("total")));
							String toDisplay = "";

							// Chooses singular wording for exactly one order. For example, a count
							// of 1 shows "1" plus the lowercased order string, while 0 or 3 use
							// the plural resource.
							if (data.getInt("count") == 1) {
								toDisplay = data.getString("count") + " " + res.getString(R.string.order).toLowerCase();
							} else {
								toDisplay = data.getString("count") + " " + res.getString(R.string.dashboard_orders_count);
							}
							orders.setText(toDisplay);
							// The container is shown only after both texts are set, so partial
							// values are never visible.
							container.setVisibility(View.VISIBLE);
						} catch (JSONException e) {
							RaygunClient.Send(e);
							e.printStackTrace();
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						SolreTiaLog.getInstance().writeToConsole(TAG, "onErrorResponse " + ConnectionStateManager.retrieveError(getContext(), error).getErrorMessage());
						Map<String, String> flurryParams = new HashMap<String, String>();
						flurryParams.put("SUCCESS", "false");
						flurryParams.put("RESPONSE", error.getMessage());
						FlurryAgent.endTimedEvent(TAG + " update()", flurryParams);
						setToNotLoadingMode();

						// try again in a bit
						if (statsRetryCount < MAX_RETRY_ATTEMPTS) {
							statsRetryCount++;
							// A stats failure restarts from the currency request. For example,
							// with a cap of 1: the first failure sets statsRetryCount to 1, and
							// the rerun passes the guard because 1 > 1 is false. A second failure
							// then stops, because 1 < 1 is false.
							handler.postDelayed(() -> retrieveSalesData(), 1000);
						}
					}
				},
				"Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP),
				getContext());

		jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(8000, MAX_RETRY_ATTEMPTS, 1));

		// Adding JsonObject request to request queue
		ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "poll_tag");

	}

	public void setHeadOfficeId(int headOfficeId) {
		this.headOfficeId = headOfficeId;

	}

	/**
	 * Lets tests check that updateView ran while the unit-testing flag was set.
	 */
	public boolean getUpdateTriggered() {
		return viewUpdateTriggered;
	}

}
