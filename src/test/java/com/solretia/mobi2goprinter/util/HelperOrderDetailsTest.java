/*
 * Parses the delivery order JSON that the receipt test also uses into an Order, then compares the
 * product text and the payment text that Helper builds from it. The second test sets the default
 * Locale to Germany and restores it in finally, so its amounts carry a comma as the decimal
 * separator.
 */
package com.solretia.mobi2goprinter.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.solretia.mobi2goprinter.model.Order;
import com.solretia.mobi2goprinter.util.recieptformatting.ReceiptPrinterTest;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The order text that the order details dialog shows, for the delivery order of the receipt test. */
@RunWith(RobolectricTestRunner.class)
public class HelperOrderDetailsTest {

    @Test
    public void detailsShowItemsModifiersAndEachTotal() {
        // fromJSON returns a wider type, hence the cast; sharing the resource keeps this text and
        // the printed receipt about one order.
        Order order = (Order) new Order().fromJSON(ReceiptPrinterTest.order("delivery"));

        // Each item puts quantity, name and size on one line and its price on the next, with
        // modifiers indented by a tab. The block starts and ends with an empty line, and the order
        // comment comes last.
        assertEquals(String.join("\n",
                "",
                "2 x Margherita  (Large)",
                " 37.00",
                "\t2 x Extra cheese ",
                "\tNo : Olives ",
                "Note: Well done",
                "",
                "Garlic Bread ",
                " 6.50",
                "\tAioli ",
                "For: Sam",
                "",
                "Order comment: Please include napkins",
                ""), Helper.getOrderProductsDetails(order).toString());
        // As a worked check on the expected lines, subtotal 42.17 plus GST 5.68 plus delivery GST
        // 0.65 makes the total of 48.50. The tip of 2.00 is listed after the total and is not part
        // of it.
        assertEquals(String.join("\n",
                "Delivery",
                " 5.00",
                "",
                "Subtotal ",
                " 42.17",
                "GST",
                " 5.68",
                "Delivery GST",
                " 0.65",
                "",
                "Total ",
                " 48.50",
                "Tip ",
                " 2.00"), Helper.getPaymentInformation(order).toString());
    }

    /** A device in Germany writes the euro sign after the amount, as in "48,50 €". */
    @Test
    public void amountsKeepAllTheirDigitsWhereTheLocaleWritesTheSymbolAfter() {
        Order order = (Order) new Order().fromJSON(ReceiptPrinterTest.order("delivery"));
        Locale device = Locale.getDefault();
        // Locale.setDefault affects the whole process, which is why the device locale is saved
        // first and put back in finally.
        Locale.setDefault(Locale.GERMANY);
        try {
            String payment = Helper.getPaymentInformation(order).toString();
            // With the German comma separator, each amount must still show both decimals, as in
            // "48,50" and "2,00".
            assertTrue(payment, payment.contains("Total \n 48,50\nTip \n 2,00"));
        } finally {
            Locale.setDefault(device);
        }
    }
}
