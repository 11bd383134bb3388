/*
 * Keeps the app's open and completed orders in two forms: raw order JSON strings joined by "@#"
 * under two keys of one private SharedPreferences file, and sorted in-memory static lists shared
 * by every DataHelper object. getInstance must run before anything else, because it binds the
 * static preferences and editor that all other methods use. loadOrdersList and
 * loadCompletedOrdersList then de-duplicate the stored strings and rebuild the lists.
 * processNewOrder appends incoming orders to both forms and can show a dialog, a notification and
 * a wake lock, while moveOrderAndUpdateList shifts one order from open to completed. Every parse
 * passes through getOrderObjectFromJson, which rejects empty or stale orders.
 */
package com.solretia.mobi2goprinter.util;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.solretia.citaq_v8.SoundManager;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.activity.MainActivity;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.model.Order;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Random;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;

public class DataHelper {
    final String TAG = DataHelper.class.getSimpleName();
    /**
     * Per-object field, not static: each new DataHelper starts with null here, so calling
     * getInstance on a fresh object creates one more DataHelper and rebinds the shared static
     * preferences and editor.
     */
    private DataHelper instance = null;
    private final String ORDERS_LIST_SHARED_PREFS = "OrderListPref";
    private final String ORDERS_LIST_KEY = "ORDERS_LIST_KEY";
    private final String COMPLETED_ORDERS_LIST_KEY = "COMPLETED_ORDERS_LIST_KEY";
    private final String LOCATION_ID_KEY = "LOCATION_ID_KEY";
    private final String TIMEZONE_KEY = "TIMEZONE_KEY";
    /**
     * Separator between stored order JSON strings; every writer joins with it and every reader
     * splits on it. String.split reads it as a regex, and neither character is special there.
     */
    private final String ARRAY_SEPARATOR = "@#";
    /**
     * Static, so every DataHelper object shares this one preferences file, one editor and the two
     * lists below.
     */
    private static SharedPreferences sharedPref;
    private static SharedPreferences.Editor editor;
    /**
     * Null until loadOrdersList runs; containsOrder, addToOrdersList and sortOrderList use it
     * without a null check.
     */
    private static List<Order> ordersList;
    private static List<Order> completedOrdersList;
    public static final String LOOP_SOUND_KEY = "LOOP_SOUND_KEY";
    public static final String STORE_STATUS_OFFLINE_MESSAGE_KEY = "STORE_STATUS_OFFLINE_MESSAGE_KEY";
    public static final String STORE_STATUS_ACTIVE = "ACTIVE";
    public static final String STORE_STATUS_INACTIVE = "INACTIVE";
    public static final String STORE_STATUS_HIDDEN = "HIDDEN";
    /**
     * Position gives each status a number: 0 is inactive, 1 active, 2 hidden.
     */
    public static final String[] STORE_STATUS_ARRAY = {STORE_STATUS_INACTIVE, STORE_STATUS_ACTIVE,STORE_STATUS_HIDDEN};

    public DataHelper() {}

    /**
     * Lazily creates a DataHelper and binds the static preferences and editor from the application
     * context; the object returned and the caller both work on the same static state.
     */
    public DataHelper getInstance() {
        if (instance == null) {
            instance = new DataHelper();
            // One file holds orders, location id, time zone and any value written through the
            // generic setters, such as drive_time, so the clear in checkAndClearPref wipes all of
            // them.
            sharedPref = ServerConnection.getAppContext().getSharedPreferences(ORDERS_LIST_SHARED_PREFS, Context.MODE_PRIVATE);
            editor = sharedPref.edit();
        }
        return instance;
    }

    /**
     * Generic accessors over the same file; missing keys read as 0, the empty string or false, and
     * writes are applied asynchronously.
     */
    public int getInt(String key) {
        return sharedPref.getInt(key, 0);
    }

    public void setInt(String key, int value) {
        editor.putInt(key, value).apply();
    }

    public String getString(String key){
        return sharedPref.getString(key,"");
    }

    public void setString(String key, String value) {
        editor.putString(key, value).apply();
    }

    public Boolean getBoolean(String key) {
        return sharedPref.getBoolean(key, false);
    }

    public void setBoolean(String key, Boolean value) {
        editor.putBoolean(key, value).apply();
    }


