package com.solretia.mobi2goprinter.solretia;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.solretia.mobi2goprinter.BuildConfig;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.util.HashMap;
import java.util.Map;

/**
 * Stored login and settings values and small server helpers. The values live in their own
 * preferences file, because DataHelper wipes its file when the store changes.
 */
public class SolreTiaHelperUtils {

    private static final String TAG = SolreTiaHelperUtils.class.getSimpleName();
    private static final String PREFERENCES_FILE = "SolreTiaPref";
    private static final String API_KEY = "API_KEY";
    private static final String CREDENTIALS_KEY = "CREDENTIALS_KEY";
    private static final String LOGGED_IN_KEY = "LOGGED_IN_KEY";
    private static final String SETUP_COMPLETE_KEY = "SETUP_COMPLETE_KEY";
    private static final String NUM_PRINT_COPIES_KEY = "NUM_PRINT_COPIES_KEY";
    private static final String NUM_NOTIFICATION_EMIT_KEY = "NUM_NOTIFICATION_EMIT_KEY";
    private static final String CURRENCY_SYMBOL_KEY = "CURRENCY_SYMBOL_KEY";
    private static final String DOWNLOAD_DISMISS_COUNT_KEY = "DOWNLOAD_DISMISS_COUNT_KEY";

    private static boolean isInstantiated = false;
    private static SolreTiaHelperUtils instance;
    private static Context appContext;

    private SolreTiaHelperUtils() {}

    /**
     * Callers may pass null (requests built without a context); the application's context then
     * serves.
     */
    public static synchronized SolreTiaHelperUtils getInstance(Context context) {
        if (!isInstantiated) {
            instance = new SolreTiaHelperUtils();
            isInstantiated = true;
        }
        if (context != null) {
            appContext = context.getApplicationContext();
        }
        return instance;
    }

    private static SharedPreferences getPreferences() {
        Context context = ServerConnection.getAppContext() != null ? ServerConnection.getAppContext() : appContext;
        return context.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
    }

    /**
     * "-1" means no key is stored yet.
     */
    public static String getApiKey() {
        return getPreferences().getString(API_KEY, "-1");
    }

    public static void setApiKey(String apiKey) {
        getPreferences().edit().putString(API_KEY, apiKey).apply();
    }

    /**
     * The "user:password" or "apikey:" text that the requests Base64 encode for Basic auth.
     */
    public String getCredentials() {
        return getPreferences().getString(CREDENTIALS_KEY, "");
    }

    public void saveCredentials(String credentials) {
        getPreferences().edit().putString(CREDENTIALS_KEY, credentials).apply();
    }

    public boolean isLoggedIn() {
        return getPreferences().getBoolean(LOGGED_IN_KEY, false);
    }

    public void setIsLoggedIn() {
        getPreferences().edit().putBoolean(LOGGED_IN_KEY, true).apply();
    }

    public void unsetIsLoggedIn() {
        getPreferences().edit().putBoolean(LOGGED_IN_KEY, false).apply();
    }

    public static boolean getSetupComplete() {
        return getPreferences().getBoolean(SETUP_COMPLETE_KEY, false);
    }

    public static void setSetupComplete(boolean setupComplete) {
        getPreferences().edit().putBoolean(SETUP_COMPLETE_KEY, setupComplete).apply();
    }

    public static int getNumPrintCopies() {
        return getPreferences().getInt(NUM_PRINT_COPIES_KEY, 1);
    }

    public static void setNumPrintCopies(int numPrintCopies) {
        getPreferences().edit().putInt(NUM_PRINT_COPIES_KEY, numPrintCopies).apply();
    }

    public static int getNumNotificationEmit() {
        return getPreferences().getInt(NUM_NOTIFICATION_EMIT_KEY, 1);
    }

    public static void setNumNotificationEmit(int numNotificationEmit) {
        getPreferences().edit().putInt(NUM_NOTIFICATION_EMIT_KEY, numNotificationEmit).apply();
    }

    /**
     * Set from the head office's data; "$" until then.
     */
    public static String getCurrencySymbol() {
        return getPreferences().getString(CURRENCY_SYMBOL_KEY, "$");
    }

    public static void setCurrencySymbol(String currencySymbol) {
        getPreferences().edit().putString(CURRENCY_SYMBOL_KEY, currencySymbol).apply();
    }

    /**
     * How often the user put off an update; MainActivity forces it after a few.
     */
    public static int getDownloadDismissCount() {
        return getPreferences().getInt(DOWNLOAD_DISMISS_COUNT_KEY, 0);
    }

    public static void incrementDownloadDismissCount() {
        getPreferences().edit().putInt(DOWNLOAD_DISMISS_COUNT_KEY, getDownloadDismissCount() + 1).apply();
    }

    public static void resetDownloadDismissCount() {
        getPreferences().edit().putInt(DOWNLOAD_DISMISS_COUNT_KEY, 0).apply();
    }

    /**
     * The device serial, or "" when the device gives none (setup then asks for no registration).
     */
    @SuppressWarnings("deprecation")
    public static String getSerialNumber() {
        String serial = Build.SERIAL;
        if (Build.VERSION.SDK_INT >= 26) {
            try {
                serial = Build.getSerial();
            } catch (SecurityException e) {
                SolreTiaLog.getInstance().writeToConsole(TAG, "getSerialNumber " + e.getMessage());
            }
        }
        return serial == null || Build.UNKNOWN.equals(serial) ? "" : serial;
    }

    public static String getUserAgentString(Context context) {
        return "SolreTiaPrinter/" + BuildConfig.VERSION_NAME + " (Android " + Build.VERSION.RELEASE + "; " + Build.MANUFACTURER + " " + Build.MODEL + ")";
    }

    /**
     * Paths from SolreTiaConstants start with "/" and go to the selected server; hrefs from the
     * server are absolute already and stay as they are.
     */
    public static String resolveServerUrl(String url) {
        return url.startsWith("/") ? SolreTiaConstants.SOLRETIA_SERVER + url : url;
    }

    /**
     * Callers add their own headers to the returned map.
     */
    public Map<String, String> getAuthHeaders(String authorizationValue) {
        Map<String, String> headers = new HashMap<>();
        headers.put("Authorization", authorizationValue);
        return headers;
    }
}
