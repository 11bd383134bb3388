/*
 * Builds the settings screen: a list of rows made from stored preferences and the device type,
 * shown in a RecyclerView, with taps routed by each row's icon id to number pickers, an update
 * check, a test print, a sound test and other dialogs. DialogFactory and AppUpdater are shared
 * instances. The fragment registers with the dialog factory in onCreate and with the updater only
 * when the update row is tapped, and removes itself from both in onDetach. Picker confirmations
 * store the new value, rebuild every row and redraw one row by position, so those positions depend
 * on the row order in initSettingsItems.
 */
package com.solretia.mobi2goprinter.fragment;

import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.flurry.android.FlurryAgent;
import com.solretia.citaq_v8.PrinterSession;
import com.solretia.citaq_v8.SoundManager;
import com.solretia.mobi2goprinter.BuildConfig;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.activity.MainActivity;
import com.solretia.mobi2goprinter.adapter.SettingsAdapter;
import com.solretia.mobi2goprinter.adapter.SettingsItem;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.model.AppUpdateModel;
import com.solretia.mobi2goprinter.util.AppUpdater;
import com.solretia.mobi2goprinter.util.DialogFactory;
import android.support.v7.widget.DividerItemDecoration;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.util.recieptformatting.ReceiptFormatterConstants;
import com.solretia.mobi2goprinter.util.recieptformatting.ReceiptPrinter;
import com.solretia.mobi2goprinter.view.InfoManager;
import com.solretia.mobi2goprinter.view.UpdateDownloadView;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment showing settings options
 */
