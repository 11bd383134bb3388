package com.solretia.mobi2goprinter.solretia;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * App wide constants: server addresses and endpoint paths, intent keys and feature switches.
 *
 * The server hosts come from system properties so that runs and tests can point the app at a
 * server on this machine; the defaults are placeholders.
 */
public class SolreTiaConstants {

    /** Base of the REST API; DevToolsActivity switches it between the live and the test server. */
    public static final String SOLRETIA_LIVE_SERVER = System.getProperty("solretia.live.server", "https://api.solretia.example");
    public static final String SOLRETIA_TEST_SERVER = System.getProperty("solretia.test.server", "https://test.solretia.example");
    public static String SOLRETIA_SERVER = SOLRETIA_LIVE_SERVER;

    /** socket.io server that pushes the orders. */
    public static final String SOLRETIA_ONVERRA_SERVER = System.getProperty("solretia.socket.server", "https://socket.solretia.example");

    /** The encrypted device serial is appended directly, so the URL ends with its parameter. */
    public static final String SOLRETIA_CONFIG_FILE_URL = SOLRETIA_LIVE_SERVER + "/api/1/config?serial=";

    /** Paths below the REST base, resolved by SolreTiaHelperUtils.resolveServerUrl. */
    public static final String SOLRETIA_SERVER_API_KEY_URL = "/api/1/key";
    public static final String SOLRETIA_SERVER_ACCOUNT_URL = "/api/1/account";
    public static final String SOLRETIA_SERVER_LOCATIONS_URL = "/api/1/locations";
    public static final String SOLRETIA_SERVER_CLIENT_HEADOFFICE_DATA = "/api/1/headoffice/";
    public static final String SOLRETIA_SERVER_CHECK_UPDATE_URL = "/api/1/update";

    /** Suffixes on a location href. */
    public static final String SOLRETIA_SERVER_CLIENT_WAIT_TIMES_URL = "?fields=wait_times%2Corder_methods";
    public static final String SOLRETIA_SERVER_CLIENT_METRICS_URL = "/metrics/sales";
    public static final String SOLRETIA_SERVER_UNACKNOWLEDGED_ORDERS_URL = "/orders/unacknowledged";

    /** Suffix on an order href. */
    public static final String SOLRETIA_SERVER_ORDER_RESPONSE = "/print_response";

    /** Key of the device serial's encryption; the config server holds the same key. */
    public static final String ENCRYPTION_KEY = "S0lr3T1aS3r1alK3";

    public static boolean DEBUG_MODE = false;
    public static final boolean DEBUG_MODE_DEV_AUTOAUTH_ENABLED = false;
    public static final int DEBUG_MODE_DEV_LOCATION_ID = 0;

    public static final String INTENT_KEY_LOCATIONS = "com.solretia.INTENT_KEY_LOCATIONS";
    public static final String INTENT_KEY_API_KEY = "com.solretia.INTENT_KEY_API_KEY";
    public static final String UNIT_TESTING_MODE = "com.solretia.UNIT_TESTING_MODE";

    /** The selected stores, read and changed from the UI and the service threads. */
    public static final List<SolreTiaLocation> POLLING_LOCATION_LIST = new CopyOnWriteArrayList<>();
    public static boolean HAS_MORE_THAN_ONE_LOCATION = false;
    public static boolean IS_SOCKET_CONNECTED = false;
    public static boolean FLAG_UNIT_TESTING = false;

    public static final boolean ENABLE_PRINTING = true;
    public static final boolean SHOW_PICKUP_TIME_FOR_DELIVERY_ORDERS = true;
    public static final boolean SANDBOX_MODE = false;

    /** Orders arrive over socket.io; 874 would be a mode that has no connection to force. */
    public static final int CONNECTION_MODE = 1;

    /** Platforms of the delivery aggregators whose orders arrive through the ordering platform. */
    public static final String[] AGGREGATOR_PLATFORM_ARRAY = {"ubereats", "deliveroo", "menulog"};

    /** Size of the update file when the server gives none, for the progress bars. */
    public static final int APK_BYTE_COUNT = 5242880;
}
