/*
 * Plays a notification sound repeatedly off the main thread, once per configured emit count,
 * pausing after each play.
 */
package com.solretia.mobi2goprinter.util;

import android.os.AsyncTask;

import com.solretia.citaq_v8.SoundManager;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;

public class AudibleNotification extends AsyncTask<Integer, Void, Void> {

    @Override
    protected Void doInBackground(Integer... params) {
        // params[0] is the sound id and params[1] the pause in milliseconds after each play; both
        // must be passed.
        int id = params[0];
        int duration = params[1];

        for (int i = 0; i < SolreTiaHelperUtils.getNumNotificationEmit(); i++) {
            try {
                SoundManager.playSound(id, 0f);
                Thread.sleep(duration);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        return null;
    }
}
