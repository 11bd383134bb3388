/*
 * Lets the user pick stores from a list loaded from the server, and moves on only once at least
 * one store is selected. onCreateView builds the UI in initUI, then populateListAsync sends an
 * authenticated GET through the shared Volley queue. The reply reaches handleLoginSuccess, which
 * refills the adapter's backing list, or handleLoginFailure, which shows an error dialog. The
 * selection lives in the static SolreTiaConstants.POLLING_LOCATION_LIST, which this fragment
 * clears on view creation and on each reload, and checks before Next is allowed. The host activity
 * is cast to both OnListItemSelectedListener and StoreOverviewFragment.OnFragmentInteraction, so
 * it must implement both.
 */
package com.solretia.mobi2goprinter.fragment;

import android.app.Fragment;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.adapter.LocationsAdapter;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;
import com.solretia.mobi2goprinter.util.DialogFactory;
import android.support.v7.widget.DividerItemDecoration;
import com.solretia.mobi2goprinter.view.CustomMenu;
import com.solretia.mobi2goprinter.view.InfoManager;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayListener;
import com.solretia.mobi2goprinter.web.AuthenticationJSONArrayRequest;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.util.ArrayList;
import java.util.List;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreSelectFragment extends Fragment implements LocationsAdapter.OnListItemSelected {


    private final static String TAG = StoreSelectFragment.class.getSimpleName();
    private List<SolreTiaLocation> userLocations;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LocationsAdapter adapter;
    private RecyclerView.LayoutManager mLayoutManager;
    private View rootView;

    /**
     * Callbacks the host activity provides: a tapped row is forwarded unchanged, and onNextPressed
     * fires only after the Next button's non-empty selection check.
     */
    public interface OnListItemSelectedListener {
        void onListItemSelected(SolreTiaLocation location);
        void onNextPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu is not called and the custom menu item never appears.
        setHasOptionsMenu(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((StoreOverviewFragment.OnFragmentInteraction)getActivity()).onMenuModeChanged(CustomMenu.MODE_STORE_SELECT);
        // The dev-mode banner is shown again on every resume because onPause hides InfoManager's
        // message.
        if (SolreTiaConstants.DEBUG_MODE) InfoManager.getInstance(getActivity()).doDevModeSnackBarMessage(rootView);
    }




    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(R.layout.fragment_store_select, container, false);
        // The shared selection is emptied each time the view is built, so Next cannot pass on
        // stores chosen on an earlier visit.
        SolreTiaConstants.POLLING_LOCATION_LIST.clear();

        // initUI must run first because it creates progressBar and adapter, which
        // populateListAsync and its callbacks use.
        initUI(rootView);

        adapter.notifyDataSetChanged();

        populateListAsync();

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        InfoManager.getInstance(getActivity()).hide();
    }

    @Override
    public void onListItemSelected(SolreTiaLocation location) {
        ((OnListItemSelectedListener) getActivity()).onListItemSelected(location);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_custom, menu);
        super.onCreateOptionsMenu(menu,inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the custom menu action is handled here; every other item goes to the default
        // handling.
        switch (item.getItemId()){
            case R.id.action_menu:
                ((StoreOverviewFragment.OnFragmentInteraction)getActivity()).onMenuPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void initUI(View v) {


        Typeface font = Typeface.createFromAsset(getActivity().getAssets(), "fonts/Roboto-Light.ttf");
        TextView title = (TextView) v.findViewById(R.id.textView3);
        title.setTypeface(font);

        progressBar = (ProgressBar) v.findViewById(R.id.progressBar2);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.solretia_green), PorterDuff.Mode.SRC_IN);

        recyclerView = (RecyclerView) v.findViewById(R.id.recyclerViewLocations);
        // Tells RecyclerView that item changes never resize the list view itself, so it can skip
        // relayout of the container.
        recyclerView.setHasFixedSize(true);
        mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        // Orientation 1 is DividerItemDecoration.VERTICAL, which matches the vertical
        // LinearLayoutManager set just above.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        // populateRecyclerView later clears and refills this same list, then calls
        // notifyDataSetChanged on the adapter built from it.
        userLocations = new ArrayList<SolreTiaLocation>();
        adapter = new LocationsAdapter(userLocations);

        // Row taps come back to onListItemSelected, which passes them straight to the activity.
        adapter.addListener(this);
        recyclerView.setAdapter(adapter);

        Button button = (Button)v.findViewById(R.id.buttonNext);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // For example, with no store picked the size is 0, so a snackbar is shown instead
                // of navigating.
                if (SolreTiaConstants.POLLING_LOCATION_LIST.size() > 0) {
                    ((OnListItemSelectedListener)getActivity()).onNextPressed();

                } else {
                    doSnackBarMessage("You must select at least one store");
                }
            }
        });
    }

    public void populateListAsync() {

        // The progress bar stays visible until one of the two callbacks hides it again.
        doLoadingMode();

        String tag_json_obj = "json_obj_req";
        String url = SolreTiaHelperUtils.resolveServerUrl(SolreTiaConstants.SOLRETIA_SERVER_LOCATIONS_URL);
        // The API key followed by a colon forms the user:password pair that Basic auth encodes
        // below; NO_WRAP keeps the header value free of line breaks.
        String username = SolreTiaHelperUtils.getApiKey() + ":";

        SolreTiaLog.getInstance().writeToConsole(TAG, "populateListAsync");
        AuthenticationJSONArrayRequest jsonObjReq = new AuthenticationJSONArrayRequest(Request.Method.GET, url, null,
                new AuthenticationJSONArrayListener() {
                    @Override
                    public void onJSONArrayResponse(JSONArray jsonArray) {
                        handleLoginSuccess(jsonArray);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                handleLoginFailure(error);
            }
        }, "Basic " + Base64.encodeToString(username.getBytes(), Base64.NO_WRAP), getActivity());
        // On each retry Volley adds timeout × multiplier to the timeout, so with 1.0 the 8000 ms
        // timeout doubles per attempt: 8, 16, 32, 64 and 128 s across the first try and four
        // retries.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(8000, 4, 1.0f));
        ServerConnection.getInstance().addToRequestQueue(jsonObjReq, tag_json_obj);
    }


    /**
     * Rebuilds the list from scratch: each array element becomes a SolreTiaLocation built from
     * headoffice_id, id, name, display_name and href.
     */
    private void populateRecyclerView(JSONArray jsonArray){

        // Cleared on every successful load, so a reload always starts with nothing selected.
        SolreTiaConstants.POLLING_LOCATION_LIST.clear();

        SolreTiaLog.getInstance().writeToConsole(TAG, "STORE SELECT locations " + jsonArray.toString());
        userLocations.clear();

        // A JSONException ends the loop but keeps what was parsed. If the third element lacks
        // "href", the first two stay in the list and are still shown.
        try {
            for(int i = 0 ; i < jsonArray.length() ; i++){
                JSONObject locationJson = jsonArray.getJSONObject(i);
                userLocations.add(new SolreTiaLocation(locationJson.getInt("headoffice_id"),locationJson.getInt("id"), locationJson.getString("name"), locationJson.getString("display_name"), locationJson.getString("href")));
                SolreTiaLog.getInstance().writeToConsole(TAG, "STORE SELECT locations added " + locationJson.getString("name"));
            }
        } catch (JSONException e) {
            e.printStackTrace();
            RaygunClient.Send(e);
        }

        SolreTiaLog.getInstance().writeToConsole(TAG,"STORE SELECT locations length "+userLocations.size());

        // Reached both on a full parse and after a parse error, so the list always shows whatever
        // was added.
        adapter.notifyDataSetChanged();
    }


    private void handleLoginSuccess(JSONArray response){

        populateRecyclerView(response);
        undoLoadingMode();
        SolreTiaLog.getInstance().writeToConsole(TAG, "STORE SELECT " + response.toString());

    }

    private void handleLoginFailure(VolleyError error){
        // The bar is hidden before the isAdded check, so it is cleared whether or not the dialog
        // can be shown.
        undoLoadingMode();
        // A failure that ends after the user has left this screen has no activity to show it on.
        if (!isAdded()) return;
        DialogFactory.getInstance().showGenericMessage(getActivity(), getActivity().getResources().getString(R.string.error_something_not_right), ConnectionStateManager.retrieveError(getActivity(), error).getUserFriendlyErrorMessage());
    }



    private void doLogOut(){
        SolreTiaHelperUtils.getInstance(getActivity()).unsetIsLoggedIn();

    }

    /**
     * Shows the message on rootView with a "GOT IT!" action; in debug mode, pressing it brings the
     * dev-mode banner back.
     */
    private void doSnackBarMessage(String message) {
        Snackbar snackbar = InfoManager.getInstance(getActivity())
                .Build(message, rootView)
                .setAction("GOT IT!", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(SolreTiaConstants.DEBUG_MODE) InfoManager.getInstance(getActivity()).doDevModeSnackBarMessage(rootView);
                    }
                });
        snackbar.show();
    }


    public void doLoadingMode() {
        progressBar.setVisibility(View.VISIBLE);
    }

    public void undoLoadingMode() {
        // INVISIBLE rather than GONE keeps the bar's space, so the layout does not shift when
        // loading ends.
        progressBar.setVisibility(View.INVISIBLE);
    }
}
