/*
 * Embedded variant of the Wi-Fi picker. It lists scan results from the shared WifiScanner, and
 * when a row is chosen it swaps the select page for a connect page where the user enters that
 * network's password. Both pages live in one FrameLayout and are inflated once; the connect page's
 * cancel button swaps back to the list. A successful connection shows a toast and is passed to
 * registered WifiEvents listeners, while a failure reveals the error text. Unlike the dialog
 * class, it never hides the title or buttons, and its connect button has no password length check.
 */
package com.solretia.mobi2goprinter.view;

import android.content.Context;
import android.graphics.PorterDuff;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.adapter.WifiAdapter;
import android.support.v7.widget.DividerItemDecoration;
import com.solretia.mobi2goprinter.util.wifi.WifiConnectionManager;
import com.solretia.mobi2goprinter.util.wifi.WifiScanner;

import java.util.ArrayList;
import java.util.List;

public class WifiSettingsView extends RelativeLayout implements WifiScanner.WifiScannerEvents, WifiAdapter.OnListItemSelected
{
    private static final String TAG = WifiSettingsView.class.getSimpleName();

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

    private List<WifiEvents> listeners;
    private boolean isDialog;

    /**
     * initUI builds everything in the constructor, so listeners can be added right after
     * construction.
     */
    public WifiSettingsView(Context context, boolean isDialog)
    {
        super(context);
        this.isDialog = isDialog;
        initUI(context);
    }

