/*
 * Shows the store's orders in two tabs, active and completed, under a status header that tracks
 * poll results and the connection type. The activity-scoped view model supplies one LiveData list
 * per tab. Switching tabs moves the single observer to the other list, and each emission builds a
 * new adapter and refreshes both tab counts from DataHelper. Poller broadcasts arrive through the
 * shared EventBroadCastResponseReceiver: success restores the online header, failure shows an
 * error and restarts the connection and pollers, and a printing result plays an animation and
 * processes the order. Local broadcast listeners live from onCreate to onDetach, the RSSI receiver
 * from onResume to onPause, and the API listener and list observer from onCreateView to
 * onDestroyView.
 */
package com.solretia.mobi2goprinter.fragment;

import android.app.Fragment;
import android.arch.lifecycle.LifecycleOwner;
import android.arch.lifecycle.LiveData;
import android.arch.lifecycle.Observer;
import android.arch.lifecycle.ViewModelProviders;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.solretia.citaq_v8.SoundManager;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.adapter.OrdersListAdapter;
import com.solretia.mobi2goprinter.listeners.OrderListClickListener;
import com.solretia.mobi2goprinter.solretia.SolreTiaApiConnectionManager;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.solretia.SolreTiaPollManager;
import com.solretia.mobi2goprinter.model.Order;
import com.solretia.mobi2goprinter.util.APIHelper;
import com.solretia.mobi2goprinter.util.ConnectionError;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;
import com.solretia.mobi2goprinter.util.DataHelper;
import com.solretia.mobi2goprinter.util.DialogFactory;
import android.support.v7.widget.DividerItemDecoration;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.util.WifiStrengthBroadcastReceiver;
import com.solretia.mobi2goprinter.view.CustomMenu;
import com.solretia.mobi2goprinter.viewmodel.OrderListItemViewModel;
import com.solretia.mobi2goprinter.web.EventBroadCastResponseReceiver;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * One instance serves as the listener for wifi strength, poller broadcasts, dialogs, list item
 * clicks and API responses, so several interface methods stay empty because the interfaces require
 * them.
 */
