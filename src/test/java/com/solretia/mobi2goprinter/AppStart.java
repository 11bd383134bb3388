package com.solretia.mobi2goprinter;

import android.app.Dialog;
import android.content.Intent;
import android.os.Build;

import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The app's start here, not a test (its name keeps it out of the test run): Robolectric is the
 * Android device. Through Host it does only the host's part: launches the launcher activity on a
 * printer device with a serial the stand-in server knows, runs the main looper in real time,
 * starts each activity and service the app asks for and fires the alarms when they fall due. It
 * prints what the screen shows, each dialog and what reaches the printer.
 *
 * Run: mvn -B test -Dtest=AppStart [-Dstart.seconds=120] [-Dstart.taps=<text>,<text>...]
 * [-Dstart.order=<order json file>]. start.taps are a person's taps, in turn, on the views that
 * show those texts; start.order is given to the first chosen store through the stand-in's admin
 * surface once the taps are done and the app is online.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    private final File printerFile = new File(System.getProperty("serialport.dir", System.getProperty("java.io.tmpdir")), "ttyS1");
    private final List<String> taps = new ArrayList<>(Arrays.asList(System.getProperty("start.taps", "").split(",")));
    private long printed;
    private String lastScreen = "";
    private Dialog lastDialog;
    private String lastDialogText = "";
    private long onlineSince;

    @Test
    public void run() throws Exception {
        Host host = new Host(true) {
            @Override
            protected void onActivity(Intent intent) {
                say("activity started: " + intent.getComponent().getShortClassName());
            }

            @Override
            protected void onService(String change) {
                say("service " + change);
            }
        };
        taps.remove("");
        printed = printerFile.length();
        say("device " + Build.MANUFACTURER + " serial " + Build.getSerial() + ", server " + SolreTiaConstants.SOLRETIA_LIVE_SERVER);

        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
        String launcher = host.app.getPackageManager().resolveActivity(launch, 0).activityInfo.name;
        host.onActivity(launch.setClassName(host.app, launcher));
        host.launch(launch);

        long run = Long.getLong("start.seconds", 120) * 1000;
        host.until(() -> {
            try {
                show(host);
                userAndServer(host);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
            return false;
        }, run);
        say("stopped after " + run / 1000 + " s");
    }

    private void show(Host host) throws Exception {
        if (host.current() != null) {
            String screen = host.current().getClass().getSimpleName() + ": " + Host.texts(host.current().getWindow().getDecorView());
            if (!screen.equals(lastScreen)) say("screen " + screen);
            lastScreen = screen;
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            String text = Host.texts(dialog.getWindow().getDecorView());
            if (dialog != lastDialog || !text.equals(lastDialogText)) say("dialog: " + text);
            lastDialog = dialog;
            lastDialogText = text;
        }
        if (printerFile.length() > printed) {
            byte[] bytes = new byte[(int) (printerFile.length() - printed)];
            try (RandomAccessFile file = new RandomAccessFile(printerFile, "r")) {
                file.seek(printed);
                file.readFully(bytes);
            }
            printed += bytes.length;
            // Text as it is, printer commands as hex in angle brackets.
            StringBuilder out = new StringBuilder();
            for (byte b : bytes) {
                if (b == '\n' || (b >= 0x20 && b < 0x7f)) out.append((char) b);
                else out.append(String.format("<%02x>", b & 0xff));
            }
            say("printer (" + bytes.length + " bytes):\n" + out);
        }
    }

    private void userAndServer(Host host) throws Exception {
        if (!taps.isEmpty()) {
            if (host.tap(taps.get(0))) say("user: taps " + taps.remove(0));
            return;
        }
        String order = System.getProperty("start.order");
        if (order == null || !SolreTiaConstants.IS_SOCKET_CONNECTED || SolreTiaConstants.POLLING_LOCATION_LIST.isEmpty()) return;
        if (onlineSince == 0) onlineSince = System.currentTimeMillis();
        if (onlineSince > 0 && System.currentTimeMillis() - onlineSince > 3000) {
            int location = SolreTiaConstants.POLLING_LOCATION_LIST.get(0).getId();
            String answer = Host.admin("POST", "/admin/orders?location=" + location, Files.readAllBytes(Paths.get(order)));
            say("server: order " + order + " given to store " + location + ", answer " + answer);
            onlineSince = -1;
        }
    }

    private static void say(String line) {
        System.out.println("[start] " + line);
    }
}
