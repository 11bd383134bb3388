package com.solretia.mobi2goprinter;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Intent;

import com.solretia.mobi2goprinter.activity.MainActivity;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;

import org.robolectric.shadows.ShadowDialog;

/**
 * The main screen as WelcomeActivity hands it over after a login with the account's key: the
 * stores given (4064 alone by default) in the INTENT_KEY_LOCATIONS extra.
 */
public class MainScreen {

    public final Host host;
    public MainActivity main;

    public MainScreen(boolean printer) {
        host = new Host(printer);
        SolreTiaHelperUtils.getInstance(host.app).saveCredentials("k_demo_4f2a9c:");
        SolreTiaHelperUtils.setApiKey("k_demo_4f2a9c");
        SolreTiaHelperUtils.getInstance(host.app).setIsLoggedIn();
    }

    public MainActivity open(int... stores) throws Exception {
        StringBuilder json = new StringBuilder("[");
        for (int id : stores.length == 0 ? new int[]{4064} : stores) {
            json.append(json.length() > 1 ? "," : "").append("{\"id\":").append(id).append(",\"headoffice_id\":1728,\"name\":\"")
                    .append(id == 4064 ? "Demo Pizza Central" : "Demo Pizza Harbour").append("\",\"href\":\"")
                    .append(SolreTiaConstants.SOLRETIA_LIVE_SERVER).append("/api/1/headoffice/1728/locations/").append(id).append("\"}");
        }
        main = (MainActivity) host.launch(new Intent(host.app, MainActivity.class)
                .putExtra(SolreTiaConstants.INTENT_KEY_LOCATIONS, json + "]"));
        host.step(500);
        return main;
    }

    /** Opens the drop-down menu from the toolbar and taps the item. */
    public void menu(String item) throws Exception {
        shadowOf(main).clickMenuItem(R.id.action_menu);
        host.step(500);
        if (!host.tap(item)) throw new AssertionError("no menu item " + item + " in " + screen());
        host.step(500);
    }

    public Fragment card() {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    public String screen() {
        return Host.texts(main.getWindow().getDecorView());
    }

    /** The texts of the dialog showing last, or "" when none shows. */
    public static String dialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog == null || !dialog.isShowing() ? "" : Host.texts(dialog.getWindow().getDecorView());
    }

    /** A tap on the view with that text in the dialog showing last. */
    public static void tapInDialog(String text) {
        android.view.View view = Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), text);
        if (view == null) throw new AssertionError("no " + text + " in dialog " + dialog());
        view.performClick();
    }
}
