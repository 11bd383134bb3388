/*
 * Robolectric tests that print docket markup through Printer on a PrinterSession, then read back
 * the bytes that land in a ttyS1 file under a temporary folder. They compare those bytes with
 * expected PrinterCommands sequences. Each test gets a fresh folder and session, and the session
 * is closed afterwards.
 */
package com.solretia.citaq_v8;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The printer job: docket markup through Printer(PrinterSession), as ReceiptPrinter uses it. */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private PrinterSession session;

    @Before
    public void openSession() {
        // Set before new PrinterSession() so the session's port file sits in this test's temporary
        // folder.
        System.setProperty("serialport.dir", folder.getRoot().getPath());
        session = new PrinterSession();
    }

    @After
    public void closeSession() {
        // JUnit runs this even when an assertion fails.
        session.close();
    }

    /**
     * No wait comes between printing and reading, so printDocket must have written all its bytes
     * by the time it returns.
     */
    private byte[] printed() throws Exception {
        return Files.readAllBytes(new File(folder.getRoot(), "ttyS1").toPath());
    }

    private static byte[] join(byte[]... parts) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts) out.write(part);
        return out.toByteArray();
    }

    @Test
    public void nestedMarkupSendsEachTagsCommandsThenFeedsAndCuts() throws Exception {
        new Printer(session).printDocket("<center><h1>Order <b>42</b></h1></center>");

        // Each opening tag's commands come before its text. h1's two end commands follow the same
        // order as its two begin commands. The closing center resets to left, and flush and cut
        // come last.
        assertArrayEquals(join(
                PrinterCommands.JUSTIFY_CENTER,
                PrinterCommands.BEGIN_H1_TEXT_HEIGHT, PrinterCommands.BEGIN_MULTI_WIDE_TEXT,
                "Order ".getBytes("US-ASCII"),
                PrinterCommands.BEGIN_BOLD_TEXT, "42".getBytes("US-ASCII"), PrinterCommands.END_BOLD_TEXT,
                PrinterCommands.END_H1_TEXT_HEIGHT, PrinterCommands.END_MULTI_WIDE_TEXT,
                PrinterCommands.JUSTIFY_LEFT,
                PrinterCommands.FLUSH,
                PrinterCommands.CUT_PAPER), printed());
    }

    @Test
    public void badMarkupPrintsTheRawMarkupAndCuts() throws Exception {
        new Printer(session).printDocket("<b>Total</i>");

        // windows-1252 maps every byte to one character, so the cut command's bytes can be matched
        // at the end of the string.
        String paper = new String(printed(), "windows-1252");
        // Markup that fails to parse falls back to the raw text plus a newline instead of being
        // dropped.
        assertTrue(paper, paper.contains("<b>Total</i>\n"));
        assertTrue(paper, paper.endsWith(new String(PrinterCommands.CUT_PAPER, "windows-1252")));
    }

    @Test
    public void ampersandAndLessThanInTheTextPrintAsTheyAre() throws Exception {
        new Printer(session).printDocket("<left>Fish & Chips, ready in < 5 mins</left>");

        // JUSTIFY_LEFT is sent twice, once for the opening tag and once as the closing reset. The
        // '&' and the '<' followed by a space reach the paper unchanged.
        assertArrayEquals(join(
                PrinterCommands.JUSTIFY_LEFT,
                "Fish & Chips, ready in < 5 mins".getBytes("US-ASCII"),
                PrinterCommands.JUSTIFY_LEFT,
                PrinterCommands.FLUSH,
                PrinterCommands.CUT_PAPER), printed());
    }
}