public class SettingsFragment extends Fragment implements AppUpdater.Events, SettingsAdapter.OnListItemSelected,
        DialogFactory.DialogFactoryEvents {

    /**
     * Used both as the log tag and as the prefix of every analytics event name logged from row
     * taps.
     */
    private static final String TAG = SettingsFragment.class.getSimpleName();

    /**
     * onActivityResult acts only on results carrying this code; any other request code is ignored.
     */
    public static final int REQUEST_CODE_TIMEZONE = 3323;

    private RecyclerView recyclerView;
    private SettingsAdapter settingsAdapter;
    /**
     * Current rows; replaced by a fresh list, not edited in place, whenever a stored setting
     * changes.
     */
    private List<SettingsItem> settingsItems;
    /**
     * In-layout update view, filled and shown only when an update is found.
     */
    private UpdateDownloadView updateDialog;
    /**
     * Kept so onResume can anchor the developer-mode snack bar to it.
     */
    private View rootView;
    /**
     * Set in onCreate, so onDetach depends on onCreate having run first.
     */
    private DialogFactory dialogFactory;

    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public SettingsFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The shared instances keep no listener that has gone.
        dialogFactory.removeListener(this);
        AppUpdater.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering here lets the factory's picker and time-settings callbacks reach this
        // fragment until onDetach removes it.
        dialogFactory = DialogFactory.getInstance();
        dialogFactory.addListener(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_settings, container, false);
        // Creates settingsAdapter, which the picker and time callbacks later use, so those
        // callbacks need the view to have been built.
        initUI(rootView);
        return rootView;
    }

    private void initUI(View view) {
        updateDialog = (UpdateDownloadView) view.findViewById(R.id.updateView);

        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewSettingsHolder);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        recyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL));
        settingsItems = initSettingsItems();
        settingsAdapter = new SettingsAdapter(settingsItems, getActivity());
        // The adapter reports taps through onListItemSelected with the tapped row's icon id.
        settingsAdapter.addListener(this);
        recyclerView.setAdapter(settingsAdapter);
    }

    /**
     * Initialise the settings items that will be displayed in the rec view, given the current preferences
     *
     * @return the settings items to display
     */
    private List<SettingsItem> initSettingsItems() {
        // Row order: print copies (printers only), notifications, update check, printer test
        // (printers only), sound test, loop sound (tablets only), developer mode. On a printer
        // this puts notifications at index 1 and update at index 2; on other devices notifications
        // are at 0 and update at 1.
        List<SettingsItem> settingsItems = new ArrayList<>();
        Resources res = ServerConnection.getAppContext().getResources();

        if (Helper.isPrinter()) {
            // The count is bolded in the title and picks the singular string only when it equals
            // 1, e.g. 2 copies gives print_title, bold 2, print_copies, per_order.
            settingsItems.add(new SettingsItem(R.drawable.ic_print_white_48dp, res.getString(R.string.print_title)
                    + " <b>" + SolreTiaHelperUtils.getNumPrintCopies() + (SolreTiaHelperUtils.getNumPrintCopies() == 1
                    ? "</b> " + res.getString(R.string.print_copy) + " " : "</b> " + res.getString(R.string.print_copies) + " ")
                    + res.getString(R.string.per_order), res.getString(R.string.print_desc)));
        }

        // Same pattern as the print row: the singular notification_time string is used only when
        // the stored count is 1.
        settingsItems.add(new SettingsItem(R.drawable.ic_notifications_none_white_48dp, res.getString(R.string.notification_title)
                + " <b>" + SolreTiaHelperUtils.getNumNotificationEmit() + (SolreTiaHelperUtils.getNumNotificationEmit() == 1
                ? "</b> " + res.getString(R.string.notification_time) + " " : "</b> " + res.getString(R.string.notification_times) + " ")
                + res.getString(R.string.per_order), res.getString(R.string.notification_desc)));
        // The version text is the build's version code, not read from the installed package.
        settingsItems.add(new SettingsItem(R.drawable.ic_system_update_alt_white_48dp, res.getString(R.string.update_check) + " ",
                res.getString(R.string.update_current_version) + " : " + BuildConfig.VERSION_CODE));
        if (Helper.isPrinter())
            settingsItems.add(new SettingsItem(R.drawable.ic_report_problem_white_48dp, res.getString(R.string.printer_test),
                    res.getString(R.string.printer_test_desc)));
        settingsItems.add(new SettingsItem(R.drawable.ic_volume_up_white_48dp, res.getString(R.string.sound_test), res.getString(R.string.sound_test_desc)));
        if (Helper.isTablet())
            settingsItems.add(new SettingsItem(R.drawable.ic_loop_sound_white_48dp, res.getString(R.string.loop_sound), res.getString(R.string.loop_sound_desc)));
        settingsItems.add(new SettingsItem(R.drawable.ic_developer_mode_white_48dp, res.getString(R.string.developer_mode), res.getString(R.string.developer_mode_desc)));
        return settingsItems;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (SolreTiaConstants.DEBUG_MODE) {
            // Shown on every resume while the debug constant is set; onPause hides it again.
            InfoManager.getInstance(getActivity()).doDevModeSnackBarMessage(rootView);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        InfoManager.getInstance(getActivity()).hide();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the adapter is notified here; settingsItems is not rebuilt.
        if (requestCode == REQUEST_CODE_TIMEZONE) {
            SolreTiaLog.getInstance().writeToConsole("", "Settings fragment onActivityResult");
            // Once we return from the timezone we can notify the adapter to reload
            settingsAdapter.notifyDataSetChanged();
        }
    }

    /**
     * Callbacks from the implemented interfaces that this screen leaves empty.
     */
    @Override
    public void newOrderReceived() {

    }

    @Override
    public void onOrderPrepared(String orderReference) {
    }

    @Override
    public void onOfflineMessageSaved(String message) {
    }

    @Override
    public void onLogOutPress() {
    }

    @Override
    public void onCheckForUpdate() {
    }

    @Override
    public void onNoUpdateFound() {
        // A check that ends after this card has gone shows nothing.
        if (isAdded()) {
            Resources res = getActivity().getResources();
            // Uses the shared factory instance, which is the same object held in dialogFactory.
            DialogFactory.getInstance().showGenericMessage(getActivity(),
                    res.getString(R.string.no_update_heading), res.getString(R.string.no_update_desc));
        }
        // If this listener was set up externally. Removed it again as not to interfere with future instances.
        AppUpdater.getInstance(getActivity()).removeListener(this);
    }

    @Override
    public void onUpdateFound(AppUpdateModel appUpdateModel) {
        // Shows the update view in force mode, raises the volume and loops an alert sound, which
        // keeps playing until onUpdateBegin stops it. The cast means the host must be
        // MainActivity.
        showDownloadUpdateDialog(appUpdateModel);
        ((MainActivity) getActivity()).setVolumeMax();
        SoundManager.loopSound(SoundManager.NETWORK_CONNECTION_ERROR);

    }

    @Override
    public void onUpdateBegin() {
        // Stops the alert loop started in onUpdateFound.
        SoundManager.stopSound();
    }

    @Override
    public void onUpdateProgress(Integer progress) {
    }

    @Override
    public void onUpdateEnd() {
    }

    @Override
    public void onListItemSelected(int iconId) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "Settings onListItemSelected ");

        Resources res = getActivity().getResources();
        // The icon resource doubles as the row's identity, so two rows sharing an icon would run
        // the same action.
        switch (iconId) {
            case R.drawable.ic_print_white_48dp:
                FlurryAgent.logEvent(TAG + " printCopies()");
                // The icon id passed here is the value onNumberPickerConfirm switches on as
                // callerId to know which setting to store.
                dialogFactory.showNumberPicker(getActivity(), R.drawable.ic_print_white_48dp,
                        res.getString(R.string.notification_print_times), 5, SolreTiaHelperUtils.getNumPrintCopies());
                break;
            case R.drawable.ic_notifications_none_white_48dp:
                FlurryAgent.logEvent(TAG + " notificationSound()");
                dialogFactory.showNumberPicker(getActivity(), R.drawable.ic_notifications_none_white_48dp,
                        res.getString(R.string.notification_sound_times), 10, SolreTiaHelperUtils.getNumNotificationEmit());
                break;
            case R.drawable.ic_system_update_alt_white_48dp:
                FlurryAgent.logEvent(TAG + " update()");
                // Added just before the check so its result callbacks reach this fragment;
                // onNoUpdateFound takes it off again.
                AppUpdater.getInstance(getActivity()).addListener(this);
                AppUpdater.getInstance(getActivity()).checkServerUpdateVersion();
                break;
            case R.drawable.ic_report_problem_white_48dp:
                FlurryAgent.logEvent(TAG + " printerTest()");
                try {
                    // Prints a fixed test order parsed from a JSON constant through a new printer
                    // session; if parsing fails only the stack trace is printed and nothing
                    // reaches the printer.
                    PrinterSession oSession = new PrinterSession();
                    new ReceiptPrinter(oSession).printDocketFromJSON(new JSONObject(ReceiptFormatterConstants.fullTestOrder));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                break;
            case R.drawable.ic_schedule_white_48dp:
                FlurryAgent.logEvent(TAG + " timeZone()");
                dialogFactory.showTimeSettingsDialog(getActivity());
                break;

            case R.drawable.ic_developer_mode_white_48dp:
                FlurryAgent.logEvent(TAG + " devMode()");
                // Uses the shared factory instance, the same object held in dialogFactory.
                DialogFactory.getInstance().showDevKeypad(getActivity());
                break;

            case R.drawable.ic_volume_up_white_48dp:
                // The hosting activity implements the fragment interaction listener and runs the sound test
                ((SettingsFragment.OnFragmentInteractionListener) getActivity()).onSoundTest();
                break;

            case R.drawable.ic_loop_sound_white_48dp:
                // This row is added only on tablets, so this case runs only there.
                DialogFactory.getInstance().showLoopSoundDialog(getActivity());
                break;
        }
    }

    @Override
    public void onNumberPickerConfirm(int selectedNumber, int callerId) {

        // Each branch stores the chosen number, rebuilds every row from preferences, hands the new
        // list to the adapter and redraws just the row whose text changed. Other caller ids do
        // nothing.
        switch (callerId) {
            case R.drawable.ic_print_white_48dp:
                SolreTiaLog.getInstance().writeToConsole(TAG, "onNumberPickerConfirm " + selectedNumber);
                SolreTiaHelperUtils.setNumPrintCopies(selectedNumber);
                settingsItems = initSettingsItems();
                settingsAdapter.replaceDataset(settingsItems);
                // The print row exists only on printers and is then always first, so index 0 is
                // correct whenever this branch can run.
                settingsAdapter.notifyItemChanged(0);
                break;
            case R.drawable.ic_notifications_none_white_48dp:
                SolreTiaLog.getInstance().writeToConsole(TAG, "onNotificationSoundConfirm " + selectedNumber);
                SolreTiaHelperUtils.setNumNotificationEmit(selectedNumber);
                settingsItems = initSettingsItems();
                settingsAdapter.replaceDataset(settingsItems);
                // The print row comes first only on printers.
                settingsAdapter.notifyItemChanged(Helper.isPrinter() ? 1 : 0);
                break;
        }
    }

    @Override
    public void onTimeSettingsConfirm() {
        settingsItems = initSettingsItems();
        settingsAdapter.replaceDataset(settingsItems);
        // Only position 2 is redrawn; the other rows show their new text only when they are bound
        // again.
        settingsAdapter.notifyItemChanged(2);
    }

    private void showDownloadUpdateDialog(AppUpdateModel appUpdateModel) {
        // Kept invisible while the model and UI are set up, then shown in force mode once ready.
        updateDialog.setVisibility(View.INVISIBLE);
        updateDialog.prepare(appUpdateModel);
        updateDialog.initUI(getActivity());
        updateDialog.setToMode(UpdateDownloadView.FORCE_MODE);
        updateDialog.setVisibility(View.VISIBLE);
    }

    /**
     * Callback for when need to commit to main activity
     */
    public interface OnFragmentInteractionListener {
        /**
         * Called from the sound-test row. The host activity must implement this interface, or the
         * cast in onListItemSelected throws ClassCastException.
         */
        void onSoundTest();
    }


}