public class OrdersListFragment extends Fragment
        implements WifiStrengthBroadcastReceiver.WifiStrengthBroadCastReceiverCallBack,
        EventBroadCastResponseReceiver.OrderPollerResponseListener,
        DialogFactory.DialogFactoryEvents, OrderListClickListener, APIHelper.ResponseEvents {
    
    private static final String TAG = OrdersListFragment.class.getSimpleName();
    
    // UI Components
    private RecyclerView recyclerView;
    private TextView wifiStatusText;
    private TextView wifiStatusMessageText;
    private ImageView wifiStateImage;
    private Button btnActiveOrders, btnCompletedOrders;
    private TextView tvStoreName;
    
    /**
     * Created in initReceivers during onCreate, but registered with the activity only between
     * onResume and onPause.
     */
    private WifiStrengthBroadcastReceiver wifiStrengthReceiver;
    /**
     * Shared instance from getInstance. This fragment adds itself as a listener in initReceivers
     * and removes itself in onDetach.
     */
    private EventBroadCastResponseReceiver eventResponseReceiver;
    /**
     * Scoped to the activity, so the same view model and its lists survive when the fragment's
     * view is recreated.
     */
    private OrderListItemViewModel model;
    /** The list the shown tab observes. */
    private LiveData<List<Order>> shownOrders;
    /**
     * Lets deRegisterReceivers run from both onPause and onDestroy. Android throws if a receiver
     * that is not registered is unregistered, so the second call must do nothing.
     */
    private boolean receiverRegistered;
    
    /**
     * Holds the active and completed lists behind the tab counts and the duplicate check for
     * orders fetched through the API.
     */
    private DataHelper dataHelper;
    
    /**
     * Replaced on every list emission, so the callbacks always notify whichever adapter is
     * currently attached.
     */
    private OrdersListAdapter ordersListAdapter;
    /**
     * True while the active tab is shown. newOrderReceived uses it to decide whether to switch
     * back to that tab.
     */
    private boolean activeOrdersClicked;
    private View rootView;
    
    private APIHelper apiHelper;
    /**
     * Set on a connection failure and cleared on poll success. While it is true, signal-strength
     * updates are ignored so the error animation stays visible.
     */
    private boolean errorDetected;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // In unit-testing mode no receivers are registered and no API helper is fetched.
        if (SolreTiaConstants.FLAG_UNIT_TESTING) {
            return;
        }
        // register broadcast receivers for poll and dialog events
        initReceivers();
        
        // onCreateView registers this fragment as a response listener on this helper, and
        // onDestroyView removes it.
        apiHelper = APIHelper.getInstance(getActivity());
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_orders_list, container, false);
        initUI();
        // Each new view starts without an error state, even if the previous view was showing one.
        errorDetected = false;
        
        // on activity creation active orders button was pressed
        activeOrdersClicked = true;
        // Needed for onCreateOptionsMenu to be called and inflate the custom menu.
        setHasOptionsMenu(true);
        
        // init LiveData implementation
        model = ViewModelProviders.of((AppCompatActivity) getActivity()).get(OrderListItemViewModel.class);
        
        // get the data helper instance
        dataHelper = new DataHelper().getInstance();
        
        // setting up the Recycler View
        showAllOrders(false);
        
        // Added once per created view and removed in onDestroyView, so recreating the view does
        // not leave duplicate listeners.
        apiHelper.getResponseListeners().add(this);
        return rootView;
    }
    
    /**
     * Requires rootView to be inflated first. Sets the header text and icon from the current state
     * before any broadcast arrives.
     */
    private void initUI() {
        // buttons
        btnActiveOrders = rootView.findViewById(R.id.btnActiveOrders);
        btnCompletedOrders = rootView.findViewById(R.id.btnCompletedOrders);
        setClickListeners();
        // recycler view
        recyclerView = rootView.findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // 1 is the vertical orientation, matching the vertical layout of the linear layout
        // manager.
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), 1));
        // status header
        wifiStatusText = rootView.findViewById(R.id.textViewStatus);
        // The printer and tablet builds use different online texts. The same choice is repeated in
        // onPollSuccess and in the error path.
        wifiStatusText.setText(Helper.isPrinter() ? R.string.error_status_online : R.string.error_status_tablet_online);
        wifiStatusMessageText = rootView.findViewById(R.id.textViewStatusMessage);
        wifiStateImage = rootView.findViewById(R.id.imageViewConnectionState);
        // Only the connection type is known at this point. The wifi signal level arrives later
        // through onSignalStrengthChanged.
        wifiStateImage.setImageResource(getCorrectInputImageResource());
        // store name
        tvStoreName = rootView.findViewById(R.id.textViewHeader);
        List<SolreTiaLocation> locations = SolreTiaConstants.POLLING_LOCATION_LIST;
        // Only the first polling location names the store. With a null or empty list the header
        // keeps its text from the layout.
        if (locations != null && locations.size() > 0) {
            SolreTiaLocation location = locations.get(0);
            SolreTiaLog.getInstance().writeToConsole(TAG, "location: " + location.getDisplayName());
            tvStoreName.setText(location.getDisplayName().toUpperCase());
        }
    }
    
    // backup method to retrieve correct image resource to display the selected
    // connection type
    // updates for moving connections should be handled under on signal strength changed
    private int getCorrectInputImageResource() {
        // Wifi is checked before mobile. If neither is connected, the ethernet icon is shown,
        // including when there is no connection at all.
        if (ConnectionStateManager.isConnectedWifi(getActivity())) {
            return R.drawable.connection_strong;
        } else if (ConnectionStateManager.isConnectedMobile(getActivity())) {
            return R.drawable.connection_sim;
        }
        return R.drawable.connection_ethernet;
    }
    
    private void setClickListeners() {
        // Clicking the tab that is already shown still restyles both buttons and moves the
        // observer to the same list again.
        btnActiveOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableActiveButton();
                showAllOrders(false);
            }
        });
        
        btnCompletedOrders.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                enableCompletedButton();
                showAllOrders(true);
            }
        });
    }
    
    private void enableActiveButton() {
        // The flag is set before restyling so that newOrderReceived sees the new tab at once.
        activeOrdersClicked = true;
        enableButton(btnActiveOrders);
        disableButton(btnCompletedOrders);
    }
    
    private void enableCompletedButton() {
        activeOrdersClicked = false;
        enableButton(btnCompletedOrders);
        disableButton(btnActiveOrders);
    }
    
    /**
     * The selected tab gets the primary style. The other tab gets the reject style and grey text
     * in disableButton.
     */
    private void enableButton(Button button) {
        button.setBackgroundResource(R.drawable.primary_button_selector);
        button.setTextColor(getResources().getColor(R.color.solretia_white_text));
    }
    
    private void disableButton(Button button) {
        button.setBackgroundResource(R.drawable.menu_dialog_button_reject_selector);
        button.setTextColor(getResources().getColor(R.color.solretia_grey_text));
    }
    
    private void showAllOrders(boolean showCompletedOrders) {
        // The observer is bound to the activity's lifecycle, not the fragment's, so the one of the
        // tab or view shown before goes first. Each emission builds a fresh adapter.
        if (shownOrders != null) {
            shownOrders.removeObservers((LifecycleOwner) getActivity());
        }
        // The boolean selects the completed list when true and the active list when false.
        shownOrders = model.getOrdersList(showCompletedOrders);
        // If the list already holds a value, LiveData delivers it to a new observer once the
        // activity is started, so a tab switch shows its orders without waiting for a change.
        shownOrders.observe((LifecycleOwner) getActivity(), new Observer<List<Order>>() {
            @Override
            public void onChanged(List<Order> orders) {
                prepareRecyclerView(orders);
            }
        });
    }
    
    private void prepareRecyclerView(List<Order> ordersList) {
        // The fragment is passed as the click listener, so detail and prepared events from rows
        // come back to onDetailClicked and onOrderPrepared.
        ordersListAdapter = new OrdersListAdapter(ordersList, this, getActivity());
        recyclerView.setItemAnimator(new DefaultItemAnimator());
        recyclerView.setAdapter(ordersListAdapter);
        ordersListAdapter.notifyDataSetChanged();
        // The counts come from DataHelper rather than from the emitted list, so both tab labels
        // refresh whichever list emitted.
        updateOrdersCount();
    }
    
    /**
     * Appends the count in brackets to each label. For example, 3 active and 5 completed orders
     * give the active label followed by " (3)" and the completed label followed by " (5)".
     */
    private void updateOrdersCount() {
        int activeOrders = dataHelper.getOrdersList().size();
        btnActiveOrders.setText(getString(R.string.order_list_active_orders) + " (" + activeOrders + ")");
        int completedOrders = dataHelper.getCompletedOrdersList().size();
        btnCompletedOrders.setText(getString(R.string.order_list_completed_orders) + " (" + completedOrders + ")");
    }
    
    @Override
    public void newOrderReceived() {
        // If the completed tab is shown, clicking the active button switches tabs, and the
        // resulting emission refreshes the counts. Otherwise only the labels are updated here.
        ordersListAdapter.notifyDataSetChanged();
        if (!activeOrdersClicked) {
            btnActiveOrders.performClick();
        } else {
            updateOrdersCount();
        }
    }
    
    @Override
    public void onOrderPrepared(String orderId) {
        // The order is moved in DataHelper before loadOrders, so the reloaded lists already
        // reflect the move. The active tab is then forced into view.
        dataHelper.moveOrderAndUpdateList(orderId);
        model.loadOrders();
        ordersListAdapter.notifyDataSetChanged();
        btnActiveOrders.performClick();
    }
    
    @Override
    public void onOfflineMessageSaved(String newOfflineMessage) {
    
    }
    
    @Override
    public void onDetailClicked(Order order) {
        // Opens the detail dialog for the tapped order in the hosting activity.
        DialogFactory.getInstance().showOrderDetailsDialog(getActivity(), order);
    }
    
    @Override
    public void onPollSuccess(JSONArray response) {
        // Clears the error state and cancels the socket connect retry poll. The response array is
        // not read. runAnimation also calls this with an empty array to end the printing
        // animation.
        errorDetected = false;
        SolreTiaPollManager.cancelSocketConnectRetryPoll(getActivity());
        errorDetected = false;
        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL SUCCESS ");
        // Returns before any view is touched, because in unit-testing mode the view may not exist.
        if (SolreTiaConstants.FLAG_UNIT_TESTING) {
            return;
        }
        wifiStatusText.setText(Helper.isPrinter() ? R.string.error_status_online : R.string.error_status_tablet_online);
        wifiStatusText.setTextColor(getResources().getColor(R.color.solretia_green));
        wifiStatusMessageText.setText(R.string.error_no_printer_error);
        // Replaces any error animation with the static icon for the current connection type.
        wifiStateImage.setImageResource(getCorrectInputImageResource());
    }
    
    // Volley error occurred
    @Override
    public void onConnectionFailure(VolleyError error) {
        // Set before the code check, so even the authentication path stops signal updates from
        // changing the icon.
        errorDetected = true;
        ConnectionError connectError = ConnectionStateManager.retrieveError(getActivity(), error);
        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL ERROR " + connectError.getErrorMessage());
        // -2: authentication error
        if (connectError.getErrorCode() == -2) {
            ((StoreOverviewFragment.OnFragmentInteraction) getActivity()).onUnauthorisedAccess();
            // Hands the case to the activity's unauthorised-access handler and skips both the
            // error display and the restart.
            return;
        }
        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL ERROR CODE " + connectError.getErrorCode());
        // The header shows the error before the restart runs, so the message stays until the next
        // poll success.
        updateUIWithErrorInformation(connectError);
        attemptRestart();
    }
    
    // reopen the connection manager and restart the pollers when a connection error occurs
    private void attemptRestart() {
        // A fresh manager is closed and reopened, then the pollers are restarted. This runs again
        // on every failure that reaches it.
        SolreTiaApiConnectionManager solreTiaApiConnectionManager = new SolreTiaApiConnectionManager(getActivity());
        solreTiaApiConnectionManager.close();
        solreTiaApiConnectionManager.open();
        SolreTiaPollManager.restartPollers(getActivity());
    }
    
    private void updateUIWithErrorInformation(ConnectionError error) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "updateUIWithErrorInformation " + error.getErrorMessage());
        // The header turns red and the error sound plays before the code-specific message is
        // chosen.
        wifiStatusText.setText(Helper.isPrinter() ? R.string.error_status_offline : R.string.error_status_tablet_offline);
        wifiStatusText.setTextColor(getResources().getColor(R.color.solretia_red));
        SoundManager.playSound(SoundManager.NETWORK_CONNECTION_ERROR, 0);
        // Each code selects a message and an animation. Codes -8 and -6 show the error's own
        // message text, and any code not listed falls back to the unknown-error string and
        // animation.
        switch (error.getErrorCode()) {
            case -8:
                wifiStatusMessageText.setText(error.getErrorMessage());
                runAnimation(R.anim.polling_animation_connection_error);
                break;
            case -5:
                wifiStatusMessageText.setText(R.string.error_no_network);
                runAnimation(R.anim.polling_animation_connection_error);
                break;
            case -4:
                wifiStatusMessageText.setText(R.string.error_no_server);
                runAnimation(R.anim.polling_animation_connection_error);
                break;
            case -3:
                wifiStatusMessageText.setText(R.string.error_timeout);
                runAnimation(R.anim.polling_animation_connection_error);
                break;
            case -2:
                wifiStatusMessageText.setText(R.string.error_authentication);
                runAnimation(R.anim.polling_animation_authorisation_error);
                break;
            case -1:
                wifiStatusMessageText.setText(R.string.error_no_connection);
                runAnimation(R.anim.polling_animation_connection_error);
                break;
            case -6:
                wifiStatusMessageText.setText(error.getErrorMessage());
                runAnimation(R.anim.polling_animation_unkown_error);
                break;
            default:
                wifiStatusMessageText.setText(R.string.error_unknown);
                runAnimation(R.anim.polling_animation_unkown_error);
                break;
        }
    }
    
    // global method for starting animations, getting current animation and
    // specify different behaviour if the transaction receive signal is selected.
    private void runAnimation(int newAnimation) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "animation running " + newAnimation);
        // The resource must be an animation list, or the cast below throws ClassCastException.
        wifiStateImage.setImageResource(newAnimation);
        AnimationDrawable current = (AnimationDrawable) wifiStateImage.getDrawable();
        current.setCallback(wifiStateImage);
        // Passing true for restart makes the animation play again from its first frame instead of
        // resuming.
        current.setVisible(true, true);
        current.start();
        // Only the printing animation resets the header when it ends. Error animations keep
        // running until a poll succeeds.
        if (newAnimation == R.anim.polling_animation_printing) {
            int animationTotalDuration = 0;
            // calculate total duration of animation
            for (int i = 0; i < current.getNumberOfFrames(); i++) {
                // Adds up the frame durations. For example, four frames of 250 ms give 1000 ms
                // before the header returns to its online state.
                animationTotalDuration += current.getDuration(i);
            }
            // The handler uses the calling thread's looper, so the reset runs on that same thread.
            Handler transactionAnimationHandler = new Handler();
            transactionAnimationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A fragment detached in the meantime has no resources to show it with.
                    if (isAdded()) {
                        onPollSuccess(new JSONArray());
                    }
                }
            }, animationTotalDuration);
        }
    }
    
    // new order was received, update UI and process the order
    @Override
    public void onPollSuccessPrinting(String orderString) {
        // The header shows "printing" on a printer build and "order received" on a tablet. Both go
        // back to online when the animation ends.
        wifiStatusText.setTextColor(getResources().getColor(R.color.solretia_green));
        if (Helper.isPrinter()) {
            wifiStatusMessageText.setText(R.string.error_status_printing);
            wifiStatusText.setText(R.string.error_status_online);
        } else {
            wifiStatusMessageText.setText(R.string.error_status_order_received);
            wifiStatusText.setText(R.string.error_status_tablet_online);
        }
        runAnimation(R.anim.polling_animation_printing);
        // The order is processed only while the fragment is visible. If it is hidden, this
        // callback does not process it.
        if (isVisible()) {
            dataHelper.processNewOrder(orderString, getActivity(), true);
        }
    }
    
    @Override
    public void onPollTimeChanged(int newPollTime) {
        // no need to manage here
    }
    
    @Override
    public void onServerLocationChanged(String newLocation) {
        // no need to manage here
    }
    
    @Override
    public void onDispatcherChanged(String newDispatcher) {
        // no need to manage here
    }
    
    @Override
    public void onViewRefreshTriggered() {
        // refresh not required in this instance
    }
    
    @Override
    public void onSocketReconnectTriggered() {
        // no need to restart the socket connection
    }
    
    @Override
    public void onRestartAppTriggered() {
        // no need to manage here
    }
    
    @Override
    public void onNumberPickerConfirm(int number, int pickerId) {
        // no need to manage here
    }
    
    @Override
    public void onTimeSettingsConfirm() {
        // no need to manage here
    }
    
    @Override
    public void onLogOutPress() {
        // no need to manage here
    }
    
    /*
     * Wifi Signal Strength Update Events (on wifi signal strength changed)
     */
    private void registerWiFiReceiver() {
        // The listener is attached before the receiver starts getting RSSI broadcasts. Setting the
        // flag lets onPause and onDestroy undo exactly this pair of steps.
        wifiStrengthReceiver.registerListener(this);
        getActivity().registerReceiver(wifiStrengthReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        receiverRegistered = true;
    }
    
    private void deRegisterReceivers() {
        if (receiverRegistered) {
            wifiStrengthReceiver.unregisterListener(this);
            getActivity().unregisterReceiver(wifiStrengthReceiver);
            receiverRegistered = false;
        }
    }
    
    @Override
    public void onSignalStrengthChanged(int newSignalLevel) {
        // only update the signal icon while no error is shown and wifi is connected
        if (!errorDetected && ConnectionStateManager.isConnectedWifi(getActivity())) {
            updateUIWithNewSignalStrength(newSignalLevel);
        }
    }
    
    private void updateUIWithNewSignalStrength(int newSignalLevel) {
        // Levels 0 to 4 map to icons from "none" to "strong". Any other value leaves the current
        // icon unchanged.
        switch (newSignalLevel) {
            case 0:
                wifiStateImage.setImageResource(R.drawable.connection_none);
                break;
            case 1:
                wifiStateImage.setImageResource(R.drawable.connection_very_weak);
                break;
            case 2:
                wifiStateImage.setImageResource(R.drawable.connection_weak);
                break;
            case 3:
                wifiStateImage.setImageResource(R.drawable.connection_good);
                break;
            case 4:
                wifiStateImage.setImageResource(R.drawable.connection_strong);
                break;
        }
    }
    
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The menu is inflated before super is called, so the custom item sits ahead of any items
        // that super adds.
        inflater.inflate(R.menu.menu_custom, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_menu:
                ((StoreOverviewFragment.OnFragmentInteraction) getActivity()).onMenuPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }
    
    private void initReceivers() {
        // Created here, but registered with the activity only in registerWiFiReceiver.
        wifiStrengthReceiver = new WifiStrengthBroadcastReceiver();
        // Intent Filters and registration of Broad Cast Receivers
        IntentFilter filterSuccess = new IntentFilter("com.solretia.SUCCESS_BROADCAST");
        IntentFilter filterSuccessPrinting = new IntentFilter("com.solretia.SUCCESS_BROADCAST_PRINTING");
        IntentFilter filterError = new IntentFilter("com.solretia.ERROR_BROADCAST");
        IntentFilter filterTime = new IntentFilter("com.solretia.POLL_TIME");
        IntentFilter filterServerLocation = new IntentFilter("com.solretia.POLLING_SERVER_BROADCAST");
        IntentFilter filterViewRefresh = new IntentFilter("com.solretia.VIEW_REFRESH_BROADCAST");
        IntentFilter filterSocketReconnect = new IntentFilter("com.solretia.SOCKET_RECONNECT_BROADCAST");
        IntentFilter filterRestartApp = new IntentFilter("com.solretia.SOCKET_RESTART_BROADCAST");
        
        eventResponseReceiver = EventBroadCastResponseReceiver.getInstance();
        // The receiver is shared, so this adds the fragment to its listeners. onDetach removes it
        // again.
        eventResponseReceiver.registerListener(this);
        
        LocalBroadcastManager manager = LocalBroadcastManager.getInstance(getActivity());
        // Its earlier registrations go first, so each broadcast reaches it once.
        manager.unregisterReceiver(eventResponseReceiver);
        // A single receiver instance listens to all eight actions, each with its own filter.
        manager.registerReceiver(eventResponseReceiver, filterSuccess);
        manager.registerReceiver(eventResponseReceiver, filterSuccessPrinting);
        manager.registerReceiver(eventResponseReceiver, filterError);
        manager.registerReceiver(eventResponseReceiver, filterTime);
        manager.registerReceiver(eventResponseReceiver, filterServerLocation);
        manager.registerReceiver(eventResponseReceiver, filterViewRefresh);
        manager.registerReceiver(eventResponseReceiver, filterSocketReconnect);
        manager.registerReceiver(eventResponseReceiver, filterRestartApp);
        
        // Lets the dialog factory deliver its events to this fragment. onDetach removes the
        // listener.
        DialogFactory.getInstance().addListener(this);
    }
    
    @Override
    public void onResume() {
        // Switches the activity's menu into the mode for polling from the order list. This needs
        // the same interface cast as the menu handler.
        super.onResume();
        ((StoreOverviewFragment.OnFragmentInteraction) getActivity())
                .onMenuModeChanged(CustomMenu.MODE_POLLING_FROM_ORDER_LIST);
        // allows wifi strength update event listening
        registerWiFiReceiver();
    }
    
    @Override
    public void onDestroy() {
        // onPause has normally unregistered the receiver already, in which case the flag makes
        // this call do nothing.
        deRegisterReceivers();
        super.onDestroy();
    }
    
    @Override
    public void onPause() {
        super.onPause();
        // Stops RSSI updates while the fragment is paused. onResume registers them again.
        deRegisterReceivers();
    }
    
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the listener and observer set up for the view. Because the observer is tied to
        // the activity, it would otherwise keep rebuilding adapters on a destroyed view.
        apiHelper.getResponseListeners().remove(this);
        shownOrders.removeObservers((LifecycleOwner) getActivity());
    }
    
    @Override
    public void onDetach() {
        super.onDetach();
        // Undoes the listener registrations on the shared receiver and dialogs made in
        // initReceivers.
        eventResponseReceiver.unregisterListener(this);
        DialogFactory.getInstance().removeListener(this);
    }
    
    /*
     * API Response handler methods
     */
    @Override
    public void onGetOrderListSuccess(JSONArray jsonArray) {
        // An empty response returns at once. Otherwise each element is parsed and kept only if it
        // is in neither the active nor the completed list.
        try {
            int arrayLength = jsonArray.length();
            if (arrayLength == 0) {
                return;
            }
            JSONArray onlyNewOrders = new JSONArray();
            for (int i = 0; i < arrayLength; i++) {
                String json = jsonArray.get(i).toString();
                Order order = (Order) new Order().fromJSON(json);
                if (!dataHelper.getOrdersList().contains(order) && !dataHelper.getCompletedOrdersList().contains(order)) {
                    // Keeps the element's JSON text, so all new orders go to processNewOrder
                    // together as one array. For example, 3 fetched orders with 1 already active
                    // leave 2 to process.
                    onlyNewOrders.put(json);
                }
            }
            // The adapter is notified only when at least one new order was found.
            if (onlyNewOrders.length() > 0) {
                dataHelper.processNewOrder(onlyNewOrders.toString(), getActivity(), true);
                ordersListAdapter.notifyDataSetChanged();
            }
        } catch (JSONException ex) {
            // A parse error stops the loop. Orders collected before the error are not processed.
            ex.printStackTrace();
        }
    }
    
    @Override
    public void onGetOrderListError(VolleyError error) {
    
    }
    
    @Override
    public void onGetStoreStatusSuccess(String stringResponse) {
    
    }
    
    @Override
    public void onGetStoreStatusError(VolleyError error) {
    
    }
    
    @Override
    public void onSetStoreStatusSuccess(String stringResponse) {
    
    }
    
    @Override
    public void onSetStoreStatusError(VolleyError error) {
    
    }
}
