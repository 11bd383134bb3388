/*
 * Runs an Android service that connects to a socket server and answers its messages.
 * initializeService builds a ServerSocket from the intent's API key and locations and registers
 * this service as its listener, so incoming messages reach onMessageReceived. Order messages go
 * onto a blocking queue, which a QueueWatcher thread drains by calling processQueueItem; that
 * prints the order on printer devices, stores its id in the database and emits a confirmation.
 * Log, reconnect and restart messages are answered at once, and reconnect and restart also send
 * local broadcasts. A per-print timer watchdog restarts the watcher, and onTaskRemoved schedules a
 * restart of the whole service.
 */
package com.solretia.mobi2goprinter.web;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.support.v4.content.LocalBroadcastManager;

import com.solretia.citaq_v8.PrinterSession;
import com.solretia.mobi2goprinter.database.SolreTiaDatabaseDAO;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.util.SolreTiaNotificationManager;
import com.solretia.mobi2goprinter.util.recieptformatting.ReceiptPrinter;

import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.LinkedBlockingQueue;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * <p>
 * Provide service for connect to socket server,
 * and handling messages form socket.
 *
 */
public class SocketService extends Service implements ServerSocket.ServerSocketEvents {
    private final String TAG = SocketService.class.getSimpleName();
    /**
     * Delay in milliseconds before a print's watchdog fires; it is public and not final, so
     * callers can change it before an item is processed.
     */
    public int DEFAULT_PRINT_TASK_TIMEOUT = 10000;
    private ServerSocket serverSocket;
    /**
     * Set by onDestroy; QueueWatcher checks it after each take, so an item taken after it is set
     * is dropped without processing.
     */
    private boolean THREAD_KILL = false;
    /**
     * Set from the start intent by initializeService; when true, error reports, printing and
     * broadcasts are skipped and the watcher counts items.
     */
    public boolean FLAG_UNIT_TESTING_MODE = false;
    /**
     * Orders waiting to print, written by onMessageReceived and drained by QueueWatcher; onDestroy
     * sets it to null, which ends the watcher loop.
     */
    private LinkedBlockingQueue<JSONObject> printQueue;
    private boolean unitTestFlagTriggerException = false;
    /**
     * Session of the item being printed, shared between processQueueItem and its watchdog timer
     * thread, which closes it if the print overruns.
     */
    private PrinterSession session = null;

    /**
     * Number of times the queue watcher has been started.
     */
    private int counterThreadRestart;
    private SolreTiaDatabaseDAO solreTiaDatabaseDAO;
    private SolreTiaLog solreTiaLog;
    /**
     * The current QueueWatcher thread; initQueueAndWatcher replaces it and onDestroy interrupts
     * it.
     */
    private Thread threadRef;

    @Override
    public void onCreate() {
        super.onCreate();
        solreTiaLog = SolreTiaLog.getInstance();
        solreTiaDatabaseDAO = SolreTiaDatabaseDAO.getInstance(this);
        printQueue = new LinkedBlockingQueue<>();
        // The queue must exist before the watcher starts, because the watcher's loop exits at once
        // when printQueue is null.
        initQueueAndWatcher();
        solreTiaLog.writeToConsole(TAG, "onCreate");
    }


    /**
     * Interrupts any live previous watcher, which ends a blocked take with InterruptedException,
     * then starts a new one on the same queue so already queued items are kept. It is called from
     * onCreate, from a print watchdog and from processQueueItem.
     */
    private  void initQueueAndWatcher(){

        if (threadRef != null) {
            if (threadRef.isAlive()) {
                threadRef.interrupt();
            }
            threadRef = null;
        }

        threadRef = new Thread(new QueueWatcher());
        threadRef.start();
        counterThreadRestart++;
        SolreTiaLog.getInstance().toFile(null, "Queue watcher has been initialized for the "+counterThreadRestart+" time." , "INFO");
    }

