/*
 * Shows one wait-time value in a card, lets the user step it up or down, and keeps it in step with
 * the server's wait-times endpoint. updateView sends a GET, and handleResponse passes the value
 * found under waitTimeType to setTime, which updates the label and saves the value through
 * DataHelper. The plus and minus buttons change time locally, and updateServer then sends it as a
 * PUT. Both requests share retryCount and the handler, which reposts the same call after one
 * second when it fails. setWaitTimeType must be called before loading, saving or setting a time,
 * because waitTimeType is both the JSON key and the stored key.
 */
package com.solretia.mobi2goprinter.view;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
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
import com.solretia.mobi2goprinter.util.DataHelper;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.util.OnRapidClickListener;
import com.solretia.mobi2goprinter.web.AuthenticationJSONObjectRequest;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.util.HashMap;
import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONException;
import org.json.JSONObject;

public class CardViewWaitTimeV2 extends CustomCardView {

    public static final String WAIT_TIME_PREP = "preparation_time";
    public static final String WAIT_TIME_DRIVE = "drive_time";

    public static final String ORDER_METHOD_PICKUP = "pickup";
    public static final String ORDER_METHOD_DELIVERY = "delivery";

    /**
     * Step size used once the value is above 11; getIncrementValue picks the smaller steps at and
     * below 11.
     */
    private final int INCREMENT_VALUE = 5;
    /**
     * The bounds are checked before a step is applied: at 170 plus gives 175 and further presses
     * do nothing, and at 6 minus gives 5 and then stops.
     */
    private final int MAX_WAIT_TIME = 175;
    private final int MIN_WAIT_TIME = 5;

    private LinearLayout dividerBottom;

    private TextView timeText;
    private TextView titleText;

    /**
     * Posts the delayed retries of both requests; initUI creates it on the thread that builds the
     * view.
     */
    private Handler handler;

    /**
     * GET and PUT share this counter. A success resets it, so only failures in a row count: once
     * three retries in a row have failed no more are made, but a later load or change is sent.
     */
    private static int MAX_RETRY_ATTEMPTS = 3;
    private int retryCount = 0;

    private String credentials;

    private final String TAG = CardViewWaitTimeV2.class.getSimpleName();

    /**
     * Key of this card's value inside "wait_times", for example WAIT_TIME_PREP; it is also the key
     * under which setTime saves the value.
     */
    private String waitTimeType;

    /**
     * Value currently shown; the buttons change it before the server is told.
     */
    private int time = 0;

    public CardViewWaitTimeV2(Context context) {
        super(context);

    }

    public CardViewWaitTimeV2(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);

