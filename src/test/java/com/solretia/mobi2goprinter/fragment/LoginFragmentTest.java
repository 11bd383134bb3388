/*
 * Before each test, a non-printer Host launches MainActivity with no stores extra and steps 500 ms
 * so the login card shows; tests then type into its fields, tap by visible text and poll with
 * Host.until. Successful logins must reach the store selection with the logged-in flag and saved
 * credentials. Refusals check the field error, the button, the dialog, and that the card stays.
 */
package com.solretia.mobi2goprinter.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import com.solretia.mobi2goprinter.Host;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.activity.MainActivity;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The login card MainActivity shows when it is started without stores: key or user login, refusals. */
@RunWith(RobolectricTestRunner.class)
public class LoginFragmentTest {

    private Host host;

    @Before
    public void showLoginCard() throws Exception {
        host = new Host(false);
        host.launch(MainActivity.class);
        host.step(500);
    }

    private String screen() {
        return Host.texts(host.current().getWindow().getDecorView());
    }

    /**
     * Sets the text directly, with no key events; the field must be in the current activity or
     * this throws.
     */
    private void type(int field, String text) {
        ((EditText) host.current().findViewById(field)).setText(text);
    }

    private boolean loggedInToStoreSelection() throws Exception {
        // The && short-circuits, so the saved login state is read only once the store selection
        // has shown within 20 s.
        return host.until(() -> screen().contains("[Select your store] [Demo Pizza Central] [Demo Pizza Harbour]"), 20000)
                && SolreTiaHelperUtils.getInstance(host.app).isLoggedIn()
                && "k_demo_4f2a9c:".equals(SolreTiaHelperUtils.getInstance(host.app).getCredentials());
    }

    @After
    public void close() {
        host.close();
    }

    @Test
    public void anApiKeyOfAnAccountWithTwoStoresLogsInToStoreSelection() throws Exception {
        type(R.id.editTextAPIKey, "k_demo_4f2a9c");
        // tap returns false when no shown, clickable view holds exactly this trimmed text.
        assertTrue(host.tap("Log in"));
        assertTrue(screen(), loggedInToStoreSelection());
    }

    @Test
    public void userNameAndPasswordFetchTheKeyThenLogIn() throws Exception {
        assertTrue(host.tap("Prefer to use your username and password?"));
        // A second of looper time lets the page switch that the tap started run.
        host.step(1000);
        // The frame a device draws at the end of the page scroll; Robolectric draws none.
        host.current().findViewById(R.id.pager).computeScroll();
        type(R.id.editTextUserName, "demo");
        type(R.id.editTextPassword, "demo-pass");
        assertTrue(host.tap("Log in"));
        assertTrue(screen(), loggedInToStoreSelection());
        assertEquals("k_demo_4f2a9c", SolreTiaHelperUtils.getApiKey());
    }

    @Test
    public void anEmptyKeyIsRefusedWithoutARequest() throws Exception {
        assertTrue(host.tap("Log in"));
        host.step(500);
        EditText key = (EditText) host.current().findViewById(R.id.editTextAPIKey);
        // getError returns a CharSequence; String.valueOf turns a missing error into "null", which
        // fails the compare.
        assertEquals("Please enter your API key", String.valueOf(key.getError()));
        assertTrue(host.current().findViewById(R.id.buttonLogin).isEnabled());
        // Null means no dialog was shown after the refused tap.
        assertEquals(null, ShadowDialog.getLatestDialog());
    }

    @Test
    public void aWrongKeyShowsTheErrorDialogAndStaysOnTheLoginCard() throws Exception {
        type(R.id.editTextAPIKey, "k_wrong");
        assertTrue(host.tap("Log in"));
        // Waits up to 20 s of real time for any dialog to be made.
        assertTrue(host.until(() -> ShadowDialog.getLatestDialog() != null, 20000));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(Host.texts(dialog.getWindow().getDecorView()), Host.texts(dialog.getWindow().getDecorView()).contains("Something's not right"));
        assertFalse(SolreTiaHelperUtils.getInstance(host.app).isLoggedIn());
        // The login card remains, so the current activity still shows the Log in text.
        assertTrue(screen().contains("[Log in]"));
    }
}
