/*
 * Renders one order, given as JSON, into a receipt string of text marked with tags such as center,
 * left, h3 and ul. format parses the JSON into an Order model and appends sections in a fixed
 * sequence: header, order comment, delivery address and a rule. Next come each product with its
 * modifiers, sub-products, recipient and note, then delivery fee, discount, surcharge, tip, total,
 * card details and a footer with the order id. Every amount is the symbol from SolreTiaHelperUtils
 * followed by the number from the NumberFormat built in the constructor.
 */
package com.solretia.mobi2goprinter.util.recieptformatting;

import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.model.Address;
import com.solretia.mobi2goprinter.model.Customer;
import com.solretia.mobi2goprinter.model.Modifier;
import com.solretia.mobi2goprinter.model.Order;
import com.solretia.mobi2goprinter.model.Payment;
import com.solretia.mobi2goprinter.model.Product;
import com.solretia.mobi2goprinter.util.DateUtils;

import java.text.NumberFormat;
import java.util.List;

import org.json.JSONObject;

/**
 * Holds no per-order state, so one instance can format many orders in turn.
 */
public class ReceiptFormatter {

   private final String TAG = ReceiptFormatter.class.getSimpleName();
   /**
    * Built once and reused for every amount. NumberFormat is not thread-safe, so one instance
    * should not format on two threads at once.
    */
   private NumberFormat format;
   private DateUtils dateUtils;

   public ReceiptFormatter() {
      // Each amount follows the store's currency symbol, so the format adds no symbol of its
      // own. Digits and separators follow the device's default locale and its currency.
      NumberFormat currency = NumberFormat.getCurrencyInstance();
      // If the default currency uses two fraction digits, 12.5 prints as 12.50 and 3 as 3.00. In a
      // locale that groups with commas, 1234.5 prints as 1,234.50.
      this.format = NumberFormat.getNumberInstance();
      this.format.setMinimumFractionDigits(currency.getMinimumFractionDigits());
      this.format.setMaximumFractionDigits(currency.getMaximumFractionDigits());
      this.dateUtils = new DateUtils();
   }

