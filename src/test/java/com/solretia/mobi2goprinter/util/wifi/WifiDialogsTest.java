package com.solretia.mobi2goprinter.util.wifi;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;

import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.activity.WelcomeActivity;
import com.solretia.mobi2goprinter.util.ConnectionStateManager;
import com.solretia.mobi2goprinter.util.DialogFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * The Wi-Fi and no-connection dialogs asked for again after the screen that showed them was
 * destroyed (say, rotated). A class of its own: the Wi-Fi scanner keeps the first screen's
 * WifiManager for the life of the process.
 */
@RunWith(RobolectricTestRunner.class)
public class WifiDialogsTest {

    @Test
    public void wifiAndNoConnectionDialogsShowOnTheNextScreenAfterTheirsIsDestroyed() {
        ActivityController<WelcomeActivity> first = Robolectric.buildActivity(WelcomeActivity.class).setup();
        DialogFactory.getInstance().showWifiSettingsDialog(first.get());
        ConnectionStateManager.doWifiNotConnectedDialog(first.get());
        Dialog noConnection = ShadowDialog.getLatestDialog();
        first.pause().stop().destroy();
        WelcomeActivity next = Robolectric.buildActivity(WelcomeActivity.class).setup().get();

        assertSame(next, DialogFactory.getInstance().showWifiSettingsDialog(next).getContext());
        ConnectionStateManager.doWifiNotConnectedDialog(next);
        Dialog shown = ShadowDialog.getLatestDialog();
        assertNotSame(noConnection, shown);
        assertTrue(Host.texts(shown.getWindow().getDecorView()).contains("[No Connection detected]"));
    }
}