        initUI(context);
    }

    protected void initUI(Context context) {

        handler = new Handler();

        // Read once here; the Basic auth header of every later request is built from it.
        credentials = SolreTiaHelperUtils.getInstance(context).getCredentials();

        View view = LayoutInflater.from(context)
                .inflate(R.layout.fragment_poll_wait_times_cardview_v2, null);

        dividerBottom = view.findViewById(R.id.linearLayoutDividerBottom);

        Typeface typeFace = Typeface.createFromAsset(context.getAssets(),
                "fonts/Roboto-Light.ttf");

        timeText = view.findViewById(R.id.textViewWaitTimeText);
        timeText.setTypeface(typeFace);

        TextView denomText = view.findViewById(R.id.textViewWaitDenom);
        denomText.setTypeface(typeFace);

        titleText = view.findViewById(R.id.textViewWaitTimeTitle);
        titleText.setTypeface(typeFace);

        ImageView imageViewIncrement = view.findViewById(R.id.imageViewWaitTimePositive);
        // Each click changes time and the label at once; the server is called only from
        // afterRapidClick, never from onClick.
        imageViewIncrement.setOnClickListener(new OnRapidClickListener() {
            @Override
            public void onClick(View v) {

                super.onClick(v);

                // Going up from 10 the values run 11, 15, 20, because the step is 1 at 10 and 4 at
                // 11.
                if (time < MAX_WAIT_TIME) {

                    time += getIncrementValue(time);

                    setTime(time);
                }
            }

            @Override
            public void afterRapidClick() {
                super.afterRapidClick();

                updateServer();
            }
        });

        ImageView imageViewDecrement =view.findViewById(R.id.imageViewWaitTimeNegative);
        imageViewDecrement.setOnClickListener(new OnRapidClickListener() {
            @Override
            public void onClick(View v) {
                super.onClick(v);

                if (time > MIN_WAIT_TIME) {

                    // The step is chosen from the value before subtracting: 15 - 5 = 10, then 10 -
                    // 1 = 9, so 11 is skipped on the way down.
                    time -= getIncrementValue(time);

                    setTime(time);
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

    public void setWaitTimeType(String waitTimeType) {
        this.waitTimeType = waitTimeType;
    }

    public void setCardTitle(String title) {

        titleText.setText(title);
    }

    @Override
    public void updateView() {

        if (retryCount > MAX_RETRY_ATTEMPTS) {

            return;

        }

        setToLoadingMode();

        // The location's href plus the wait-times path; updateServer builds the same URL, so the
        // GET and the PUT address one resource.
        String url = SolreTiaHelperUtils.resolveServerUrl(Helper.getLocation().getHref() +
                SolreTiaConstants.SOLRETIA_SERVER_CLIENT_WAIT_TIMES_URL);

        Map<String, String> eventParams = new HashMap<>();

        eventParams.put("URL", url);

        // Timed event, ended in the error listener
        FlurryAgent.logEvent(TAG + " update()", eventParams, true);

        if (SolreTiaConstants.DEBUG_MODE) {

            // The swap comes after the analytics event, so the event records the URL before the
            // test-server replacement.
            url = url.replace(SolreTiaConstants.SOLRETIA_LIVE_SERVER, SolreTiaConstants.SOLRETIA_TEST_SERVER);
        }

        SolreTiaLog.getInstance().writeToConsole(TAG, "update url " + url);
        // The Authorization value is "Basic " plus base64 of credentials; NO_WRAP keeps line
        // breaks out of the header value.
        AuthenticationJSONObjectRequest jsObjRequest = new AuthenticationJSONObjectRequest(Request.Method.GET,
                url,
            null,
            new Response.Listener<JSONObject>() {

                @Override
                public void onResponse(JSONObject response) {

                    SolreTiaLog.getInstance().writeToConsole(TAG, " onJSONArrayResponse " + response.toString());

                    retryCount = 0;

                    handleResponse(response);

                    setToNotLoadingMode();
                }

            }
            , new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {

                    SolreTiaLog.getInstance().writeToConsole(TAG, "onErrorResponse " +
                            ConnectionStateManager.retrieveError(getContext(), error).getErrorMessage());

                    Map<String, String> params = new HashMap();
                    params.put("SUCCESS", "false");
                    params.put("RESPONSE", error.getMessage());
                    FlurryAgent.endTimedEvent(TAG + " update()", params);

                    setToNotLoadingMode();

                    // Each retry calls updateView again, which starts a new timed event and queues
                    // a fresh request.
                    if (retryCount < MAX_RETRY_ATTEMPTS) {

                        retryCount++;

                        handler.postDelayed(() -> {

                            updateView();

                        }, 1000);
                    }

                }

            }, "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP),
             getContext());

        // 8000 ms timeout and up to 3 retries inside Volley; the multiplier 1.0 keeps each timeout
        // at 8000 ms. The view's own one-second retries come on top of these.
        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 1.0f));

        // Both the GET and the PUT go on the shared queue under the "poll_tag" tag.
        ServerConnection.getInstance().addToRequestQueue(jsObjRequest, "poll_tag");

    }

    @Override
    public void updateServer() {

        if (retryCount > MAX_RETRY_ATTEMPTS) {

            return;
        }

        // The body is {"wait_times": {<waitTimeType>: time}}, for example
        // {"wait_times":{"preparation_time":20}}.
        JSONObject param = new JSONObject();

        try {

            JSONObject jsonObjectTime = new JSONObject();
            jsonObjectTime.put(waitTimeType, time);

            param.put("wait_times", jsonObjectTime);

        } catch (JSONException e) {

            // If the body can't be built, no request is sent and the error is reported to Raygun
            // instead.
            RaygunClient.Send(e);

            e.printStackTrace();

            return;
        }

        String url = SolreTiaHelperUtils.resolveServerUrl(Helper.getLocation().getHref() +
                SolreTiaConstants.SOLRETIA_SERVER_CLIENT_WAIT_TIMES_URL);

        Map<String, String> eventParams = new HashMap<>();

        eventParams.put("URL", url);

        FlurryAgent.logEvent(TAG + " updateServer()", eventParams, true);

        if (SolreTiaConstants.DEBUG_MODE) {

            url = url.replace(SolreTiaConstants.SOLRETIA_LIVE_SERVER, SolreTiaConstants.SOLRETIA_TEST_SERVER);
        }

        SolreTiaLog.getInstance().writeToConsole(TAG, "updateServer url " + url);
        SolreTiaLog.getInstance().writeToConsole(TAG, "updateServer json " + param.toString());


        AuthenticationJSONObjectRequest jsObjRequest = new AuthenticationJSONObjectRequest(Request.Method.PUT,
                url,
                param,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {

                        SolreTiaLog.getInstance().writeToConsole(TAG, "updateServer onJSONArrayResponse " + response.toString());

                        // The reply's value is applied through handleUpdateResponse, so the label
                        // shows what the server returned.
                        retryCount = 0;

                        handleUpdateResponse(response);

                    }

                }
                , new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                SolreTiaLog.getInstance().writeToConsole(TAG, "onErrorResponse " +
                        ConnectionStateManager.retrieveError(getContext(), error).getErrorMessage());

                Map<String, String> params = new HashMap();
                params.put("SUCCESS", "false");
                params.put("RESPONSE", error.getMessage());
                FlurryAgent.endTimedEvent(TAG + " updateServer()", params);

                setToNotLoadingMode();

                if (retryCount < MAX_RETRY_ATTEMPTS) {

                    retryCount++;

                    // The retry reposts updateServer, which reads time when it runs, so a change
                    // made during the delay is the value that gets sent.
                    handler.postDelayed(() -> {

                        updateServer();

                    }, 1000);
                }

            }

        }, "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP),
                getContext());

        jsObjRequest.setBodyText(param.toString());

        jsObjRequest.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 1.0f));

        ServerConnection.getInstance().addToRequestQueue(jsObjRequest, "poll_tag");

    }

    /**
     * Returns 1 up to 10, 4 at exactly 11 so that the next value is 15, and INCREMENT_VALUE
     * otherwise. A value above 11 keeps its remainder mod 5, so 17 steps to 22.
     */
    private int getIncrementValue(int time) {

        if (time <= 10) {
            return 1;
        } else if (time == 11) {
            return 4;
        }


        return INCREMENT_VALUE;
    }

    /**
     * Sets the field, the label and the stored copy under waitTimeType; it is used both for local
     * steps and for values from the server.
     */
    public void setTime(int time) {

        this.time = time;

        timeText.setText(time + "");

        new DataHelper().getInstance().setInt(waitTimeType, time);
    }

    /**
     * Applies the GET reply's value as it comes, including zero. A missing key or a value of the
     * wrong type is reported to Raygun, and the time stays unchanged.
     */
    public void handleResponse(JSONObject response) {

        try {

            JSONObject jsonObject = response.getJSONObject("wait_times");
            setTime(jsonObject.getInt(waitTimeType));

        } catch (JSONException e) {

            RaygunClient.Send(e);

            e.printStackTrace();

        }

    }

    /**
     * Unlike handleResponse, a value of zero or below in the PUT reply is ignored, and the local
     * time stays as it was.
     */
    public void handleUpdateResponse(JSONObject response) {

        try {

            JSONObject jsonObject = response.getJSONObject("wait_times");

            int time = jsonObject.getInt(waitTimeType);

            if (time > 0) {

                setTime(time);

            }

        } catch (JSONException e) {

            RaygunClient.Send(e);

            e.printStackTrace();

        }
    }

    public void removeBottomDivider() {

        // Nothing in this class makes the divider visible again.
        dividerBottom.setVisibility(GONE);
    }
}
