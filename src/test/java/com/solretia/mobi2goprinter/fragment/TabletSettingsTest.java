package com.solretia.mobi2goprinter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.widget.Switch;

import com.solretia.citaq_v8.SoundManager;
import com.solretia.mobi2goprinter.MainScreen;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.util.DataHelper;

import java.lang.reflect.Field;
import java.util.ConcurrentModificationException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/**
 * The settings card of a plain tablet (no printer), opened from the menu's "Device settings".
 * Kept apart from the printer's: settings cards of earlier tests stay DialogFactory listeners.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-land")
public class TabletSettingsTest {

    private final MainScreen screen = new MainScreen(false);

    @Before
    public void openSettings() throws Exception {
        screen.open();
        screen.menu("Device settings");
    }

    /** The notification row is the tablet's first row: it shows the new count too. */
    @Test
    public void notificationTimesPickerStoresOneToTen() throws Exception {
        SettingsTest.pick(screen, "Play sound 1 time per order", 10, 7);
        assertEquals(7, SolreTiaHelperUtils.getNumNotificationEmit());
        assertTrue(screen.screen(), screen.screen().contains("[Play sound 7 times per order]"));
    }

    @Test
    public void soundTestPlaysTheOrderSoundAtFullVolume() throws Exception {
        screen.host.tap("Sound test");
        assertEquals(10, ((AudioManager) screen.main.getSystemService(Context.AUDIO_SERVICE)).getStreamVolume(AudioManager.STREAM_MUSIC));
        Field pool = SoundManager.class.getDeclaredField("mSoundPool");
        pool.setAccessible(true);
        SoundPool sounds = (SoundPool) pool.get(null);
        // The sound plays on the notification's own thread, which may add to the list read here.
        assertTrue(screen.host.until(() -> {
            try {
                return shadowOf(sounds).wasResourcePlayed(R.raw.plasterbrain);
            } catch (ConcurrentModificationException e) {
                return false;
            }
        }, 5000));
    }

    @Test
    public void loopSoundSwitchIsStoredOnOk() throws Exception {
        screen.host.tap("Loop sound");
        ((Switch) ShadowDialog.getLatestDialog().findViewById(R.id.switchLoopSound)).setChecked(true);
        MainScreen.tapInDialog("OK");
        assertTrue(new DataHelper().getInstance().getBoolean("LOOP_SOUND_KEY"));
    }
}