    /**
     * Logs the whole incoming JSON to the console, customer and payment details included, before
     * any parsing.
     */
    public String format(JSONObject orderJSON) {
        SolreTiaLog.getInstance().writeToConsole(TAG, "ORDER \n" + orderJSON.toString());
        // The JSON is turned back into text, parsed into the model and cast to Order. Customer,
        // payment and method are used below without null checks, so the order must carry them.
        // Address may be null, because it is read only when the customer has one.
        Order orderObj = (Order) new Order().fromJSON(orderJSON.toString());
        Customer customer = orderObj.getCustomer();
        Address address = customer.getAddress();
        List<Product> products = orderObj.getProducts();
        Payment payment = orderObj.getPayment();
        // The receipt grows section by section through string concatenation. In the header, null
        // first or last names become empty text, but the phone number is appended as is, so a null
        // one prints as null.
        String receipt = "";

        //1. top of receipt
        receipt = receipt +
                "<center>\n" +
                "\n" +
                "\n" +
                "\n" +
                "<h2>" +
                (orderObj.isScheduled() ? "<b>SCHEDULED</b>" : "") +
                "\n" +
                "<b>" +
                orderObj.getMethod().toUpperCase() +
                " ORDER</b>" +
                "</h2>\n" +
                "\n" +
                "<left>" +
                "<p><b>" +
                "\n" +
                "\n" +
                "EXPECTED TIME</b></p>" +
                "</left>\n" +
                "<center><h3>" +
                dateUtils.parseDate(orderObj.getExpectedAt()) +
                "</h3></center>\n" +
                "\n" +
                "<h3><b> - " +
                (payment.isPaid() ? "PAID" : "PAYMENT REQUIRED") +
                " - </b></h3>\n" +
                "\n" +
                "<left>" +
                "<h3>" +
                (customer.getFirstName() == null ? "" : customer.getFirstName()) +
                " " +
                (customer.getLastName() == null ? "" : customer.getLastName()) +
                "</h3>\n" +
                "<p><b>   PH " +
                customer.getPhoneNumber() +
                "</b></p>\n" +
                "\n" +
                "</left>" +
                "</center>\n";

        //2. Order Comment
        if (orderObj.hasComment()) {
            // Printed only when the order reports a comment, as a paragraph under a bold label.
            receipt = receipt +
                    "<left><b>Order Comment:</b>" +
                    "<p>\n" +
                    orderObj.getComment() +"\n" +
                    "\n" +
                    "</p>" +
                    "</left>";
        }

        //5. Delivery Address
        if (orderObj.getMethod().equalsIgnoreCase("delivery") && orderObj.getCustomer().hasAddress()) {
                // Reached only for delivery orders, matched case-insensitively, whose customer has
                // an address. It prints the address text and then its region, each on its own
                // line.
                receipt = receipt +
                        "<left><p><b>Deliver To:\n</b>" +
                        address.getToString() +
                        "\n" +
                        address.getRegion() +
                        "</p></left>";
            // Nested here, so an address comment never prints for non-delivery orders or when
            // there is no address.
            if (address.hasComment()) {
                receipt = receipt +
                        "<left><p><b>Address Comment:</b>" +
                        "\n" +
                        "\n" +
                        address.getComment() +
                        "\n" +
                        "</p></left>\n";
            }
        }

        //6. Line
        receipt = receipt +
                "<ul>                                             " +
                "</ul>\n"+
                "<p>\n"+
        "</p>\n";


        //7. Order Items
        for (Product product : products) {
            // A quantity above one prefixes the name, so 3 of Fries prints as 3 x FRIES. A
            // quantity of one or less prints the name alone, left-aligned.
            if (product.getQuantity() > 1) {
                receipt = receipt + "<h3>\n" +
                        product.getQuantity() +
                        " x " +
                        product.getName().toUpperCase() +
                        "\n" +
                        "</h3>";
            } else {
                receipt = receipt + "<h3>\n" +
                        "<left>" +
                        product.getName().toUpperCase() +
                        "</left>\n" +
                        "</h3>\n";

            }
            //Modifiers
            if (product.hasModifiers()) {
                for (Modifier modifier : product.getModifiers()) {
                    // The modifier quantity picks the label: 0 prints NO: ONION, 1 prints WITH:
                    // ONION, and any other value, such as 2, prints With: 2 x ONION. Each is
                    // followed by the side string.
                    if (modifier.getQuantity() == 0) {
                        receipt = receipt + "<left><b>NO: </b>" +
                                modifier.getName().toUpperCase() +
                                " " +
                                modifier.getSideString() +
                                "\n" +
                                "</left>\n";
                    } else if (modifier.getQuantity() == 1) {
                        receipt = receipt + "<left><b>WITH: </b>" +
                                modifier.getName().toUpperCase() +
                                " " +
                                modifier.getSideString() +
                                "\n" +
                                "</left>\n";
                    } else {
                        receipt = receipt + "<left><b>With: </b>" +
                                modifier.getQuantity() +
                                " x " +
                                modifier.getName().toUpperCase() +
                                " " +
                                modifier.getSideString() +
                                "\n" +
                                "</left>\n";
                    }
                }
            }

            // Sub-products use the same quantity and modifier wording as their parent and get no
            // price line of their own. Unlike the parent, they print their note before their
            // modifiers.
            if (product.hasSubProducts()) {
                for (Product subProduct : product.getSubProducts()) {
                    if(subProduct.getQuantity() > 1) {
                        receipt = receipt + "<h3>\n" +
                                subProduct.getQuantity() +
                                " x " +
                                subProduct.getName().toUpperCase() +
                                "\n" +
                                "</h3>";
                    } else {
                        receipt = receipt + "<h3>\n" +
                                "<left>"+
                                subProduct.getName().toUpperCase() +
                                "</left>\n" +
                                "</h3>\n";
                    }

                    if (subProduct.hasComment()) {
                        receipt = receipt + "<left><b>Note: </b>" +
                                "<p> " +
                                subProduct.getComment()+
                                "\n" +
                                "</p>" +
                                "</left>\n";
                    }

                    if (subProduct.hasModifiers()) {
                        for (Modifier modifier : subProduct.getModifiers()) {
                            if (modifier.getQuantity() == 0) {
                                receipt = receipt + "<left><b>NO: </b>" +
                                        modifier.getName().toUpperCase() +
                                        " " +
                                        modifier.getSideString() +
                                        "\n" +
                                        "</left>\n";
                            } else if (modifier.getQuantity() == 1) {
                                receipt = receipt + "<left><b>WITH: </b>" +
                                        modifier.getName().toUpperCase() +
                                        " " +
                                        modifier.getSideString() +
                                        "\n" +
                                        "</left>\n";
                            } else {
                                receipt = receipt + "<left><b>With: </b>" +
                                        modifier.getQuantity() +
                                        " x " +
                                        modifier.getName().toUpperCase() +
                                        " " +
                                        modifier.getSideString() +
                                        "\n" +
                                        "</left>\n";
                            }
                        }
                    }
                }
            }

            // The recipient name and the note follow all sub-products, and the parent's total then
            // closes the item right-aligned.
            if (product.hasForName()) {
                receipt = receipt + "<left><b>For: </b>" +
                        "<p> " +
                        product.getForName() +
                        "\n"+
                        "</p>" +
                        "</left>\n";
            }
            if(product.hasComment()) {
                receipt = receipt + "<left><b>Note: </b>" +
                        "<p> " +
                        product.getComment() +
                        "\n" +
                        "</p>" +
                        "</left>\n";
            }
            //Product price
            receipt = receipt + "<right>"+
                    "<h3>"+
                    SolreTiaHelperUtils.getCurrencySymbol() +
                    format.format(product.getTotal()) +
                    "</h3>"+
                    "  \n"+
                    "</right>\n"+
                    "\n";
        }

        // Shown for every delivery order, even one without an address or with a zero fee.
        if (orderObj.getMethod().equalsIgnoreCase("delivery")) {
            receipt = receipt + "<left>\n" +
                    "<p><b>Delivery fee: </b>" +
                    SolreTiaHelperUtils.getCurrencySymbol() +
                    format.format(orderObj.getDeliveryFee()) +
                    "\n" +
                    "</p>" +
                    "</left>\n";
        }

        //8. Discount, Surcharge, and Tip
        if (orderObj.getDiscountTotal() > 0) {
            // Printed only when above zero, as a plain positive amount with no minus sign.
            receipt = receipt + "<left>\n" +
                    "<b>Discount: </b>" +
                    "<p>" +
                    SolreTiaHelperUtils.getCurrencySymbol() +
                    format.format(orderObj.getDiscountTotal()) +
                    "\n" +
                    "</p>" +
                    "</left>\n";
        }

        // Shown when the order reports a surcharge; the amount itself is not tested against zero.
        if (orderObj.hasSurcharge()) {
            receipt = receipt + "<left>\n" +
                    "<b>Surcharge: </b>" +
                    "<p>" +
                    SolreTiaHelperUtils.getCurrencySymbol() +
                    format.format(orderObj.getSurcharge()) +
                    "\n" +
                    "</p>" +
                    "</left>\n";
        }

        // The tip, like the surcharge, depends on the order's own check. The total printed next is
        // read from the order and is not summed from the lines above.
        if (orderObj.hasTip()) {
            receipt = receipt + "<left>\n" +
                    "<b>Tip: </b>" +
                    "<p>" +
                    SolreTiaHelperUtils.getCurrencySymbol() +
                    format.format(orderObj.getTip()) +
                    "\n" +
                    "</p>" +
                    "</left>\n";
        }

        //9. Line
        receipt = receipt +
                "<ul>                                             " +
                "</ul>\n";

        //10. Order total
        receipt = receipt +
                "\n" +
                "\n" +
                "<h3>\n" +
                "\n" +
                "<b><center>Total: " +
                SolreTiaHelperUtils.getCurrencySymbol() +
                format.format(orderObj.getTotal()) +
                "</center></b>" +
                "\n" +
                "</h3>\n" +
                "\n" +
                "<p>" +
                "</p>";

        //11. Line
        receipt = receipt +
                "<left><ul>                                             " +
                "</ul></left> \n";

        //12. Credit card payment
        if (payment.wasByCreditCard()) {
            // Card details appear only for card payments, after the total and before the footer.
            receipt = receipt + "<left><b>\n" +
                    "Credit Card Details:\n" +
                    "</b></left>\n";
            // Only the digits returned by getCreditCardNum follow the fixed masked prefix, and a
            // blank Signature line is left below them for signing.
            receipt = receipt +
                    "\n" +
                    "<p><left>\n" +
                    "<b>Card Number:</b> " +
                    "<p>" +
                    "xxxx-xxxx-xxxx-" +
                    payment.getCreditCardNum() +
                    "</p>\n" +
                    "<b>Signature:</b>\n" +
                    "\n" +
                    "</left></p>\n" ;
            receipt = receipt +
                    "<left><ul><b>                                             " +
                    "</b></ul>\n" +
                    "\n" +
                    "</left>";
        }

        //13. Bottom of the receipt
        receipt = receipt +
                "<center>\n" +
                " " +
                orderObj.getId() +
                "  receipts.example" +
                "</center>\n";

        // The footer with the order id ends the string, which is returned as built.
        return receipt;
    }
}
