/*
 * Runs the printing of a batch of orders as an Android AsyncTask. The background step walks a JSON
 * array of order entries. For each entry whose top-level id is not yet in the local database, it
 * sends a local broadcast, prints the entry's receipt the configured number of times, and records
 * the id so later batches skip it. Each element yields one AsyncPrinterThreadResult, which
 * publishProgress carries to the main thread, where onProgressUpdate hands it to every registered
 * listener as a success or an error. Once the batch ends, onPostExecute clears the listener list,
 * so listeners must be added before results start arriving.
 */
package com.solretia.mobi2goprinter.async;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.flurry.android.FlurryAgent;
import com.solretia.citaq_v8.Printer;
import com.solretia.mobi2goprinter.database.SolreTiaDatabaseDAO;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.util.recieptformatting.ReceiptFormatter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The generic arguments are the input (a JSONArray of order entries), the progress type (one
 * AsyncPrinterThreadResult per processed element) and the result (Void, since all output goes
 * through progress updates and listeners). As with any AsyncTask, an instance executes at most
 * once, so each batch needs a new instance.
 */
public class AsyncPrinterThread extends AsyncTask<JSONArray, AsyncPrinterThread.AsyncPrinterThreadResult, Void> {
	/**
	 * Besides tagging console output, this builds the analytics event name TAG + "
	 * AsyncPrinterThread()". The start and end calls must build that name identically, or the
	 * timed event is never closed.
	 */
	private static final String TAG = AsyncPrinterThread.class.getSimpleName();
	private ReceiptFormatter receiptFormatter;
	private Context context;
	/**
	 * Holds listeners without duplicates, because addListener checks contains first.
	 * onProgressUpdate iterates the list on the main thread and onPostExecute empties it.
	 */
	private List<AsyncPrinterThreadEvents> listeners;
	/**
	 * A single Printer, built from the task's context, is reused for every copy of every receipt
	 * in the batch.
	 */
	private Printer printer;
	private SolreTiaDatabaseDAO solreTiaDatabaseDAO;

	/**
	 * Builds the database access object, the printer and the empty listener list up front, so
	 * doInBackground needs nothing but its argument. AsyncTask instances are expected to be
	 * created on the main thread, which is also where the listener callbacks later run.
	 */
	public AsyncPrinterThread(Context context) {
		this.context = context;
		solreTiaDatabaseDAO = SolreTiaDatabaseDAO.getInstance(context);
		printer = new Printer(context);
		receiptFormatter = new ReceiptFormatter();
		listeners = new ArrayList<>();
	}

