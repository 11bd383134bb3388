/*
 * Runs the self-update twice and records what the app asks the host to start. In the first pass an
 * MD5 is set through the admin route that the download does not match, and no intent may be
 * started. In the second pass the MD5 is cleared, and the app must start a package install of the
 * file-provider URI that grants read access only. A try/finally sets the MD5 back to null even if
 * the first pass fails.
 */
package com.solretia.mobi2goprinter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.ProgressBar;

import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.MainScreen;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The update's download, MD5 check and install. Alone in its class: AppUpdater starts the install
 * through the first context it was ever given, and each test class runs in a fresh JVM.
 */
@RunWith(RobolectricTestRunner.class)
public class AppUpdateDownloadTest {

    /**
     * The host of this screen records started intents, performs taps and waits on conditions; one
     * instance serves both passes.
     */
    private final MainScreen screen = new MainScreen(true);

    private void openWithPrompt() throws Exception {
        screen.open();
        assertTrue(screen.host.until(() -> screen.screen().contains("[Update now]"), 20000));
    }

    @Test
    public void updateDownloadsChecksTheMd5AndStartsTheInstallOnlyWhenItMatches() throws Exception {
        Host.admin("POST", "/admin/update", "{\"md5\":\"0123456789abcdef0123456789abcdef\"}".getBytes());
        try {
            openWithPrompt();
            screen.host.tap("Update now");
            // The "[Updating]" label leaving the screen marks the rejected download as finished.
            // Only after that does an empty started list show that no install was launched.
            assertTrue(screen.host.until(() -> !screen.screen().contains("[Updating]"), 20000));
        } finally {
            Host.admin("POST", "/admin/update", "{\"md5\":null}".getBytes());
        }
        assertTrue(screen.host.started.isEmpty());

        // This makes the dismiss count at least one, so the final check of zero shows that a
        // completed install resets it.
        SolreTiaHelperUtils.incrementDownloadDismissCount();
        openWithPrompt();
        screen.host.tap("Update now");
        assertTrue(screen.host.until(() -> !screen.host.started.isEmpty(), 20000));
        Intent install = screen.host.started.get(0);
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, install.getAction());
        assertEquals("content://com.solretia.mobi2goprinter.v2.fileprovider/files/update.apk", install.getDataString());
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags());
        // The offered file is 87 bytes long, and the progress bar must show that same number once
        // the download is done.
        assertEquals(87, ((ProgressBar) screen.main.findViewById(R.id.progressBar5)).getProgress());
        assertTrue(screen.host.until(() -> !screen.screen().contains("[Updating]"), 20000));
        assertEquals(0, SolreTiaHelperUtils.getDownloadDismissCount());
    }
}