    private String getOrderJson(){
        return sharedPref.getString(ORDERS_LIST_KEY, "");
    }

    private String getCompletedOrderJson(){
        return sharedPref.getString(COMPLETED_ORDERS_LIST_KEY, "");
    }

    /**
     * Equality comes from Order.equals; both lists must already be loaded.
     */
    public boolean containsOrder(Order order){
        return ordersList.contains(order) || completedOrdersList.contains(order);
    }

    /**
     * Appends one order's raw JSON to the stored string for the chosen list, e.g. stored "A" plus
     * "B" becomes "A@#B". An empty or whitespace-only store takes the order alone, so no leading
     * separator is written. The in-memory lists are not touched.
     */
    public void addOrderToJsonList(String orderJson, boolean isCompleted){
        String newOrderList;

        String existingOrders = isCompleted ? getCompletedOrderJson() : getOrderJson();
        existingOrders=existingOrders.trim();
        if(Helper.isEmpty(existingOrders)){
            newOrderList = orderJson;
        }else{
            newOrderList = existingOrders +ARRAY_SEPARATOR +orderJson;
        }
        editor.putString(isCompleted ? COMPLETED_ORDERS_LIST_KEY : ORDERS_LIST_KEY, newOrderList.trim()).apply();
    }

    /**
     * Returns the shared list itself; a later load replaces the static reference, so a list
     * obtained earlier keeps its old contents.
     */
    public List<Order> getOrdersList(){
        return ordersList;
    }

    public List<Order> getCompletedOrdersList(){
        return completedOrdersList;
    }

    /**
     * Memory only, followed by a re-sort; processNewOrder pairs this with addOrderToJsonList to
     * persist the order.
     */
    public void addToOrdersList(Order order){
        ordersList.add(order);
        sortOrderList(false);
    }

    /**
     * Creates an empty list on first use, rewrites the stored string without duplicates, then
     * replaces the list with a fresh parse and sorts it.
     */
    public void loadOrdersList(){
        if(ordersList == null) {
            ordersList = new ArrayList<>();
        }

        // Deduplication comes before parsing so the rebuilt list holds each order once; with two
        // or more entries it also drops stored entries that getOrderObjectFromJson now rejects.
        removeDuplicateOrders(false);
        ordersList = getAllOrders(false);
        sortOrderList(false);
    }

    public void loadCompletedOrdersList(){
        if(completedOrdersList == null) {
            completedOrdersList = new ArrayList<>();
        }

        removeDuplicateOrders(true);
        completedOrdersList = getAllOrders(true);
        sortOrderList(true);
    }

