/*
 * Shows the pickup and delivery wait times on a card, loads them from the server with an
 * authenticated GET and sends edits back with a PUT to the same URL. The plus and minus listeners
 * change the shared pickupTime and deliveryTime fields at once, then call updateServer, which
 * always sends both values. handleResponse fills the rows from a GET result and
 * handleUpdateResponse from a PUT result, and both decide which rows are visible. Both requests
 * share retryCount and retry after one second through the handler. updateView and updateServer
 * need initUI to have run first, because they read the credentials and the handler it sets.
 */
package com.solretia.mobi2goprinter.view;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.util.OnRapidClickListener;
import com.solretia.mobi2goprinter.web.AuthenticationJSONObjectRequest;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.util.HashMap;
import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CardViewWaitTime extends CustomCardView {

    private RelativeLayout pickupContainer, deliveryContainer;
    private LinearLayout waitTimesHolder;
    private View divider1, divider2;
    private TextView pickupTimeText, deliveryTimeText;

    /**
     * Names the log lines and the Flurry timed events, so the error listeners end the events
     * "CardViewWaitTime update()" and "CardViewWaitTime updateServer()" by the same strings.
     */
    private final String TAG = CardViewWaitTime.class.getSimpleName();

    /**
     * Both times stay at 0 until a response or a click sets them: a plus click from 0 gives 1,
     * since the step below 11 is 1, and a minus click does nothing because 0 is not above
     * MIN_WAIT_TIME.
     */
    private int pickupTime = 0;
    private int deliveryTime = 0;
    private String credentials;
    private Handler handler;
    private int INCREMENT_VALUE = 5;
    /**
     * Shared by the GET and the PUT and reset by a success, so only failures in a row count: once
     * three retries in a row have failed no more are made, but a later load or change is sent.
     */
    private int retryCount = 0;
    private static int MAX_RETRY_ATTEMPTS = 3;

    /**
     * The limits are tested on the value before the step is applied. On the ladder 5…10, 11, 15,
     * 20… that the steps build, plus stops at exactly 175 and minus stops at exactly 5.
     */
    private int MAX_WAIT_TIME = 175;
    private int MIN_WAIT_TIME = 5;

    public CardViewWaitTime(Context context) {
        super(context);
    }

    /**
     * Only this constructor builds the layout, the listeners, the handler and the credentials that
     * the rest of the class reads.
     */
    public CardViewWaitTime(Context context, AttributeSet attrs) {
        super(context, attrs);
        initUI(context);
    }

    protected void initUI(Context c) {
        // A Handler made with no arguments binds to the looper of the thread running the
        // constructor, so the delayed retries run on that thread, where the views may be touched.
        this.handler = new Handler();
        // Read once here. Both requests encode this same string into the Basic header, so stored
        // credentials that change later are not used by this card.
        this.credentials = SolreTiaHelperUtils.getInstance(c).getCredentials();

        LayoutInflater mInflater = LayoutInflater.from(c);
        // Inflating with a null root means the root's layout_* attributes from the XML are not
        // applied here; addViewToCard attaches the tree to the card.
        View view = mInflater.inflate(R.layout.fragment_poll_wait_times_cardview, null);

        this.waitTimesHolder = (LinearLayout) view.findViewById(R.id.linearlayoutWaitTimeOptions);
        this.pickupContainer = (RelativeLayout) waitTimesHolder.findViewById(R.id.relativeLayoutPickupContainer);
        this.deliveryContainer = (RelativeLayout) waitTimesHolder.findViewById(R.id.relativeLayoutDeliveryContainer);

        this.divider1 = view.findViewById(R.id.linearLayout3);
        this.divider2 = view.findViewById(R.id.linearLayout10);

        this.pickupTimeText = (TextView) view.findViewById(R.id.textViewPickUpTimeText);

        // pickup TIME
        ImageView add_pickUp = (ImageView) view.findViewById(R.id.imageViewPickupWaitTimePositive);
        // Each tap changes the number straight away. The PUT waits for afterRapidClick, whose
        // timing OnRapidClickListener decides, and it carries both times, not only pickup.
        add_pickUp.setOnClickListener(new OnRapidClickListener() {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (pickupTime < MAX_WAIT_TIME) {
                    pickupTime = pickupTime + getIncrementValue(pickupTime);
                    setPickupTime(pickupTime);
                }
            }

            public void afterRapidClick() {
                super.afterRapidClick();
                updateServer();
            }

        });

        ImageView minus_pickUp = (ImageView) view.findViewById(R.id.imageViewPickupWaitTimeNegative);
        minus_pickUp.setOnClickListener(new OnRapidClickListener() {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                // Examples with the step from getIncrementValue: 15 minus 5 gives 10, 11 minus 4
                // gives 7, and 6 minus 1 gives 5, after which this test fails and taps do nothing.
                if (pickupTime > MIN_WAIT_TIME) {
                    pickupTime = pickupTime - getIncrementValue(pickupTime);
                    setPickupTime(pickupTime);
                }
            }

            public void afterRapidClick() {
                super.afterRapidClick();
                updateServer();
            }
        });

        // delivery TIME
        this.deliveryTimeText = (TextView) view.findViewById(R.id.textViewDeliveryTime);

        ImageView add_delivery = (ImageView) view.findViewById(R.id.imageViewDeliveryPositive);
        add_delivery.setOnClickListener(new OnRapidClickListener() {

            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (deliveryTime < MAX_WAIT_TIME) {
                    deliveryTime = deliveryTime + getIncrementValue(deliveryTime);
                    setDeliveryTime(deliveryTime);
                }
            }

            @Override
            public void afterRapidClick() {
                super.afterRapidClick();
                updateServer();
            }

        });

        ImageView minus_delivery = (ImageView) view.findViewById(R.id.imageViewDeliveryNegative);
        minus_delivery.setOnClickListener(new OnRapidClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);
                if (deliveryTime > MIN_WAIT_TIME) {
                    deliveryTime = deliveryTime - getIncrementValue(deliveryTime);
                    setDeliveryTime(deliveryTime);
                }
            }

            @Override
            public void afterRapidClick() {
                super.afterRapidClick();
                updateServer();
            }
        });

        addViewToCard(view);

    }

    @Override
    public void updateView() {

        if (retryCount > MAX_RETRY_ATTEMPTS)
            return;

        setToLoadingMode();

        String url = SolreTiaConstants.SOLRETIA_SERVER_CLIENT_WAIT_TIMES_URL;
        // The path is appended to the current location's href and then resolved; updateServer
        // builds the URL the same way, so the GET and the PUT address one resource.
        url = SolreTiaHelperUtils.resolveServerUrl(Helper.getLocation().getHref()+url);

        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("URL", url);

        // The timed event records the URL before the debug rewrite below, so in debug mode the
        // logged URL is the live one while the request goes to the test server.
        FlurryAgent.logEvent(TAG + " update()", eventParams, true);

        if(SolreTiaConstants.DEBUG_MODE)
            url = url.replace(SolreTiaConstants.SOLRETIA_LIVE_SERVER, SolreTiaConstants.SOLRETIA_TEST_SERVER);

        SolreTiaLog.getInstance().writeToConsole(TAG, "update url " + url);

        AuthenticationJSONObjectRequest jsonObjReq = new AuthenticationJSONObjectRequest(
                Request.Method.GET,
                url,
                null,
                /* Listener and ErrorListener */

                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        SolreTiaLog.getInstance().writeToConsole(TAG, " onJSONArrayResponse " + jsonObject.toString());
                        // The count is reset before parsing, so a response that handleResponse
                        // cannot parse still counts as a success for the retry count.
                        retryCount = 0;
                        handleResponse(jsonObject);
                        setToNotLoadingMode();
                    }
                },

                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        SolreTiaLog.getInstance().writeToConsole(TAG, "onErrorResponse " + ConnectionStateManager.retrieveError(getContext(), error).getErrorMessage());

                        Map<String, String> eventParams = new HashMap<String, String>();

                        eventParams.put("SUCCESS", "false");
                        eventParams.put("RESPONSE", error.getMessage());

                        FlurryAgent.endTimedEvent(TAG + " update()", eventParams);

                        setToNotLoadingMode();

                        // The count goes 0→1, 1→2 and 2→3 on the first three failures in a row and
                        // is not raised on the fourth, so one load makes at most four GETs, each
                        // with its own Volley retries.
                        if (retryCount < MAX_RETRY_ATTEMPTS) {
                            retryCount++;
                            // The retry runs the whole of updateView again, which starts a new
                            // timed event, enters loading mode again and builds a new request.
                            handler.postDelayed(CardViewWaitTime.this::updateView, 1000);
                        }
                    }
                },
                /* Authentication Header */
                "Basic " +  Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP),
                getContext()
        );

        // Adding request to request queue
        // retry up to 3 times on timeout
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 1f));
        ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "poll_tag");
    }

    @Override
    public void updateServer() {

        if(retryCount>MAX_RETRY_ATTEMPTS)
            return;
        // The body has the form {"wait_times":{"delivery":D,"pickup":P}} and carries the current
        // field values even when a row is hidden.
        JSONObject waitTimesJSON = new JSONObject();
        try {
            JSONObject wait_time_object = new JSONObject();
            wait_time_object.put("delivery", deliveryTime);
            wait_time_object.put("pickup", pickupTime);
            waitTimesJSON.put("wait_times", wait_time_object);
        } catch (JSONException e) {
            RaygunClient.Send(e);
            e.printStackTrace();
            // A body that cannot be built sends nothing and schedules no retry.
            return;
        }

        String url = SolreTiaConstants.SOLRETIA_SERVER_CLIENT_WAIT_TIMES_URL;
        url = SolreTiaHelperUtils.resolveServerUrl(Helper.getLocation().getHref()+url);

        Map<String, String> eventParams = new HashMap<String, String>();
        eventParams.put("URL", url);

        FlurryAgent.logEvent(TAG + " updateServer()", eventParams, true);

        if(SolreTiaConstants.DEBUG_MODE)
            url = url.replace(SolreTiaConstants.SOLRETIA_LIVE_SERVER, SolreTiaConstants.SOLRETIA_TEST_SERVER);

        SolreTiaLog.getInstance().writeToConsole(TAG, "updateServer url " + url);
        SolreTiaLog.getInstance().writeToConsole(TAG, "updateServer json " + waitTimesJSON.toString());

        // Request a json response from the provided URL
        AuthenticationJSONObjectRequest jsonObjReq = new AuthenticationJSONObjectRequest(
                Request.Method.PUT,
                url,
                waitTimesJSON,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        SolreTiaLog.getInstance().writeToConsole(TAG, "updateServer onJSONArrayResponse " + jsonObject.toString());
                        retryCount = 0;

                        // The times the server returns replace the local ones, so the server's
                        // values win over taps made while the PUT was pending.
                        handleUpdateResponse(jsonObject);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {

                        SolreTiaLog.getInstance().writeToConsole(TAG, "onErrorResponse " + ConnectionStateManager.retrieveError(getContext(), error).getErrorMessage());

                        Map<String, String> eventParams = new HashMap<String, String>();

                        eventParams.put("SUCCESS", "false");
                        eventParams.put("RESPONSE", error.getMessage());

                        FlurryAgent.endTimedEvent(TAG + " updateServer()", eventParams);

                        setToNotLoadingMode();

                        if (retryCount < MAX_RETRY_ATTEMPTS) {
                            retryCount++;
                            // The retry rebuilds the body when it runs, so taps made during the
                            // one-second wait are included.
                            handler.postDelayed(CardViewWaitTime.this::updateServer, 1000);
                        }
                    }
                },
                /* Authentication Header */
                "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP),
                getContext()
        );

        jsonObjReq.setBodyText(waitTimesJSON.toString());
        // Adding request to request queue
        // retry up to 3 times on timeout
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 1f));
        ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "poll_tag");
    }

    /**
     * Step for increasing or decreasing a wait time: 1 up to 10, larger steps above
     * @param waitTime current wait time
     */
    private int getIncrementValue(int waitTime){

        // Worked steps: going up, 10 gives 11, 11 gives 15, then 20, 25 … up to 175. Going down,
        // 15 gives 10, so 11 is reached only on the way up.
        if(waitTime<=10)
            return 1;
        else if(waitTime == 11)
            return INCREMENT_VALUE -1;
        else
            return INCREMENT_VALUE;
    }

    public void setDeliveryTime(int newTime) {
        this.deliveryTime = newTime;
        // Concatenating with "" passes a String; setText(int) would treat the number as a string
        // resource id.
        deliveryTimeText.setText("" + deliveryTime);
    }

    public void setPickupTime(int newTime) {
        this.pickupTime = newTime;
        pickupTimeText.setText("" + pickupTime);
    }

    /**
     * Expects both "wait_times" and "order_methods"; a disabled method hides its row, an enabled
     * one sets the value and label and shows the row again.
     */
    public void handleResponse(JSONObject jsonresponse) {


        // A missing key throws partway through. The changes made before it stay, and the holder
        // and dividers keep their old visibility: for example, the delivery row is set and then a
        // missing "pickup" stops the rest.
        try {
            JSONObject wait_times = jsonresponse.getJSONObject("wait_times");
            JSONObject order_methods = jsonresponse.getJSONObject("order_methods");

            boolean delivery_on = order_methods.getBoolean("delivery");

            if (delivery_on) {
                this.setDeliveryTime(wait_times.getInt("delivery"));
                deliveryContainer.setVisibility(View.VISIBLE);
            } else {
                deliveryContainer.setVisibility(View.GONE);
            }

            boolean pickup_on = order_methods.getBoolean("pickup");

            // Eat-in also keeps the pickup row. "eatin" is read only when pickup is false, so it
            // may be absent when pickup is true.
            if (pickup_on || order_methods.getBoolean("eatin")) {
                this.setPickupTime(wait_times.getInt("pickup"));
                pickupContainer.setVisibility(View.VISIBLE);
            } else {
                pickupContainer.setVisibility(View.GONE);
            }

            // The holder and the dividers are shown only once both rows have been processed
            // without an exception.
            waitTimesHolder.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            RaygunClient.Send(e);
            e.printStackTrace();
        }
    }

    /**
     * Handles the PUT reply, which is expected to hold only "wait_times"; no "order_methods" are
     * read here.
     */
    public void handleUpdateResponse(JSONObject jsonresponse) {

        try {
            JSONObject wait_times = jsonresponse.getJSONObject("wait_times");
            int delivery = wait_times.getInt("delivery");
            int pickup = wait_times.getInt("pickup");

            // Zero or a negative value hides the row. A positive value updates the number but does
            // not show a hidden row again; only handleResponse does that.
            if (delivery > 0) {
                setDeliveryTime(delivery);
            } else {
                deliveryContainer.setVisibility(View.GONE);
            }

            if (pickup > 0) {
                setPickupTime(pickup);
            } else {
                pickupContainer.setVisibility(View.GONE);
            }

            waitTimesHolder.setVisibility(View.VISIBLE);
            divider1.setVisibility(View.VISIBLE);
            divider2.setVisibility(View.VISIBLE);

        } catch (JSONException e) {
            RaygunClient.Send(e);
            e.printStackTrace();
        }
    }
}
