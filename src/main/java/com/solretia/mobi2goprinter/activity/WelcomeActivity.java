/*
 * Runs the start-up screen as a chain of fade animations: each animation's onAnimationEnd starts
 * the next step, so those callbacks, not timers, fix the order of the messages. The chain greets
 * the user and checks connectivity. When offline, it opens a Wi-Fi dialog after a location check,
 * and the dialog's onWifiConnected callback rejoins the chain. Once connected, it downloads
 * configuration through ConfigDownloader, stores the returned credentials, starts a SolreTiaServer
 * login, and ends by opening MainActivity and persisting the setup flag. AppUpdater callbacks
 * drive a separate branch that shows download progress and then rejoins at the setting-up or final
 * step.
 */
package com.solretia.mobi2goprinter.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.flurry.android.FlurryAgent;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.solretia.SolreTiaServer;
import com.solretia.mobi2goprinter.model.AppUpdateModel;
import com.solretia.mobi2goprinter.util.AppUpdater;
import com.solretia.mobi2goprinter.util.ConfigDownloader;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;
import com.solretia.mobi2goprinter.util.DeviceShell;
import com.solretia.mobi2goprinter.util.DialogFactory;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.util.wifi.WifiScanner;
import com.solretia.mobi2goprinter.view.InfoManager;
import com.solretia.mobi2goprinter.view.WifiSettingsDialog;

import org.json.JSONArray;

public class WelcomeActivity extends AppCompatActivity implements AppUpdater.Events, WifiSettingsDialog.WifiEvents, ConfigDownloader.Events, SolreTiaServer.LoginEvents {
    private final String TAG = WelcomeActivity.class.getSimpleName();

    /**
     * Built once in onCreate; onLoginSuccess adds the locations extra to it, so that extra reaches
     * MainActivity only if it is put before goToMainScreen calls startActivity.
     */
    private Intent mainActivityIntent;
    /**
     * Container faded by most steps; the update-related fade-ins animate only message inside it.
     */
    private LinearLayout viewHolder;
    private TextView message;
    /**
     * Created in code, not taken from the layout; it is a child of viewHolder only while an update
     * downloads, added in fadeInUpdating and removed in fadeInUpdateComplete or
     * fadeInNoUpdateFound.
     */
    private ProgressBar progressBar;
    /**
     * Milliseconds read from integer resources; every fade-in waits a third of fadeInTime before
     * starting, and every fade-out waits half of fadeOutTime.
     */
    private long fadeInTime;
    private long fadeOutTime;

    private ConfigDownloader configDownloader;
    /**
     * Snapshot of the persisted setup flag taken in onCreate; fadeOutGoodToGo persists true but
     * never updates this field, so onWifiConnected and onLoginSuccess keep seeing the value from
     * launch.
     */
    private boolean setUpComplete;
    /**
     * Stays null until the dialog is first shown; fadeInWifiButton uses null to avoid opening a
     * second dialog, and onDestroy detaches only when it is set.
     */
    private WifiSettingsDialog wifiSettingsDialog;
    private WifiScanner.WifiScanBroadcastReceiver wifiScanBroadcastReceiver;
    private WifiScanner.WifiStateChangedBroadcastReceiver wifiStatusBroadcastReceiver;
    private IntentFilter wifiStatusIntentFilter;
    private SolreTiaHelperUtils solreTiaHelperUtils;
    private SolreTiaServer solreTiaServer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Device time settings and analytics setup, then the immersive window flags, are applied
        // before the layout is inflated.
        initConfiguration();
        goFullScreen();

        setContentView(R.layout.activity_welcome);

        solreTiaHelperUtils = SolreTiaHelperUtils.getInstance(WelcomeActivity.this);
        solreTiaServer = SolreTiaServer.getInstance(WelcomeActivity.this);

        mainActivityIntent = new Intent(WelcomeActivity.this, MainActivity.class);

        initUI();
        initBroadcastReceiver();

