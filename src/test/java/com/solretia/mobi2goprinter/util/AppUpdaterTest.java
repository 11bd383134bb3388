/*
 * Exercises the update prompt and the manual update check through the MainScreen helper: the
 * screen is opened, the prompt is awaited, and visible texts are read as bracketed strings. The
 * dismiss count carries over between openings of the screen, which is what turns the fourth prompt
 * mandatory. The settings test offers a different version through Host.admin and restores 58 in
 * finally, so the other tests still see an update.
 */
package com.solretia.mobi2goprinter.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.MainScreen;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaPollManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The self-update: the stand-in offers version 58 of its 87-byte file, the app is 57. The offer
 * is changed (and put back) through the stand-in's admin surface.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    private final MainScreen screen = new MainScreen(true);

    private void openWithPrompt() throws Exception {
        screen.open();
        assertTrue(screen.host.until(() -> screen.screen().contains("[Update now]"), 20000));
    }

    @Test
    public void promptCanBeDismissedThreeTimesThenNoMore() throws Exception {
        // Each of three openings shows the optional prompt with a "Remind me later" button, and
        // tapping that button hides the prompt.
        for (int i = 0; i < 3; i++) {
            openWithPrompt();
            assertTrue(screen.screen(), screen.screen().contains("[Update available] [V58] [Faster printing] [Update now] [Remind me later]"));
            screen.host.tap("Remind me later");
            assertFalse(screen.screen().contains("[Update now]"));
        }
        // After the third dismissal the prompt reads "Update required" and drops the remind
        // button.
        openWithPrompt();
        assertTrue(screen.screen(), screen.screen().contains("[Update required] [V58] [Faster printing] [Update now]"));
        assertFalse(screen.screen().contains("[Remind me later]"));
    }

    @Test
    public void settingsUpdateCheckSaysThereIsNoUpdateWhenNothingNewerIsOffered() throws Exception {
        // Offering 57, the version the app already has, leaves nothing newer to install.
        Host.admin("POST", "/admin/update", "{\"version\":57}".getBytes());
        try {
            screen.open();
            screen.menu("Device settings");
            screen.host.tap("Check for updates");
            assertTrue(screen.host.until(() -> MainScreen.dialog().contains("[No update available] [You already have the latest version.]"), 20000));
        } finally {
            Host.admin("POST", "/admin/update", "{\"version\":58}".getBytes());
        }
        // A check that found nothing newer must not bring up the update prompt.
        assertFalse(screen.screen().contains("[Update now]"));
    }

    @Test
    public void hourlyUpdateAlarmChecksAgain() throws Exception {
        openWithPrompt();
        screen.host.tap("Remind me later");
        // Moving the host clock forward by the poll manager's update interval fires the check
        // again, so the prompt returns although it was dismissed.
        screen.host.step(SolreTiaPollManager.UPDATE_INTERVAL_MILLIS);
        assertTrue(screen.host.until(() -> screen.screen().contains("[Update now]"), 20000));
    }
}
