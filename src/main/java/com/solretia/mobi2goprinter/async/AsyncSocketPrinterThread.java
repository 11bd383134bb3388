/*
 * Receives an order message as JSON, stores its "id" in the local order table on a background
 * thread unless that id is already there, and sends a confirmation back over the given socket on
 * the main thread. doInBackground fills the single result object made in the constructor, and
 * onPostExecute reads it to choose what to emit under the confirm tag. An AsyncTask instance can
 * be executed only once, so that shared result object is filled once per task and never reset.
 */
package com.solretia.mobi2goprinter.async;

import android.content.ContentValues;
import android.content.Context;
import android.os.AsyncTask;

import com.solretia.citaq_v8.Printer;
import com.solretia.mobi2goprinter.database.SolreTiaDatabaseContract;
import com.solretia.mobi2goprinter.database.SolreTiaDatabaseDAO;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.util.recieptformatting.ReceiptFormatter;
import com.solretia.mobi2goprinter.web.ServerSocket;

import io.socket.client.Socket;

import org.json.JSONException;
import org.json.JSONObject;

public class AsyncSocketPrinterThread extends AsyncTask<JSONObject, Void, AsyncSocketPrinterThread.AsyncSocketPrinterThreadResult> {
    public final String TAG = AsyncSocketPrinterThread.class.getSimpleName();
    private Context context;
    private Printer printer;
    private Socket socket;
    private ReceiptFormatter receiptFormatter;
    private SolreTiaDatabaseDAO solreTiaDatabaseDAO;
    private AsyncSocketPrinterThreadResult asyncSocketPrinterThreadResult;
    public AsyncSocketPrinterThread(Context context,Socket socket) {
        this.context = context;
        this.socket = socket;
        this.solreTiaDatabaseDAO = SolreTiaDatabaseDAO.getInstance(context);
        printer = new Printer(context);
        receiptFormatter = new ReceiptFormatter();
        asyncSocketPrinterThreadResult = new AsyncSocketPrinterThreadResult();
        SolreTiaLog.getInstance().writeToConsole(TAG,"AsyncSocketPrinterThread created");
    }

    @Override
    protected AsyncSocketPrinterThreadResult doInBackground(JSONObject... object) {
        SolreTiaLog.getInstance().writeToConsole(TAG,"ONBACKGROUND BEGUN ");
        // Only the first argument is read, and this line is outside the try, so calling execute
        // with no arguments throws here instead of producing a failure result.
        JSONObject jsonObject = object[0];
        try {
            // A missing or non-numeric "id" throws JSONException and lands in the catch below. For
            // an id of 42 that is already stored, the insert is skipped and "data" carries the
            // already-in-database text instead.
            if (!solreTiaDatabaseDAO.dbContainsOrder(jsonObject.getLong("id"))) {
                ContentValues contentValues = new ContentValues();
                contentValues.put(SolreTiaDatabaseContract.ORDER_RESPONSE_TABLE_ORDER_ID,jsonObject.getLong("id"));
                SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG," AsyncPrinterThread inserting new order "+contentValues.getAsLong(SolreTiaDatabaseContract.ORDER_RESPONSE_TABLE_ORDER_ID));
                solreTiaDatabaseDAO.insertNewOrder(contentValues);
                // With org.json, putting null removes the key, so the response for a newly stored
                // order has no "data" field at all.
                asyncSocketPrinterThreadResult.getResponseObject().put("data",null);
            }else{
                asyncSocketPrinterThreadResult.getResponseObject().put("data","Order already in database, no need to process");
            }
            asyncSocketPrinterThreadResult.setSuccess(true);
            asyncSocketPrinterThreadResult.setResult("");
            asyncSocketPrinterThreadResult.getResponseObject().put("success",true);
            // The request's sequence_id is echoed back. If it is missing, the exception here
            // reaches the catch after the order was already inserted, so a stored order can still
            // be reported as failed.
            asyncSocketPrinterThreadResult.getResponseObject().put("sequence_id",jsonObject.getString("sequence_id"));
            return asyncSocketPrinterThreadResult;
        } catch (Exception e) {
            asyncSocketPrinterThreadResult.setSuccess(false);
            try {
                asyncSocketPrinterThreadResult.getResponseObject().put("success",false);
                asyncSocketPrinterThreadResult.getResponseObject().put("data",e.getMessage());
                asyncSocketPrinterThreadResult.setResult(e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            e.printStackTrace();
            return asyncSocketPrinterThreadResult;
        }
    }

    @Override
    protected void onPostExecute(AsyncSocketPrinterThreadResult result) {
        SolreTiaLog.getInstance().writeToConsole(TAG,"onPostExecute "+result.toString());
        // Success emits the whole JSON response; failure emits only the exception message, which
        // may be null.
        if(result.isSuccess()){
            socket.emit(ServerSocket.CONFIRM_MESSAGE_TAG,result.getResponseObject());
        }else{
            socket.emit(ServerSocket.CONFIRM_MESSAGE_TAG,result.getResult());
        }
    }

    /**
     * Inner holder for one task's outcome: a success flag, a text result that carries the error
     * message, and the JSON object sent on success.
     */
    public class AsyncSocketPrinterThreadResult{
        private String result;
        private JSONObject responseObject;
        private boolean success;
        public AsyncSocketPrinterThreadResult(){
            responseObject= new JSONObject();
        }
        public AsyncSocketPrinterThreadResult(String result, boolean success) {
            this.result = result;
            this.responseObject = new JSONObject();
            this.success = success;
        }

        public String getResult() {
            return result;
        }

        public boolean isSuccess() {
            return success;
        }

        public JSONObject getResponseObject() {
            return responseObject;
        }

        public void setResult(String result) {
            this.result = result;
        }

        public void setResponseObject(JSONObject responseObject) {
            this.responseObject = responseObject;
        }

        public void setSuccess(boolean success) {
            this.success = success;
        }
    }
}
