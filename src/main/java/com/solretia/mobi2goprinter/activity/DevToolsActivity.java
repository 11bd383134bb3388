/*
 * Runs a developer tools screen: a toolbar with an up arrow, and a three-tab strip kept in step
 * with a ViewPager whose pages come from FragmentAdapter. The activity receives
 * DevSettingsFragment interaction callbacks and AppUpdater events, and answers them mostly with
 * toasts. The debug toggle writes static fields in SolreTiaConstants that the rest of the process
 * reads. The update test registers this activity as a listener before starting, so the updater's
 * progress callbacks land here.
 */
package com.solretia.mobi2goprinter.activity;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.solretia.citaq_v8.PrinterSession;
import com.solretia.developertools.adapter.FragmentAdapter;
import com.solretia.developertools.fragment.DevSettingsFragment;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.model.AppUpdateModel;
import com.solretia.mobi2goprinter.util.AppUpdater;
import com.solretia.mobi2goprinter.util.DialogFactory;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.util.recieptformatting.ReceiptFormatterConstants;
import com.solretia.mobi2goprinter.util.recieptformatting.ReceiptPrinter;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements both listener interfaces so one activity handles fragment button clicks and update
 * events.
 */
public class DevToolsActivity extends AppCompatActivity implements DevSettingsFragment.OnFragmentInteractionListener, AppUpdater.Events {

    /**
     * Kept as a field because the anonymous tab listener below moves the pager when a tab is
     * tapped.
     */
    private ViewPager viewPager;
    private RelativeLayout rootView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dev_tools);
        rootView = (RelativeLayout) findViewById(R.id.root);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Shows the up arrow, which arrives as android.R.id.home in onOptionsItemSelected and
        // closes the screen.
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tab_layout);
        tabLayout.addTab(tabLayout.newTab().setText("Debug"));
        tabLayout.addTab(tabLayout.newTab().setText("Installed Apps"));
        tabLayout.addTab(tabLayout.newTab().setText("File System"));
        tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);

        viewPager = (ViewPager) findViewById(R.id.pager);

        final FragmentAdapter adapter = new FragmentAdapter
                (getSupportFragmentManager());

        // The debug flag is passed to the adapter once, when it is created, so later toggles in
        // onDebugModeCheck do not reach it.
        adapter.setDebugMode(SolreTiaConstants.DEBUG_MODE);
        viewPager.setAdapter(adapter);
        // Swiping pages selects the matching tab; the listener below does the reverse, so tab
        // positions must line up with adapter page indexes.
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));

        tabLayout.setOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                viewPager.setCurrentItem(tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {

            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {

            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every return to the screen, so the toast shows whatever the static flag holds at
        // that moment.
        if (SolreTiaConstants.DEBUG_MODE) {
            Toast.makeText(this, "YOU ARE OPERATING IN DEV MODE", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "YOU ARE NOT OPERATING IN DEV MODE", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // Returning true marks the up press as handled; any other item falls through to the
            // superclass.
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onUpdateTestClick() {
        // The listener must be added before test() starts, or the early check and begin events
        // would not reach this activity.
        AppUpdater.getInstance(this).addListener(this);
        AppUpdater.getInstance(this).test();
    }

    @Override
    public void onPrinterTestClick() {
        // The test print runs only where Helper.isPrinter() allows it; elsewhere a toast explains
        // that it is unavailable.
        if (Helper.isPrinter()) {
            try {
                PrinterSession printerSession = new PrinterSession();
                ReceiptPrinter receiptPrinter = new ReceiptPrinter(printerSession);
                // The test docket comes from a JSON string constant; if it cannot be parsed, the
                // error is shown in a dialog instead of printing.
                JSONObject fullTestOrder = new JSONObject(ReceiptFormatterConstants.fullTestOrder);
                receiptPrinter.printDocketFromJSON(fullTestOrder);
            } catch (JSONException e) {
                e.printStackTrace();
                DialogFactory.getInstance().showGenericMessage(this, "Error while trying to test the Printer", e.getLocalizedMessage());
            }
        } else {
            Toast.makeText(this, "Printer Test is not available on this device", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onOrderTestClick() {
        Toast.makeText(this, "Order Test Is Not Yet Implemented", Toast.LENGTH_LONG).show();
    }

    @Override
    public void onStartUpClick() {
        // getInstance(this) is called, with its result ignored, before the static setter; keep
        // that order when changing these calls.
        SolreTiaHelperUtils.getInstance(this);
        SolreTiaHelperUtils.setSetupComplete(false);
        Intent intent = new Intent(this, WelcomeActivity.class);
        // Clearing the flag first makes the welcome flow start as if setup had never been
        // finished.
        startActivityForResult(intent, 435);
    }

    @Override
    public void onClearStartupFlagClick() {
        SolreTiaHelperUtils.getInstance(this);
        SolreTiaHelperUtils.setSetupComplete(false);
        SolreTiaHelperUtils.getInstance(this);
        // Reads the flag back rather than assuming false, so the toast shows the value actually
        // stored.
        Toast.makeText(this, "Set Up Complete Flag Set To " + SolreTiaHelperUtils.getSetupComplete(), Toast.LENGTH_LONG).show();
    }

    @Override
    public void onDeviceSettingsClick() {
        // Opens the system Settings app; the request code 0 is not checked anywhere in this class.
        Intent intent = new Intent(Settings.ACTION_SETTINGS);
        startActivityForResult(intent, 0);
    }

    @Override
    public void onDebugModeCheck(boolean isChecked) {
        // Writes process-wide statics, so every later request that reads SOLRETIA_SERVER goes to
        // the test server while checked and to the live server otherwise. The change is not saved
        // and lasts only while the process lives.
        SolreTiaConstants.DEBUG_MODE = isChecked;
        if (isChecked) {
            SolreTiaConstants.SOLRETIA_SERVER = SolreTiaConstants.SOLRETIA_TEST_SERVER;
        }else{
            SolreTiaConstants.SOLRETIA_SERVER = SolreTiaConstants.SOLRETIA_LIVE_SERVER;
        }

        // Checks the freshly written static, so the toast confirms the mode that is now in effect.
        if (SolreTiaConstants.DEBUG_MODE) {
            Toast.makeText(this, "YOU ARE OPERATING IN DEV MODE", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "YOU ARE NOT OPERATING IN DEV MODE", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCheckForUpdate() {
        Toast.makeText(this, "Checking for updates", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onNoUpdateFound() {
        Toast.makeText(this, "You are up to date", Toast.LENGTH_SHORT).show();
    }

    /**
     * An update-found event gets no response here; the check, begin and end events show toasts,
     * and progress updates are ignored too.
     */
    @Override
    public void onUpdateFound(AppUpdateModel appUpdateModel) {

    }

    @Override
    public void onUpdateBegin() {
        Toast.makeText(this, "Downloading update", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onUpdateProgress(Integer progress) {

    }

    @Override
    public void onUpdateEnd() {
        Toast.makeText(this, "Update complete", Toast.LENGTH_SHORT).show();
    }
}