    @Override
    public void onDestroy() {

        SolreTiaLog.getInstance().toFile(null, "SocketService.onDestroy has been called start." , "INFO");
        super.onDestroy();

        // The kill flag and the nulled queue together stop the watcher: its loop checks both, and
        // the interrupt wakes a thread blocked in take.
        THREAD_KILL = true;
        printQueue.clear();
        printQueue = null;
        Thread tmp = threadRef;
        threadRef = null;
        tmp.interrupt();
        solreTiaDatabaseDAO.close();

        // With no socket open the method returns here, so the closing log line is written only
        // when a socket was disconnected.
        if (null == serverSocket) return;
        serverSocket.disconnect();
        serverSocket = null;
        SolreTiaLog.getInstance().toFile(null, "SocketService.onDestroy has been called end." , "INFO");
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        // Schedules a one-shot restart of this service 5000 ms after the app's task is removed;
        // the wakeup alarm type fires even while the device sleeps, and the start arrives through
        // onStartCommand.
        Intent restartServiceIntent = new Intent(getApplicationContext(), SocketService.class);
        PendingIntent restartServicePendingIntent = PendingIntent.getService(this, 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
        AlarmManager alarmService = (AlarmManager)getSystemService(Context.ALARM_SERVICE);
        alarmService.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,SystemClock.elapsedRealtime() + 5000, restartServicePendingIntent);

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        initializeService(intent);
        // START_STICKY lets the system recreate the service after it is killed; such a restart can
        // pass a null intent, which initializeService ignores, so no socket is opened then.
        return START_STICKY;

    }

    /**
     * Shared by onStartCommand and onBind; each non-null intent replaces the current connection
     * with one built from its API key and locations extras.
     */
    private void initializeService(Intent intent) {

        if (null == intent) return;

        // Only the presence of the extra matters, not its value; an intent without it switches
        // unit-testing mode back off.
        FLAG_UNIT_TESTING_MODE = intent.hasExtra(SolreTiaConstants.UNIT_TESTING_MODE);
        String api_key = intent.getStringExtra(SolreTiaConstants.INTENT_KEY_API_KEY);
        String locations = intent.getStringExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS);

        // The previous socket is disconnected before its replacement registers this service as a
        // listener.
        if (null != serverSocket){
            serverSocket.disconnect();
        }

