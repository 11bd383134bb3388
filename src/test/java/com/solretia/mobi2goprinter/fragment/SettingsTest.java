/*
 * Exercises the printer settings card in a landscape 1280x800 dp configuration. Before each test,
 * the serial-port directory property is pointed at a fresh temporary folder, the main screen opens
 * and the menu's Device settings is chosen; after each test the host is closed. The tests set
 * values through number-picker dialogs and leave the card while an update check is held back. They
 * also read the printed test order from a file in the folder and enter codes on the developer
 * keypad. pick is static and package-visible, so the tablet settings test reuses it.
 */
package com.solretia.mobi2goprinter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.widget.NumberPicker;

import com.android.volley.RequestQueue;
import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.MainScreen;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.activity.DevToolsActivity;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaPollManager;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** The settings card of a printer device, opened from the menu's "Device settings" on a POS-sized screen. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class SettingsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final MainScreen screen = new MainScreen(true);

    @Before
    public void openSettings() throws Exception {
        // Set before the app opens, so serial output lands under the temporary folder; the printer
        // test later reads ttyS1 from there.
        System.setProperty("serialport.dir", folder.getRoot().getPath());
        screen.open();
        screen.menu("Device settings");
    }

    @After
    public void close() {
        screen.host.close();
    }

    /** Taps the row, checks the picker's range, picks the value and confirms. */
    static void pick(MainScreen screen, String row, int max, int value) throws Exception {
        screen.host.tap(row);
        // The picker is looked up in the latest dialog, which is the one the row tap just opened.
        NumberPicker picker = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker1);
        // The range is checked before the value is set, so a picker with a different maximum fails
        // here rather than clamping the value.
        assertEquals(1, picker.getMinValue());
        assertEquals(max, picker.getMaxValue());
        picker.setValue(value);
        MainScreen.tapInDialog("OK");
        // The step lets the card update its row label after OK.
        screen.host.step(100);
    }

    @Test
    public void printCopiesPickerStoresOneToFive() throws Exception {
        // The row starts at one copy. After 3 is picked, the label below changes to the plural
        // form.
        pick(screen, "Print 1 copy per order", 5, 3);
        assertEquals(3, SolreTiaHelperUtils.getNumPrintCopies());
        assertTrue(screen.screen(), screen.screen().contains("[Print 3 copies per order]"));
    }

    /**
     * Back from the card before the update check answers: the answer has no card to show on, and
     * the next hourly check's update is offered on the main screen again.
     */
    @Test
    public void backBeforeTheUpdateCheckAnswersLeavesTheUpdatesToTheMainScreen() throws Exception {
        // Remind me later is tapped first, so any update offer already showing is put off before
        // the server's version changes.
        screen.host.tap("Remind me later");
        Host.admin("POST", "/admin/update", "{\"version\":57}".getBytes());
        // A slow network: the check is still out when the person goes back.
        RequestQueue network = ReflectionHelpers.callInstanceMethod(screen.host.app, "getRequestQueue");
        network.stop();
        try {
            screen.host.tap("Check for updates");
            screen.main.onBackPressed();
            screen.host.step(2000);
            // Restarting the queue lets the answer arrive after the card has gone; until with a
            // condition that is never true just runs the looper for 3 s.
            network.start();
            screen.host.until(() -> false, 3000);
        } finally {
            // The finally block sets the server to version 58 even if a step throws. The next
            // check therefore has a newer version to offer than 57.
            Host.admin("POST", "/admin/update", "{\"version\":58}".getBytes());
        }
        assertEquals("", MainScreen.dialog());
        // Besides no dialog, no NullPointerException may be logged under the crash reporter's tag
        // while the answer is handled.
        assertTrue(ShadowLog.getLogsForTag("RaygunClient").stream().noneMatch(log -> log.msg.contains("NullPointerException")));
        assertFalse(screen.screen().contains("[Update now]"));
        // Advancing by the update interval fires the next check, which must offer V58 on the main
        // screen.
        screen.host.step(SolreTiaPollManager.UPDATE_INTERVAL_MILLIS);
        assertTrue(screen.screen(), screen.host.until(() -> screen.screen().contains("[Update available] [V58]"), 20000));
    }

    @Test
    public void printerTestPrintsTheTestOrder() throws Exception {
        screen.host.tap("Printer test");
        // The test print is read from the serial file and decoded as windows-1252.
        String paper = new String(Files.readAllBytes(new File(folder.getRoot(), "ttyS1").toPath()), "windows-1252");
        assertTrue(paper, paper.contains("Burger") && paper.contains("Support Team"));
    }

    @Test
    public void developerKeypadShakesOnAWrongCodeAndOpensDevToolsOn1881() throws Exception {
        screen.host.tap("Developer mode");
        Dialog keypad = ShadowDialog.getLatestDialog();
        // split("") yields "1", "2", "3" and "4", each tapped as a key in turn.
        for (String key : "1234".split("")) MainScreen.tapInDialog(key);
        assertTrue(keypad.isShowing());
        boolean shaking = false;
        // Walks from the feedback image up through its parents until a parent is not a View. The
        // keypad counts as shaking if any of them has an animation set.
        for (View v = keypad.findViewById(R.id.imageViewFeedBack1); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
            shaking |= v.getAnimation() != null;
        }
        assertTrue("keypad shakes", shaking);

        for (String key : "1881".split("")) MainScreen.tapInDialog(key);
        assertFalse(keypad.isShowing());
        // The step lets the DevToolsActivity start before current() is checked.
        screen.host.step(100);
        assertTrue(String.valueOf(screen.host.current()), screen.host.current() instanceof DevToolsActivity);
    }
}
