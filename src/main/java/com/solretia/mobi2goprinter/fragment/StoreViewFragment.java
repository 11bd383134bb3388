/*
 * Shows one store's dashboard: a sales card, preparation and drive time cards, and a spinner for
 * the store's status with a button for its offline message. initUI fills the cards, asks the
 * store's wait-times endpoint whether delivery is on to decide if the drive time card shows, and
 * requests the current status through APIHelper. While its view exists, the fragment is registered
 * with APIHelper's response listeners and with DialogFactory, and onDestroyView removes both.
 * Status replies are handled in onGetStoreStatusSuccess and failed updates in
 * onSetStoreStatusError. lastStoreStatus and currentStoreStatus are shared by the spinner listener
 * and these callbacks, so a status that comes from the server is not sent back.
 */
package com.solretia.mobi2goprinter.fragment;

import android.app.Fragment;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.util.APIHelper;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;
import com.solretia.mobi2goprinter.util.DataHelper;
import com.solretia.mobi2goprinter.util.DialogFactory;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.view.CardViewWaitTimeV2;
import com.solretia.mobi2goprinter.view.CustomCardView;
import com.solretia.mobi2goprinter.web.AuthenticationJSONObjectRequest;
import com.solretia.mobi2goprinter.web.ServerConnection;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreViewFragment extends Fragment implements APIHelper.ResponseEvents, DialogFactory.DialogFactoryEvents {

    private final static String TAG = StoreViewFragment.class.getSimpleName();
    private CustomCardView financialView;
    private Spinner spinnerStoreStatus;
    private CardViewWaitTimeV2 prepTimeView;
    private CardViewWaitTimeV2 driveTimeView;
    private APIHelper apiHelper;
    /**
     * The status the spinner last settled on; each new pick is compared with it, so only real
     * changes reach the server.
     */
    String lastStoreStatus;
    /**
     * The status now chosen; onOfflineMessageSaved reads it when it resends the status together
     * with a message.
     */
    String currentStoreStatus;
    private ArrayAdapter<String> storeStatusAdapter;
    private Button buttonChangeMessage;
    /**
     * Kept in a field so it can be detached and re-attached around programmatic selection changes.
     */
    private AdapterView.OnItemSelectedListener storeStatusSpinnerListener;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Obtained once here; onCreateView and onDestroyView use this same instance to add and
        // remove the listener.
        apiHelper = APIHelper.getInstance(getActivity());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_store_view, container, false);
        initUI(root);
        apiHelper.getResponseListeners().add(this);
        return root;
    }

    private void initUI(View root) {

        Resources res = getActivity().getResources();

        // This is the Financial card view of the Dashboard

        financialView = (CustomCardView) root.findViewById(R.id.card_view_sales);
        prepTimeView = (CardViewWaitTimeV2)root.findViewById(R.id.cardViewPrepTime);
        prepTimeView.setCardTitle(res.getString(R.string.dashboard_prep_time));
        prepTimeView.setWaitTimeType("preparation_time");
        driveTimeView = (CardViewWaitTimeV2)root.findViewById(R.id.cardViewDriveTime);
        driveTimeView.setCardTitle(res.getString(R.string.dashboard_drive_time));
        driveTimeView.setWaitTimeType("drive_time");

        // Update the card views
        financialView.updateView();
        prepTimeView.updateView();
        driveTimeView.updateView();

        checkWhichWaitTimesAreEnabled();

        initStoreStatusView(root);
        // The spinner starts at ACTIVE; the store's stored status replaces it once read.
        getCurrentStoreStatus();
        DialogFactory.getInstance().addListener(this);
    }

    public CustomCardView getFinancialView() {
        return financialView;
    }

    public String getLocationName(){

        // Prefers Helper.getLocation and falls back to Helper.getLocationFromList when that is
        // null.
        if(Helper.getLocation()!=null) return Helper.getLocation().getName(); else return Helper.getLocationFromList().getName();
    }

    private void checkWhichWaitTimesAreEnabled(){


        String credentials = SolreTiaHelperUtils.getInstance(getActivity()).getCredentials();
        String url;

        // Uses the same location fallback as getLocationName, appending the wait-times path to the
        // store's href.
        if(Helper.getLocation()!=null) url = Helper.getLocation().getHref()+SolreTiaConstants.SOLRETIA_SERVER_CLIENT_WAIT_TIMES_URL; else url = Helper.getLocationFromList().getHref()+SolreTiaConstants.SOLRETIA_SERVER_CLIENT_WAIT_TIMES_URL;

        // In debug mode the live host inside the href is swapped for the test host, so the request
        // goes to the test server.
        if(SolreTiaConstants.DEBUG_MODE)
            url = url.replace(SolreTiaConstants.SOLRETIA_LIVE_SERVER,SolreTiaConstants.SOLRETIA_TEST_SERVER);

        Log.d(TAG,"update url "+url);

        AuthenticationJSONObjectRequest jsonObjReq = new AuthenticationJSONObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject jsonObject) {
                        Log.d(TAG, "checkWhichWaitTimesAreEnabled " + "onJSONArrayResponse " + jsonObject.toString());
                        handleResponse(jsonObject);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Failures are only logged, so the drive time card keeps whatever visibility the
                // layout gives it.
                Log.d(TAG, "onErrorResponse " + ConnectionStateManager.retrieveError(getActivity(), error).getErrorMessage());
            }
        }, "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP), getActivity());
        // With 3 retries and multiplier 1.0, Volley doubles the 8000 ms timeout on each attempt:
        // 8, 16, 32 and 64 s.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 1.0f));
        ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "poll_tag");
    }

    /**
     * Reads order_methods.delivery. If true, the drive time card is shown and the prep card's
     * bottom divider is removed; if false, the drive card is hidden with GONE so it takes no
     * space. A missing key throws JSONException, which is sent to Raygun and leaves visibility
     * unchanged.
     */
    public void handleResponse(JSONObject jsonObject){
        try {
            JSONObject orderMethods = jsonObject.getJSONObject("order_methods");
            boolean delivery = orderMethods.getBoolean("delivery");
                if(delivery){
                    prepTimeView.removeBottomDivider();
                    driveTimeView.setVisibility(View.VISIBLE);
                }
                else driveTimeView.setVisibility(View.GONE);

        } catch (JSONException e) {
            RaygunClient.Send(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // These two removals mirror the adds in onCreateView and initUI, so callbacks stop once
        // the view and its widgets are gone.
        apiHelper.getResponseListeners().remove(this);
        DialogFactory.getInstance().removeListener(this);
    }

    /**
     * Order list events from APIHelper.ResponseEvents need no handling on this screen.
     */
    public void onGetOrderListSuccess(JSONArray array) {

    }


    public void onGetOrderListError(VolleyError error) {

    }

    private void initStoreStatusView(View root) {
        buttonChangeMessage = (Button) root.findViewById(R.id.btnChangeMessage);
        buttonChangeMessage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens the offline message dialog from the button; a message saved there is
                // handled in onOfflineMessageSaved.
                DialogFactory.getInstance().showStoreStatusOfflineMessageDialog(getActivity(), true);
            }
        });
        spinnerStoreStatus = (Spinner) root.findViewById(R.id.spinnerStoreStatus);
        storeStatusAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item,
                DataHelper.STORE_STATUS_ARRAY);
        storeStatusAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerStoreStatus.setAdapter(storeStatusAdapter);
        // Both fields start at ACTIVE, and the selection is set without animation before the
        // listener is attached.
        lastStoreStatus = "ACTIVE";
        currentStoreStatus = "ACTIVE";
        int position = storeStatusAdapter.getPosition(currentStoreStatus);
        spinnerStoreStatus.setSelection(position, false);
        storeStatusSpinnerListener = new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int pos, long id) {
                currentStoreStatus = (String) adapterView.getItemAtPosition(pos);
                // A pick equal to lastStoreStatus, ignoring case, sends nothing. This filters out
                // repeat selections and the spinner's own callback for the initial ACTIVE item.
                if (!currentStoreStatus.equalsIgnoreCase(lastStoreStatus)) {
                    // Store status has been changed, check whether they want to set it to 'Inactive'
                    if ("INACTIVE".equalsIgnoreCase(currentStoreStatus)) {
                        DialogFactory.getInstance().showStoreStatusOfflineMessageDialog(getActivity(), false);
                        setStoreStatus(currentStoreStatus);
                    } else {
                        setStoreStatus(currentStoreStatus);
                    }
                }
                // Updated on every callback, including ignored repeats, and the message button
                // then follows the new status.
                lastStoreStatus = currentStoreStatus;
                setOfflineMessageButtonVisibility();
            }
            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
            }
        };
        spinnerStoreStatus.setOnItemSelectedListener(storeStatusSpinnerListener);
    }

    private void setOfflineMessageButtonVisibility() {
        // The message button is shown only while the status is INACTIVE, compared ignoring case.
        if ("INACTIVE".equalsIgnoreCase(currentStoreStatus)) {
            buttonChangeMessage.setVisibility(View.VISIBLE);
        } else {
            buttonChangeMessage.setVisibility(View.GONE);
        }
    }

    /**
     * Example: {"status":"inactive","offline_message":null} gives INACTIVE, which the adapter
     * contains. Both status fields change, the button shows, the spinner moves and an empty
     * message is stored. A status not in DataHelper.STORE_STATUS_ARRAY gets position -1, and
     * nothing changes.
     */
    public void onGetStoreStatusSuccess(String response) {
        try {
            String storeStatusToSet = ((String)new JSONObject(response).get("status")).toUpperCase();
            int position = storeStatusAdapter.getPosition(storeStatusToSet);
            if (position >= 0) {
                lastStoreStatus = storeStatusToSet;
                currentStoreStatus = storeStatusToSet;
                setOfflineMessageButtonVisibility();
                setStoreStatusSpinnerWithoutCallingListener(spinnerStoreStatus, position);
                // If offline_message is absent, get throws after the spinner has already been
                // updated, and the stored message keeps its old value.
                Object offlineMessage = new JSONObject(response).get("offline_message");
                String offlineMessageSet;
                // A JSON null is parsed as JSONObject.NULL, whose equals(null) returns true, so it
                // is stored as an empty string.
                if (offlineMessage.equals(null)) {
                    offlineMessageSet = "";
                } else {
                    offlineMessageSet = (String)offlineMessage;
                }
                new DataHelper().getInstance().setString(DataHelper.STORE_STATUS_OFFLINE_MESSAGE_KEY, offlineMessageSet);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    // Detaches the listener while the selection changes so the server is not updated again
    private void setStoreStatusSpinnerWithoutCallingListener(final Spinner spinner, final int position) {
        spinner.setOnItemSelectedListener(null);
        spinner.post(new Runnable() {
            @Override
            public void run() {
                spinner.setSelection(position);
                // The re-attach is posted a second time so it queues behind the selection change.
                // lastStoreStatus already equals the new value, so a callback that does arrive
                // would not send an update.
                spinner.post(new Runnable() {
                    @Override
                    public void run() {
                        spinner.setOnItemSelectedListener(storeStatusSpinnerListener);
                    }
                });
            }
        });
    }

    public void onGetStoreStatusError(VolleyError error) {

    }

    public void onSetStoreStatusSuccess(String response) {
    }

    public void onSetStoreStatusError(VolleyError error) {
        // A failed update re-reads the status so the spinner returns to the value the server
        // holds.
        getCurrentStoreStatus();
    }

    public void updateStatus() {
        // Public entry point that lets other screens refresh the status shown here.
        getCurrentStoreStatus();
    }

    private void getCurrentStoreStatus() {
        APIHelper helper = APIHelper.getInstance(getActivity());
        SolreTiaHelperUtils.getInstance(getActivity());
        // Sends the API key plus a colon as credentials; this fragment handles the reply in
        // onGetStoreStatusSuccess or onGetStoreStatusError.
        helper.getStoreStatus(SolreTiaHelperUtils.getApiKey() + ":");
    }

    private void setStoreStatus(String status) {
        APIHelper helper = APIHelper.getInstance(getActivity());
        SolreTiaHelperUtils.getInstance(getActivity());
        // Sends the status with an empty offline message; setStoreStatusWithMessage is the variant
        // that carries text.
        helper.setStoreStatus(SolreTiaHelperUtils.getApiKey() + ":", status, "");
    }

    private void setStoreStatusWithMessage(String status, String message) {
        APIHelper helper = APIHelper.getInstance(getActivity());
        SolreTiaHelperUtils.getInstance(getActivity());
        helper.setStoreStatus(SolreTiaHelperUtils.getApiKey() + ":", status, message);
    }

    /**
     * DialogFactory events unrelated to store status are left empty here, as are the order events
     * below.
     */
    public void onNumberPickerConfirm(int selectedNumber, int callerId) {

    }

    public void onTimeSettingsConfirm() {

    }

    public void onLogOutPress() {

    }


    public void newOrderReceived() {

    }

    public void onOrderPrepared(String orderId) {

    }

    public void onOfflineMessageSaved(String customMessage) {
        // Resends the currently selected status together with the text entered in the offline
        // message dialog.
        setStoreStatusWithMessage(currentStoreStatus, customMessage);
    }
}
