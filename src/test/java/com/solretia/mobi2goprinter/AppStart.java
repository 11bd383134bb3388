package com.solretia.mobi2goprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.util.Helper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The app's start here, not a test (its name keeps it out of the test run): Robolectric is the
 * Android device. It does only the host's part: launches the launcher activity on a printer device
 * with a serial the stand-in server knows, runs the main looper in real time, starts each activity
 * and service the app asks for, fires the alarms when they fall due, and prints what the screen
 * shows, each dialog and what reaches the printer.
 *
 * Run: mvn -B test -Dtest=AppStart [-Dstart.seconds=120] [-Dstart.taps=<text>,<text>...]
 * [-Dstart.order=<order json file>]. start.taps are a person's taps, in turn, on the views that
 * show those texts; start.order is given to the first chosen store through the stand-in's admin
 * surface once the taps are done and the app is online.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final Application app = RuntimeEnvironment.getApplication();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    private final File printerFile = new File(System.getProperty("serialport.dir", System.getProperty("java.io.tmpdir")), "ttyS1");
    private long printed;
    private String lastScreen = "";
    private Dialog lastDialog;
    private String lastDialogText = "";
    private final List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("start.taps", "").split(",")));
    { taps.remove(""); }
    private long onlineSince;

    @Test
    public void run() throws Exception {
        ShadowBuild.setManufacturer("citaq");
        ShadowBuild.setSerial(System.getProperty("start.serial", "ST0000TEST01"));
        // The application object was made before the host set the device; it reads it again.
        Helper.setDeviceType();
        ShadowAlarmManager.setAutoSchedule(true);
        printed = printerFile.length();
        say("device " + Build.MANUFACTURER + " serial " + Build.getSerial() + ", server " + SolreTiaConstants.SOLRETIA_LIVE_SERVER);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        String launcher = app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        startActivity(launch.setClassName(app, launcher));

        long start = System.currentTimeMillis();
        long run = Long.getLong("start.seconds", 120) * 1000;
        long simulated = 0;
        while (System.currentTimeMillis() - start < run) {
            long real = System.currentTimeMillis() - start;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(real - simulated));
            simulated = real;
            host();
            Thread.sleep(50);
        }
        say("stopped after " + run / 1000 + " s");
    }

    private void host() throws Exception {
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) startActivity(intent);
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                say("service started: " + name);
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                say("service stopped: " + intent.getComponent().getClassName());
                service.destroy();
            }
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
        showScreen();
        showDialog();
        showPrinter();
        userAndServer();
    }

    private void startActivity(Intent intent) throws Exception {
        say("activity started: " + intent.getComponent().getShortClassName());
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause();
        activities.add(Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup());
    }

    private void showScreen() {
        if (activities.isEmpty()) return;
        Activity activity = activities.get(activities.size() - 1).get();
        String screen = activity.getClass().getSimpleName() + ": " + texts(activity.getWindow().getDecorView());
        if (!screen.equals(lastScreen)) say("screen " + screen);
        lastScreen = screen;
    }

    private void showDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) return;
        String text = texts(dialog.getWindow().getDecorView());
        if (dialog != lastDialog || !text.equals(lastDialogText)) say("dialog: " + text);
        lastDialog = dialog;
        lastDialogText = text;
    }

    /** The printer's bytes: text as it is, commands as hex in angle brackets. */
    private void showPrinter() throws Exception {
        if (printerFile.length() <= printed) return;
        byte[] bytes = new byte[(int) (printerFile.length() - printed)];
        try (RandomAccessFile file = new RandomAccessFile(printerFile, "r")) {
            file.seek(printed);
            file.readFully(bytes);
        }
        printed += bytes.length;
        StringBuilder out = new StringBuilder();
        for (byte b : bytes) {
            if (b == '\n' || (b >= 0x20 && b < 0x7f)) out.append((char) b);
            else out.append(String.format("<%02x>", b & 0xff));
        }
        say("printer (" + bytes.length + " bytes):\n" + out);
    }

    /** A person's taps, one a step, each on the shown view with that text. */
    private void userAndServer() throws Exception {
        Activity activity = activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
        if (!taps.isEmpty()) {
            View view = activity == null ? null : find(activity.getWindow().getDecorView(), taps.get(0));
            if (view != null) {
                say("user: taps " + taps.remove(0));
                view.performClick();
            }
            return;
        }
        String order = System.getProperty("start.order");
        if (order == null || !SolreTiaConstants.IS_SOCKET_CONNECTED || SolreTiaConstants.POLLING_LOCATION_LIST.isEmpty()) return;
        if (onlineSince == 0) onlineSince = System.currentTimeMillis();
        if (onlineSince > 0 && System.currentTimeMillis() - onlineSince > 3000) {
            int location = SolreTiaConstants.POLLING_LOCATION_LIST.get(0).getId();
            HttpURLConnection post = (HttpURLConnection) new URL(SolreTiaConstants.SOLRETIA_LIVE_SERVER + "/admin/orders?location=" + location).openConnection();
            post.setRequestMethod("POST");
            post.setDoOutput(true);
            try (OutputStream body = post.getOutputStream()) {
                body.write(Files.readAllBytes(Paths.get(order)));
            }
            say("server: order " + order + " given to store " + location + ", answer " + post.getResponseCode());
            onlineSince = -1;
        }
    }

    /** The shown, clickable view that holds the text, or null. */
    private static View find(View view, String text) {
        if (!view.isShown()) return null;
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().equals(text)) {
            while (!view.isClickable() && view.getParent() instanceof View) view = (View) view.getParent();
            return view.isClickable() ? view : null;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static String texts(View view) {
        if (!view.isShown()) return "";
        if (view instanceof TextView) {
            String text = ((TextView) view).getText().toString().trim();
            return text.isEmpty() ? "" : "[" + text + "] ";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) out.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return out.toString();
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
