/*
 * Runs the app's one screen by swapping fragment cards (login, store selection, store overview or
 * orders list, and settings) in a single container, driven by callbacks from those fragments and
 * from the custom side menu. After login, or on launch with locations passed in the intent, it
 * records the chosen stores in the shared static POLLING_LOCATION_LIST and in Helper's location,
 * opens the API connection and schedules the update, orders-sync and view-refresh alarms; logout
 * and destruction tear these down again. Lifecycle methods keep the screen on in sticky immersive
 * mode, register Wi-Fi receivers on resume and drop them on pause, and post an ongoing alert
 * notification when the activity stops. It also receives app-update events, handing that role to
 * the settings fragment while settings is shown, and fetches user details for error reports and
 * analytics plus preparation and drive times for DataHelper.
 */
package com.solretia.mobi2goprinter.activity;

import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Base64;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.solretia.citaq_v8.SoundManager;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.fragment.LoginFragment;
import com.solretia.mobi2goprinter.fragment.OrdersListFragment;
import com.solretia.mobi2goprinter.fragment.SettingsFragment;
import com.solretia.mobi2goprinter.fragment.StoreOverviewFragment;
import com.solretia.mobi2goprinter.fragment.StoreSelectFragment;
import com.solretia.mobi2goprinter.solretia.SolreTiaApiConnectionManager;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.solretia.SolreTiaPollManager;
import com.solretia.mobi2goprinter.model.AppUpdateModel;
import com.solretia.mobi2goprinter.util.AppUpdater;
import com.solretia.mobi2goprinter.util.DataHelper;
import com.solretia.mobi2goprinter.util.DialogFactory;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.util.wifi.WifiScanner;
import com.solretia.mobi2goprinter.view.CustomMenu;
import com.solretia.mobi2goprinter.view.InfoManager;
import com.solretia.mobi2goprinter.view.UpdateDownloadView;
import com.solretia.mobi2goprinter.view.WifiSettingsDialog;
import com.solretia.mobi2goprinter.web.AuthenticationJSONObjectRequest;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;
import main.java.com.mindscapehq.android.raygun4android.messages.RaygunUserInfo;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the callback interfaces of its fragments, the menu, the updater and the Wi-Fi dialog,
 * so each of them calls back here to change cards or shared state instead of navigating on its
 * own.
 */