	/**
	 * Runs on a worker thread and reads only params[0]; any further arrays are ignored. A call
	 * with no arguments or a null array throws before the loop starts. Each element is handled
	 * inside its own try block, so a malformed entry or a print failure produces an error result
	 * for that element and the loop goes on to the next. The method ends after the whole array has
	 * been walked, never after the first failure.
	 */
	@Override
	protected Void doInBackground(JSONArray... params) {

		SolreTiaLog.getInstance().writeToConsole(TAG, "ONBACKGROUND BEGUN ");
		// href is declared outside the loop so the catch block can put it in the error result. If
		// reading "href" throws for an element, the value left over from the previous element is
		// reported, or "" for the first. Example: element 0 has href A, element 1 lacks "href", so
		// element 1's failure result carries A.
		String href = "";

		JSONArray response = params[0];

		// An empty array skips the loop and publishes one failure result with an empty href, so
		// listeners still get exactly one callback.
		if (response.length() > 0) {
			for (int i = 0; i < response.length(); i++) {
				SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG, "ONBACKGROUND PARSING RESPONSE  " + i);
				try {
					JSONObject jsonobject = response.getJSONObject(i);
					// getString throws a JSONException when the key is absent, which sends this
					// element straight to the catch block before any printing or database work.
					href = jsonobject.getString("href");
					SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG, " AsyncPrinterThread checking new order " + jsonobject.getLong("id"));

					Map<String, String> eventParams = new HashMap<>();
					eventParams.put("JSON_Object", jsonobject.toString());
					// Opens a timed analytics event carrying the element's full JSON. The success
					// path and the catch block each end it with a PRINTING_SUCCESS flag of true or
					// false.
					FlurryAgent.logEvent(TAG + " AsyncPrinterThread()", eventParams, true);

					// Deduplication uses the element's top-level "id", not any id nested inside
					// it. Example: three entries with top-level ids 4, 5 and 6 that wrap the same
					// inner order are treated as three new orders and printed three times.
					if (!solreTiaDatabaseDAO.dbContainsOrder(jsonobject.getLong("id"))) {
						// The broadcast carries the whole response array, not only this element. A
						// batch with three new entries therefore sends three broadcasts, each
						// holding the full array, before each print.
						Intent passData = new Intent("com.solretia.SUCCESS_BROADCAST_PRINTING").putExtra("com.solretia.SUCCESS_BROADCAST_JSON", response.toString());
						LocalBroadcastManager.getInstance(context).sendBroadcast(passData);

						// The constant gates only the physical print. With printing disabled, the
						// id is still stored and a success result is still published, so the order
						// counts as handled.
						if (SolreTiaConstants.ENABLE_PRINTING) {
							// The copy count is read again for each new order. A count of 2 calls
							// printDocket twice with the same raw "receipt" string, and a count of
							// 0 or less prints nothing but still records the order.
							for (int k = 0; k < SolreTiaHelperUtils.getNumPrintCopies(); k++) {
								printer.printDocket(jsonobject.getString("receipt"));
							}
						}
						// The id is stored only after every copy has printed. If printDocket
						// throws, the insert is skipped and the same order counts as unseen in the
						// next batch. If the insert itself throws after printing, the copies are
						// already out.
						ContentValues cv = new ContentValues();
						// The id is stored under the "ortoid" column key, the value
						// dbContainsOrder is expected to find on later runs.
						cv.put("ortoid", jsonobject.getLong("id"));
						SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG, " AsyncPrinterThread inserting new order " + cv.getAsLong("ortoid"));
						solreTiaDatabaseDAO.insertNewOrder(cv);


						Map<String, String> successParams = new HashMap<>();
						successParams.put("PRINTING_SUCCESS", "true");
						FlurryAgent.endTimedEvent(TAG + " AsyncPrinterThread()", successParams);
						// publishProgress queues this result for onProgressUpdate on the main
						// thread. Listeners see results in element order, interleaved with the
						// background work.
						publishProgress(new AsyncPrinterThreadResult("Successfully printed order " + jsonobject.getLong("id"), href, true));
					} else {
						// A previously seen order is still reported as a success, with an
						// explanatory message, so listeners can't tell it from a fresh print by
						// the flag alone.
						publishProgress(new AsyncPrinterThreadResult("No Need to print, order has been previously seen", href, true));
					}
				} catch (Exception e) {
					Map<String, String> failureParams = new HashMap<>();
					failureParams.put("PRINTING_SUCCESS", "false");
					failureParams.put("ERROR", e.getMessage());
					FlurryAgent.endTimedEvent(TAG + " AsyncPrinterThread()", failureParams);

					// Sends the exception to the Raygun crash-reporting client in addition to the
					// local stack trace.
					RaygunClient.Send(e);
					e.printStackTrace();
					publishProgress(new AsyncPrinterThreadResult(e.getMessage(), href, false));
				}
			}
		} else {
			publishProgress(new AsyncPrinterThreadResult("Order length 0, no order data", href, false));
		}

		// Void tasks must still return a value, and null is the only one; onPostExecute ignores
		// it.
		return null;
	}


	/**
	 * Runs on the main thread once per publishProgress call. Each call here passes a single
	 * result, so only result[0] is read. Listeners are called in the order they were added.
	 * Because a for-each loop walks the list, a listener that calls removeListener from inside its
	 * callback would change the list during the iteration.
	 */
	@Override
	protected void onProgressUpdate(AsyncPrinterThreadResult... result) {
		if (result[0].isSuccess()) {
			for (AsyncPrinterThreadEvents listener : listeners) {
				listener.onPrintingSuccess(result[0]);
			}
		} else {
			for (AsyncPrinterThreadEvents listener : listeners) {
				listener.onPrintingError(result[0]);
			}
		}
	}

	/**
	 * Runs on the UI thread after every result has been published, so each element's result
	 * reaches the listeners before they are let go.
	 */
	@Override
	protected void onPostExecute(Void aVoid) {
		// A cancelled AsyncTask gets onCancelled instead of this method, so in that case the
		// listeners stay in the list.
		listeners.clear();
	}


	/**
	 * Immutable outcome of one element: the message text, the href read from the element (or the
	 * fallback described in doInBackground) and the success flag. As a non-static inner class,
	 * each instance keeps a reference to the task that made it.
	 */
	public class AsyncPrinterThreadResult {
		private String result;
		private String href;
		private boolean success;
		/**
		 * Fields are set only here, with no setters, so a result cannot change after it is
		 * published to listeners.
		 */
		public AsyncPrinterThreadResult(String result, String href, boolean success){
			this.result = result;
			this.href = href;
			this.success = success;
		}

		/**
		 * Holds a human-readable message, either a status line such as the printed order id or the
		 * caught exception's message, which may be null.
		 */
		public String getResult() {
			return result;
		}

		public boolean isSuccess(){
			return success;
		}

		public String getHref() {
			return href;
		}

	}

	/**
	 * Ignores a listener that is already registered, judged by equals, so no listener receives a
	 * result twice. Listeners must be added before execution, or at least before the results they
	 * need are published, because onPostExecute clears the list. Calls from the main thread avoid
	 * overlapping with the iteration in onProgressUpdate.
	 */
	public void addListener(AsyncPrinterThreadEvents listener) {
		if (!listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	/**
	 * For each published result, exactly one of these two methods is called on every registered
	 * listener, chosen by the result's success flag.
	 */
	public interface AsyncPrinterThreadEvents {
		void onPrintingError(AsyncPrinterThreadResult result);

		void onPrintingSuccess(AsyncPrinterThreadResult result);
	}

	/**
	 * Removing a listener that was never added, or was already cleared by onPostExecute, does
	 * nothing.
	 */
	public void removeListener(AsyncPrinterThreadEvents listener) {
		if (listeners.contains(listener)) {
			listeners.remove(listener);
		}
	}

	//Testing ----------------------------------
	public static String testString = "[{\n" +
			"\t\"order\": {\n" +
			"\t\t\"progress\": {\n" +
			"\t\t\t\"message\": \"ready to confirm\",\n" +
			"\t\t\t\"status\": \"complete\",\n" +
			"\t\t\t\"phase\": \"confirming\",\n" +
			"\t\t\t\"errors\": []\n" +
			"\t\t},\n" +
			"\t\t\"total\": 1.49,\n" +
			"\t\t\"storefront_url\": \"https:\\/\\/shop.example\\/store\\/page\\/1728\",\n" +
			"\t\t\"location\": {\n" +
			"\t\t\t\"id\": 4064,\n" +
			"\t\t\t\"name\": \"Android Printer Test Store\"\n" +
			"\t\t},\n" +
			"\t\t\"headoffice\": {\n" +
			"\t\t\t\"id\": 1728\n" +
			"\t\t},\n" +
			"\t\t\"customer\": {\n" +
			"\t\t\t\"id\": 1106447,\n" +
			"\t\t\t\"first_name\": \"Alex\",\n" +
			"\t\t\t\"phone_number\": \"02100000000\",\n" +
			"\t\t\t\"email\": \"alex@mail.example\",\n" +
			"\t\t\t\"name\": \"Alex \",\n" +
			"\t\t\t\"loyalty_id\": \"\",\n" +
			"\t\t\t\"is_subscriber\": false,\n" +
			"\t\t\t\"last_name\": \"\",\n" +
			"\t\t\t\"metadata\": []\n" +
			"\t\t},\n" +
			"\t\t\"dispatcher\": {\n" +
			"\t\t\t\"message\": \"unacknowledged\",\n" +
			"\t\t\t\"status\": \"unconfirmed\",\n" +
			"\t\t\t\"reference\": \"\",\n" +
			"\t\t\t\"name\": \"AndroidPrinter\"\n" +
			"\t\t},\n" +
			"\t\t\"tip\": 0,\n" +
			"\t\t\"confirmed_at\": null,\n" +
			"\t\t\"id\": 10485476,\n" +
			"\t\t\"discounts\": [],\n" +
			"\t\t\"created_at\": \"2016-08-14T23:44:43+0000\",\n" +
			"\t\t\"longitude\": null,\n" +
			"\t\t\"expected_at\": \"2016-08-15T18:00:00+1200\",\n" +
			"\t\t\"sales_tax_total\": 0.19,\n" +
			"\t\t\"products\": [{\n" +
			"\t\t\t\"total\": 1.49,\n" +
			"\t\t\t\"id\": 28096531,\n" +
			"\t\t\t\"display_modifiers\": {\n" +
			"\t\t\t\t\"added\": [],\n" +
			"\t\t\t\t\"removed\": [],\n" +
			"\t\t\t\t\"size\": null\n" +
			"\t\t\t},\n" +
			"\t\t\t\"price\": 1.49,\n" +
			"\t\t\t\"date_added\": \"\",\n" +
			"\t\t\t\"sales_tax\": 0.19,\n" +
			"\t\t\t\"menu_product\": {\n" +
			"\t\t\t\t\"tags\": [],\n" +
			"\t\t\t\t\"modifier_selection_limit\": 0,\n" +
			"\t\t\t\t\"size_modifier_credit_limit\": [],\n" +
			"\t\t\t\t\"property_tiers\": [],\n" +
			"\t\t\t\t\"backend_name\": \"[c32b6] Grapefruit\",\n" +
			"\t\t\t\t\"display_price\": null,\n" +
			"\t\t\t\t\"free_modifier_credit\": 0,\n" +
			"\t\t\t\t\"image_id\": 0,\n" +
			"\t\t\t\t\"id\": 185420,\n" +
			"\t\t\t\t\"price\": 1.49,\n" +
			"\t\t\t\t\"modifier_groups\": [],\n" +
			"\t\t\t\t\"description\": \"\",\n" +
			"\t\t\t\t\"modifier_credit_limit\": null,\n" +
			"\t\t\t\t\"name\": \"Grapefruit\",\n" +
			"\t\t\t\t\"allow_comment\": false,\n" +
			"\t\t\t\t\"modifiers\": [],\n" +
			"\t\t\t\t\"metadata\": {\n" +
			"\t\t\t\t\t\"imported_at\": \"2016-04-08T10-40-38\",\n" +
			"\t\t\t\t\t\"imported_from\": \"PosLavu\"\n" +
			"\t\t\t\t},\n" +
			"\t\t\t\t\"plu\": \"690\"\n" +
			"\t\t\t},\n" +
			"\t\t\t\"quantity\": 1,\n" +
			"\t\t\t\"list_total\": 1.49,\n" +
			"\t\t\t\"comment\": \"\",\n" +
			"\t\t\t\"for_name\": \"\",\n" +
			"\t\t\t\"modifiers\": []\n" +
			"\t\t}],\n" +
			"\t\t\"platform\": \"web\",\n" +
			"\t\t\"payment\": {\n" +
			"\t\t\t\"message\": \"payment to be settled offline\",\n" +
			"\t\t\t\"card_token_saving_enabled\": false,\n" +
			"\t\t\t\"processor_transaction\": {\n" +
			"\t\t\t\t\"message\": \"transaction uninitiated\",\n" +
			"\t\t\t\t\"status\": \"unconfirmed\",\n" +
			"\t\t\t\t\"transaction_id\": null,\n" +
			"\t\t\t\t\"url\": null,\n" +
			"\t\t\t\t\"transaction_amount\": null,\n" +
			"\t\t\t\t\"client_token\": null\n" +
			"\t\t\t},\n" +
			"\t\t\t\"status\": \"confirmed\",\n" +
			"\t\t\t\"available_card_tokens\": [],\n" +
			"\t\t\t\"method\": \"offline\",\n" +
			"\t\t\t\"processor\": {\n" +
			"\t\t\t\t\"form_type\": \"iframe\",\n" +
			"\t\t\t\t\"is_card_tokenisation_available\": true,\n" +
			"\t\t\t\t\"name\": \"SolreTiaPayments\"\n" +
			"\t\t\t},\n" +
			"\t\t\t\"card_token_id\": null,\n" +
			"\t\t\t\"card_details\": []\n" +
			"\t\t},\n" +
			"\t\t\"menu\": {\n" +
			"\t\t\t\"id\": 4430,\n" +
			"\t\t\t\"name\": \"PosLavu\"\n" +
			"\t\t},\n" +
			"\t\t\"delivery_minimum_total\": 0,\n" +
			"\t\t\"surcharge\": 0,\n" +
			"\t\t\"ip\": \"203.0.113.10\",\n" +
			"\t\t\"address\": null,\n" +
			"\t\t\"user_agent\": \"Mozilla\\/5.0 (Macintosh; Intel Mac OS X 10_10_5) AppleWebKit\\/537.36 (KHTML, like Gecko) Chrome\\/52.0.2743.116 Safari\\/537.36\",\n" +
			"\t\t\"delivery_fee\": 0,\n" +
			"\t\t\"method\": \"pickup\",\n" +
			"\t\t\"latitude\": null,\n" +
			"\t\t\"is_scheduled\": false,\n" +
			"\t\t\"comment\": \"Pay By Cash\",\n" +
			"\t\t\"voucher\": {\n" +
			"\t\t\t\"voucher_applied\": null,\n" +
			"\t\t\t\"error_message\": \"\",\n" +
			"\t\t\t\"code\": \"\"\n" +
			"\t\t},\n" +
			"\t\t\"discounts_total\": 0\n" +
			"\t},\n" +
			"\t\"id\": 4,\n" +
			"\t\"href\": \"https:\\/\\/api.example\\/api\\/1\\/headoffice\\/androidprintertest\\/locations\\/4064\\/orders\\/10485476\",\n" +
			"\t\"receipt\": \"<left>\\n\\n\\n\\n<h3><center><b><\\/b><\\/center>\\n<b><ul>Pickup Order <\\/ul><\\/b><\\/h3> <p>(#10485476)<\\/p>\\n\\n<\\/left>\\n<h3>Expected time:\\n 6:00pm Mon 15th Aug\\n\\n<\\/h3>\\n<p>Pay By Cash<\\/p>\\n<center>\\n<h3><b> ** <ul>PAYMENT REQUIRED<\\/ul> ** <\\/b><\\/h3>\\n\\n<\\/center>\\n<left><h3>Alex <\\/h3>\\n<p>alex@mail.example\\n<b>02100000000<\\/b><\\/p>\\n\\n<\\/left>\\n<ul>                                             <\\/ul>\\n<p>\\n<\\/p>\\n\\n<h3>\\n<left>Grapefruit<\\/left>\\n<\\/h3>\\n\\n\\n<right><h3> $1.49<\\/h3> \\n<\\/right>\\n\\n\\n<center>\\n<h3>\\n<b>Total: $1.49<\\/b>\\n<\\/h3>\\n<\\/center>\\n<p><\\/p>\\n\\n<ul>                                             <\\/ul>\\n<p>\\n<\\/p>\\n<right>\\n\\nPowered by shop.example\\n<\\/right>\\n\\n\"\n" +
			"}, {\n" +
			"\t\"order\": {\n" +
			"\t\t\"progress\": {\n" +
			"\t\t\t\"message\": \"ready to confirm\",\n" +
			"\t\t\t\"status\": \"complete\",\n" +
			"\t\t\t\"phase\": \"confirming\",\n" +
			"\t\t\t\"errors\": []\n" +
			"\t\t},\n" +
			"\t\t\"total\": 1.49,\n" +
			"\t\t\"storefront_url\": \"https:\\/\\/shop.example\\/store\\/page\\/1728\",\n" +
			"\t\t\"location\": {\n" +
			"\t\t\t\"id\": 4064,\n" +
			"\t\t\t\"name\": \"Android Printer Test Store\"\n" +
			"\t\t},\n" +
			"\t\t\"headoffice\": {\n" +
			"\t\t\t\"id\": 1728\n" +
			"\t\t},\n" +
			"\t\t\"customer\": {\n" +
			"\t\t\t\"id\": 1106447,\n" +
			"\t\t\t\"first_name\": \"Alex\",\n" +
			"\t\t\t\"phone_number\": \"02100000000\",\n" +
			"\t\t\t\"email\": \"alex@mail.example\",\n" +
			"\t\t\t\"name\": \"Alex \",\n" +
			"\t\t\t\"loyalty_id\": \"\",\n" +
			"\t\t\t\"is_subscriber\": false,\n" +
			"\t\t\t\"last_name\": \"\",\n" +
			"\t\t\t\"metadata\": []\n" +
			"\t\t},\n" +
			"\t\t\"dispatcher\": {\n" +
			"\t\t\t\"message\": \"unacknowledged\",\n" +
			"\t\t\t\"status\": \"unconfirmed\",\n" +
			"\t\t\t\"reference\": \"\",\n" +
			"\t\t\t\"name\": \"AndroidPrinter\"\n" +
			"\t\t},\n" +
			"\t\t\"tip\": 0,\n" +
			"\t\t\"confirmed_at\": null,\n" +
			"\t\t\"id\": 10485476,\n" +
			"\t\t\"discounts\": [],\n" +
			"\t\t\"created_at\": \"2016-08-14T23:44:43+0000\",\n" +
			"\t\t\"longitude\": null,\n" +
			"\t\t\"expected_at\": \"2016-08-15T18:00:00+1200\",\n" +
			"\t\t\"sales_tax_total\": 0.19,\n" +
			"\t\t\"products\": [{\n" +
			"\t\t\t\"total\": 1.49,\n" +
			"\t\t\t\"id\": 28096531,\n" +
			"\t\t\t\"display_modifiers\": {\n" +
			"\t\t\t\t\"added\": [],\n" +
			"\t\t\t\t\"removed\": [],\n" +
			"\t\t\t\t\"size\": null\n" +
			"\t\t\t},\n" +
			"\t\t\t\"price\": 1.49,\n" +
			"\t\t\t\"date_added\": \"\",\n" +
			"\t\t\t\"sales_tax\": 0.19,\n" +
			"\t\t\t\"menu_product\": {\n" +
			"\t\t\t\t\"tags\": [],\n" +
			"\t\t\t\t\"modifier_selection_limit\": 0,\n" +
			"\t\t\t\t\"size_modifier_credit_limit\": [],\n" +
			"\t\t\t\t\"property_tiers\": [],\n" +
			"\t\t\t\t\"backend_name\": \"[c32b6] Grapefruit\",\n" +
			"\t\t\t\t\"display_price\": null,\n" +
			"\t\t\t\t\"free_modifier_credit\": 0,\n" +
			"\t\t\t\t\"image_id\": 0,\n" +
			"\t\t\t\t\"id\": 185420,\n" +
			"\t\t\t\t\"price\": 1.49,\n" +
			"\t\t\t\t\"modifier_groups\": [],\n" +
			"\t\t\t\t\"description\": \"\",\n" +
			"\t\t\t\t\"modifier_credit_limit\": null,\n" +
			"\t\t\t\t\"name\": \"Grapefruit\",\n" +
			"\t\t\t\t\"allow_comment\": false,\n" +
			"\t\t\t\t\"modifiers\": [],\n" +
			"\t\t\t\t\"metadata\": {\n" +
			"\t\t\t\t\t\"imported_at\": \"2016-04-08T10-40-38\",\n" +
			"\t\t\t\t\t\"imported_from\": \"PosLavu\"\n" +
			"\t\t\t\t},\n" +
			"\t\t\t\t\"plu\": \"690\"\n" +
			"\t\t\t},\n" +
			"\t\t\t\"quantity\": 1,\n" +
			"\t\t\t\"list_total\": 1.49,\n" +
			"\t\t\t\"comment\": \"\",\n" +
			"\t\t\t\"for_name\": \"\",\n" +
			"\t\t\t\"modifiers\": []\n" +
			"\t\t}],\n" +
			"\t\t\"platform\": \"web\",\n" +
			"\t\t\"payment\": {\n" +
			"\t\t\t\"message\": \"payment to be settled offline\",\n" +
			"\t\t\t\"card_token_saving_enabled\": false,\n" +
			"\t\t\t\"processor_transaction\": {\n" +
			"\t\t\t\t\"message\": \"transaction uninitiated\",\n" +
			"\t\t\t\t\"status\": \"unconfirmed\",\n" +
			"\t\t\t\t\"transaction_id\": null,\n" +
			"\t\t\t\t\"url\": null,\n" +
			"\t\t\t\t\"transaction_amount\": null,\n" +
			"\t\t\t\t\"client_token\": null\n" +
			"\t\t\t},\n" +
			"\t\t\t\"status\": \"confirmed\",\n" +
			"\t\t\t\"available_card_tokens\": [],\n" +
			"\t\t\t\"method\": \"offline\",\n" +
			"\t\t\t\"processor\": {\n" +
			"\t\t\t\t\"form_type\": \"iframe\",\n" +
			"\t\t\t\t\"is_card_tokenisation_available\": true,\n" +
			"\t\t\t\t\"name\": \"SolreTiaPayments\"\n" +
			"\t\t\t},\n" +
			"\t\t\t\"card_token_id\": null,\n" +
			"\t\t\t\"card_details\": []\n" +
			"\t\t},\n" +
			"\t\t\"menu\": {\n" +
			"\t\t\t\"id\": 4430,\n" +
			"\t\t\t\"name\": \"PosLavu\"\n" +
			"\t\t},\n" +
			"\t\t\"delivery_minimum_total\": 0,\n" +
			"\t\t\"surcharge\": 0,\n" +
			"\t\t\"ip\": \"203.0.113.10\",\n" +
			"\t\t\"address\": null,\n" +
			"\t\t\"user_agent\": \"Mozilla\\/5.0 (Macintosh; Intel Mac OS X 10_10_5) AppleWebKit\\/537.36 (KHTML, like Gecko) Chrome\\/52.0.2743.116 Safari\\/537.36\",\n" +
			"\t\t\"delivery_fee\": 0,\n" +
			"\t\t\"method\": \"pickup\",\n" +
			"\t\t\"latitude\": null,\n" +
			"\t\t\"is_scheduled\": false,\n" +
			"\t\t\"comment\": \"Pay By Cash\",\n" +
			"\t\t\"voucher\": {\n" +
			"\t\t\t\"voucher_applied\": null,\n" +
			"\t\t\t\"error_message\": \"\",\n" +
			"\t\t\t\"code\": \"\"\n" +
			"\t\t},\n" +
			"\t\t\"discounts_total\": 0\n" +
			"\t},\n" +
			"\t\"id\": 5,\n" +
			"\t\"href\": \"https:\\/\\/api.example\\/api\\/1\\/headoffice\\/androidprintertest\\/locations\\/4064\\/orders\\/10485476\",\n" +
			"\t\"receipt\": \"<left>\\n\\n\\n\\n<h3><center><b><\\/b><\\/center>\\n<b><ul>Pickup Order <\\/ul><\\/b><\\/h3> <p>(#10485476)<\\/p>\\n\\n<\\/left>\\n<h3>Expected time:\\n 6:00pm Mon 15th Aug\\n\\n<\\/h3>\\n<p>Pay By Cash<\\/p>\\n<center>\\n<h3><b> ** <ul>PAYMENT REQUIRED<\\/ul> ** <\\/b><\\/h3>\\n\\n<\\/center>\\n<left><h3>Alex <\\/h3>\\n<p>alex@mail.example\\n<b>02100000000<\\/b><\\/p>\\n\\n<\\/left>\\n<ul>                                             <\\/ul>\\n<p>\\n<\\/p>\\n\\n<h3>\\n<left>Grapefruit<\\/left>\\n<\\/h3>\\n\\n\\n<right><h3> $1.49<\\/h3> \\n<\\/right>\\n\\n\\n<center>\\n<h3>\\n<b>Total: $1.49<\\/b>\\n<\\/h3>\\n<\\/center>\\n<p><\\/p>\\n\\n<ul>                                             <\\/ul>\\n<p>\\n<\\/p>\\n<right>\\n\\nPowered by shop.example\\n<\\/right>\\n\\n\"\n" +
			"}, {\n" +
			"\t\"order\": {\n" +
			"\t\t\"progress\": {\n" +
			"\t\t\t\"message\": \"ready to confirm\",\n" +
			"\t\t\t\"status\": \"complete\",\n" +
			"\t\t\t\"phase\": \"confirming\",\n" +
			"\t\t\t\"errors\": []\n" +
			"\t\t},\n" +
			"\t\t\"total\": 1.49,\n" +
			"\t\t\"storefront_url\": \"https:\\/\\/shop.example\\/store\\/page\\/1728\",\n" +
			"\t\t\"location\": {\n" +
			"\t\t\t\"id\": 4064,\n" +
			"\t\t\t\"name\": \"Android Printer Test Store\"\n" +
			"\t\t},\n" +
			"\t\t\"headoffice\": {\n" +
			"\t\t\t\"id\": 1728\n" +
			"\t\t},\n" +
			"\t\t\"customer\": {\n" +
			"\t\t\t\"id\": 1106447,\n" +
			"\t\t\t\"first_name\": \"Alex\",\n" +
			"\t\t\t\"phone_number\": \"02100000000\",\n" +
			"\t\t\t\"email\": \"alex@mail.example\",\n" +
			"\t\t\t\"name\": \"Alex \",\n" +
			"\t\t\t\"loyalty_id\": \"\",\n" +
			"\t\t\t\"is_subscriber\": false,\n" +
			"\t\t\t\"last_name\": \"\",\n" +
			"\t\t\t\"metadata\": []\n" +
			"\t\t},\n" +
			"\t\t\"dispatcher\": {\n" +
			"\t\t\t\"message\": \"unacknowledged\",\n" +
			"\t\t\t\"status\": \"unconfirmed\",\n" +
			"\t\t\t\"reference\": \"\",\n" +
			"\t\t\t\"name\": \"AndroidPrinter\"\n" +
			"\t\t},\n" +
			"\t\t\"tip\": 0,\n" +
			"\t\t\"confirmed_at\": null,\n" +
			"\t\t\"id\": 10485476,\n" +
			"\t\t\"discounts\": [],\n" +
			"\t\t\"created_at\": \"2016-08-14T23:44:43+0000\",\n" +
			"\t\t\"longitude\": null,\n" +
			"\t\t\"expected_at\": \"2016-08-15T18:00:00+1200\",\n" +
			"\t\t\"sales_tax_total\": 0.19,\n" +
			"\t\t\"products\": [{\n" +
			"\t\t\t\"total\": 1.49,\n" +
			"\t\t\t\"id\": 28096531,\n" +
			"\t\t\t\"display_modifiers\": {\n" +
			"\t\t\t\t\"added\": [],\n" +
			"\t\t\t\t\"removed\": [],\n" +
			"\t\t\t\t\"size\": null\n" +
			"\t\t\t},\n" +
			"\t\t\t\"price\": 1.49,\n" +
			"\t\t\t\"date_added\": \"\",\n" +
			"\t\t\t\"sales_tax\": 0.19,\n" +
			"\t\t\t\"menu_product\": {\n" +
			"\t\t\t\t\"tags\": [],\n" +
			"\t\t\t\t\"modifier_selection_limit\": 0,\n" +
			"\t\t\t\t\"size_modifier_credit_limit\": [],\n" +
			"\t\t\t\t\"property_tiers\": [],\n" +
			"\t\t\t\t\"backend_name\": \"[c32b6] Grapefruit\",\n" +
			"\t\t\t\t\"display_price\": null,\n" +
			"\t\t\t\t\"free_modifier_credit\": 0,\n" +
			"\t\t\t\t\"image_id\": 0,\n" +
			"\t\t\t\t\"id\": 185420,\n" +
			"\t\t\t\t\"price\": 1.49,\n" +
			"\t\t\t\t\"modifier_groups\": [],\n" +
			"\t\t\t\t\"description\": \"\",\n" +
			"\t\t\t\t\"modifier_credit_limit\": null,\n" +
			"\t\t\t\t\"name\": \"Grapefruit\",\n" +
			"\t\t\t\t\"allow_comment\": false,\n" +
			"\t\t\t\t\"modifiers\": [],\n" +
			"\t\t\t\t\"metadata\": {\n" +
			"\t\t\t\t\t\"imported_at\": \"2016-04-08T10-40-38\",\n" +
			"\t\t\t\t\t\"imported_from\": \"PosLavu\"\n" +
			"\t\t\t\t},\n" +
			"\t\t\t\t\"plu\": \"690\"\n" +
			"\t\t\t},\n" +
			"\t\t\t\"quantity\": 1,\n" +
			"\t\t\t\"list_total\": 1.49,\n" +
			"\t\t\t\"comment\": \"\",\n" +
			"\t\t\t\"for_name\": \"\",\n" +
			"\t\t\t\"modifiers\": []\n" +
			"\t\t}],\n" +
			"\t\t\"platform\": \"web\",\n" +
			"\t\t\"payment\": {\n" +
			"\t\t\t\"message\": \"payment to be settled offline\",\n" +
			"\t\t\t\"card_token_saving_enabled\": false,\n" +
			"\t\t\t\"processor_transaction\": {\n" +
			"\t\t\t\t\"message\": \"transaction uninitiated\",\n" +
			"\t\t\t\t\"status\": \"unconfirmed\",\n" +
			"\t\t\t\t\"transaction_id\": null,\n" +
			"\t\t\t\t\"url\": null,\n" +
			"\t\t\t\t\"transaction_amount\": null,\n" +
			"\t\t\t\t\"client_token\": null\n" +
			"\t\t\t},\n" +
			"\t\t\t\"status\": \"confirmed\",\n" +
			"\t\t\t\"available_card_tokens\": [],\n" +
			"\t\t\t\"method\": \"offline\",\n" +
			"\t\t\t\"processor\": {\n" +
			"\t\t\t\t\"form_type\": \"iframe\",\n" +
			"\t\t\t\t\"is_card_tokenisation_available\": true,\n" +
			"\t\t\t\t\"name\": \"SolreTiaPayments\"\n" +
			"\t\t\t},\n" +
			"\t\t\t\"card_token_id\": null,\n" +
			"\t\t\t\"card_details\": []\n" +
			"\t\t},\n" +
			"\t\t\"menu\": {\n" +
			"\t\t\t\"id\": 4430,\n" +
			"\t\t\t\"name\": \"PosLavu\"\n" +
			"\t\t},\n" +
			"\t\t\"delivery_minimum_total\": 0,\n" +
			"\t\t\"surcharge\": 0,\n" +
			"\t\t\"ip\": \"203.0.113.10\",\n" +
			"\t\t\"address\": null,\n" +
			"\t\t\"user_agent\": \"Mozilla\\/5.0 (Macintosh; Intel Mac OS X 10_10_5) AppleWebKit\\/537.36 (KHTML, like Gecko) Chrome\\/52.0.2743.116 Safari\\/537.36\",\n" +
			"\t\t\"delivery_fee\": 0,\n" +
			"\t\t\"method\": \"pickup\",\n" +
			"\t\t\"latitude\": null,\n" +
			"\t\t\"is_scheduled\": false,\n" +
			"\t\t\"comment\": \"Pay By Cash\",\n" +
			"\t\t\"voucher\": {\n" +
			"\t\t\t\"voucher_applied\": null,\n" +
			"\t\t\t\"error_message\": \"\",\n" +
			"\t\t\t\"code\": \"\"\n" +
			"\t\t},\n" +
			"\t\t\"discounts_total\": 0\n" +
			"\t},\n" +
			"\t\"id\": 6,\n" +
			"\t\"href\": \"https:\\/\\/api.example\\/api\\/1\\/headoffice\\/androidprintertest\\/locations\\/4064\\/orders\\/10485476\",\n" +
			"\t\"receipt\": \"<left>\\n\\n\\n\\n<h3><center><b><\\/b><\\/center>\\n<b><ul>Pickup Order <\\/ul><\\/b><\\/h3> <p>(#10485476)<\\/p>\\n\\n<\\/left>\\n<h3>Expected time:\\n 6:00pm Mon 15th Aug\\n\\n<\\/h3>\\n<p>Pay By Cash<\\/p>\\n<center>\\n<h3><b> ** <ul>PAYMENT REQUIRED<\\/ul> ** <\\/b><\\/h3>\\n\\n<\\/center>\\n<left><h3>Alex <\\/h3>\\n<p>alex@mail.example\\n<b>02100000000<\\/b><\\/p>\\n\\n<\\/left>\\n<ul>                                             <\\/ul>\\n<p>\\n<\\/p>\\n\\n<h3>\\n<left>Grapefruit<\\/left>\\n<\\/h3>\\n\\n\\n<right><h3> $1.49<\\/h3> \\n<\\/right>\\n\\n\\n<center>\\n<h3>\\n<b>Total: $1.49<\\/b>\\n<\\/h3>\\n<\\/center>\\n<p><\\/p>\\n\\n<ul>                                             <\\/ul>\\n<p>\\n<\\/p>\\n<right>\\n\\nPowered by shop.example\\n<\\/right>\\n\\n\"\n" +
			"}]";

}