    public WifiSettingsView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initUI(context);
    }

    /**
     * Registers with the shared WifiScanner instance; onDetachedFromWindow unregisters it and
     * onAttachedToWindow registers it again. initWifiSelectView starts the first scan.
     */
    public void initUI(Context context)
    {
        this.context = context;

        listeners = new ArrayList<>();
        wifiConnectionManager = new WifiConnectionManager(context);

        wifiScanner = WifiScanner.getInstance(context);
        // Registered before initWifiSelectView starts the first scan, so the scan's start and
        // result callbacks reach this view.
        wifiScanner.addListener(this);

        View view = inflate(context, R.layout.dialog_wifi_settings, null);
        wifiSelectView = inflate(context, R.layout.dialog_wifi_select, null);
        wifiConnectView = inflate(context, R.layout.dialog_wifi_connect, null);
        // Both pages are kept and reused, and only one is in the container at a time.
        container = (FrameLayout) view.findViewById(R.id.frameLayoutContainer);

        initWifiSelectView(wifiSelectView, context);
        container.addView(wifiSelectView);

        this.addView(view);
    }

    @Override
    public void onWifiScanBegin()
    {
        // Clears old rows and shows the spinner while the scan runs.
        wifiAdapter.replaceDataset(new ArrayList<ScanResult>());
        progressBarScan.setVisibility(View.VISIBLE);
    }

    @Override
    public void onWifiScanResult(List<ScanResult> wifiList)
    {
        progressBarScan.setVisibility(View.INVISIBLE);
        wifiAdapter.replaceDataset(wifiList);
    }

    @Override
    public void onWifiConnected(NetworkInfo networkInfo)
    {
        // The toast names the network using NetworkInfo.getExtraInfo; then each listener is told,
        // in the order it was added.
        Toast.makeText(context, "Connected to network " + networkInfo.getExtraInfo(), Toast.LENGTH_SHORT).show();
        for (WifiEvents listener : listeners)
        {
            listener.onWifiConnected();
        }
    }

    @Override
    public void onWifiConnectionError(NetworkInfo networkInfo)
    {
        // Relies on initWifiConnectView having run, since both widgets are assigned there.
        progressBarConnect.setVisibility(View.INVISIBLE);
        connectionErrorText.setText("CONNECTION FAILED\nplease try again");
        connectionErrorText.setVisibility(View.VISIBLE);
    }

    @Override
    public void onListItemSelected(int position)
    {
        container.removeView(wifiSelectView);
        container.addView(wifiConnectView);
        // Pages are swapped first. getItem reads the adapter's current list, so the position must
        // refer to the latest results.
        initWifiConnectView(wifiConnectView, wifiAdapter.getItem(position));
    }

    private void initWifiSelectView(View view, Context context)
    {
        progressBarScan = (ProgressBar) view.findViewById(R.id.progressBarWifi);
        progressBarScan.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.solretia_green), PorterDuff.Mode.MULTIPLY);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerViewWifiNetworks);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(new DividerItemDecoration(context, LinearLayoutManager.VERTICAL));
        wifiAdapter = new WifiAdapter(new ArrayList<ScanResult>(), context);
        wifiAdapter.addListener(this);
        recyclerView.setAdapter(wifiAdapter);
        // The first scan starts as soon as the adapter is attached.
        wifiScanner.scan();
    }

    private void initWifiConnectView(final View view, final ScanResult scanResult)
    {
        progressBarConnect = (ProgressBar) view.findViewById(R.id.progressBarConnect);
        progressBarConnect.getIndeterminateDrawable()
                .setColorFilter(getResources().getColor(R.color.solretia_green), PorterDuff.Mode.MULTIPLY);
        passwordField = (EditText) view.findViewById(R.id.editTextWifiPassword);
        // Each time a network is picked, the field starts masked and, below, the show-password box
        // starts unchecked.
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // Replaces any text typed for the previous network with a fixed string.
        passwordField.setText("WIFI_PASSWORD_PLACEHOLDER");

        TextView ssidTitle = (TextView) view.findViewById(R.id.textViewWifiConnect);
        ssidTitle.setText("Connecting to network : " + scanResult.SSID);

        CheckBox showPasswordCheckBox = (CheckBox) view.findViewById(R.id.checkBoxShowPassword);
        showPasswordCheckBox.setChecked(false);
        showPasswordCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener(){
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
            {
                if(passwordField != null){
                    if(isChecked){
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }else{
                        passwordField.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    }
                }
            }
        });

        // In the connect layout, the view with id buttonReScan acts as the connect button, and it
        // is enabled whatever the password length.
        Button connectButton = (Button) view.findViewById(R.id.buttonReScan);
        connectButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // Hides any earlier error and shows the spinner; onWifiConnectionError hides the
                // spinner again if the attempt fails.
                connectionErrorText.setVisibility(View.INVISIBLE);
                progressBarConnect.setVisibility(View.VISIBLE);
                wifiConnectionManager.attemptConnection(scanResult, passwordField.getText().toString());
            }
        });

        Button cancelButton = (Button) view.findViewById(R.id.buttonCancel);
        cancelButton.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View view)
            {
                // Returns to the list without rescanning, so the earlier results stay shown.
                progressBarConnect.setVisibility(View.INVISIBLE);
                container.removeView(wifiConnectView);
                container.addView(wifiSelectView);
            }
        });

        // Assigned after the click handlers are created but before any click can read it.
        connectionErrorText = (TextView) view.findViewById(R.id.textViewError);
        connectionErrorText.setVisibility(View.INVISIBLE);
    }

    public void addListener(WifiEvents wifiEvents){
        // Each listener is kept only once; removing an unknown listener does nothing.
        if(!listeners.contains(wifiEvents))listeners.add(wifiEvents);
    }

    public void removeListener(WifiEvents wifiEvents){
        if(listeners.contains(wifiEvents))listeners.remove(wifiEvents);
    }

    @Override
    protected void onAttachedToWindow()
    {
        // Registers again on reattach, matching the removal in onDetachedFromWindow.
        super.onAttachedToWindow();
        wifiScanner.addListener(this);
    }

    /**
     * Unregisters from the shared scanner, which would otherwise keep this view and its Context.
     */
    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        wifiScanner.removeListener(this);
    }

    /**
     * Implemented by owners that react to a successful connection.
     */
    public interface WifiEvents{
        void onWifiConnected();
    }
}
