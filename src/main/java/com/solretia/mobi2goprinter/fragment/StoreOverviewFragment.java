/*
 * Shows one tabbed page per polling location, above a status area with a connection image, a
 * status line and a message. Poll results arrive through the shared EventBroadCastResponseReceiver
 * from local broadcasts, and Wi-Fi signal changes arrive through an RSSI receiver that is
 * registered only between onResume and onPause. A connection failure sets errorDetected and caches
 * the VolleyError; the next poll success clears both, and the help button reports whatever error
 * is cached. A printing success plays a frame animation and, once it has run its full length,
 * calls onPollSuccess to go back to the online state. The host activity must implement
 * OnFragmentInteraction, because it is cast to that type whenever the fragment needs it.
 */
package com.solretia.mobi2goprinter.fragment;

import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.TabLayout;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.solretia.citaq_v8.SoundManager;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.adapter.StoreViewAdapter;
import com.solretia.mobi2goprinter.solretia.SolreTiaApiConnectionManager;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.solretia.SolreTiaPollManager;
import com.solretia.mobi2goprinter.model.AppUpdateModel;
import com.solretia.mobi2goprinter.util.AppUpdater;
import com.solretia.mobi2goprinter.util.ConnectionError;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;
import com.solretia.mobi2goprinter.util.DataHelper;
import com.solretia.mobi2goprinter.util.DialogFactory;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.util.WifiStrengthBroadcastReceiver;
import com.solretia.mobi2goprinter.view.CustomMenu;
import com.solretia.mobi2goprinter.view.InfoManager;
import com.solretia.mobi2goprinter.web.EventBroadCastResponseReceiver;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

/**
 * Receives Wi-Fi signal callbacks, poll and socket events, and app-update events, and turns each
 * of them into a change in the status area or a call to the host activity.
 */