        fadeInTime = getResources().getInteger(R.integer.welcome_fade_in_time);
        fadeOutTime = getResources().getInteger(R.integer.welcome_fade_out_time);
        configDownloader = ConfigDownloader.getInstance(WelcomeActivity.this);
        setUpComplete = SolreTiaHelperUtils.getSetupComplete();
        // Starts the chain last, because its callbacks read configDownloader, the fade times and
        // the helper singletons assigned above.
        fadeInWelcome();
    }

    /**
     * Opens the Wi-Fi dialog only when location is enabled; otherwise it shows the location
     * settings dialog, and the request-101 branch of onActivityResult continues from there when
     * the user comes back.
     */
    private void checkLocationAndShowWiFiDialog() {
        if (Helper.isLocationEnabled(this)) {
            showWiFiDialog();
        } else {
            DialogFactory.getInstance().showLocationSettingsDialog(this);
        }
    }

    private void showWiFiDialog() {
        // Kept in the field so fadeInWifiButton's null check and onDestroy can see it; adding this
        // as listener is what makes onWifiConnected reachable.
        wifiSettingsDialog = DialogFactory.getInstance().showWifiSettingsDialog(WelcomeActivity.this);
        wifiSettingsDialog.addListener(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // 101: returning from the location settings screen
        if (requestCode == 101) {
            // If location is still off on return, nothing opens and the screen keeps waiting with
            // an empty message; otherwise the dialog opens one second later through a Handler
            // created on the main thread.
            if (Helper.isLocationEnabled(this)) {
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        showWiFiDialog();
                    }
                }, 1000);
            }
        }
    }

    private void initBroadcastReceiver() {
        // The state receiver gets connectivity and supplicant-state broadcasts, and the scan
        // receiver gets scan results; both stay registered for the activity's life and are
        // unregistered in onDestroy, so the two calls must stay paired.
        WifiScanner wifiScanner = WifiScanner.getInstance(WelcomeActivity.this);
        wifiScanBroadcastReceiver = wifiScanner.getScanReceiver();
        wifiStatusBroadcastReceiver = wifiScanner.getStateReceiver();
        wifiStatusIntentFilter = new IntentFilter();
        wifiStatusIntentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        wifiStatusIntentFilter.addAction(WifiManager.SUPPLICANT_STATE_CHANGED_ACTION);
        registerReceiver(wifiStatusBroadcastReceiver, wifiStatusIntentFilter);
        registerReceiver(wifiScanBroadcastReceiver, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
    }

    private void initUI() {
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal);
        // Horizontal style with indeterminate off gives a determinate bar, so setProgress values
        // fill it against the max set in onUpdateFound.
        progressBar.setIndeterminate(false);
        progressBar.setProgressDrawable(ContextCompat.getDrawable(WelcomeActivity.this, R.drawable.seekbar_progress_selector));

        message = (TextView) findViewById(R.id.textViewMessage);
        viewHolder = (LinearLayout) findViewById(R.id.LinearLayoutViewHolder);
    }

    private void initConfiguration() {
        // Automatic time and time zone are requested through DeviceShell only when
        // Helper.isPrinter() reports true.
        if (Helper.isPrinter()) {
            DeviceShell.getInstance().setAutoTimeAndTimeZone();
        }

        SolreTiaHelperUtils.getInstance(this);
        FlurryAgent.init(this, "YOUR_FLURRY_API_KEY");
        Helper.initRaygun(this);
    }

    private void goFullScreen() {
        // The immersive flags hide the status and navigation bars; the LAYOUT_ flags make content
        // lay out as if the bars were already hidden, so it does not shift when they reappear.
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE);
    }

    private void fadeInWelcome() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "fadeInWelcome ");

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeOutWelcome();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // Long division truncates: with fadeInTime 1000, the offset is 333 ms and the fade ends
        // 1333 ms after the call.
        fadeIn.setStartOffset(fadeInTime / 3);
        fadeIn.setDuration(fadeInTime);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        // fillAfter is not set, so a finished animation leaves the view at normal opacity; each
        // step starts the next animation from onAnimationEnd to carry on.
        viewHolder.startAnimation(fadeIn);
    }

    private void fadeOutWelcome() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "fadeOutWelcome ");

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeInLetsGetUpAndRunning();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        // With fadeOutTime 800, the holder stays fully visible for 400 ms, then fades over 800 ms.
        fadeOut.setStartOffset(fadeOutTime / 2);
        fadeOut.setDuration(fadeOutTime);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        viewHolder.startAnimation(fadeOut);
    }

    private void fadeInLetsGetUpAndRunning() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "fadeInLetsGetUpAndRunning ");

        // The text is swapped just before the new fade-in starts; because fillBefore is on by
        // default, the start offset is spent at alpha 0.
        message.setText(getResources().getString(R.string.prompt));

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeOutLetsGetUpAndRunning();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeIn.setStartOffset(fadeInTime / 3);
        fadeIn.setDuration(fadeInTime);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        viewHolder.startAnimation(fadeIn);
    }

    private void fadeOutLetsGetUpAndRunning() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "fadeOutLetsGetUpAndRunning ");

        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeInWifiButton();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeOut.setStartOffset(fadeOutTime / 2);
        fadeOut.setDuration(fadeOutTime);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        viewHolder.startAnimation(fadeOut);
    }

    /**
     * Offline branch and connected branch split here; only the connected branch continues the
     * chain on its own.
     */
    private void fadeInWifiButton() {
        Resources res = getResources();
        message.setText(res.getString(R.string.checking_connection));
        // Read once and captured for the listener; the result is not rechecked while the animation
        // runs.
        final boolean wifiConnected = ConnectionStateManager.isConnected(viewHolder.getContext());
        if (!wifiConnected) {
            // Replaces checking_connection before any frame is drawn, so that text is visible only
            // on the connected path.
            message.setText(res.getString(R.string.connect_to_wifi));
        }

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Offline: the dialog opens as the fade starts and the message is cleared.
                // onAnimationEnd then does nothing, so the chain pauses until onWifiConnected
                // calls fadeOutWifiButton or doPreAuth.
                if (!wifiConnected) {
                    if (wifiSettingsDialog == null) {
                        checkLocationAndShowWiFiDialog();
                        message.setText("");
                    }
                }
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                if (wifiConnected) {
                    fadeOutWifiButton();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeIn.setStartOffset(fadeInTime / 3);
        fadeIn.setDuration(fadeInTime);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        viewHolder.startAnimation(fadeIn);
    }

    private void fadeOutWifiButton() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeInConnectionSuccessful();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeOut.setStartOffset(fadeOutTime / 2);
        fadeOut.setDuration(fadeOutTime);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        viewHolder.startAnimation(fadeOut);
    }

    private void fadeInConnectionSuccessful() {
        message.setText(getResources().getString(R.string.connection_successful));

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeOutConnectionSuccessful();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeIn.setStartOffset(fadeInTime / 3);
        fadeIn.setDuration(fadeInTime);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        viewHolder.startAnimation(fadeIn);
    }

    private void fadeOutConnectionSuccessful() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The connected path always reaches the config download here, whatever
                // setUpComplete was at launch.
                fadeInSettingUp();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeOut.setStartOffset(fadeOutTime / 2);
        fadeOut.setDuration(fadeOutTime);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        viewHolder.startAnimation(fadeOut);
    }

    /**
     * Shown when AppUpdater reports no update; it fades only message, then fadeOutUpdate fades the
     * whole holder and picks the next step.
     */
    private void fadeInNoUpdateFound() {
        message.setText(getResources().getString(R.string.you_are_up_to_date));

        // removeView has no effect if the bar was never added, so this is harmless on the
        // no-download path.
        viewHolder.removeView(progressBar);

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeOutUpdate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeIn.setStartOffset(fadeInTime / 3);
        fadeIn.setDuration(fadeInTime);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        message.startAnimation(fadeIn);
    }

    private void fadeInUpdating() {
        message.setText(getResources().getString(R.string.downloading_update));

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                LinearLayout.LayoutParams params =  new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                // LayoutParams margins are pixels: 100 on each side and 26 above the bar.
                params.leftMargin = 100;
                params.rightMargin = 100;
                params.topMargin = 26;
                // Removed first because addView throws IllegalStateException when the bar already
                // has a parent, for example if onUpdateBegin fires twice.
                viewHolder.removeView(progressBar);
                viewHolder.addView(progressBar, params);
            }

            // Nothing continues from here; the flow moves on only when onUpdateEnd calls
            // fadeInUpdateComplete.
            @Override
            public void onAnimationEnd(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeIn.setStartOffset(fadeInTime / 3);
        fadeIn.setDuration(fadeInTime);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        message.startAnimation(fadeIn);
    }

    private void fadeInUpdateComplete() {
        message.setText(getResources().getString(R.string.update_complete));

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // Bar detached as the completion message starts to appear; fadeInUpdateComplete
                // then hands over to fadeOutUpdate, as in the no-update case.
                viewHolder.removeView(progressBar);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeOutUpdate();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeIn.setStartOffset(fadeInTime / 3);
        fadeIn.setDuration(fadeInTime);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        message.startAnimation(fadeIn);
    }

    private void fadeOutUpdate() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // A non-empty serial number routes to fadeInSettingUp and the config download;
                // otherwise setup skips straight to fadeInGoodToGo.
                if (SolreTiaHelperUtils.getSerialNumber().length() > 0) {
                    fadeInSettingUp();
                } else {
                    fadeInGoodToGo();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeOut.setStartOffset(fadeOutTime / 2);
        fadeOut.setDuration(fadeOutTime);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        viewHolder.startAnimation(fadeOut);
    }

    private void fadeInSettingUp() {
        message.setText(getResources().getString(R.string.we_are_setting_up));

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Listener added right before the download so its callbacks reach this activity.
                // Each outcome ends at fadeInGoodToGo: downloaded goes through fadeOutSettingUp,
                // while not-downloaded and error go there directly.
                configDownloader.addListener(WelcomeActivity.this);
                configDownloader.downLoadConfig();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeIn.setStartOffset(fadeInTime / 3);
        fadeIn.setDuration(fadeInTime);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        viewHolder.startAnimation(fadeIn);
    }

    private void fadeOutSettingUp() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeInGoodToGo();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeOut.setStartOffset(fadeOutTime / 2);
        fadeOut.setDuration(fadeOutTime);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        viewHolder.startAnimation(fadeOut);
    }

    private void fadeInGoodToGo() {
        message.setText(getResources().getString(R.string.lets_go));

        AlphaAnimation fadeIn = new AlphaAnimation(0.0f, 1.0f);
        fadeIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                fadeOutGoodToGo();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        fadeIn.setStartOffset(fadeInTime / 3);
        fadeIn.setDuration(fadeInTime);
        fadeIn.setInterpolator(new AccelerateInterpolator());
        viewHolder.startAnimation(fadeIn);
    }

    private void fadeOutGoodToGo() {
        AlphaAnimation fadeOut = new AlphaAnimation(1.0f, 0.0f);
        fadeOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Without fillAfter, message would return to full opacity once the fade ends;
                // making it INVISIBLE keeps it hidden while MainActivity opens.
                message.setVisibility(View.INVISIBLE);
                goToMainScreen(true);
                // finish() inside goToMainScreen does not stop this callback, so the flag is still
                // persisted, and the next launch reads true in onCreate.
                SolreTiaHelperUtils.setSetupComplete(true);
            }
            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });

        fadeOut.setStartOffset(fadeOutTime / 2);
        fadeOut.setDuration(fadeOutTime);
        fadeOut.setInterpolator(new AccelerateInterpolator());
        message.startAnimation(fadeOut);
    }

    /**
     * overridePendingTransition applies to the transition just started, so it must follow
     * startActivity; finish removes this screen so back does not return to it. Only
     * fadeOutGoodToGo passes true, and the login-driven paths switch without the fade.
     */
    private void goToMainScreen(boolean pendingAnimation) {
        startActivity(mainActivityIntent);
        if (pendingAnimation) {
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
        finish();
    }

    /**
     * Used when setup was done before launch and Wi-Fi has just connected.
     */
    private void doPreAuth() {
        message.setText(getResources().getString(R.string.we_are_setting_up));

        final String credentials = solreTiaHelperUtils.getCredentials();
        SolreTiaLog.getInstance().writeToConsole(TAG, "doPreAuth ");

        // In debug mode or with no saved credentials, MainActivity opens at once without a
        // locations extra. Otherwise onLoginSuccess navigates, because setUpComplete is true;
        // onLoginError only logs, so a failed login leaves this screen showing.
        if (SolreTiaConstants.DEBUG_MODE || credentials.length() == 0) {
            SolreTiaLog.getInstance().writeToConsole(TAG, "startActivity ");
            goToMainScreen(false);
        } else {
            solreTiaServer.getLoginListeners().add(this);
            solreTiaServer.doAuthenticatedLogin(credentials);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (SolreTiaConstants.DEBUG_MODE) {
            // Debug builds show a developer-mode snack bar anchored to the holder each time the
            // screen resumes.
            InfoManager.getInstance(this).doDevModeSnackBarMessage(viewHolder);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Every listener this activity registers is removed here, so none of these objects calls
        // back into it after destruction; the unregisterReceiver calls pair with
        // initBroadcastReceiver.
        solreTiaServer.getLoginListeners().remove(this);
        configDownloader.removeListener(this);
        AppUpdater.getInstance(WelcomeActivity.this).removeListener(this);
        if (wifiSettingsDialog != null) {
            wifiSettingsDialog.removeListener(this);
        }
        unregisterReceiver(wifiScanBroadcastReceiver);
        unregisterReceiver(wifiStatusBroadcastReceiver);
    }

    @Override
    public void onCheckForUpdate() {

    }

    @Override
    public void onNoUpdateFound() {
        fadeInNoUpdateFound();
    }

    @Override
    public void onUpdateFound(AppUpdateModel appUpdateModel) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onUpdateFound versionCode " + appUpdateModel.getVersion() + " byteCount " + appUpdateModel.getBytes());
        // Progress is measured against the download's byte count: with a max of 2,000,000, a
        // progress of 500,000 fills a quarter of the bar.
        progressBar.setMax(appUpdateModel.getBytes());
        // Download URL and checksum come from the same model; onUpdateBegin, onUpdateProgress and
        // onUpdateEnd then drive the screen.
        AppUpdater.getInstance(this).initiateUpdate(appUpdateModel.getUrl(), appUpdateModel.getMd5());
    }

    @Override
    public void onUpdateBegin() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onUpdateBegin ");
        fadeInUpdating();
    }

    @Override
    public void onUpdateProgress(Integer progress) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onUpdateProgress " + progress);
        progressBar.setProgress(progress);
    }

    @Override
    public void onUpdateEnd() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onUpdateEnd ");
        fadeInUpdateComplete();
        // Detached once the update ends, so later AppUpdater events do not restart these
        // animations; onDestroy removes it again.
        AppUpdater.getInstance(WelcomeActivity.this).removeListener(this);
    }

    @Override
    public void onWifiConnected() {
        // Already set up: skip the animations and log in with saved credentials. Otherwise rejoin
        // the chain where the connected path would continue.
        if (setUpComplete) {
            doPreAuth();
        } else {
            fadeOutWifiButton();
        }
    }

    @Override
    public void onApiKeyRetrievalSuccess(String response) {

    }

    @Override
    public void onApiKeyRetrievalError(VolleyError error) {

    }

    @Override
    public void onConfigDownloaded(ConfigDownloader.ConfigData configData) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onConfigDownloaded ");
        // Both the API key and the saved credentials come from the same config value; the saved
        // form has ":" appended, so a later doPreAuth sends the same string as this login.
        SolreTiaHelperUtils.setApiKey(configData.getCredentials());
        solreTiaHelperUtils.saveCredentials(configData.getCredentials() + ":");
        // Listener added before the login call so its result reaches this activity.
        solreTiaServer.getLoginListeners().add(this);
        solreTiaServer.doAuthenticatedLogin(configData.getCredentials() + ":");
        // The chain continues without waiting for the login. With setUpComplete false,
        // onLoginSuccess only stores locations on mainActivityIntent, and they reach MainActivity
        // only if it arrives before fadeOutGoodToGo calls startActivity.
        fadeOutSettingUp();
    }

    @Override
    public void onConfigNotDownloaded() {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onConfigNotDownloaded ");
        fadeInGoodToGo();
    }

    @Override
    public void onConfigDownloadError(VolleyError error) {
        // The error text from ConnectionStateManager is only logged; setup still finishes through
        // fadeInGoodToGo without stored credentials.
        SolreTiaLog.getInstance().writeToConsole(TAG, "onConfigDownloadError " + ConnectionStateManager.retrieveError(this, error).getErrorMessage());
        fadeInGoodToGo();
    }

    @Override
    public void onLoginSuccess(JSONArray response) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "onLoginSuccess " + response.toString());
        // The JSON array travels to MainActivity as a string extra and must be parsed again there.
        mainActivityIntent.putExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS, response.toString());
        // Navigates only when setup was complete at launch; on first setup, fadeOutGoodToGo opens
        // MainActivity instead.
        if (setUpComplete) {
            goToMainScreen(false);
        }
    }

    @Override
    public void onLoginError(VolleyError error) {
        // Logged only; no step of the chain starts from a failed login.
        SolreTiaLog.getInstance().writeToConsole(TAG, "onLoginError " + error.toString());
    }
}