        serverSocket = new ServerSocket(this);
        serverSocket.addListener(this);
        serverSocket.serverConnect(SolreTiaConstants.SOLRETIA_ONVERRA_SERVER, api_key, locations);

    }

    /**
     * Lets a client bound in the same process call the running instance's public methods, such as
     * processQueueItem and the test flag accessors.
     */
    public class SocketServiceBinder extends Binder {
        public SocketService getService() {
            return SocketService.this;
        }
    }
    private final IBinder mBinder = new SocketServiceBinder();

    /**
     * Binding also reconnects the socket with the binding intent's extras, just as a start command
     * does.
     */
    @Override
    public IBinder onBind(Intent intent) {
        initializeService(intent);
        return mBinder;
    }

    // Sleep time grows with the object length, never below SLEEP_TIME_MILLIS.
    private int getSleepTimeMillis(int jsonObjectLength){
        final int SLEEP_TIME_MILLIS = 4000;
        // Integer division runs first: length 100 gives 100/20 = 5, times 4000 = 20000 ms; length
        // 30 gives 1 * 4000 = 4000; length 10 gives 0, which the next line raises to 4000.
        int result = jsonObjectLength / 20 * SLEEP_TIME_MILLIS;
        if (result < SLEEP_TIME_MILLIS) result = SLEEP_TIME_MILLIS;
        return result;
    }
    /**
     * On message received.
     *
     * @param response
     */
    @Override
    public JSONObject onMessageReceived(JSONObject response) {

        JSONObject socketResult = new JSONObject();

        try {

            String responseType = response.getString("type");
            SolreTiaLog.getInstance().toFile(null, "onMessageReceived begin " + response.toString(), "Info");
            if ("order".equals(responseType)) {
                //push response to async processing state to receipt printer
                if (null == printQueue)
                    printQueue = new LinkedBlockingQueue<>();
                SolreTiaLog.getInstance().toFile(null, "onMessageReceived: type=order put message to Queue(size:"+printQueue.size()+") start", "Info");
                printQueue.put(response);
                SolreTiaLog.getInstance().toFile(null, "onMessageReceived: type=order put message to Queue(size:"+printQueue.size()+") end", "Info");
                try {
                    SolreTiaLog.getInstance().writeToConsole(TAG, "onMessageReceived() printQueue size: " + printQueue.size() + " : " + response.getJSONObject("data").getInt("id"));
                }catch (Exception ex){
                    SolreTiaLog.getInstance().writeToConsole(TAG, "onMessageReceived() printQueue size: " + printQueue.size());
                }
                // This reply only confirms queueing and is returned, not emitted here;
                // processQueueItem later emits a second reply with the same sequence_id once the
                // order is handled.
                socketResult.put("sequence_id", response.getString("sequence_id"));
                socketResult.put("success", true);
                socketResult.put("data", "Message successfully added to queue");
                SolreTiaLog.getInstance().toFile(null, "onMessageReceived: type=order write back to socket result", "Info");


            } else if ("log".equals(responseType)) {

                // Defaults used when the request omits "start" or "end"; both are passed unchanged
                // to getLogFileContents.
                int start = 0;
                int end = -1;

                JSONObject data = response.getJSONObject("data");
                if (data.has("start")) {
                    start = data.getInt("start");
                }
                if (data.has("end")) {
                    end = data.getInt("end");
                }

                socketResult.put("sequence_id", response.getString("sequence_id"));
                socketResult.put("success", true);
                socketResult.put("data", solreTiaLog.getLogFileContents(start,end));
                serverSocket.getRawSocket().emit(ServerSocket.CONFIRM_MESSAGE_TAG, socketResult);

            } else if ("reconnect".equals(responseType)) {

                socketResult.put("sequence_id", response.getString("sequence_id"));
                socketResult.put("success", true);
                socketResult.put("data", "Reconnect received, will reconnect shortly.");
                serverSocket.getRawSocket().emit(ServerSocket.CONFIRM_MESSAGE_TAG, socketResult);
                // In unit-testing mode the reply is still emitted and only the broadcast is
                // skipped.
                if (!FLAG_UNIT_TESTING_MODE){
                    Intent intent = new Intent("com.solretia.SOCKET_RECONNECT_BROADCAST");
                    LocalBroadcastManager.getInstance(SocketService.this).sendBroadcast(intent);
                }

            }
            else if ("restart".equals(responseType)) {

                socketResult.put("sequence_id", response.getString("sequence_id"));
                socketResult.put("success", true);
                socketResult.put("data", "Restart received, will restart shortly.");
                serverSocket.getRawSocket().emit(ServerSocket.CONFIRM_MESSAGE_TAG, socketResult);
                if (!FLAG_UNIT_TESTING_MODE){
                    Intent intent = new Intent("com.solretia.SOCKET_RESTART_BROADCAST");
                    LocalBroadcastManager.getInstance(SocketService.this).sendBroadcast(intent);
                }

            } else {

                // Unknown types are answered with success false and the type echoed in the data
                // text.
                socketResult.put("sequence_id", response.getString("sequence_id"));
                socketResult.put("success", false);
                socketResult.put("data", "Not interested in message type " + response.getString("type"));
                serverSocket.getRawSocket().emit(ServerSocket.CONFIRM_MESSAGE_TAG, socketResult);

            }

            SolreTiaLog.getInstance().writeToConsole(TAG, "onMessageReceived end" + response.toString());
            SolreTiaLog.getInstance().toFile(null, "onMessageReceived end", "Info");

        } catch (Exception ex) {

            // Unit tests skip error reporting but still get the failure reply below.
            if (!FLAG_UNIT_TESTING_MODE) RaygunClient.Send(ex);

            try {
                socketResult.put("data", "Exception: " + ex.getMessage());
                socketResult.put("success", false);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }

            SolreTiaLog.getInstance().toFile(null, "onMessageReceived InterruptedException " + ex.getMessage(), "ERROR");
            ex.printStackTrace();
        }

        return socketResult;
    }

    /**
     * Prints a queued order, records it in the database and confirms the result to the socket server.
     */
    public synchronized JSONObject processQueueItem(JSONObject response) {

            JSONObject socketResult = new JSONObject();

            SolreTiaLog.getInstance().toFile(this, "E=print_queue_pop, class=" + TAG+", queue_item=" + response.toString(), "INFO");

            ReceiptPrinter receiptPrinter = null;
            Timer printTaskTimer = null;
            try {
                if (Helper.isPrinter()) {
                    // A new session is opened per item and kept in the shared field so both the
                    // watchdog and the finally block can close it.
                    session = new PrinterSession();
                    receiptPrinter = new ReceiptPrinter(session);

                    // Start print timeout watchdog
                    printTaskTimer = new Timer();
                    // Watchdog: if the print has not finished within DEFAULT_PRINT_TASK_TIMEOUT
                    // (10000 ms, so 10 s), it closes the shared session and starts a fresh
                    // watcher. It is cancelled in the finally below once the item is handled.
                    printTaskTimer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            try {
                                SolreTiaLog.getInstance().toFile(null, "PrintTaskTimer fired", "INFO");
                                if (null != session) {
                                    session.close();
                                }
                                SolreTiaLog.getInstance().toFile(null, "ReceiptPrinter closePrinter", "INFO");
                            } catch (Exception ex) {

                            }
                            // The old watcher thread is still inside this overrunning call, so
                            // initQueueAndWatcher interrupts it and starts another on the same
                            // queue.
                            initQueueAndWatcher();
                        }
                    }, DEFAULT_PRINT_TASK_TIMEOUT);

                }else{

                    initQueueAndWatcher();

                }

                JSONObject successObject = response.getJSONObject("data");
                socketResult.put("sequence_id", response.getString("sequence_id"));

                if (successObject.has("customer") ) {

                    SolreTiaLog.getInstance().toFile(this, "E=print_queue_processing, class=" + TAG + " order ready to insert to Database", "INFO");

                    // The order id is the duplicate check: an id already stored is confirmed
                    // without printing or notifying again.
                    if(!solreTiaDatabaseDAO.dbContainsOrder(successObject.getLong("id"))){

                        // In unit-testing mode nothing is printed or broadcast, but the id is
                        // still inserted below, so a repeat is still treated as a duplicate.
                        if (!FLAG_UNIT_TESTING_MODE) {

                            //Print and Notify the order; only a printer has a receiptPrinter
                            if (SolreTiaConstants.ENABLE_PRINTING && Helper.isPrinter()) {

                                // Each copy is a separate printDocketFromJSON call; a count of 2
                                // prints the docket twice, while 0 prints nothing yet still
                                // broadcasts and notifies.
                                int numCopiesToPrint = SolreTiaHelperUtils.getNumPrintCopies();

                                for (int copyCount = 0; copyCount < numCopiesToPrint; copyCount++) {

                                    receiptPrinter.printDocketFromJSON(successObject);
                                }

                                // Broadcast the printed order
                                Intent intent = new Intent("com.solretia.SUCCESS_BROADCAST_PRINTING")
                                        .putExtra("com.solretia.SUCCESS_BROADCAST_JSON", successObject.toString());
                                LocalBroadcastManager.getInstance(SocketService.this).sendBroadcast(intent);
                                SolreTiaLog.getInstance().toFile(this, "E=print_queue_processing, class=" + TAG + " order("+ successObject.getLong("id")+") has been send to broadcast to print. ", "INFO");
                                SolreTiaLog.getInstance().toFile(this, "E=print_queue_processing, class=" + TAG + " order has been send to broadcast to print "+numCopiesToPrint+" copies.", "INFO");
                                SolreTiaNotificationManager.getInstance().doOrderReceivedNotification();
                                SolreTiaLog.getInstance().toFile(this, "E=print_queue_processing, class=" + TAG + " order received notification has alarmed.", "INFO");

                            } else {
                                // With printing disabled, or on a tablet, the order is still
                                // broadcast and notified, just not printed.
                                notifyNewOrderReceived(successObject);
                            }

                        }

                        // Add to database
                        ContentValues values = new ContentValues();
                        // The row holds only the order id under "ortoid"; insertion follows
                        // printing, so an order whose print throws is not stored and a redelivery
                        // of it is printed again.
                        values.put("ortoid", successObject.getLong("id"));
                        SolreTiaLog.getInstance().writeToConsole(SolreTiaDatabaseDAO.TAG, " AsyncPrinterThread inserting new order " + values.getAsLong("ortoid"));
                        solreTiaDatabaseDAO.insertNewOrder(values);
                        SolreTiaLog.getInstance().toFile(this, "E=print_queue_processing, class=" + TAG + " AsyncPrinterThread inserting new order " + values.getAsLong("ortoid"), "INFO");

                        socketResult.put("success", true);
                        socketResult.put("data", "Order(" + successObject.getLong("id") + ") successfully printed");

                    }else {
                        socketResult.put("success", true);
                        socketResult.put("data", "Order already in database, no need to process");
                    }

                }else {
                    SolreTiaLog.getInstance().toFile(this, "E=print_queue_processing, class=" + TAG + ", reason='no customer object sent'", "ERROR");
                    // Caught below like any other failure, so the server gets success false with
                    // "Exception: Empty data object".
                    throw new RuntimeException("Empty data object");
                }

                SolreTiaLog.getInstance().toFile(this, "E=print_queue_processing, class=" + TAG + ", socket_result="+socketResult.toString(), "INFO");

            } catch (Exception ex) {

                if (!FLAG_UNIT_TESTING_MODE) RaygunClient.Send(ex);

                try {
                    socketResult.put("data", "Exception: " + ex.getMessage());
                    socketResult.put("success", false);
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }

                ex.printStackTrace();
                SolreTiaLog.getInstance().toFile(this, "E=print_queue_processing, class=" + TAG + ", socket_result="+socketResult.toString(), "ERROR");
            }
            finally{
                // The watchdog is cancelled once the item has been handled, also when it failed,
                // so it cannot close a later item's session.
                if (null != printTaskTimer){
                    printTaskTimer.cancel();
                    printTaskTimer.purge();
                }
                if (null != session) session.close();
            }

            // Emitted after both success and failure; the reply carries the sequence_id only when
            // it was read before any exception.
            serverSocket.getRawSocket().emit(ServerSocket.CONFIRM_MESSAGE_TAG, socketResult);
            SolreTiaLog.getInstance().toFile(this, "E=print_queue_pop, class=" + TAG+", socket_result="+socketResult.toString(), "ERROR");
            return socketResult;
    }

    /**
     * Used when nothing is printed: sends the same local broadcast and order notification as the
     * printing path, then logs the id; a missing id only prints a stack trace.
     */
    private void notifyNewOrderReceived(JSONObject successObject) {
        // Broadcast the received order
        Intent intent = new Intent("com.solretia.SUCCESS_BROADCAST_PRINTING")
                .putExtra("com.solretia.SUCCESS_BROADCAST_JSON", successObject.toString());
        LocalBroadcastManager.getInstance(SocketService.this).sendBroadcast(intent);
        SolreTiaNotificationManager.getInstance().doOrderReceivedNotification();
        SolreTiaLog.getInstance().toFile(this, TAG + " order received notification has alarmed.", "INFO");
        try {
            SolreTiaLog.getInstance().toFile(this, TAG + " order(" + successObject.getLong("id") +") has been send to process. ", "INFO");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    /**
     * Runs on the thread started by initQueueAndWatcher and handles orders one at a time in
     * arrival order. take blocks until an order arrives and never returns null, so the loop ends
     * only when printQueue is null, THREAD_KILL is set after a take, the thread is interrupted, or
     * an exception escapes; the thread then finishes and is not restarted here.
     */
    class QueueWatcher implements  Runnable {
        /**
         * Counted only in unit-testing mode, once per order taken.
         */
        private volatile int queueCounter ;

        @Override
        public void run() {

            try {

                JSONObject newOrder;
                while (printQueue !=null && (newOrder = printQueue.take()) != null && !THREAD_KILL) {
                    if (FLAG_UNIT_TESTING_MODE){
                        queueCounter++;
                    }
                    SolreTiaLog.getInstance().writeToConsole(TAG, "Processing " + newOrder.toString());
                    SolreTiaLog.getInstance().toFile(null, "Processing " + newOrder.toString(), "INFO");
                    processQueueItem(newOrder);
                    if (FLAG_UNIT_TESTING_MODE) {
                        if (isUnitTestFlagTriggerException()) {
                            // Simulated failure for tests: it leaves the loop through the general
                            // catch, ending this watcher after the current item.
                            throw new Exception("Throw unexpected exception for Unit Test.");
                        }
                    }

                }
            } catch (InterruptedException iex) {
                SolreTiaLog.getInstance().writeToConsole(TAG, "InterruptedException " + iex.getMessage());
                SolreTiaLog.getInstance().toFile(null, "InterruptedException " + iex.getMessage(), "ERROR");
            }
            catch (Exception exception){

                if (!FLAG_UNIT_TESTING_MODE) RaygunClient.Send(exception);

                SolreTiaLog.getInstance().toFile(null, "Queue watcher thread has encountered exception:" + exception.getMessage() , "ERROR");

            }

            SolreTiaLog.getInstance().toFile(null, "Queue watcher thread is finished." , "INFO");
        }
    }


    /**
     * Read by the watcher after each item in unit-testing mode; when true the watcher throws and
     * stops.
     */
    public boolean isUnitTestFlagTriggerException() {
        return unitTestFlagTriggerException;
    }

    public void setUnitTestFlagTriggerException(boolean unitTestFlagTriggerException) {
        this.unitTestFlagTriggerException = unitTestFlagTriggerException;
    }

    /**
     * Incremented by each initQueueAndWatcher call, including the one from onCreate, so a count
     * above 1 means a watchdog or processQueueItem replaced the watcher.
     */
    public int getCounterThreadRestart() {
        return counterThreadRestart;
    }
}
