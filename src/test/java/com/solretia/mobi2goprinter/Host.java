package com.solretia.mobi2goprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.volley.RequestQueue;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.util.Helper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The Android host's part under Robolectric, for the start and the job tests: the device's
 * identity, the main looper run on, and the activities, services and alarms the app asks for,
 * started or fired as Android would.
 */
public class Host {

    /** The device serial that the stand-in server knows. */
    public static final String SERIAL = "ST0000TEST01";

    public final Application app = RuntimeEnvironment.getApplication();
    public final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /** Every activity intent the app started, also those for other apps (the installer, settings). */
    public final List<Intent> started = new ArrayList<>();

    /** The host of the test before, whose requests may still be in flight. */
    private static Host last;

    /** A receipt printer device ("citaq") or a plain tablet. */
    public Host(boolean printer) {
        if (last != null) last.cancelRequests();
        last = this;
        ShadowBuild.setManufacturer(printer ? "citaq" : "samsung");
        ShadowBuild.setSerial(SERIAL);
        // The application object was made before the host set the device; it reads it again.
        Helper.setDeviceType();
        ShadowAlarmManager.setAutoSchedule(true);
    }

    public Activity launch(Intent intent) throws Exception {
        if (!activities.isEmpty()) activities.get(activities.size() - 1).pause();
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent).setup();
        activities.add(controller);
        return controller.get();
    }

    public Activity launch(Class<? extends Activity> activity) throws Exception {
        return launch(new Intent(app, activity));
    }

    public Activity current() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    /** Runs the main looper on by the given time, then does what the app asked of the host. */
    public void step(long millis) throws Exception {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        ShadowApplication shadowApp = shadowOf(app);
        Intent intent;
        while ((intent = shadowApp.getNextStartedActivity()) != null) {
            started.add(intent);
            if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(app.getPackageName())) {
                onActivity(intent);
                launch(intent);
            }
        }
        // Stops before starts: the app restarts a service by stopping and then starting it.
        while ((intent = shadowApp.getNextStoppedService()) != null) {
            ServiceController<? extends Service> service = services.remove(intent.getComponent().getClassName());
            if (service != null) {
                onService("stopped: " + intent.getComponent().getClassName());
                service.destroy();
            }
        }
        while ((intent = shadowApp.getNextStartedService()) != null) {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> service = services.get(name);
            if (service == null) {
                onService("started: " + name);
                service = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
                services.put(name, service);
            }
            service.withIntent(intent).startCommand(0, 1);
        }
        for (ActivityController<? extends Activity> controller : new ArrayList<>(activities)) {
            if (controller.get().isFinishing()) {
                controller.pause().stop().destroy();
                activities.remove(controller);
            }
        }
    }

    /**
     * Ends the services and activities the host started, as Android would when the app closes, so
     * none of them stays a listener of the app's singletons in the next test of a class.
     */
    public void close() {
        cancelRequests();
        for (ServiceController<? extends Service> service : services.values()) service.destroy();
        services.clear();
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (i == activities.size() - 1) activities.get(i).pause();
            activities.get(i).stop().destroy();
        }
        activities.clear();
    }

    /** The app's requests end with it: none answers into the next test. */
    private void cancelRequests() {
        RequestQueue queue = ReflectionHelpers.callInstanceMethod(app, "getRequestQueue");
        queue.cancelAll(request -> true);
    }

    /** Steps in real time until the condition holds, at most the time given. */
    public boolean until(BooleanSupplier condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
            step(50);
        }
        return true;
    }

    /** A person's tap on the shown view with that text; false when none shows it. */
    public boolean tap(String text) {
        View view = current() == null ? null : find(current().getWindow().getDecorView(), text);
        if (view == null) return false;
        view.performClick();
        return true;
    }

    protected void onActivity(Intent intent) {
    }

    protected void onService(String change) {
    }

    /** The shown, clickable view that holds the text, or null. */
    public static View find(View view, String text) {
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

    /** The texts of the shown text views, each in brackets. */
    public static String texts(View view) {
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

    /** A call on the stand-in server's admin surface; returns the answer's body. */
    public static String admin(String method, String path, byte[] body) throws Exception {
        HttpURLConnection call = (HttpURLConnection) new URL(SolreTiaConstants.SOLRETIA_LIVE_SERVER + path).openConnection();
        call.setRequestMethod(method);
        if (body != null) {
            call.setDoOutput(true);
            try (OutputStream out = call.getOutputStream()) {
                out.write(body);
            }
        }
        ByteArrayOutputStream answer = new ByteArrayOutputStream();
        try (InputStream in = call.getInputStream()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) answer.write(buffer, 0, n);
        }
        return answer.toString("UTF-8");
    }
}
