/*
 * Each test has a printer-type Host launch WelcomeActivity and step the looper until MainActivity
 * shows the expected text, recording each distinct welcome message on the way. The test then
 * checks that message sequence, the activity stack, the saved key and the setup flag. Presetting
 * the setup flag, or changing the serial before the launch, steers the flow to the shorter path or
 * to the login card.
 */
package com.solretia.mobi2goprinter.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.TextView;

import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import java.util.ArrayList;
import java.util.List;

/** The first start: welcome steps, Wi-Fi check, config download by the serial, automatic login, main screen. */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivityTest {

    /**
     * A new host per test, since JUnit makes a fresh instance for each, set up as a printer with
     * Host.SERIAL.
     */
    private final Host host = new Host(true);
    /**
     * Messages are kept in order of first appearance; a message seen across many polls is kept
     * once.
     */
    private final List<String> steps = new ArrayList<>();

    /** Runs the welcome flow until the main screen shows the text; the welcome messages seen are kept. */
    private boolean startUntilMainShows(String text) throws Exception {
        host.launch(WelcomeActivity.class);
        // Host.until polls in real time for up to 30 s; a timeout returns false and fails the
        // caller's assertTrue.
        return host.until(() -> {
            if (host.current() instanceof WelcomeActivity) {
                String message = ((TextView) host.current().findViewById(R.id.textViewMessage)).getText().toString();
                if (!message.isEmpty() && !steps.contains(message)) steps.add(message);
            }
            return host.current() instanceof MainActivity
                    && Host.texts(host.current().getWindow().getDecorView()).contains(text);
        }, 30000);
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void theKnownSerialGetsTheAccountKeyAndLogsInToTheStoreSelection() throws Exception {
        assertTrue(startUntilMainShows("[Select your store] [Demo Pizza Central] [Demo Pizza Harbour]"));
        assertEquals("[Welcome, Let's get you up and running, Checking your connection..., Connection successful!, "
                + "We're setting things up..., You're good to go!]", steps.toString());
        // One activity is left: Host.step removes each controller whose activity is finishing, so
        // the welcome screen must have finished.
        assertEquals(1, host.activities.size());
        assertTrue(host.current().getIntent().hasExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS));
        assertEquals("k_demo_4f2a9c", SolreTiaHelperUtils.getApiKey());
        assertEquals("k_demo_4f2a9c:", SolreTiaHelperUtils.getInstance(host.app).getCredentials());
        assertTrue(SolreTiaHelperUtils.getSetupComplete());
    }

    /** A start after the setup was done goes to the stores as soon as the login answers. */
    @Test
    public void aCompletedSetupGoesOnWithTheLoginAndSkipsTheLastStep() throws Exception {
        SolreTiaHelperUtils.getInstance(host.app);
        SolreTiaHelperUtils.setSetupComplete(true);
        assertTrue(startUntilMainShows("[Select your store] [Demo Pizza Central] [Demo Pizza Harbour]"));
        assertFalse(steps.toString(), steps.contains("You're good to go!"));
        assertTrue(SolreTiaHelperUtils.getSetupComplete());
    }

    @Test
    public void anUnknownSerialStillReachesTheMainScreenWithTheLoginCard() throws Exception {
        // The serial is changed after the Host constructor set Host.SERIAL, so this launch runs
        // with a serial other than the known one.
        ShadowBuild.setSerial("ST0000OTHER9");
        assertTrue(startUntilMainShows("[Log in]"));
        assertFalse(host.current().getIntent().hasExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS));
        assertEquals("-1", SolreTiaHelperUtils.getApiKey());
    }
}
