/*
 * Background service that keeps one long-poll loop per configured location and turns delivered
 * orders into printed dockets. onStartCommand builds a LongPoller for each entry of
 * POLLING_LOCATION_LIST, uses the list index as its position and registers itself as listener.
 * Each onPollDisconnected starts the same poller's next poll. Each onPollResponse hands the batch
 * to an AsyncPrinterThread, which prints orders not yet in the database, records them and
 * acknowledges each order through the poller that delivered it. The database of printed order ids
 * is what keeps a redelivered order from printing twice.
 */
package com.solretia.mobi2goprinter.web;

import android.app.Service;
import android.content.ContentValues;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.solretia.citaq_v8.Printer;
import com.solretia.mobi2goprinter.database.SolreTiaDatabaseDAO;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.util.recieptformatting.ReceiptFormatter;

import java.util.HashMap;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONArray;
import org.json.JSONObject;

public class OrderPoller_V2 extends Service implements LongPoller.longPollerEvents {

    private static final String TAG = OrderPoller_V2.class.getSimpleName();
    private SolreTiaDatabaseDAO solreTiaDatabaseDAO;
    private ReceiptFormatter receiptFormatter;
    private Printer printer;


    /**
     * Indexed by LongPoller position; onPollDisconnected and the printer task both find pollers by
     * that index, so the array must match the positions the current pollers were given.
     */
    private LongPoller[] longPollers;
    private String url;


    @Override
    public void onCreate() {
        super.onCreate();

        Helper.initRaygun(this);

        // Printer, database and formatter are created once here and shared by every
        // AsyncPrinterThread.
        printer = new Printer(this);
        solreTiaDatabaseDAO = SolreTiaDatabaseDAO.getInstance(this);
        receiptFormatter = new ReceiptFormatter();

        SolreTiaLog.getInstance().writeToConsole(TAG, "PRINTER STATUS " + printer.getStatus());
    }

    @Override
    public IBinder onBind(Intent intent) {

        // The service is only started, never bound.
        return null;
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onHandleIntent " + SolreTiaConstants.POLLING_LOCATION_LIST.size());

        // The pollers of an earlier start are left first: their positions would index the new
        // array, which may be shorter.
        if (longPollers != null) {
            for (LongPoller longPoller : longPollers) {
                longPoller.removeListener(this);
            }
        }

        // A new array on every start command, so pollers started earlier are no longer reachable
        // from here.
        longPollers = new LongPoller[SolreTiaConstants.POLLING_LOCATION_LIST.size()];

        for (int i = 0; i < SolreTiaConstants.POLLING_LOCATION_LIST.size(); i++) {
            // Every location uses the same credentials, read once per start command.
            LongPoller longPoller = new LongPoller(this, i, SolreTiaHelperUtils.getInstance(this).getCredentials());
            longPoller.addListener(this);
            longPoller.doLongPoll(SolreTiaConstants.POLLING_LOCATION_LIST.get(i).getHref());
            // The slot is filled after the request is queued, which is still in time: Volley
            // delivers callbacks on the main thread, and that thread is busy running this method
            // until it returns.
            longPollers[i] = longPoller;
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onPollResponse(LongPoller.LongPollData longPollData) {
        // AsyncTask.execute by default runs tasks one after another on a single background thread,
        // so batches from different locations are processed in turn, not at the same time.
        new AsyncPrinterThread().execute(longPollData);
    }

    @Override
    public void onPollDisconnected(int position) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onPollDisconnected ");
        // Positions refer only to the current array, since the listeners of older pollers were
        // removed before it was replaced.
        LongPoller longPoller = longPollers[position];
        // The next request is queued as soon as the previous one ends, whether it returned orders
        // or failed.
        longPoller.doLongPoll(longPoller.getUrl());
    }

    @Override
    public void onPollError(Exception ex) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onPollError " + ex.getMessage());
    }

    @Override
    public void onPollAcknowledged(String response) {

    }

    @Override
    public void onPollAcknowledgeError(VolleyError error) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        FlurryAgent.logEvent(TAG + " onDestroy()");
        // The empty VolleyError only tells receivers of the error broadcast that the service has
        // stopped.
        Intent localIntent = new Intent("com.solretia.ERROR_BROADCAST")
                .putExtra("com.solretia.ERROR_BROADCAST_VOLLEY", new VolleyError());

        LocalBroadcastManager.getInstance(this).sendBroadcast(localIntent);