public class StoreOverviewFragment extends Fragment implements WifiStrengthBroadcastReceiver.WifiStrengthBroadCastReceiverCallBack,
        EventBroadCastResponseReceiver.OrderPollerResponseListener, AppUpdater.Events {
    private static final String TAG = StoreOverviewFragment.class.getSimpleName();

    private StoreViewAdapter storeViewAdapter;

    private WifiStrengthBroadcastReceiver wifiStrengthReceiver;
    private TextView wifiStatusText, wifiStatusMessageText;
    private ImageView wifiStateImage;
    private EventBroadCastResponseReceiver eventResponseReceiver;
    private TabLayout tabLayout;
    /**
     * receiverRegistered lets the Wi-Fi receiver be unregistered once, even though onPause and
     * onDestroy both try. errorDetected is true from a connection failure until the next poll
     * success, and while it is set, signal-strength changes leave the image alone.
     */
    private boolean receiverRegistered, errorDetected;
    private ViewPager mViewPager;
    private View rootView;
    /**
     * Holds the last poll error, or a "no error" placeholder after a success. The help button
     * passes it to ConnectionStateManager.retrieveError.
     */
    private VolleyError errorCache;
    /**
     * The pages the adapter shows. setUpTabViews replaces the whole list, and onDestroyView
     * removes these same fragments from the child fragment manager.
     */
    private List<StoreViewFragment> dataset;

    public StoreOverviewFragment() {
        // Creates a list so the adapter constructor in initUI gets a non-null one. setUpTabViews
        // replaces it right after that.
        dataset = new ArrayList<>();
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (SolreTiaConstants.FLAG_UNIT_TESTING) {
            // skip receiver setup when unit testing
            return;
        }
        // Runs once per fragment instance. The receiver stays registered with
        // LocalBroadcastManager after this fragment goes; onDetach only removes this fragment as a
        // listener.
        initBroadCastReceivers();
        // A placeholder, so that pressing help before any poll still has an error object to
        // describe.
        errorCache = new VolleyError("no error");
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_poll, container, false);
        initUI(rootView);
        // Needed for onCreateOptionsMenu to be called and inflate menu_custom.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        SolreTiaLog.getInstance().writeToConsole(TAG, "onAttach ");
    }

    /**
     * The pages go with the view. Kept in the child fragment manager, they would come back under
     * the same pager tags the next time the dashboard shows, with their old spinner state, in
     * place of the pages built for the stores chosen then.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        for (StoreViewFragment storeViewFragment : dataset) {
            transaction.remove(storeViewFragment);
        }
        // Allowing state loss avoids the IllegalStateException a plain commit throws once state is
        // saved. Executing the pending transactions right away makes the removal finish before a
        // new view can look up the old pager tags.
        transaction.commitAllowingStateLoss();
        getChildFragmentManager().executePendingTransactions();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Only this listener is removed. The singleton receiver stays registered for broadcasts,
        // and the next instance's initBroadCastReceivers registers it again.
        eventResponseReceiver.unregisterListener(this);
    }

    private void initBroadCastReceivers() {
        wifiStrengthReceiver = new WifiStrengthBroadcastReceiver();
        IntentFilter pollingSuccessIntentFilter = new IntentFilter("com.solretia.SUCCESS_BROADCAST");
        IntentFilter pollingSuccessPrintingIntentFilter = new IntentFilter("com.solretia.SUCCESS_BROADCAST_PRINTING");
        IntentFilter pollingErrorIntentFilter = new IntentFilter("com.solretia.ERROR_BROADCAST");
        IntentFilter pollTimeChangedIntentFilter = new IntentFilter("com.solretia.POLL_TIME");
        IntentFilter serverLocationChangedIntentFilter = new IntentFilter("com.solretia.POLLING_SERVER_BROADCAST");
        IntentFilter viewRefreshIntentFilter = new IntentFilter("com.solretia.VIEW_REFRESH_BROADCAST");
        IntentFilter socketRetryIntentFilter = new IntentFilter("com.solretia.SOCKET_RECONNECT_BROADCAST");
        IntentFilter restartIntentFilter = new IntentFilter("com.solretia.SOCKET_RESTART_BROADCAST");

        // A single receiver object is shared by every instance of this fragment; each fragment
        // adds itself as a listener.
        eventResponseReceiver = EventBroadCastResponseReceiver.getInstance();
        eventResponseReceiver.registerListener(this);

        LocalBroadcastManager localBroadcastManager = LocalBroadcastManager.getInstance(getActivity());
        // Its earlier registrations go first, so each broadcast reaches it once.
        localBroadcastManager.unregisterReceiver(eventResponseReceiver);
        localBroadcastManager.registerReceiver(eventResponseReceiver, pollingSuccessIntentFilter);
        localBroadcastManager.registerReceiver(eventResponseReceiver, pollingSuccessPrintingIntentFilter);
        localBroadcastManager.registerReceiver(eventResponseReceiver, pollingErrorIntentFilter);
        localBroadcastManager.registerReceiver(eventResponseReceiver, pollTimeChangedIntentFilter);
        localBroadcastManager.registerReceiver(eventResponseReceiver, serverLocationChangedIntentFilter);
        localBroadcastManager.registerReceiver(eventResponseReceiver, viewRefreshIntentFilter);
        localBroadcastManager.registerReceiver(eventResponseReceiver, socketRetryIntentFilter);
        localBroadcastManager.registerReceiver(eventResponseReceiver, restartIntentFilter);
    }

    private void initUI(View rootView) {
        tabLayout = (TabLayout) rootView.findViewById(R.id.sliding_tabs);
        mViewPager = (ViewPager) rootView.findViewById(R.id.pager);
        // The adapter must exist before setUpTabViews, which hands it the new list and attaches it
        // to the pager.
        storeViewAdapter = new StoreViewAdapter(getChildFragmentManager(), dataset);
        setUpTabViews();
        // A new view starts without an error, so signal-strength updates can change the image
        // again.
        errorDetected = false;
        wifiStatusText = (TextView) rootView.findViewById(R.id.textViewStatus);
        // The device type chooses between the printer wording and the tablet wording of the online
        // status.
        wifiStatusText.setText(Helper.isPrinter() ? R.string.error_status_online : R.string.error_status_tablet_online);
        wifiStatusMessageText = (TextView) rootView.findViewById(R.id.textViewStatusMessage);
        wifiStateImage = (ImageView) rootView.findViewById(R.id.imageViewConnectionState);
        wifiStateImage.setImageResource(getCorrectInputImageResource());

        ImageView helpButton = (ImageView) rootView.findViewById(R.id.floatingActionButtonHelp);
        helpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // After a success, the cached error is the "no error" placeholder rather than the
                // last failure.
                ConnectionError error = ConnectionStateManager.retrieveError(getActivity(), errorCache);
                DialogFactory.getInstance().showGenericMessage(getActivity(), getActivity().getResources().getString(R.string.help_center), error.getUserFriendlyErrorMessage());
            }
        });
    }

    /**
     * Each call builds a new page for every entry in POLLING_LOCATION_LIST and drops the previous
     * list. Helper.setLocation is called with each location in order, just before its page is
     * created and added.
     */
    public void setUpTabViews() {
        dataset = new ArrayList<>();
        for (SolreTiaLocation location : SolreTiaConstants.POLLING_LOCATION_LIST) {
            StoreViewFragment storeViewFragment = new StoreViewFragment();
            Helper.setLocation(location);
            dataset.add(storeViewFragment);
        }
        // The adapter gets the new list before it is attached to the pager, and setupWithViewPager
        // then builds the tabs from that adapter.
        storeViewAdapter.replaceDataSet(dataset);
        mViewPager.setAdapter(storeViewAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }

    private void deRegisterReceivers() {
        // onPause and onDestroy both call this method. The flag turns the second call into a
        // no-op, since Context.unregisterReceiver throws IllegalArgumentException for a receiver
        // that is not registered.
        if (receiverRegistered) {
            wifiStrengthReceiver.unregisterListener(this);
            getActivity().unregisterReceiver(wifiStrengthReceiver);
            receiverRegistered = false;
        }
    }

    private void updateUIWithNewSignalStrength(int newSignalStrength) {
        // Levels 0 to 4 each have their own image. Any other value leaves the current image as it
        // is.
        switch (newSignalStrength) {
            case 0: // connection none
                wifiStateImage.setImageResource(R.drawable.connection_none);
                break;
            case 1: // connection very weak
                wifiStateImage.setImageResource(R.drawable.connection_very_weak);
                break;
            case 2: // connection weak
                wifiStateImage.setImageResource(R.drawable.connection_weak);
                break;
            case 3: // connection good
                wifiStateImage.setImageResource(R.drawable.connection_good);
                break;
            case 4: // connection strong
                wifiStateImage.setImageResource(R.drawable.connection_strong);
                break;
        }
    }


    /**
     * Always switches to red offline text and plays the error sound, then picks the message and
     * animation from the error code. For example, -3 shows the timeout text with the
     * connection-error animation, -6 and -8 show the error's own message, and any code not listed
     * shows the unknown-error text.
     */
    private void updateUIWithErrorInformation(ConnectionError error) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "updateUIWithErrorInformation " + error.getErrorMessage());
        wifiStatusText.setText(Helper.isPrinter() ? R.string.error_status_offline : R.string.error_status_tablet_offline);
        wifiStatusText.setTextColor(getResources().getColor(R.color.solretia_red));
        SoundManager.playSound(SoundManager.NETWORK_CONNECTION_ERROR, 0.f);
        switch (error.getErrorCode()) {
            case -6:
                wifiStatusMessageText.setText(error.getErrorMessage());
                runAnimation(R.anim.polling_animation_unkown_error);
                break;
            case -1:
                wifiStatusMessageText.setText(R.string.error_no_connection);
                runAnimation(R.anim.polling_animation_connection_error);
                break;
            case -5:
                wifiStatusMessageText.setText(R.string.error_no_network);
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
            case -4:
                wifiStatusMessageText.setText(R.string.error_no_server);
                runAnimation(R.anim.polling_animation_connection_error);
                break;
            case -8:
                wifiStatusMessageText.setText(error.getErrorMessage());
                runAnimation(R.anim.polling_animation_connection_error);
                break;
            default:
                wifiStatusMessageText.setText(R.string.error_unknown);
                runAnimation(R.anim.polling_animation_unkown_error);
                break;
        }
    }

    private int getCorrectInputImageResource() {
        // Wi-Fi takes precedence over mobile data. When neither is connected, including when there
        // is no network at all, the ethernet image is shown.
        if (ConnectionStateManager.isConnectedWifi(getActivity())) {
            return R.drawable.connection_strong;
        } else if (ConnectionStateManager.isConnectedMobile(getActivity())) {
            return R.drawable.connection_sim;
        }
        return R.drawable.connection_ethernet;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Throws ClassCastException if the host activity does not implement OnFragmentInteraction.
        OnFragmentInteraction onFragmentInteraction = (OnFragmentInteraction) getActivity();
        onFragmentInteraction.onMenuModeChanged(CustomMenu.MODE_POLLING);
        // Paired with deRegisterReceivers in onPause, so signal updates only arrive while the
        // fragment is resumed.
        registerWiFiReceiver();
        if (SolreTiaConstants.DEBUG_MODE) {
            InfoManager.getInstance(getActivity()).doDevModeSnackBarMessage(rootView);
        }
    }

    private void registerWiFiReceiver() {
        wifiStrengthReceiver.registerListener(this);
        // RSSI changes are system broadcasts, so this receiver is registered with the activity
        // rather than with LocalBroadcastManager.
        getActivity().registerReceiver(wifiStrengthReceiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
        receiverRegistered = true;
    }

    @Override
    public void onDestroy() {
        deRegisterReceivers();
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
        deRegisterReceivers();
        // Hides any snackbar that InfoManager is showing, such as the dev-mode message from
        // onResume.
        InfoManager.getInstance(getActivity()).hide();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_custom, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only action_menu is handled here, by passing the press to the host. Any other item goes
        // to the superclass.
        switch (item.getItemId()) {
            case R.id.action_menu:
                OnFragmentInteraction onFragmentInteraction = (OnFragmentInteraction) getActivity();
                onFragmentInteraction.onMenuPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onSignalStrengthChanged(int newStrengthLevel) {
        // While an error is shown, its animation is not replaced. Off Wi-Fi, the SIM or ethernet
        // image stays, because a Wi-Fi level would not match it.
        if (!errorDetected && ConnectionStateManager.isConnectedWifi(getActivity())) {
            updateUIWithNewSignalStrength(newStrengthLevel);
        }
    }

    @Override
    public void onPollSuccess(JSONArray responseArray) {
        // Clears the cached error, cancels the socket reconnect retry poll and clears
        // errorDetected before it refreshes the store pages.
        errorCache = new VolleyError("no error");
        SolreTiaPollManager.cancelSocketConnectRetryPoll(getActivity());
        errorDetected = false;
        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL SUCCESS ");
        storeViewAdapter.updateFinancialAndStatusViews();
        // Under the unit-testing flag no view is built, so the method stops before touching any
        // widget.
        if (SolreTiaConstants.FLAG_UNIT_TESTING) {
            // skip view updates when unit testing
            return;
        }
        wifiStatusText.setText(Helper.isPrinter() ? R.string.error_status_online : R.string.error_status_tablet_online);
        wifiStatusText.setTextColor(getResources().getColor(R.color.solretia_green_light));
        wifiStatusMessageText.setText(R.string.error_no_printer_error);
        // Replaces any running animation with the still image for the current connection type.
        wifiStateImage.setImageResource(getCorrectInputImageResource());
    }

    @Override
    public void onConnectionFailure(VolleyError error) {
        // Set first, so that signal changes arriving now cannot overwrite the error display.
        errorDetected = true;
        errorCache = error;
        ConnectionError connectionError = ConnectionStateManager.retrieveError(getActivity(), error);
        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL ERROR " + connectionError.getErrorMessage());
        // An authorisation failure goes only to the host's onUnauthorisedAccess, with no status
        // update and no restart. Every other code updates the status area and then restarts the
        // connection and the pollers.
        if (connectionError.getErrorCode() == -2) {
            OnFragmentInteraction onFragmentInteraction = (OnFragmentInteraction) getActivity();
            onFragmentInteraction.onUnauthorisedAccess();
        } else {
            SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL ERROR CODE " + connectionError.getErrorCode());
            updateUIWithErrorInformation(connectionError);
            attemptRestart();
        }
    }

    private void attemptRestart() {
        // Builds a new connection manager each time, closes it and then opens it, and only after
        // that restarts the pollers.
        final SolreTiaApiConnectionManager solreTiaApiConnectionManager=new SolreTiaApiConnectionManager(getActivity());
        solreTiaApiConnectionManager.close();
        solreTiaApiConnectionManager.open();
        SolreTiaPollManager.restartPollers(getActivity());
    }

    @Override
    public void onPollSuccessPrinting(String order) {
        // errorDetected is left as it is here; the onPollSuccess call queued once the printing
        // animation ends is what clears it.
        errorCache = new VolleyError("no error");
        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER POLLER POLL SUCCESS PRINTING " + order);
        wifiStatusText.setTextColor(getResources().getColor(R.color.solretia_green_light));
        if (Helper.isPrinter()) {
            wifiStatusMessageText.setText(R.string.error_status_printing);
            wifiStatusText.setText(R.string.error_status_online);
        } else {
            wifiStatusMessageText.setText(R.string.error_status_order_received);
            wifiStatusText.setText(R.string.error_status_tablet_online);
        }
        runAnimation(R.anim.polling_animation_printing);
        storeViewAdapter.updateFinancialAndStatusViews();
        // A new order is only passed to DataHelper while the fragment is visible; otherwise the
        // status area and pages are updated and the order goes no further.
        if (isVisible()) {
            DataHelper dataHelper = new DataHelper().getInstance();
            dataHelper.processNewOrder(order, getActivity(), Helper.isTablet());
        }
    }

    private void runAnimation(int animationResource) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "animation running " + animationResource);
        wifiStateImage.setImageResource(animationResource);
        // The resource must be an animation-list, or this cast throws ClassCastException. Setting
        // the callback and restarting visibility makes the animation begin again from its first
        // frame.
        AnimationDrawable frameAnimation = (AnimationDrawable) wifiStateImage.getDrawable();
        frameAnimation.setCallback(wifiStateImage);
        frameAnimation.setVisible(true, true);
        frameAnimation.start();
        // Only the printing animation is followed by a return to the online state. Error
        // animations keep running until the next success. The delay is the sum of the frame
        // durations, so ten frames of 100 ms each give a delay of 1000 ms.
        if (animationResource == R.anim.polling_animation_printing) {
            int animationDuration = 0;
            for (int i = 0; i < frameAnimation.getNumberOfFrames(); i++) {
                animationDuration += frameAnimation.getDuration(i);
            }
            // A Handler built without arguments uses the calling thread's Looper, so the delayed
            // call runs on the same thread that started the animation.
            Handler animationHandler = new Handler();
            animationHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    // A fragment detached in the meantime has no resources to show it with.
                    if (isAdded()) {
                        onPollSuccess(new JSONArray());
                    }
                }
            }, animationDuration);
        }
    }


    @Override
    public void onPollTimeChanged(int newPollTime) {
        // Only logs the new poll time; the display does not change.
        SolreTiaLog.getInstance().writeToConsole(TAG, "Changing poll time to " + newPollTime);
    }

    @Override
    public void onServerLocationChanged(String newStoreName) {
        // Passes the new store name on to the host activity.
        OnFragmentInteraction onFragmentInteraction = (OnFragmentInteraction) getActivity();
        onFragmentInteraction.onPollLocationChanged(newStoreName);
    }

    @Override
    public void onDispatcherChanged(String newDispatcher) {

    }

    @Override
    public void onViewRefreshTriggered() {
        // Refreshes the financial and status views of every store page without touching the status
        // area.
        storeViewAdapter.updateFinancialAndStatusViews();
    }

    @Override
    public void onSocketReconnectTriggered() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onSocketReconnectTriggered ");
    }

    @Override
    public void onRestartAppTriggered() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onRestartAppTriggered ");
    }


    @Override
    public void onCheckForUpdate() {
        // Starts a timed event. onNoUpdateFound or onUpdateBegin ends it.
        FlurryAgent.logEvent(TAG + " onCheckForUpdate()", true);
    }

    @Override
    public void onNoUpdateFound() {
        InfoManager.getInstance(getActivity()).doSnackBarMessage("Your printer is up to date", rootView);
        FlurryAgent.endTimedEvent(TAG + " onCheckForUpdate()");
        // After the no-update message, this fragment stops listening to the updater.
        AppUpdater.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onUpdateFound(AppUpdateModel appUpdateModel) {
    }

    @Override
    public void onUpdateBegin() {
        // Ends the check event and starts a timed download event, which onUpdateEnd closes.
        FlurryAgent.endTimedEvent(TAG + " onCheckForUpdate()");
        FlurryAgent.logEvent(TAG + " onUpdateBegin()", true);
        InfoManager.getInstance(getActivity()).doSnackBarMessage("Downloading update", rootView);
    }

    @Override
    public void onUpdateProgress(Integer progress) {
    }

    @Override
    public void onUpdateEnd() {
        FlurryAgent.endTimedEvent(TAG + " onUpdateBegin()");
        // The listener stays attached through the download and is removed only here or in
        // onNoUpdateFound.
        AppUpdater.getInstance(getActivity()).removeListener(this);
    }

    /**
     * Callbacks the host activity must provide. The fragment reaches them by casting
     * getActivity(): for the menu button, a server location change, the polling menu mode on
     * resume and an authorisation failure.
     */
    public interface OnFragmentInteraction {

        void onMenuPressed();

        void onPollLocationChanged(String name);

        void onMenuModeChanged(int mode);

        void onUnauthorisedAccess();

    }

}