    /**
     * Parses the stored string for one list into new Order objects and marks each with the given
     * completed flag. Rejected or failing entries are skipped, so an empty store gives an empty
     * list. It reads storage and never writes.
     */
    public List<Order> getAllOrders(boolean isCompleted){
        List<Order> orderList = new ArrayList<>();

        String orderListJson;

        if(isCompleted){
            orderListJson = getCompletedOrderJson();
        }else{
            orderListJson = getOrderJson();
        }

        if (!Helper.isEmpty(orderListJson)) {
            String[] orderArray = orderListJson.split(ARRAY_SEPARATOR);
            for (int i = 0; i < orderArray.length; i++) {
                String orderJson = orderArray[i];
                try {
                    Order order = getOrderObjectFromJson(orderJson);
                    if (order != null) {
                        order.setCompleted(isCompleted);
                        orderList.add(order);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return orderList;
    }

    /**
     * Handles a JSON array of orders. For each element it records the time zone once, parses and
     * filters the order, and skips it if either list already holds it. A new order is stored,
     * added to the open list, and shown in a dialog when asked. When MainActivity is not active,
     * it also posts a notification and wakes the screen.
     */
    public void processNewOrder(String jsonArrayString, Activity activity, boolean showNotification){
        try{
            JSONArray jsonArray = Helper.getJSONArrayFromString(jsonArrayString);

            for (int i = 0; i < jsonArray.length(); i++) {
                String orderString = jsonArray.get(i).toString();
                // Runs before parsing so the first order ever seen sets the zone that the today
                // check in getOrderObjectFromJson uses.
                saveTimeZone(orderString);
                Order order = getOrderObjectFromJson(orderString);
                // containsOrder needs both lists loaded before this call.
                if(order != null && !containsOrder(order)) {
                    addOrderToJsonList(orderString, false);
                    addToOrdersList(order);
                    //Only show the New order dialog for the new orders.Not for that are already
                    //loaded when the app first opens or resumes after being minimized.
                    if(showNotification) {
                        DialogFactory.getInstance().showNewOrderDialog(activity, order);
                    }
                    if(!MainActivity.active) {
                        new DataHelper().getInstance().showNotification(activity, order);
                        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
                        // ACQUIRE_CAUSES_WAKEUP turns the screen on at once and ON_AFTER_RELEASE
                        // keeps it lit briefly afterwards; the timed acquire ends the lock by
                        // itself, so no release call appears.
                        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP |
                                PowerManager.ON_AFTER_RELEASE, "mobi2goprinter:mobi2gowakelock");
                        wl.acquire(600000L /*10 minutes*/);
                    }
                }
            }
        }catch (JSONException e){
            // An error stops the loop; orders handled before it stay stored and listed.
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds the stored string for one list from the given entries, keeping only those
     * getOrderObjectFromJson accepts and joining them with the separator. For example, {"A", null,
     * "B"} gives "A@#B". The write replaces the whole key, so an array where every entry is
     * rejected stores the empty string.
     */
    private void saveNewOrderArrayToSharedPref(String[] newOrderArray, boolean isCompleted) {
        StringBuilder newOrderListJson = new StringBuilder();
        for (int j = 0; j < newOrderArray.length; j++) {
            String orderJson = newOrderArray[j];
            Order order = getOrderObjectFromJson(orderJson);
            if(order != null) {
                // The first accepted entry starts the string, so no leading separator appears.
                if (newOrderListJson.length() == 0)
                    newOrderListJson = new StringBuilder(orderJson);
                else
                    newOrderListJson.append(ARRAY_SEPARATOR).append(orderJson);
            }
        }
        editor.putString(isCompleted ? COMPLETED_ORDERS_LIST_KEY : ORDERS_LIST_KEY, newOrderListJson.toString().trim()).apply();
    }


    /**
     * Sorts the chosen list in place by comparing sort keys as strings. This follows time order
     * because every key starts with the fixed-width yyyy-MM-dd'T'HH:mm:ss form.
     */
    private void sortOrderList(boolean isCompleted) {
        List<Order> listToBeSorted = isCompleted ? completedOrdersList : ordersList;

        Collections.sort(listToBeSorted, new Comparator<Order>() {
            public int compare(Order o1, Order o2) {
                return getExpectedDateForSorting(o1).compareTo(getExpectedDateForSorting(o2));
            }
        });
    }

    /**
     * For delivery orders not fulfilled as soon as possible, subtracts the stored drive_time
     * minutes so the key is the time the order must leave: an expected 18:30:00 with drive_time 20
     * sorts as 18:10:00. Other orders, and any exception, keep the raw expected_at.
     */
    private String getExpectedDateForSorting(Order order) {
        String expectedDate = order.getExpectedAt();
        try {
            if (order.getMethod().equalsIgnoreCase("delivery") && !order.isFulFilAsap()) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

                // A missing drive_time reads as 0, which keeps the time but drops any offset text
                // after the seconds, since the format prints none.
                int driveTime = new DataHelper().getInstance().getInt("drive_time");
                Date date = sdf.parse(order.getExpectedAt());

                Calendar cal = Calendar.getInstance();
                cal.setTime(date);
                cal.add(Calendar.MINUTE, -driveTime);

                expectedDate = sdf.format(cal.getTime());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return expectedDate;
    }

    /**
     * Rewrites the stored string for one list, keeping the first copy of each order by
     * Order.equals and dropping rejected entries. With fewer than two entries it returns without
     * writing.
     */
    private void removeDuplicateOrders(boolean isCompleted){
        String orderListJson;
        if(isCompleted){
            orderListJson = getCompletedOrderJson();
        }else{
            orderListJson = getOrderJson();
        }

        if (!Helper.isEmpty(orderListJson)) {
            String[] oldOrderArray = orderListJson.split(ARRAY_SEPARATOR);

            if(oldOrderArray.length < 2){
                return;
            }

            ArrayList<Order> orderList = new ArrayList<>();
            ArrayList<String> orderListAsStrings = new ArrayList<>();

            for (int i = 0; i < oldOrderArray.length; i++) {
                Order order = getOrderObjectFromJson(oldOrderArray[i]);
                if (order != null) {
                    if (!orderList.contains(order)) {
                        orderList.add(order);
                        orderListAsStrings.add(oldOrderArray[i]);
                    }
                }
            }

            // The survivors go through saveNewOrderArrayToSharedPref, which parses each one again
            // before joining them.
            String[] newOrderArray = orderListAsStrings.toArray(new String[orderListAsStrings.size()]);
            saveNewOrderArrayToSharedPref(newOrderArray, isCompleted);
        }
    }


    /**
     * Moves the order with the given id from open to completed, in memory and in storage. The open
     * store is rebuilt without it and its JSON is appended to the completed store. The in-memory
     * open list becomes a fresh parse of the remaining entries, and both lists are re-sorted.
     */
    public void moveOrderAndUpdateList(String orderId){
        try{

            String orderListJson = getOrderJson();
            if (!Helper.isEmpty(orderListJson)) {
                List<Order> newList = new ArrayList<>();
                String[] oldOrderArray = orderListJson.split(ARRAY_SEPARATOR);

                // Sized for exactly one removal; a slot left empty because an entry was rejected
                // stays null and is skipped on save, since getOrderObjectFromJson returns null for
                // null.
                String[] newOrderArray = new String[oldOrderArray.length - 1];
                int k = 0;
                String completedOrderJson = null;

                for (int i = 0; i < oldOrderArray.length; i++) {
                    Order order = getOrderObjectFromJson(oldOrderArray[i]);
                    if (order != null) {
                        // The id match ignores case.
                        if (order.getId().equalsIgnoreCase(orderId)) {
                            order.setCompleted(true);
                            // Needs completedOrdersList to be loaded already.
                            completedOrdersList.add(order);
                            completedOrderJson = oldOrderArray[i];
                        } else {
                            newList.add(order);
                            newOrderArray[k++] = oldOrderArray[i];
                        }
                    }
                }

                ordersList = newList;
                sortOrderList(false);
                sortOrderList(true);

                saveNewOrderArrayToSharedPref(newOrderArray, false);

                // When no order matched, completedOrderJson is still null, so this returns null
                // and nothing is appended.
                if(getOrderObjectFromJson(completedOrderJson)!=null) {
                    StringBuilder completedOrderListJson = new StringBuilder(getCompletedOrderJson());
                    if (completedOrderListJson.length() > 0)
                        completedOrderListJson.append(ARRAY_SEPARATOR).append(completedOrderJson);
                    else
                        completedOrderListJson = new StringBuilder(completedOrderJson);
                    editor.putString(COMPLETED_ORDERS_LIST_KEY, completedOrderListJson.toString().trim()).apply();
                }

            }
        }catch (Exception e){
            e.printStackTrace();
            SolreTiaLog.getInstance().writeToConsole(TAG,"Exception while marking order as prepared: " + e.getMessage());
            SolreTiaLog.getInstance().toFile(ServerConnection.getAppContext(), "E=mark_order_prepared, class="+TAG+", message=" + e.getMessage(), "ERROR");
        }
    }

    /**
     * If a previous location is stored and differs from the given one, wipes the whole preferences
     * file and both in-memory lists, then records the new id. The first call ever, with -1 stored,
     * only records it.
     */
    public void checkAndClearPref(int currentLocationId){
        //Get the Existing locationId.
        int oldLocationId = sharedPref.getInt(LOCATION_ID_KEY, -1);

        if(oldLocationId != -1 && oldLocationId != currentLocationId){
            SolreTiaLog.getInstance().writeToConsole(TAG, "Location changed from  "+oldLocationId+" to "+currentLocationId+". Hence clearing order list.");
            SolreTiaLog.getInstance().toFile(ServerConnection.getAppContext(), "E=clear_orders, class="+TAG+",Location changed from  "+oldLocationId+" to "+currentLocationId+". Hence clearing order list.", "INFO");

            // clear removes every key in this file, including the time zone and generic settings;
            // the location id is written back just after. Both lists must be loaded for the clears
            // below.
            editor.clear().apply();
            ordersList.clear();
            completedOrdersList.clear();
        }
        //Save the current location in the pref.
        editor.putInt(LOCATION_ID_KEY, currentLocationId).apply();
    }

    /**
     * Returns null for the string "null", for an empty id or "0", for an order with no products,
     * for any parse failure, and for orders whose day of the month is before today's and whose
     * month is not a later one; every load and rewrite drops such entries.
     */
    public Order getOrderObjectFromJson(String orderJson){
        if(orderJson != null && !orderJson.equalsIgnoreCase("null")) {
            try {
                // fromJSON may return null, which is handled below; anything it throws reaches the
                // catch.
                Order order = (Order) new Order().fromJSON(orderJson);
                if (order == null) {
                    return null;
                } else {
                    if (!Helper.isEmpty(order.getId()) && !order.getId().equalsIgnoreCase("0") && order.getProducts().size() != 0) {
                        // parseDate yields "h:mmam Day D Mon YYYY", so index 2 is the day of the
                        // month, e.g. "9:05am Tue 14 Mar ..." gives 14. That number alone wraps at
                        // a month's end, so an order in a later month than today's (in the stored
                        // zone) is kept too, e.g. the 2nd of next month seen on the 30th. If
                        // parseDate returns "" the index throws and the catch returns null.
                        int orderDate = Integer.parseInt(new DateUtils().parseDate(order.getExpectedAt()).split(" ")[2]);
                        int todayDate = getTodayDate();
                        // The month check compares the first seven characters of expected_at, its
                        // yyyy-MM, with the current month in the stored zone, or in the device
                        // zone if none is stored. Zero-padded strings compare correctly across a
                        // year change.
                        SimpleDateFormat thisMonth = new SimpleDateFormat("yyyy-MM");
                        String timezone = sharedPref.getString(TIMEZONE_KEY, "");
                        if (!Helper.isEmpty(timezone)) thisMonth.setTimeZone(TimeZone.getTimeZone(timezone));
                        if (orderDate >= todayDate || order.getExpectedAt().substring(0, 7).compareTo(thisMonth.format(new Date())) > 0) {
                            return order;
                        } else {
                            return null;
                        }
                    } else {
                        return null;
                    }
                }
            } catch (Exception e) {
                // Any failure, including an out-of-range split index or a non-numeric day, is
                // logged and counts as a rejection.
                SolreTiaLog.getInstance().writeToConsole(TAG, "getOrderObjectFromJson Exception: "+e.getMessage());
                return null;


            }
        }
        return null;
    }

    /**
     * Returns today's day of the month, 1 to 31, in the stored zone, or in the device zone when
     * none is stored. If formatting throws, it retries with the current Date and the same
     * formatter.
     */
    public int getTodayDate(){
        SimpleDateFormat sdf = new SimpleDateFormat("dd");
        try {
            Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            String localTimeZoneDate;
            String timezone = sharedPref.getString(TIMEZONE_KEY, "");
            if(!Helper.isEmpty(timezone)){
                sdf.setTimeZone(TimeZone.getTimeZone(timezone));
            }

            localTimeZoneDate = sdf.format(calendar.getTime());
            return Integer.parseInt(localTimeZoneDate);

        } catch (Exception e) {
            Date date = new Date();
            return Integer.parseInt(sdf.format(date));
        }
    }

    /**
     * Stores the zone only once, from the first order processed, as a GMT id taken from the last
     * sign up to the last colon. For example, "...T10:00:00+12:00" gives "GMT+12" and
     * "...T10:00:00-05:00" gives "GMT-05". Failures are ignored, leaving the key empty for the
     * next order to try.
     */
    private void saveTimeZone(String orderJson){
        String timezone = sharedPref.getString(TIMEZONE_KEY, "");
        if(!Helper.isEmpty(timezone)){
            return;
        }else{
            try {
                Order order = (Order) new Order().fromJSON(orderJson);
                String expectedAt = order.getExpectedAt();
                String splitBy = "-";
                if (expectedAt.contains("+")) {
                    splitBy = "+";
                }
                timezone = "GMT" + expectedAt.substring(expectedAt.lastIndexOf(splitBy), expectedAt.lastIndexOf(":"));
                editor.putString(TIMEZONE_KEY, timezone).apply();
            }catch (Exception e){}
        }
    }

    /**
     * Does nothing for null arguments. On Android 8 and later it registers the high-importance
     * channel before each post, since notifications there must target an existing channel.
     */
    private void showNotification(Activity activity, Order order) {
        if(activity == null || order == null){
            return;
        }

        NotificationManager notificationManager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            int importance = NotificationManager.IMPORTANCE_HIGH;
            String NOTIFICATION_CHANNEL_ID = "mobi2goorderchannel";
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SolreTia Order Notification Channel", importance);
            notificationChannel.setDescription("SolreTia Notification Channel to show notifications for incoming orders");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(activity, MainActivity.class);
        // Tapping the notification opens MainActivity; request code and flags are both 0.
        PendingIntent pIntent = PendingIntent.getActivity(activity, 0, intent, 0);

        String NOTIFICATION_CHANNEL_ID = "mobi2goorderchannel";

        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(activity, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(R.drawable.solretia_logo)
                .setContentTitle("New Order Received!")
                .setContentText(Helper.getOrderMethodString(order) + "\nOrder Total: $" + Helper.getFormattedAmount(order))
                .setAutoCancel(true)
                .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);


        Notification notification = notificationBuilder.build();
        // The current time in milliseconds, cut to int, gives successive notifications different
        // ids, so a new one does not replace the last. A sound plays as well.
        notificationManager.notify((int) System.currentTimeMillis(), notification);
        SoundManager.playSound(SoundManager.ORDER_RECEIVED, 0);

    }

    /**
     * Builds a sample pickup order with an id from 10000000 to 99999999 and a time 0 to 119
     * minutes ahead. It sends the order as a local broadcast under the printing action, then fires
     * the order-received notification. The order is neither stored nor parsed here.
     */
    public void receiveTestOrder()
    {
        Random rnd = new Random();
        double dummyOrderNo = rnd.nextInt(90000000) + 10000000;

        SimpleDateFormat sdf;
        sdf = new SimpleDateFormat("yyyy-MM-dd\'T\'HH:mm:ss");
        Calendar calendar;
        calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));

        String timezone;
        timezone  = sharedPref.getString(TIMEZONE_KEY, "");
        if(!Helper.isEmpty(timezone)){
            sdf.setTimeZone(TimeZone.getTimeZone(timezone));
        }
        // Same random time is used for both confirmed_at and expected_at
        String localTimeZoneDate;
        // Formats that future time in the stored zone and appends the stored zone id as text; with
        // no stored zone, the device zone is used and nothing is appended.
        localTimeZoneDate = sdf.format(calendar.getTimeInMillis()+( rnd.nextInt(120) * 60000))+ sharedPref.getString(TIMEZONE_KEY, "");

        String testOrder= "{\n" +
                "   \"total\":18.5,\n" +
                "   \"kiosk_id\":null,\n" +
                "   \"location\":{\n" +
                "      \"id\":\"16762\",\n" +
                "      \"address\":{\n" +
                "         \"region\":\"Wellington\",\n" +
                "         \"phone_number\":\"0200000000\",\n" +
                "         \"street_name\":\"Example Street\",\n" +
                "         \"country_id\":\"1\",\n" +
                "         \"region_id\":\"50\",\n" +
                "         \"postcode\":\"6011\",\n" +
                "         \"city\":\"Wellington\",\n" +
                "         \"country\":\"New Zealand\",\n" +
                "         \"city_id\":\"6580\",\n" +
                "         \"suburb_id\":\"7378\",\n" +
                "         \"suburb\":\"Wellington\",\n" +
                "         \"email\":\"test.user@shop.example\",\n" +
                "         \"street_number\":\"1\",\n" +
                "         \"longitude\":\"174.0000000\",\n" +
                "         \"latitude\":\"-41.0000000\"\n" +
                "      },\n" +
                "      \"name\":\"Sample Cafe\",\n" +
                "      \"currency\":{\n" +
                "         \"symbol\":\"$\",\n" +
                "         \"abrv\":\"NZD\",\n" +
                "         \"name\":\"New Zealand Dollar (NZD)\"\n" +
                "      }\n" +
                "   },\n" +
                "   \"fulfil_asap\":false,\n" +
                "   \"headoffice\":{\n" +
                "      \"id\":8264,\n" +
                "      \"name\":\"samplecafe\"\n" +
                "   },\n" +
                "   \"customer\":{\n" +
                "      \"id\":\"5460595\",\n" +
                "      \"first_name\":\"(Test-order)\",\n" +
                "      \"phone_number\":\"+64200000000\",\n" +
                "      \"email\":\"test.user@shop.example\",\n" +
                "      \"address\":null,\n" +
                "      \"last_name\":\"DO NOT MAKE TEST\",\n" +
                "      \"loyalty_id\":null,\n" +
                "      \"promotions_subscribed\":false\n" +
                "   },\n" +
                "   \"tip\":0,\n" +
                "   \"confirmed_at\":\""+localTimeZoneDate+"\",\n" +
                "   \"id\":\""+dummyOrderNo+"\",\n" +
                "   \"tax_totals\":[\n" +
                "      {\n" +
                "         \"total\":2.41,\n" +
                "         \"name\":\"GST\"\n" +
                "      }\n" +
                "   ],\n" +
                "   \"expected_at\":\""+localTimeZoneDate+"\",\n" +
                "   \"total_tax\":2.41,\n" +
                "   \"credit\":0,\n" +
                "   \"products\":[\n" +
                "      {\n" +
                "         \"total\":4.5,\n" +
                "         \"total_without_tax\":3.91,\n" +
                "         \"name\":\"Chips\",\n" +
                "         \"quantity\":1,\n" +
                "         \"total_tax\":0.59,\n" +
                "         \"list_total\":4.5,\n" +
                "         \"comment\":\"\",\n" +
                "         \"modifiers\":[\n" +
                "            \n" +
                "         ],\n" +
                "         \"plu\":\"\"\n" +
                "      },\n" +
                "      {\n" +
                "         \"total\":14,\n" +
                "         \"total_without_tax\":12.17,\n" +
                "         \"name\":\"Burger\",\n" +
                "         \"quantity\":1,\n" +
                "         \"total_tax\":1.83,\n" +
                "         \"list_total\":14,\n" +
                "         \"for_name\":\"Josè or Jôse\",\n" +
                "         \"comment\":\"\",\n" +
                "         \"modifiers\":[\n" +
                "            {\n" +
                "               \"total\":0,\n" +
                "               \"price\":0,\n" +
                "               \"name\":\"Pepper\",\n" +
                "               \"quantity\":1,\n" +
                "               \"is_overriding_product_plu\":false,\n" +
                "               \"type\":\"boolean\",\n" +
                "               \"selection_state\":\"selected\",\n" +
                "               \"plu\":\"\"\n" +
                "            }\n" +
                "         ],\n" +
                "         \"plu\":\"\"\n" +
                "      }\n" +
                "   ],\n" +
                "   \"external_id\":null,\n" +
                "   \"platform\":\"web\",\n" +
                "   \"payment\":{\n" +
                "      \"is_paid\":false\n" +
                "   },\n" +
                "   \"reward\":{\n" +
                "      \"id\":null,\n" +
                "      \"reward_applied\":null,\n" +
                "      \"error_message\":\"\"\n" +
                "   },\n" +
                "   \"collect_id\":null,\n" +
                "   \"list_tip\":0,\n" +
                "   \"table_id\":null,\n" +
                "   \"list_discount_total\":0,\n" +
                "   \"surcharge\":0,\n" +
                "   \"discount_total\":0,\n" +
                "   \"total_without_tax\":16.09,\n" +
                "   \"list_surcharge\":0,\n" +
                "   \"method\":\"pickup\",\n" +
                "   \"is_voided\":false,\n" +
                "   \"is_scheduled\":false,\n" +
                "   \"comment\":\"\",\n" +
                "   \"is_test\":true,\n" +
                "   \"menu_level_id\":\"__\"\n" +
                "}";


        // The raw JSON travels in the extra.
        Intent intent = new Intent("com.solretia.SUCCESS_BROADCAST_PRINTING")
                .putExtra("com.solretia.SUCCESS_BROADCAST_JSON", testOrder);
        LocalBroadcastManager.getInstance(ServerConnection.getAppContext()).sendBroadcast(intent);

        SolreTiaNotificationManager.getInstance().doOrderReceivedNotification();


    }

}
