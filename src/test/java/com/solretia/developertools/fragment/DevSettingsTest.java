/*
 * Robolectric tests for the developer tools screen, driven through Host by tapping controls by
 * their labels. They check the effects of each tap: server constants, toasts, the stored setup
 * flag, started intents and the printed test order. open() first gives SolreTiaHelperUtils the
 * host's application context so its preferences can be read, then launches DevToolsActivity and
 * steps the host forward.
 */
package com.solretia.developertools.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.provider.Settings;
import android.widget.CheckBox;

import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.MainScreen;
import com.solretia.mobi2goprinter.activity.DevToolsActivity;
import com.solretia.mobi2goprinter.activity.WelcomeActivity;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;

import java.io.File;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The developer tools' "Debug" tab on a printer device. */
@RunWith(RobolectricTestRunner.class)
public class DevSettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Host host = new Host(true);

    private void open() throws Exception {
        // Without a context here, SolreTiaHelperUtils has none to open its preferences file with
        // unless ServerConnection already holds one.
        SolreTiaHelperUtils.getInstance(host.app);
        host.launch(DevToolsActivity.class);
        host.step(100);
    }

    /** Opened again, the screen shows the mode it left. */
    @Test
    public void debugModeCheckboxSwitchesBetweenTestAndLiveServer() throws Exception {
        open();
        // The first tap turns debug mode on and points SOLRETIA_SERVER at the test server. The
        // second tap, after reopening, turns it off, so the test ends in live mode.
        host.tap("Debug mode");
        assertEquals(SolreTiaConstants.SOLRETIA_TEST_SERVER, SolreTiaConstants.SOLRETIA_SERVER);
        assertEquals("YOU ARE OPERATING IN DEV MODE", ShadowToast.getTextOfLatestToast());
        open();
        assertTrue(debugModeShown());
        host.tap("Debug mode");
        assertEquals(SolreTiaConstants.SOLRETIA_LIVE_SERVER, SolreTiaConstants.SOLRETIA_SERVER);
        assertFalse(SolreTiaConstants.DEBUG_MODE);
        open();
        assertFalse(debugModeShown());
    }

    private boolean debugModeShown() {
        return ((CheckBox) host.current().findViewById(com.solretia.developertools.R.id.checkBoxDevMode)).isChecked();
    }

    @Test
    public void deviceSettingsOpensTheSystemSettings() throws Exception {
        open();
        host.tap("Device settings");
        host.step(100);
        // Takes the first intent the host recorded, so no earlier start in this test may come
        // before the settings intent.
        assertEquals(Settings.ACTION_SETTINGS, host.started.get(0).getAction());
    }

    /** Opened as a person does, from the settings card, whose update listener gets the test update. */
    @Test
    @Config(qualifiers = "w1280dp-h800dp-land")
    public void updateTestReachesTheUpdateListeners() throws Exception {
        MainScreen screen = new MainScreen(true);
        screen.open();
        screen.menu("Device settings");
        screen.host.tap("Developer mode");
        // split("") yields one-character strings, and each is tapped in the dialog in turn.
        for (String key : "1881".split("")) MainScreen.tapInDialog(key);
        screen.host.step(100);
        screen.host.tap("Test update");
        // On failure, the assertion message is the whole screen text. The update card's fields
        // must appear in exactly this bracketed order.
        assertTrue(screen.screen(), screen.screen().contains("[Update required] [V27] [UnitTestRelease[27]] [Update now]"));
    }

    @Test
    public void printerTestPrintsTheTestOrder() throws Exception {
        // Set before open() so the printer used by "Test printer" writes into this test's folder.
        System.setProperty("serialport.dir", folder.getRoot().getPath());
        open();
        host.tap("Test printer");
        String paper = new String(Files.readAllBytes(new File(folder.getRoot(), "ttyS1").toPath()), "windows-1252");
        // Checks only words from the test order, not exact bytes, so layout changes do not break
        // it.
        assertTrue(paper, paper.contains("Burger") && paper.contains("Support Team"));
    }

    @Test
    public void orderTestShowsItsToast() throws Exception {
        open();
        host.tap("Test order");
        assertEquals("Order Test Is Not Yet Implemented", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void startUpTestClearsTheSetupFlagAndRunsTheWelcomeFlowAgain() throws Exception {
        open();
        // Set to true first because the stored default is already false. Otherwise the test could
        // not show that the tap clears the flag.
        SolreTiaHelperUtils.setSetupComplete(true);
        host.tap("Run start-up flow");
        host.step(100);
        assertFalse(SolreTiaHelperUtils.getSetupComplete());
        // The activity's string form is the failure message, naming the screen actually shown.
        assertTrue(String.valueOf(host.current()), host.current() instanceof WelcomeActivity);
    }

    @Test
    public void clearFlagsClearsTheSetupFlag() throws Exception {
        open();
        // Same reason as above: the flag starts true so that clearing it is observable.
        SolreTiaHelperUtils.setSetupComplete(true);
        host.tap("Clear start-up flag");
        assertEquals("Set Up Complete Flag Set To false", ShadowToast.getTextOfLatestToast());
        assertFalse(SolreTiaHelperUtils.getSetupComplete());
    }
}
