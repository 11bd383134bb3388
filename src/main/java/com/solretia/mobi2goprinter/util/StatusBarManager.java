/*
 * Keeps a window fullscreen by setting FLAG_FULLSCREEN and setting it again when the system bars
 * come back. HideStatusBar stores the API level in a static field. From KitKat on, it also
 * installs a listener that restores the flag whenever the reported visibility lacks
 * SYSTEM_UI_FLAG_FULLSCREEN.
 */
package com.solretia.mobi2goprinter.util;

import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

@Deprecated
public class StatusBarManager {

    /**
     * Stays 0 until HideStatusBar runs, so onWindowFocusChanged does nothing before that first
     * call. Being static, it is shared by every window.
     */
    private static int currentApiVersion;

    public static void HideStatusBar(final Window window) {
        currentApiVersion = Build.VERSION.SDK_INT;
        window.setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        if (currentApiVersion >= Build.VERSION_CODES.KITKAT) {

            View decorView = window.getDecorView();

            decorView.setOnSystemUiVisibilityChangeListener(new View.OnSystemUiVisibilityChangeListener() {
                @Override
                public void onSystemUiVisibilityChange(int visibility) {
                    if ((visibility & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                        window.setFlags(
                                WindowManager.LayoutParams.FLAG_FULLSCREEN,
                                WindowManager.LayoutParams.FLAG_FULLSCREEN);
                    }
                }
            });
        }
    }

    public static void onWindowFocusChanged(Window window,boolean hasFocus){
        if(currentApiVersion >= Build.VERSION_CODES.KITKAT && hasFocus) {
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }
}