public class MainActivity extends AppCompatActivity
        implements LoginFragment.OnFragmentInteractionListener, StoreSelectFragment.OnListItemSelectedListener
        , StoreOverviewFragment.OnFragmentInteraction, SettingsFragment.OnFragmentInteractionListener
        , CustomMenu.OnMenuButtonPressedListener, AppUpdater.Events, WifiSettingsDialog.WifiEvents {

    /**
     * Also prefixes every Flurry event name, e.g. "MainActivity onBackPressed()", so the start and
     * the end of a timed event must use exactly the same string.
     */
    private final String TAG = MainActivity.class.getSimpleName();

    /**
     * The fragments are built once per activity instance in initFragments and reused on every
     * flip; flipCardIn compares its argument with storeSelectFragment by identity.
     */
    private LoginFragment loginFragment;
    private StoreSelectFragment storeSelectFragment;
    private StoreOverviewFragment storeOverviewFragment;
    private CustomMenu menu;
    private SettingsFragment settingsFragment;
    private OrdersListFragment ordersListFragment;
    /**
     * Set in onCreate and applied again in onResume, on every system UI visibility change and
     * whenever the window regains focus, so the bars are hidden again after anything shows them.
     */
    private int uiFlags;
    /**
     * Taken from WifiScanner on each onResume and unregistered in deInit, so registration and
     * unregistration come in pairs per resume and pause.
     */
    private WifiScanner.WifiScanBroadcastReceiver wifiScanBroadcastReceiver;
    private WifiSettingsDialog wifiSettingsDialog;
    private WifiScanner.WifiStateChangedBroadcastReceiver wifiStatusBroadcastReceiver;
    private IntentFilter wifiStatusIntentFilter;
    private UpdateDownloadView updateDialog;
    private DataHelper dataHelper;
    private RelativeLayout rootView;
    /**
     * True only between onStart and onStop; public and static so other code can tell whether this
     * screen is in the foreground without holding a reference to it.
     */
    public static boolean active = false;
    /**
     * One manager per activity instance: opened in initPollView, closed on logout, store change,
     * forced reconnect and destruction.
     */
    private SolreTiaApiConnectionManager solreTiaApiConnectionManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // add listener
        AppUpdater.getInstance(this).addListener(this);
        // init Raygun to help us track errors
        Helper.initRaygun(this);
        SoundManager.initSounds(this);
        setContentView(R.layout.activity_main);
        // Keeps the display on for as long as this window is visible.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        dataHelper = new DataHelper().getInstance();

        // The update banner is part of this layout; showDownloadUpdateDialog configures it and
        // makes it visible.
        updateDialog = (UpdateDownloadView) findViewById(R.id.updateView);

        // init general helpers
        SolreTiaHelperUtils.getInstance(this);

        // init connection manager
        solreTiaApiConnectionManager = new SolreTiaApiConnectionManager(this);

        rootView = (RelativeLayout) findViewById(R.id.root);

        // Order matters: the toolbar must be the support action bar before setInitialFragments
        // calls getSupportActionBar, and the fragments must exist before one of them is added to
        // the container.
        initToolbar();
        initFragments();
        setInitialFragments(savedInstanceState);

        menu = (CustomMenu) findViewById(R.id.custom_menu);
        menu.addBackdrop(findViewById(R.id.relativeLayoutMenuBackdrop));
        menu.addListener(this);
        // Hides the menu so the screen always starts with it closed.
        closeMenuIfNecessary();

        // Lays content out behind the hidden navigation bar and, with sticky immersive mode, lets
        // the bars come back only briefly after a swipe; the last flag is given as a raw number.
        uiFlags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                | 0x200000; // STATUS_BAR_DISABLE_HOME

        // Checks for new updates on server
        if (savedInstanceState == null) {
            // Only on a fresh start: a recreation, for example after rotation, passes a non-null
            // bundle and skips the server check.
            AppUpdater.getInstance(this).checkServerUpdateVersion();
        }
    }

    /**
     * With a locations JSON array in the launch intent, the user is taken as already logged in:
     * exactly one location goes straight to polling, and zero or several go to store selection.
     * Without that extra the login card is shown and nothing is scheduled.
     */
    private void setInitialFragments(Bundle savedInstanceState) {
        if (getIntent().hasExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS)) {
            SolreTiaLog.getInstance().writeToConsole(TAG, "LOCATIONS HAS key ");
            getSupportActionBar().setDisplayShowHomeEnabled(true);

            JSONArray locations = null;
            try {
                // A missing or malformed extra throws here and lands in the catch below, so no
                // card is added, but populateUser and the alarms after the try still run.
                locations = new JSONArray(getIntent().getStringExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS));
                SolreTiaLog.getInstance().writeToConsole(TAG, "LOCATIONS " + locations.toString());

                // Example: an array with one object goes straight to polling, while "[]" has
                // length 0 and, like three stores, falls to store selection.
                if (locations.length() == 1) {
                    SolreTiaLog.getInstance().writeToConsole(TAG, "LOCATIONS count is 1 ");
                    SolreTiaConstants.HAS_MORE_THAN_ONE_LOCATION = false;
                    SolreTiaConstants.POLLING_LOCATION_LIST.clear();
                    JSONObject locationJsonObject = locations.getJSONObject(0);
                    // Built from headoffice_id, id, name (passed twice) and href; a missing field
                    // throws JSONException, caught below, so nothing is added to the list and no
                    // card is shown.
                    SolreTiaLocation location = new SolreTiaLocation(locationJsonObject.getInt("headoffice_id")
                            , locationJsonObject.getInt("id"), locationJsonObject.getString("name")
                            , locationJsonObject.getString("name"), locationJsonObject.getString("href"));

                    // The list was cleared just above, so polling holds exactly this one location.
                    SolreTiaConstants.POLLING_LOCATION_LIST.add(location);

                    // setPrepAndDriveTime builds its URL from this location's href.
                    Helper.setLocation(location);

                    // Opens the connection and the view-refresh poll even on recreation, since
                    // each new activity instance has a new connection manager.
                    initPollView();

                    // On recreation the fragment manager restores the shown card itself, and adding
                    // it again would stack a second copy (so too for store selection below).
                    if (savedInstanceState == null) {
                        getFragmentManager().beginTransaction().add(R.id.container, getInitialFragmentToShow()).commit();
                    }

                } else {
                    SolreTiaLog.getInstance().writeToConsole(TAG, "LOCATIONS count != 1 ");
                    SolreTiaConstants.HAS_MORE_THAN_ONE_LOCATION = true;
                    if (savedInstanceState == null) {
                        getFragmentManager().beginTransaction().add(R.id.container, storeSelectFragment).commit();
                    }
                }
            } catch (Exception e) {
                SolreTiaLog.getInstance().writeToConsole(TAG, "LOCATIONS Exception " + e.getMessage());
                e.printStackTrace();
            }

            // Runs in both branches and after a parse failure, as the account request depends only
            // on the stored credentials.
            populateUser();

            // init polling again
            SolreTiaPollManager.setRepeatingUpdateAlarm(this);
            SolreTiaPollManager.setRepeatingOrdersSyncAlarm(this);
        } else {
            // No home icon on the login card.
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            if (savedInstanceState == null) {
                getFragmentManager().beginTransaction().add(R.id.container, loginFragment).commit();
            }
        }
    }

    /**
     * Printer devices open on the store overview and all other devices on the orders list; both
     * paths that start polling (setInitialFragments and setToPollView) use this choice.
     */
    private Fragment getInitialFragmentToShow() {
        final Fragment fragment;
        if (Helper.isPrinter()) {
            fragment = storeOverviewFragment;
        } else {
            fragment = ordersListFragment;
        }
        return fragment;
    }

    /**
     * Called from each onResume and balanced by deInit on pause; one receiver hears scan results,
     * the other hears connectivity and supplicant state changes.
     */
    private void initializeReceivers() {
        WifiScanner wifiScanner = WifiScanner.getInstance(this);
        wifiScanBroadcastReceiver = wifiScanner.getScanReceiver();
        wifiStatusBroadcastReceiver = wifiScanner.getStateReceiver();

        registerReceiver(wifiScanBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifiStatusIntentFilter = new IntentFilter();
        wifiStatusIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiStatusIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(wifiStatusBroadcastReceiver, wifiStatusIntentFilter);
    }

    private void initFragments() {
        loginFragment = new LoginFragment();
        storeSelectFragment = new StoreSelectFragment();
        storeOverviewFragment = new StoreOverviewFragment();
        settingsFragment = new SettingsFragment();
        ordersListFragment = new OrdersListFragment();
    }

    /**
     * Sets the logo, keeps the home icon hidden until stores are known and clears the title.
     */
    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setIcon(R.drawable.solretia_logo_49);
            getSupportActionBar().setDisplayShowHomeEnabled(false);
            getSupportActionBar().setTitle("");
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The back arrow is enabled only while settings is shown; update events are handed
            // back to this activity, then onBackPressed leaves settings and repeats the swap.
            case android.R.id.home:
                AppUpdater.getInstance(this).addListener(this);
                AppUpdater.getInstance(this).removeListener(settingsFragment);
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forward flip: replaces the card in the container with the right-hand animation and pushes it
     * onto the back stack so onBackPressed can pop it. Flipping to store selection empties the
     * polling list so a new selection starts from nothing. commitAllowingStateLoss lets the commit
     * run after the state has been saved, as from network callbacks, at the risk of that
     * transaction being lost on restore.
     */
    private void flipCardIn(Fragment toFlipTo) {
        if (toFlipTo == storeSelectFragment) {
            SolreTiaConstants.POLLING_LOCATION_LIST.clear();
        }

        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.card_flip_right_in, R.anim.card_flip_right_out, R.anim.card_flip_left_in, R.anim.card_flip_left_out)
                .replace(R.id.container, toFlipTo)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /**
     * Same as flipCardIn with mirrored animations and without clearing the polling list; used to
     * return to login or store selection.
     */
    private void flipCardOut(Fragment toFlipTo) {
        getFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.card_flip_left_in, R.anim.card_flip_left_out, R.anim.card_flip_right_in, R.anim.card_flip_right_out)
                .replace(R.id.container, toFlipTo)
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    @Override
    public void onBackPressed() {
        FlurryAgent.logEvent(TAG + " onBackPressed()");
        try {
            boolean isSettingsFragmentSet = settingsFragment != null;
            if (settingsFragment.isVisible() & isSettingsFragmentSet) {
                // Hands update events back, as the home button does.
                AppUpdater.getInstance(this).addListener(this);
                AppUpdater.getInstance(this).removeListener(settingsFragment);
                disableHomeButton();
                if (getFragmentManager().getBackStackEntryCount() > 0) {
                    getFragmentManager().popBackStackImmediate();
                }
            }
        } catch (Exception ignored) {

        }
    }

    @Override
    public void onResume() {
        super.onResume();
        final View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(uiFlags);

        // Applies the flags again whenever anything changes the system UI visibility, such as a
        // swipe or a dialog.
        decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
            @Override
            public void onSystemUiVisibilityChange(int visibility) {
                getWindow().getDecorView().setSystemUiVisibility(uiFlags);
            }
        });
        if (getIntent().getExtras() != null) {
            // The "flo" extra forces the login card; the intent keeps its extras, so each resume
            // with that intent flips to login again.
            if (getIntent().getExtras().containsKey("flo")) {
                getSupportActionBar().setDisplayShowHomeEnabled(false);
                flipCardOut(loginFragment);
            }
        }

        // init the receivers
        initializeReceivers();

        // init the polling again
        if (SolreTiaHelperUtils.getInstance(this).isLoggedIn()) {
            // Only for a logged-in user: deInit cancels update polling on every pause, so this
            // restores it.
            SolreTiaPollManager.setRepeatingUpdateAlarm(this);
            SolreTiaPollManager.setRepeatingOrdersSyncAlarm(this);
        }

        // clear any notifications
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Removes the alert that showNotification posts in onStop, since the user is back on this
        // screen.
        notificationManager.cancelAll();
    }

    @Override
    public void onPause() {
        super.onPause();
        // deInit runs on every pause and again on destroy; the second run finds the receivers
        // already unregistered.
        deInit();
        SolreTiaLog.getInstance().writeToConsole(TAG, "onPause");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        deInit();
        SolreTiaLog.getInstance().writeToConsole(TAG, "onDestroy");
        FlurryAgent.logEvent(TAG + " onDestroy()");
    }

    @Override
    public void onListItemSelected(SolreTiaLocation location) {
        // Toggles a store in the shared list: the first tap adds it, the second removes it;
        // contains and remove rely on SolreTiaLocation's equality test.
        if (SolreTiaConstants.POLLING_LOCATION_LIST.contains(location)) {
            SolreTiaConstants.POLLING_LOCATION_LIST.remove(location);
        } else {
            SolreTiaConstants.POLLING_LOCATION_LIST.add(location);
        }
    }

    @Override
    public void onNextPressed() {
        FlurryAgent.logEvent(TAG + " onNextPressed()");
        // The orders sync asks for Helper's store. Like the printer's dashboard, it is left at the
        // last store chosen.
        List<SolreTiaLocation> locations = SolreTiaConstants.POLLING_LOCATION_LIST;
        // Needs at least one selected store: with an empty list the index is -1 and get throws.
        // Example: selecting A then B leaves Helper on B.
        Helper.setLocation(locations.get(locations.size() - 1));
        setToPollView();
    }

    @Override
    public void onMenuPressed() {
        FlurryAgent.logEvent(TAG + " onMenuPressed()");
        menu.toggle();
    }

    public void closeMenuIfNecessary() {
        menu.hide();
    }

    @Override
    public void onMenuModeChanged(int mode) {
        menu.setToMode(mode);
    }

    @Override
    public void onPollLocationChanged(String newStoreName) {

    }

    @Override
    public void onUnauthorisedAccess() {
        // Logs out first, so polling stops and the login card is shown, then puts the error dialog
        // over it.
        doLogOut();

        Resources res = getResources();
        String errorTitle = res.getString(R.string.error_something_not_right);
        String errorMessage = res.getString(R.string.error_something_not_right_desc);
        DialogFactory.getInstance().showGenericMessage(this, errorTitle, errorMessage);

        getSupportActionBar().setTitle("");
    }

    /**
     * Closes the order connection, cancels view-refresh and update polling, stops receiving update
     * events, clears the logged-in flag and returns to the login card.
     */
    private void doLogOut() {
        getSupportActionBar().setDisplayShowHomeEnabled(false);
        FlurryAgent.logEvent(TAG + " doLogOut()");
        solreTiaApiConnectionManager.close();
        SolreTiaPollManager.cancelViewRefreshPolling(this);
        SolreTiaPollManager.cancelUpdatePolling(this);

        AppUpdater.getInstance(this).removeListener(this);

        SolreTiaHelperUtils.getInstance(this).unsetIsLoggedIn();

        getSupportActionBar().setDisplayShowHomeEnabled(false);
        flipCardOut(loginFragment);
    }

    @Override
    public void onFragmentLogin(JSONArray stores) {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        FlurryAgent.logEvent(TAG + " onFragmentLogin()");

        // Stays -1 when the store array is empty or the first entry has no numeric id;
        // checkAndClearPref receives it either way.
        int locationId = -1;
        try {
            locationId = stores.getJSONObject(0).getInt("id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        dataHelper.checkAndClearPref(locationId);

        // Example: one store goes straight to polling and fetches wait times; zero or three stores
        // open store selection, where flipCardIn empties the list.
        if (stores.length() == 1) {
            SolreTiaConstants.HAS_MORE_THAN_ONE_LOCATION = false;

            try {
                SolreTiaConstants.POLLING_LOCATION_LIST.clear();
                JSONObject locationJsonObject = stores.getJSONObject(0);
                SolreTiaLocation location = new SolreTiaLocation(locationJsonObject.getInt("headoffice_id")
                        , locationJsonObject.getInt("id"), locationJsonObject.getString("name")
                        , locationJsonObject.getString("name"), locationJsonObject.getString("href"));
                SolreTiaConstants.POLLING_LOCATION_LIST.add(location);

                Helper.setLocation(location);

                // Helper's location is set just above, which setPrepAndDriveTime needs to build
                // its URL.
                setToPollView();

                setPrepAndDriveTime();

            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            SolreTiaConstants.HAS_MORE_THAN_ONE_LOCATION = true;
            flipCardIn(storeSelectFragment);
        }

        // The alarms are scheduled whatever the store count, so they already run while store
        // selection is still open.
        populateUser();

        // initialise the polling
        SolreTiaPollManager.setRepeatingUpdateAlarm(this);
        SolreTiaPollManager.setRepeatingOrdersSyncAlarm(this);
    }

    /**
     * Fetches the current store's preparation and drive times, only when the pickup-time flag is
     * set, and caches them in DataHelper; a key missing from the response leaves its cached value
     * unchanged.
     */
    private void setPrepAndDriveTime() {
        if (!SolreTiaConstants.SHOW_PICKUP_TIME_FOR_DELIVERY_ORDERS) {
            return;
        }
        Context context = this;
        // The wait-times path is appended to the store's href before SolreTiaHelperUtils resolves
        // the full URL.
        String url = SolreTiaHelperUtils.resolveServerUrl(
                Helper.getLocation().getHref() + SolreTiaConstants.SOLRETIA_SERVER_CLIENT_WAIT_TIMES_URL);

        Map<String, String> flurryParams = new HashMap<>();
        flurryParams.put("URL", url);
        // Starts a timed event that the error listener ends with the failure message.
        FlurryAgent.logEvent(TAG + " update()", flurryParams, true);

        if (SolreTiaConstants.DEBUG_MODE) {
            // The host is swapped only after Flurry got the URL, so analytics always see the live
            // host even in debug mode.
            url = url.replace(SolreTiaConstants.SOLRETIA_LIVE_SERVER, SolreTiaConstants.SOLRETIA_TEST_SERVER);
        }
        SolreTiaLog.getInstance().writeToConsole(TAG, "update url " + url);

        AuthenticationJSONObjectRequest jsonObjReq = new AuthenticationJSONObjectRequest(Request.Method.GET,
                url, null, new Response.Listener<JSONObject>() {

            @Override
            public void onResponse(JSONObject jsonObject) {
                SolreTiaLog.getInstance().writeToConsole(TAG, " onJSONArrayResponse " + jsonObject.toString());

                try {
                    // A response without a "wait_times" object throws JSONException, which is sent
                    // to Raygun, and nothing is stored.
                    JSONObject waitTimes = jsonObject.getJSONObject("wait_times");
                    if (waitTimes.has("preparation_time")) {
                        dataHelper.setInt("preparation_time", waitTimes.getInt("preparation_time"));
                    }
                    if (waitTimes.has("drive_time")) {
                        dataHelper.setInt("drive_time", waitTimes.getInt("drive_time"));
                    }
                } catch (JSONException e) {
                    RaygunClient.Send(e);
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                Map<String, String> flurryParams = new HashMap<>();
                flurryParams.put("SUCCESS", "false");
                flurryParams.put("RESPONSE", error.getMessage());
                FlurryAgent.endTimedEvent(TAG + " update()", flurryParams);
            }
        }, "Basic " + Base64.encodeToString(SolreTiaHelperUtils.getInstance(context).getCredentials().getBytes(), Base64.NO_WRAP), context);

        // Volley retry policy: an 8000 ms initial timeout, up to 3 retries and a backoff
        // multiplier of 1, which doubles the timeout on each retry: 8000, 16000, 32000, 64000 ms.
        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(8000, 3, 1));
        // Adding request tag and adding it to the request queue
        ServerConnection.getInstance().addToRequestQueue(jsonObjReq, "poll_tag");
    }

    /**
     * Fetches the logged-in account for crash reports and analytics; a failure is only sent to
     * Raygun and nothing shows on screen.
     */
    private void populateUser() {

        Context context = this;
        String url = SolreTiaHelperUtils.resolveServerUrl(SolreTiaConstants.SOLRETIA_SERVER_ACCOUNT_URL);
        String credentials = SolreTiaHelperUtils.getInstance(context).getCredentials();

        AuthenticationJSONObjectRequest authObjReq = new AuthenticationJSONObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>() {

                    @Override
                    public void onResponse(JSONObject response) {
                        handlePopulateUserSuccess(response);
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                RaygunClient.Send(error);
            }
        }, "Basic " + Base64.encodeToString(credentials.getBytes(), Base64.NO_WRAP), context);

        // Adding request to request queue
        ServerConnection.getInstance().addToRequestQueue(authObjReq, "auth_req");
    }

    /**
     * Needs id, name and email_address; if any is missing, JSONException goes to Raygun and
     * neither Raygun nor Flurry gets a user. Example: id 42 becomes the Uuid "42".
     */
    private void handlePopulateUserSuccess(JSONObject response) {
        SolreTiaLog.getInstance().writeToConsole(TAG, response.toString());
        try {
            int id = response.getInt("id");
            String name = response.getString("name");
            String email = response.getString("email_address");

            RaygunUserInfo user = new RaygunUserInfo();
            user.FullName = name;
            user.Email = email;
            user.Uuid = id + "";
            user.IsAnonymous = false;

            RaygunClient.SetUser(user);

            FlurryAgent.setUserId(email);
        } catch (JSONException e) {
            RaygunClient.Send(e);
            e.printStackTrace();
        }
    }

    @Override
    public void onMenuItemPressed(int iconId) {
        Map<String, String> flurryParams = new HashMap<>();

        // Dispatches on the drawable id of the pressed icon; an id without a case does nothing,
        // and only some cases log to Flurry.
        switch (iconId) {
            case R.drawable.ic_autorenew_white_48dp:
                flurryParams.put("Pressed", "Refresh_Store_List");
                FlurryAgent.logEvent(TAG + " onMenuItemPressed()", flurryParams);
                closeMenuIfNecessary();
                storeSelectFragment.populateListAsync();
                break;
            case R.drawable.ic_dashboard_48dp:
                closeMenuIfNecessary();
                // Opens the store overview only when a store is being polled.
                showConfigurationView();
                break;
            case R.drawable.ic_wifi_white_48dp:
                flurryParams.put("Pressed", "Wifi");
                FlurryAgent.logEvent(TAG + " onMenuItemPressed()", flurryParams);
                // The menu stays open here; onWifiConnected hides it once a network joins.
                checkLocationAndShowWiFiDialog();
                break;
            case R.drawable.ic_settings_white_48dp:
                flurryParams.put("Pressed", "Settings");
                FlurryAgent.logEvent(TAG + " onMenuItemPressed()", flurryParams);
                closeMenuIfNecessary();
                getSupportActionBar().setTitle("");
                // Until back or home swaps them back, update events go to the settings fragment
                // and the back arrow is active.
                enableHomeButton();
                AppUpdater.getInstance(this).removeListener(this);
                AppUpdater.getInstance(this).addListener(settingsFragment);
                flipCardIn(settingsFragment);
                break;
            case R.drawable.ic_store_white_48dp:
                flurryParams.put("Pressed", "Store_Select");
                FlurryAgent.logEvent(TAG + " onMenuItemPressed()", flurryParams);
                closeMenuIfNecessary();
                getSupportActionBar().setTitle("");
                // flipCardOut keeps the polling list's entries; the connection closes so orders
                // stop until Next opens it again through setToPollView.
                flipCardOut(storeSelectFragment);
                solreTiaApiConnectionManager.close();
                break;
            case R.drawable.ic_exit_to_app_white_48dp:
                flurryParams.put("Pressed", "Log_out");
                FlurryAgent.logEvent(TAG + " onMenuItemPressed()", flurryParams);
                SolreTiaLog.getInstance().writeToConsole(TAG, "onMenuItemPressed Log_out");
                closeMenuIfNecessary();
                getSupportActionBar().setTitle("");
                disableHomeButton();
                // disableHomeButton runs first, then doLogOut hides the home icon again.
                doLogOut();
                break;
            case R.drawable.ic_force_connection:
                flurryParams.put("Pressed", "Force_Connect");
                FlurryAgent.logEvent(TAG + " onMenuItemPressed()", flurryParams);
                closeMenuIfNecessary();
                // Closes before opening so a fresh connection is made, then restarts the pollers.
                solreTiaApiConnectionManager.close();
                solreTiaApiConnectionManager.open();
                SolreTiaPollManager.restartPollers(this);
                break;
            case R.drawable.ic_serial_no:
                closeMenuIfNecessary();
                showSerialNo();
                break;
            case R.drawable.ic_developer_mode_white_48dp:
                closeMenuIfNecessary();
                showOrderListView();
        }

    }

    private void showSerialNo() {
        Resources res = getResources();
        String errorTitle = res.getString(R.string.serial_number);
        // The serial number goes on a new line in bold markup after the description text.
        String errorMessage = res.getString(R.string.serial_number_desc) + "<br/><b>" + SolreTiaHelperUtils.getSerialNumber() + "</b>";
        DialogFactory.getInstance().showGenericMessage(this, errorTitle, errorMessage);
    }

    private void checkLocationAndShowWiFiDialog() {
        // The Wi-Fi dialog opens only when location services are on; otherwise the location
        // settings dialog is shown.
        if (Helper.isLocationEnabled(this)) {
            showWiFiDialog();
        } else {
            DialogFactory.getInstance().showLocationSettingsDialog(this);
        }
    }

    private void showWiFiDialog() {
        wifiSettingsDialog = DialogFactory.getInstance().showWifiSettingsDialog(this);
        wifiSettingsDialog.addListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // On request code 101 the Wi-Fi dialog opens only if location is now on; if it is
            // still off nothing happens.
            case 101:
                if (Helper.isLocationEnabled(this)) {
                    // Intentional delay of 1 sec
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showWiFiDialog();
                        }
                    }, 1000);
                }
                break;
            default:
                break;
        }
    }

    private void showConfigurationView() {
        List<SolreTiaLocation> locations = SolreTiaConstants.POLLING_LOCATION_LIST;
        // Nothing happens with an empty list; the first store is only logged.
        if(locations != null && locations.size() > 0){
            SolreTiaLocation location = locations.get(0);
            SolreTiaLog.getInstance().writeToConsole(TAG, "location: " + location.getDisplayName());
            flipCardIn(storeOverviewFragment);
        }
    }

    private void showOrderListView() {
        flipCardIn(ordersListFragment);
    }

    /**
     * Leaves the icon showing but makes it unclickable and without an up arrow, the state used
     * outside settings.
     */
    private void disableHomeButton() {
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    /**
     * Used when settings opens; clicks on this arrow reach onOptionsItemSelected as
     * android.R.id.home.
     */
    private void enableHomeButton() {
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_white_48dp);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Starts polling, then flips forward to the printer or orders card.
     */
    private void setToPollView() {
        initPollView();
        flipCardIn(getInitialFragmentToShow());
    }

    /**
     * Opens the order connection and schedules the view refresh; the home button is disabled so
     * polling cards show no back arrow.
     */
    private void initPollView() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "LOCATIONS initPollView ");
        solreTiaApiConnectionManager.open();
        SolreTiaPollManager.setViewRefreshPoll(this);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
    }

    @SuppressWarnings("unused") // Used from layout
    public void onKeypadButtonClick(View view) {
        // Layout onClick handlers are looked up on the activity, so the click is passed on to
        // DialogFactory.
        DialogFactory.getInstance().onKeypadButtonClick(view);
    }

    private void deInit() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, as on destroy after a pause already unregistered both; if the first call
            // throws, the second is skipped.
            unregisterReceiver(wifiScanBroadcastReceiver);
            unregisterReceiver(wifiStatusBroadcastReceiver);
        } catch (RuntimeException ignored) {
        }
        // Stopped on every pause; onResume schedules it again for a logged-in user.
        SolreTiaPollManager.cancelUpdatePolling(this);
        // The order connection, the view refresh and the update events end with the activity, not
        // on a pause, as onResume starts none of them again (it sets the update alarm again).
        if (isDestroyed()) {
            SolreTiaPollManager.cancelViewRefreshPolling(this);
            AppUpdater.getInstance(this).removeListener(this);
            solreTiaApiConnectionManager.close();
        }
        SolreTiaLog.getInstance().writeToConsole(TAG, "deInit");
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Applies the flags again when focus returns, for example after a dialog closes.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(uiFlags);
        }
    }

    @Override
    public void onCheckForUpdate() {
        // Starts a timed event that onNoUpdateFound or onUpdateBegin ends.
        FlurryAgent.logEvent(TAG + " onCheckForUpdate()", true);
    }

    @Override
    public void onNoUpdateFound() {
        FlurryAgent.endTimedEvent(TAG + " onCheckForUpdate()");
    }

    @Override
    public void onUpdateFound(AppUpdateModel appUpdateModel) {
        // Shows the banner, sets full volume and loops the alert; stopSound first ensures only one
        // sound plays.
        showDownloadUpdateDialog(appUpdateModel);

        setVolumeMax();
        // Loop sound
        SoundManager.stopSound();
        SoundManager.loopSound(SoundManager.NETWORK_CONNECTION_ERROR);
    }

    @Override
    public void onUpdateBegin() {
        FlurryAgent.endTimedEvent(TAG + " onCheckForUpdate()");
        FlurryAgent.logEvent(TAG + " onUpdateBegin()", true);
        // Stops the looping alert once the download starts.
        SoundManager.stopSound();
    }

    @Override
    public void onUpdateProgress(Integer progress) {

    }

    @Override
    public void onUpdateEnd() {
        FlurryAgent.endTimedEvent(TAG + " onUpdateBegin()");
        SoundManager.stopSound();
    }

    private void showDownloadUpdateDialog(AppUpdateModel appUpdateModel) {
        // Kept hidden while it is prepared, so a half-configured banner is never seen.
        updateDialog.setVisibility(View.INVISIBLE);
        updateDialog.prepare(appUpdateModel);
        updateDialog.initUI(this);

        // Example: a non-forced update dismissed twice has count 2, below 3, and gets the friendly
        // mode; a forced update, or a count of 3 or more, gets force mode.
        int shownCount = SolreTiaHelperUtils.getDownloadDismissCount();
        if (!appUpdateModel.isForceUpdate()
                && shownCount < 3) {
            // Show dialog with Dismiss action button
            updateDialog.setToMode(UpdateDownloadView.FRIENDLY_MODE);
        } else {
            // Show dialog with NO action buttons
            updateDialog.setToMode(UpdateDownloadView.FORCE_MODE);
        }

        updateDialog.setVisibility(View.VISIBLE);
    }

    public void setVolumeMax() {
        // Volume is set through the menu's own control.
        menu.setVolume(CustomMenu.MAX_VOLUME);
    }

    @Override
    public void onWifiConnected() {
        InfoManager.getInstance(this).doSnackBarMessage("Connection successful", rootView);
        menu.hide();
    }

    @Override
    public void onSoundTest() {
        menu.doSoundTest();
    }

    @Override
    public void onStart() {
        super.onStart();
        active = true;
    }

    @Override
    public void onStop() {
        super.onStop();
        // Every stop posts the alert, whatever the cause; onResume clears it.
        active = false;
        showNotification();
    }

    private void showNotification() {
        NotificationManager notificationManager =
                (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // The same id names the channel and the builder's channel, so they must match.
        String NOTIFICATION_CHANNEL_ID = "mobi2gochannel";

        // Notification channels exist from Android 8 on; creating one with an existing id again
        // does not change its importance or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

            int importance = NotificationManager.IMPORTANCE_HIGH;
            NotificationChannel notificationChannel = new NotificationChannel(NOTIFICATION_CHANNEL_ID, "SolreTia Notification Channel", importance);
            notificationChannel.setDescription("SolreTia Notification Channel to show general notifications");
            notificationChannel.enableLights(true);
            notificationChannel.setLightColor(Color.RED);
            notificationChannel.enableVibration(true);
            // Alternating off and on durations in milliseconds, starting with a 100 ms wait.
            notificationChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500, 400, 300, 200, 400});
            notificationManager.createNotificationChannel(notificationChannel);
        }

        Intent intent = new Intent(this, MainActivity.class);
        // Tapping reopens this activity; with request code 0 and no flags, every call gets the
        // same PendingIntent.
        PendingIntent pIntent = PendingIntent.getActivity(this, 0, intent, 0);
        NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
               .setSmallIcon(R.drawable.solretia_logo)
               .setContentTitle("ALERT - You may miss the orders")
               .setContentText("Click this to navigate back to the application")
               .setAutoCancel(true)
               .setPriority(NotificationCompat.PRIORITY_MAX)
                .setContentIntent(pIntent)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        Notification notification = notificationBuilder.build();
        // Assignment replaces the builder's flags with the ongoing flag alone, so the user cannot
        // swipe the alert away; onResume's cancelAll removes it.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        // Fixed id 1, so each stop replaces the previous alert instead of adding another.
        notificationManager.notify(1, notification);
    }
}