        // Without this service as their listener the pollers are not polled again.
        if (longPollers != null) {
            for (LongPoller longPoller : longPollers) {
                longPoller.removeListener(this);
            }
        }
    }


    /**
     * Inner class, so it can use the service's printer, DAO, formatter and pollers.
     */
    public class AsyncPrinterThread extends AsyncTask<LongPoller.LongPollData, Void, Void> {


        @Override
        protected Void doInBackground(LongPoller.LongPollData... params) {
            SolreTiaLog.getInstance().writeToConsole(TAG, "ONBACKGROUND BEGUN ");

            // Only the first argument is read; onPollResponse always passes exactly one.
            LongPoller.LongPollData longPollData = params[0];
            JSONArray jsonArray = longPollData.getJsonResponse();


            // For each queued order
            for (int i = 0; i < jsonArray.length(); ++i) {
                SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG, "ONBACKGROUND PARSING RESPONSE  " + i);
                // Each order has its own try, so a bad or failed order is reported and the loop
                // goes on with the next one.
                try {
                    JSONObject jsonOrderWrapper = jsonArray.getJSONObject(i);
                    // Each array element wraps the order under "order" and carries its
                    // receipt_handle beside it.
                    JSONObject jsonOrder = jsonOrderWrapper.getJSONObject("order");

                    int newOrderID = jsonOrder.getInt("id");

                    SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG, " AsyncPrinterThread checking new order " + newOrderID);
                    HashMap<String, String> eventParams = new HashMap<>();
                    eventParams.put("JSON_Object", jsonOrderWrapper.toString());
                    // A timed event is begun for each order and ended below with PRINTING_SUCCESS
                    // true or false.
                    FlurryAgent.logEvent(TAG + " AsyncPrinterThread()", eventParams, true);

                    // Orders already in the database are not printed again, but they are
                    // acknowledged again: the server redelivers an order until an acknowledgement
                    // reaches it, and an earlier one may have failed.
                    boolean contains = solreTiaDatabaseDAO.dbContainsOrder(newOrderID);
                    SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG, "Repeat order = " + contains);

                    if (!contains) {
                        SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG, "ONBACKGROUND CHECKING DATABASE FOR ID  ");

                        Intent localIntent =
                                new Intent("com.solretia.SUCCESS_BROADCAST_PRINTING")
                                        .putExtra("com.solretia.SUCCESS_BROADCAST_JSON", jsonArray.toString());

                        LocalBroadcastManager.getInstance(OrderPoller_V2.this).sendBroadcast(localIntent);

                        if (SolreTiaConstants.ENABLE_PRINTING) {

                            // With getNumPrintCopies returning 2, the order is formatted and
                            // printed twice; with 0 nothing prints, but the order is still
                            // recorded and acknowledged.
                            for (int printCopies = 0; printCopies < SolreTiaHelperUtils.getNumPrintCopies(); printCopies++) {
                                SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG, "ONBACKGROUND PRINTING LOOP ");
                                printer.printDocket( receiptFormatter.format(jsonOrder));
                            }
                            SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG, "ONBACKGROUND PASSED PRINTING LOOP ");

                        }

                        ContentValues values = new ContentValues();
                        values.put("ortoid", newOrderID);

                        SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG, " AsyncPrinterThread inserting new order " + values.getAsLong("ortid"));

                        // The insert comes only after printing, so an order whose printing throws
                        // is neither recorded nor acknowledged, and it prints when it is delivered
                        // again.
                        solreTiaDatabaseDAO.insertNewOrder(values);

                        //End Flurry Event success
                        HashMap<String, String> successParams = new HashMap<>();
                        successParams.put("PRINTING_SUCCESS", "true");
                        FlurryAgent.endTimedEvent(TAG + " AsyncPrinterThread()", successParams);
                    }

                    JSONObject acknowledgeObject = new JSONObject();

                    acknowledgeObject.put("order_id", newOrderID);
                    // A missing receipt_handle throws here, after any insert, so this delivery is
                    // not acknowledged; a later delivery of the order is.
                    acknowledgeObject.put("receipt_handle", jsonOrderWrapper.getString("receipt_handle"));

                    // Routed to the poller that delivered the batch; the outcome comes back
                    // through onPollAcknowledged or onPollAcknowledgeError.
                    longPollers[longPollData.getPosition()].acknowledge(acknowledgeObject, OrderPoller_V2.this);

                    SolreTiaLog.getInstance().writeToConsole(TAG, "ONBACKGROUND COMPLETE ");
                } catch (Exception e) {
                    //end Flurry event fail
                    HashMap<String, String> failureParams = new HashMap<>();
                    failureParams.put("PRINTING_SUCCESS", "false");
                    failureParams.put("ERROR", e.getMessage());
                    FlurryAgent.endTimedEvent(TAG + " AsyncPrinterThread()", failureParams);

                    // Each failure is also sent to Raygun before the loop moves to the next order.
                    RaygunClient.Send(e);
                    e.printStackTrace();
                    SolreTiaLog.getInstance().writeToConsole(TAG, "ONBACKGROUND EXCEPTION ");

                }

            }
            SolreTiaLog.getInstance().writeToConsole(TAG, "ONBACKGROUND COMPLETE ");
            return null;
        }

    }

}
