/*
 * Detects bursts of clicks on a view and runs a hook once clicking settles. Every click queues the
 * same runnable with a 3000 ms delay and is flagged rapid when it comes no more than 1500 ms after
 * the click before, so exactly 1500 ms still counts as rapid. Each delayed run reads the flag left
 * by the latest click, calls afterRapidClick only if that click was not rapid, then clears the
 * flag; afterRapidClick cancels any runs still queued.
 */
package com.solretia.mobi2goprinter.util;

import android.os.Handler;
import android.os.SystemClock;
import android.view.View;

import com.solretia.mobi2goprinter.solretia.SolreTiaLog;

public class OnRapidClickListener implements View.OnClickListener {
    private final String TAG = OnRapidClickListener.class.getSimpleName();
    private boolean rapidClick = false;
    private long CLICK_INTERVAL = 1500;//in milliseconds
    private long POST_INTERVAL = 3000; //in milliseconds
    private long lastClickTime = -1, currentClickTime = -1;

    Handler handler = new Handler();;
    Runnable runnable;


    public OnRapidClickListener(){
        handler = new Handler();
        runnable = new Runnable() {
            @Override
            public void run() {
                // Example: clicks at 0 and 1000 ms make the second one rapid, so the run due at
                // 3000 only clears the flag. The run queued at 1000 fires at 4000, finds the flag
                // false and calls afterRapidClick.
                if (!rapidClick) {
                    afterRapidClick();
                }
                rapidClick = false;
            }
        };
    }

    @Override
    public void onClick(View v) {
        handler.postDelayed(runnable, POST_INTERVAL);
        currentClickTime = SystemClock.uptimeMillis();
        // The very first click has no previous click, so it is not rapid.
        if (lastClickTime == -1 || (currentClickTime - lastClickTime) > CLICK_INTERVAL) {
            rapidClick = false;
        } else {
            rapidClick = true;
        }
        lastClickTime = SystemClock.uptimeMillis();
        SolreTiaLog.getInstance().writeToConsole(TAG, "onClick currentClickTime:" + currentClickTime + "\n lastClickTime:" + lastClickTime + " \nrapidClick:" + rapidClick +"\nINTERVAL:"+CLICK_INTERVAL);

    }

    public void afterRapidClick() {
        handler.removeCallbacks(runnable);
        SolreTiaLog.getInstance().writeToConsole(TAG, "afterRapidClick currentClickTime:" + currentClickTime + "\n lastClickTime:" + lastClickTime + " \nrapidClick:" + rapidClick +"\nINTERVAL:"+CLICK_INTERVAL);
    }
}
