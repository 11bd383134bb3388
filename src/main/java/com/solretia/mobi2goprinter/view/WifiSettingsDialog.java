/*
 * Lets the user pick a Wi-Fi network from scan results and type its password, either inside a
 * Dialog or embedded in a screen. Two inflated pages share one FrameLayout. The select page lists
 * results from the shared WifiScanner through WifiAdapter, and choosing a row swaps in the connect
 * page for that ScanResult; its cancel button swaps back. Scanner callbacks arrive through
 * WifiScannerEvents, and a successful connection is passed on to registered WifiEvents listeners.
 * setDialogContainer supplies the Dialog that show and dismissDialog act on, and those two methods
 * raise or hide the soft keyboard around showing and cancelling it.
 */
package com.solretia.mobi2goprinter.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.adapter.WifiAdapter;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import android.support.v7.widget.DividerItemDecoration;
import com.solretia.mobi2goprinter.util.wifi.WifiConnectionManager;
import com.solretia.mobi2goprinter.util.wifi.WifiScanner;

import java.util.ArrayList;
import java.util.List;

/**
 * When not in dialog mode, the title, divider, scan button and cancel button are hidden, so the
 * same layouts serve both uses.
 */
public class WifiSettingsDialog extends RelativeLayout implements WifiScanner.WifiScannerEvents,
        WifiAdapter.OnListItemSelected
{
    private static final String TAG = WifiSettingsDialog.class.getSimpleName();

    private ProgressBar  progressBarScan;
    private ProgressBar  progressBarConnect;
    private WifiAdapter  wifiAdapter;
    private EditText     passwordField;
    private RecyclerView recyclerView;
    private Context      context;

    private FrameLayout container;
    private View        wifiSelectView;
    private View        wifiConnectView;

    private TextView connectionErrorText;

    private WifiConnectionManager wifiConnectionManager;
    private WifiScanner           wifiScanner;

    /**
     * Notified on each successful connection; addListener keeps each listener only once.
     */
    private List<WifiEvents> listeners;

    /**
     * Stays false with the AttributeSet constructor, so a view inflated from XML always takes the
     * embedded layout.
     */
    private boolean isDialog;

    private boolean scanBegunByUser;

    private Dialog dialogContainer;

    private TextWatcher passwordWatcher;

    /**
     * isDialog is stored before initUI runs, because initUI and initWifiSelectView read it.
     */
    public WifiSettingsDialog(Context context, boolean isDialog)
    {
        super(context);
        this.isDialog = isDialog;
        scanBegunByUser = false;
        initUI(context);
    }

    public WifiSettingsDialog(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initUI(context);
    }

    /**
     * Registers with the shared WifiScanner instance; onDetachedFromWindow unregisters it and
     * onAttachedToWindow registers it again. initWifiSelectView also starts the first scan.
     */
    public void initUI(Context context)
    {
        this.context = context;
        listeners = new ArrayList<>();
        wifiConnectionManager = new WifiConnectionManager(context);
        wifiScanner = WifiScanner.getInstance(context);
        wifiScanner.addListener(this);

        // Outer frame holding the title, the divider and the page container; it is inflated
        // without a parent and added to this view at the end of initUI.
        View view = inflate(context, R.layout.dialog_wifi_settings, null);

        if (!isDialog)
        {
            view.findViewById(R.id.divider).setVisibility(GONE);
            view.findViewById(R.id.textViewtitle).setVisibility(GONE);
        }

        // Both pages are inflated once and reused; onListItemSelected and the cancel buttons move
        // them in and out of the container.
        wifiSelectView = inflate(context, R.layout.dialog_wifi_select, null);
        wifiConnectView = inflate(context, R.layout.dialog_wifi_connect, null);
        this.container = (FrameLayout) view.findViewById(R.id.frameLayoutContainer);

        // Wires the adapter that scanner callbacks update, and must run before the page is shown.
        initWifiSelectView(wifiSelectView, context);
        container.addView(wifiSelectView);

        this.addView(view);
    }

    public void setDialogContainer(Dialog dialog)
    {
        dialogContainer = dialog;
    }

    @Override
    public void onWifiScanBegin()
    {
        // Empties the list so rows from an earlier scan are not shown while the new scan runs.
        wifiAdapter.replaceDataset(new ArrayList<ScanResult>());
        progressBarScan.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWifiScanResult(List<ScanResult> wifiList)
    {
        // Hides the scan spinner and replaces the old rows with the new results.
        progressBarScan.setVisibility(View.INVISIBLE);
        wifiAdapter.replaceDataset(wifiList);
    }

    @Override
    public void onWifiConnected(NetworkInfo networkInfo)
    {
        // Listeners are told in the order they were added.
        for (WifiEvents listener : listeners)
        {
            listener.onWifiConnected();
        }

        // Only the dialog variant closes itself; the embedded view stays on the connect page.
        if(isDialog)dismissDialog();
    }

    @Override
    public void onWifiConnectionError(NetworkInfo networkInfo)
    {
        // Looks the widgets up in the connect page by id. Once that page has been set up, these
        // are the same views held in progressBarConnect and connectionErrorText.
        wifiConnectView.findViewById(R.id.progressBarConnect).setVisibility(View.INVISIBLE);
        wifiConnectView.findViewById(R.id.textViewError).setVisibility(View.VISIBLE);
        ((TextView) wifiConnectView.findViewById(R.id.textViewError)).setText("CONNECTION FAILED\nplease try again");
    }

    @Override
    public void onListItemSelected(int position)
    {
        // Swaps the pages before filling in the connect page. getItem reads the adapter's current
        // list, so the position must refer to the latest results.
        container.removeView(wifiSelectView);
        container.addView(wifiConnectView);
        initWifiConnectView(wifiConnectView, wifiAdapter.getItem(position));
    }

    private void initWifiSelectView(View view, Context context)
    {
        progressBarScan = (ProgressBar) view.findViewById(R.id.progressBarWifi);
        // Tints the spinner by multiplying its colour with the app's green.
        progressBarScan.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.solretia_green), PorterDuff.Mode.MULTIPLY);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewWifiNetworks);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        wifiAdapter = new WifiAdapter(new ArrayList<ScanResult>(), context);
        wifiAdapter.addListener(this);
        recyclerView.setAdapter(wifiAdapter);
        // Starts the first scan as soon as the list is ready; results arrive in onWifiScanResult.
        wifiScanner.scan();

        Button scanButton = (Button) view.findViewById(R.id.buttonReScan);
        scanButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                wifiScanner.scan();
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);

        cancelButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Cancel on the select page closes the whole dialog.
                dismissDialog();
            }
        });

        // Embedded mode hides both button rows, leaving no rescan or cancel control on this page.
        if (!isDialog)
        {
            view.findViewById(R.id.linearLayout).setVisibility(GONE);
            view.findViewById(R.id.linearLayout2).setVisibility(GONE);

            scanButton.setVisibility(GONE);
            cancelButton.setVisibility(GONE);
        }
    }

    private void initWifiConnectView(final View view, final ScanResult scanResult)
    {
        // In the connect layout, the view with id buttonReScan is the connect button. It starts
        // disabled until the password is long enough.
        final Button connectButton = (Button) view.findViewById(R.id.buttonReScan);
        connectButton.setEnabled(false);
        Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);
        progressBarConnect = (ProgressBar) view.findViewById(R.id.progressBarConnect);
        progressBarConnect.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.solretia_green), PorterDuff.Mode.MULTIPLY);
        passwordField = (EditText) view.findViewById(R.id.editTextWifiPassword);
        // Each network starts with the password masked and, below, with the show-password box
        // cleared, even if the previous network had it shown.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Clears any text typed for the previously chosen network, since the same field is reused.
        passwordField.setText("");

        // In debug builds the field starts filled with a fixed string.
        if(SolreTiaConstants.DEBUG_MODE) passwordField.setText("WIFI_PASSWORD_PLACEHOLDER");



        // connecting is only allowed once the password is at least 8 characters long
        if(passwordField.getText().length() > 7) connectButton.setEnabled(true);

        // The field is reused for each network, so the watcher of the one before is removed.
        if (passwordWatcher != null) passwordField.removeTextChangedListener(passwordWatcher);
        passwordWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Runs on every edit, so deleting back to 7 characters disables the button again;
                // setEnabled is only called when the state actually changes.
                if(charSequence.length() > 7){
                    if(!connectButton.isEnabled())connectButton.setEnabled(true);
                }else if(connectButton.isEnabled())connectButton.setEnabled(false);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        };
        passwordField.addTextChangedListener(passwordWatcher);

        TextView ssidTitle = (TextView) view.findViewById(R.id.textViewWifiConnect);
        // Shows the chosen network's SSID as reported in the scan result.
        ssidTitle.setText("Connecting to network : " + scanResult.SSID);

        CheckBox showPasswordCheckBox = (CheckBox) view.findViewById(R.id.checkBoxShowPassword);
        showPasswordCheckBox.setChecked(false);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener()
        {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if (passwordField != null)
                {
                    if (isChecked)
                    {
                        passwordField
                                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                    else
                    {
                        passwordField
                                .setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            }
        });

        connectButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Hides any earlier failure message and shows the spinner; onWifiConnectionError
                // hides the spinner again if the attempt fails.
                connectionErrorText.setVisibility(View.INVISIBLE);
                progressBarConnect.setVisibility(View.VISIBLE);
                // Passes the password exactly as typed, without trimming.
                wifiConnectionManager.attemptConnection(scanResult, passwordField.getText().toString());
            }
        });

        cancelButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // Returns to the list without rescanning, so the earlier results stay shown.
                progressBarConnect.setVisibility(View.INVISIBLE);
                container.removeView(wifiConnectView);
                container.addView(wifiSelectView);
            }
        });

        // Assigned at the end of setup; the connect handler reads it only on a click, by which
        // time it is set.
        connectionErrorText = (TextView) view.findViewById(R.id.textViewError);
        connectionErrorText.setVisibility(View.INVISIBLE);
    }

    private void dismissDialog()
    {
        try{
            // Makes the window unfocusable and forces the keyboard hidden before cancelling, so
            // the soft keyboard does not stay on screen after the dialog closes.
            dialogContainer.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialogContainer.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
            InputMethodManager imm = (InputMethodManager)context.getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            // Hiding needs a window token from a view; the password field supplies it once the
            // connect page has been set up.
            if(passwordField != null)imm.hideSoftInputFromWindow(passwordField.getWindowToken(),0);

            if(dialogContainer != null)dialogContainer.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }

    }

    public void show(){
        try{
            dialogContainer.show();
            // Clears the flags that dismissDialog set, so the password field can take focus and
            // the keyboard appears when the dialog is shown.
            dialogContainer.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
            dialogContainer.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    public void addListener(WifiEvents wifiEvents)
    {
        // Duplicate registrations are ignored.
        if (!listeners.contains(wifiEvents))
        {
            listeners.add(wifiEvents);
        }
    }

    public void removeListener(WifiEvents wifiEvents)
    {
        // Removing a listener that was never added does nothing.
        if (listeners.contains(wifiEvents))
        {
            listeners.remove(wifiEvents);
        }
    }

    /**
     * Registers again when the same dialog is shown again after it was dismissed.
     */
    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        wifiScanner.addListener(this);
    }

    @Override
    protected void onDetachedFromWindow()
    {
        // Unregisters on detach so the shared scanner stops calling a view that is off screen.
        super.onDetachedFromWindow();
        wifiScanner.removeListener(this);
    }

    /**
     * Implemented by owners of this view; called once for each successful connection the scanner
     * reports.
     */
    public interface WifiEvents
    {
        void onWifiConnected();
    }
}
