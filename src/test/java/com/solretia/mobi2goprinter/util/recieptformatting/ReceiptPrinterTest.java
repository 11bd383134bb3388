package com.solretia.mobi2goprinter.util.recieptformatting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.solretia.citaq_v8.PrinterSession;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Scanner;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The receipt job: an order printed through printDocketFromJSON onto the serial stand-in. The
 * paper text is compared with the ESC/POS commands taken out, blank lines dropped and column
 * padding folded to one space.
 */
@RunWith(RobolectricTestRunner.class)
public class ReceiptPrinterTest {

    private static final String FLUSH_AND_CUT = "\n\u001dVB\u0000";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** The order JSON of src/test/resources/orders/<name>.json. */
    public static String order(String name) {
        return new Scanner(ReceiptPrinterTest.class.getResourceAsStream("/orders/" + name + ".json"), "UTF-8")
                .useDelimiter("\\A").next();
    }

    private String print(String name) throws Exception {
        return print(new JSONObject(order(name)));
    }

    private String print(JSONObject order) throws Exception {
        System.setProperty("serialport.dir", folder.getRoot().getPath());
        File paper = new File(folder.getRoot(), "ttyS1");
        paper.delete();
        PrinterSession session = new PrinterSession();
        new ReceiptPrinter(session).printDocketFromJSON(order);
        session.close();
        return new String(Files.readAllBytes(paper.toPath()), "windows-1252");
    }

    private static String text(String paper) {
        return paper.replaceAll("\u001d!.|\u001b[!E\\-a].|\u001b\\\\..|\u001dVB\u0000", "")
                .replaceAll(" {2,}", " ").replaceAll("(?m)^ | $", "").replaceAll("\n+", "\n").trim();
    }

    @Test
    public void deliveryOrderPrintsItemsAddressTotalsAndCardThenCuts() throws Exception {
        String paper = print("delivery");

        assertEquals(String.join("\n",
                "Delivery",
                "Driver pickup: 6:25PM Fri 31 Oct",
                "Delivery due: 6:45pm",
                "Fri 31 Oct",
                "Aroha Ngata",
                "0215550147",
                "12 Queen Street",
                "Auckland Central",
                "Auckland 1010",
                "Note: Ring the bell twice",
                "2 x Margherita (Large)",
                "2 x Extra cheese",
                "No : Olives",
                "Note: Well done",
                "37.00",
                "Garlic Bread",
                "Aioli",
                "For: Sam",
                "6.50",
                "Order comment: Please include napkins",
                "Delivery 5.00",
                "Subtotal 42.17",
                "GST 5.68",
                "Delivery GST 0.65",
                "Total 48.50",
                "Tip 2.00",
                "Paid $50.50",
                "Card holder: A NGATA",
                "Card number: xxxx-xxxx-xxxx-4242",
                "Signature :",
                "Demo Pizza Central",
                "Placed at: 6:02pm Fri 31 Oct 2025",
                "web Order #27100412"), text(paper));
        assertTrue(paper.endsWith(FLUSH_AND_CUT));
    }

    /** Keys an order may leave out: the products' list and discounted totals and the address note. */
    @Test
    public void deliveryOrderWithoutOptionalTotalsOrAddressNotePrintsAllElse() throws Exception {
        JSONObject order = new JSONObject(order("delivery"));
        order.getJSONObject("customer").getJSONObject("address").remove("comment");
        JSONArray products = order.getJSONArray("products");
        for (int i = 0; i < products.length(); i++) {
            for (String key : new String[]{"list_total", "total_discounted", "total_discounted_without_tax"}) products.getJSONObject(i).remove(key);
        }

        assertEquals(text(print("delivery")).replace("Note: Ring the bell twice\n", ""), text(print(order)));
    }

    /** The pickup order comes from a head office in euros, which the printer cannot print. */
    @Test
    public void pickupOrderHasNoAddressIdOrCardLinesAndShowsToPayInEur() throws Exception {
        SolreTiaHelperUtils.setCurrencySymbol("€");

        String paper = print("pickup");

        assertEquals(String.join("\n",
                "Pickup",
                "Due ASAP",
                "Tom Baker",
                "0275550192",
                "Pepperoni (Regular)",
                "17.50",
                "Subtotal 15.22",
                "GST 2.28",
                "Total 17.50",
                "To pay EUR 17.50",
                "Demo Pizza Central",
                "Placed at: 12:10pm Fri 31 Oct 2025",
                "web Order #27100415"), text(paper));
        assertTrue(paper.endsWith(FLUSH_AND_CUT));
    }

    /** A device in Germany writes the euro sign after the amount, as in "17,50 €". */
    @Test
    public void amountsKeepAllTheirDigitsWhereTheLocaleWritesTheSymbolAfter() throws Exception {
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.GERMANY);
        try {
            String paper = text(print("pickup"));
            assertTrue(paper, paper.contains("\n17,50\nSubtotal 15,22\nGST 2,28\nTotal 17,50\nTo pay $17,50\n"));
        } finally {
            Locale.setDefault(device);
        }
    }

    /** The tagged receipt puts the store's currency symbol, once, before each amount. */
    @Test
    public void taggedReceiptShowsEachAmountWithOneSymbol() throws Exception {
        String receipt = new ReceiptFormatter().format(new JSONObject(order("delivery")));

        assertTrue(receipt, receipt.contains("<h3>$37.00</h3>") && receipt.contains("Delivery fee: </b>$5.00")
                && receipt.contains("Tip: </b><p>$2.00") && receipt.contains("Total: $50.50"));
        assertFalse(receipt, receipt.contains("$$"));
    }
}
