/*
 * Turns one order into a printed kitchen docket, and also prints a short notice for orders that
 * must not be made. printDocketFromJSON parses the JSON into an Order and walks it top to bottom:
 * the service and due-time header, the customer and address, each product with its size, modifiers
 * and sub-products, the fee and tax lines, the amount paid or owed, card details and a footer.
 * Each call sets format tags on a shared Printer and then prints text. Money is right-aligned by
 * columnise, which pads with spaces to a fixed width. Each printout ends by queuing the flush
 * bytes and then cutting the paper.
 */
package com.solretia.mobi2goprinter.util.recieptformatting;

import android.content.res.Resources;

import com.solretia.citaq_v8.PrintUtil;
import com.solretia.citaq_v8.Printer;
import com.solretia.citaq_v8.PrinterCommands;
import com.solretia.citaq_v8.PrinterSession;
import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLog;
import com.solretia.mobi2goprinter.model.Address;
import com.solretia.mobi2goprinter.model.Customer;
import com.solretia.mobi2goprinter.model.Modifier;
import com.solretia.mobi2goprinter.model.Order;
import com.solretia.mobi2goprinter.model.Payment;
import com.solretia.mobi2goprinter.model.Product;
import com.solretia.mobi2goprinter.model.Tax;
import com.solretia.mobi2goprinter.util.DateUtils;
import com.solretia.mobi2goprinter.util.Helper;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.text.NumberFormat;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;

public class ReceiptPrinter {


    /**
     * Tag used as the console and file log label on every log call in this class.
     */
    private final String TAG = ReceiptPrinter.class.getSimpleName();
    private Printer printer;
    /**
     * Line width that columnise pads normal-size lines to.
     */
    private int RECEIPT_WIDTH = 45;
    /**
     * Narrower padding width that columnise uses when isBigFont is true; only the final paid or
     * to-pay line passes true.
     */
    private int RECEIPT_WIDTH_LARGE_TEXT =22;
    /**
     * Set once in the constructor after the euro-sign replacement, and put in front of the amount
     * on the paid or to-pay line only.
     */
    private String currencySym;
    /**
     * The formatter uses the device's default locale. costValueToDisplayString takes its
     * fraction digits.
     */
    private NumberFormat format =  NumberFormat.getCurrencyInstance();


    /**
     * Shared helper for turning the order's expected and confirmed times into printable text.
     */
    private DateUtils dateUtils = new DateUtils();

    /**
     * Wraps the given session in a Printer used by every print call, and reads the currency symbol
     * once so later docket lines reuse it.
     */
    public ReceiptPrinter(PrinterSession printerSession){

         this.printer = new Printer(printerSession);
         this.currencySym = replaceCharsThatThePrinterCantHandle(SolreTiaHelperUtils.getCurrencySymbol());

    }

    /**
     * Prints a warning telling staff not to make a bad order, then flushes and cuts, in the same
     * way a docket ends.
     */
    public void printBadOrderDetected (){
        SolreTiaLog.getInstance().writeToConsole(TAG,"Bad order detected");
        // Blank lines at the top feed paper before the text, as the docket also does.
        this.printer.printString("\n\n\n\n\n");
        this.printer.setFormatTags(new String[]{"h3", "left"});
        this.printer.printString("Bad order has been printed, please DO NOT MAKE IT. \n The right order will come later.");
        // The flush bytes are queued before the cut, matching the end of printDocketFromJSON.
        PrintUtil.addBytes(PrinterCommands.FLUSH);
        this.printer.cutPaper();

    }

    /**
     * Prints the whole docket in a fixed order, logging a progress line to file after each section
     * so a stalled print shows how far it got. The JSON is turned back into a string and parsed by
     * Order.fromJSON.
     */
    public void printDocketFromJSON(JSONObject orderJSONObj){

        SolreTiaLog.getInstance().writeToConsole(TAG,"ORDER \n" + orderJSONObj.toString() );
        SolreTiaLog.getInstance().toFile(null,TAG + " printDocketFromJSON start.","INFO");
        Order order = (Order) new Order().fromJSON(orderJSONObj.toString());
        Customer customer = order.getCustomer();
        // The address may be absent here; it is only used inside the delivery branch, after
        // hasAddress has been checked.
        Address address = customer.getAddress();
        List<Product> products =  order.getProducts();
        Payment payment = order.getPayment();
        // Labels come from the app's string resources, so the app context must be available
        // through ServerConnection before printing.
        Resources res =  ServerConnection.getAppContext().getResources();

        // The parsed expected time is split on spaces; the scheduled branch below reads tokens 0
        // to 3, so the text must hold at least four space-separated parts when the order is not
        // ASAP.
        String[] timeSplitArray = dateUtils.parseDate(order.getExpectedAt()).split(" ");


        this.printer.printString("\n\n\n\n\n");

        // The kiosk line is skipped only when the id is the text "null", which is how an absent id
        // arrives here.
        if(!"null".equals(order.getKioskId())){
            this.printer.setFormatTags(new String[]{"h3", "left"});
            this.printer.printString(res.getString(R.string.kiosk) +" ");
            this.printer.setFormatTags(new String[]{"h3", "center"});
            this.printer.printString(order.getKioskId() + "\n");

        }

        // Table and collect numbers are exclusive: a collect number prints only when there is no
        // table id, and only when it is non-null and non-zero.
        if(!"null".equals(order.getTableId())){
            this.printer.setFormatTags(new String[]{"h3", "left"});
            this.printer.printString(res.getString(R.string.table) +" ");
            this.printer.setFormatTags(new String[]{"h3", "center"});
            this.printer.printString(order.getTableId() + "\n");
        }
        else if(order.getCollectId() != null && order.getCollectId() != 0){
            this.printer.setFormatTags(new String[]{"h3", "left"});
            this.printer.printString(res.getString(R.string.collect) +" ");
            this.printer.setFormatTags(new String[]{"h3", "center"});
            this.printer.printString(order.getCollectId() + "\n");
        }


        this.printer.setFormatTags(new String[]{"h2", "left"});
        if(order.isScheduled()){
            this.printer.printString(res.getString(R.string.scheduled)+" ");
        }

        // Aggregator orders are those whose platform appears in the constant list; for them the
        // header shows the platform name instead of the order method.
        boolean order_is_aggregator = Arrays.asList(SolreTiaConstants.AGGREGATOR_PLATFORM_ARRAY).contains(order.getPlatform());
        // The method is matched case-insensitively, so "Delivery" and "DELIVERY" both count; a
        // null method would throw here.
        boolean order_is_delivery = (order.getMethod().equalsIgnoreCase("delivery"));

        if(!order_is_aggregator) {
            this.printer.printString(Helper.capitalise(order.getMethod()) + "\n");
        }else {
            this.printer.printString(Helper.capitalise(order.getPlatform()) + "\n");
        }

        // An ASAP order prints a single due line and never uses the time tokens.
        if(order.isFulFilAsap()){
            this.printer.printString(res.getString(R.string.due_asap)+ "\n");
        }
        else{
            // Delivery and aggregator orders get an extra pickup-time line and the delivery-due
            // label; other orders just get the due label.
            if(order_is_aggregator || order_is_delivery){
                // print the pickup time as well as the delivery due time
                this.printer.printString(Helper.getOrderPickupTimeForDeliveryOrders(order,true).trim()+"\n");
                this.printer.printString(res.getString(R.string.delivery_due) + ":  ");
            }else{
                this.printer.printString(res.getString(R.string.due)+ ":  ");
            }
            // The first time token goes on the heading line; tokens 1 to 3 follow below in
            // paragraph size.
            this.printer.printString(timeSplitArray[0]+"\n");
            this.printer.setFormatTags(new String[]{"p"});
            this.printer.printString(timeSplitArray[1]+" "+timeSplitArray[2]+" "+timeSplitArray[3]+" \n\n");
        }

        SolreTiaLog.getInstance().toFile(null,TAG + " printDocketFromJSON order header done.","INFO");

        // The name line prints when either part exists; a missing part becomes empty and trim
        // removes the spare space, so only "Ann" prints when the last name is null.
        if(customer.getFirstName() !=null || customer.getLastName() != null){
            this.printer.setFormatTags(new String[]{"h3", "left"});
            this.printer.printString(((customer.getFirstName() == null ? "" : customer.getFirstName())+" " +(customer.getLastName() == null ? "" : customer.getLastName())).trim()+"\n");
            this.printer.clearFormatTags();
        }
        if(customer.getPhoneNumber() != null){
            this.printer.setFormatTags(new String[]{"p"});
            this.printer.printString(customer.getPhoneNumber()+"\n");
        }

        // The address prints only for delivery orders that have one, one line per comma-separated
        // part, so "1 Main St, Springfield" prints as two trimmed lines.
        if(order_is_delivery && order.getCustomer().hasAddress()  ) {

            String[] addressSplitArray = address.getToString().split(",");
            for(String s : addressSplitArray){
                this.printer.printString(s.trim()+"\n");
            }
            this.printer.printString("\n");
            if(address.hasComment()){
                this.printer.printString(res.getString(R.string.note) + ": "+ address.getComment());
            }

        }
        this.printer.clearFormatTags();

        // The underline separates the customer block from the product list.
        printUnderLine();

        SolreTiaLog.getInstance().toFile(null,TAG + " printDocketFromJSON customer details done.","INFO");


        // Each product prints a heading with quantity and size, then modifiers, sub-products,
        // note, for-name and finally its price right-aligned on its own line.
        for(Product product : products) {
            this.printer.clearFormatTags();
            this.printer.setFormatTags(new String[]{"h3", "left"});

            // The quantity prefix appears only above one, so a single item prints just its name.
            if(product.getQuantity() > 1) {
                // getSizeModifier returns a leading space, so "Latte" with size "Large" prints as
                // "2 x Latte  (Large)" with two spaces.
                this.printer.printString(product.getQuantity() + " x " + product.getName() +" "+getSizeModifier(product.getModifiers()) + "\n");
            }
            else{
                this.printer.printString(product.getName() + " " +getSizeModifier(product.getModifiers()) + "\n");
            }

            if(product.hasModifiers()) {

                for (Modifier mod : product.getModifiers()) {
                    this.printer.clearFormatTags();
                    // These tags apply only to the quantity-zero label, since the other branches
                    // clear them before printing the modifier name.
                    this.printer.setFormatTags(new String[]{"left", "p"});
                    // Size modifiers were already shown in the product heading, so they are
                    // skipped here.
                    if(mod.isSize()==true){ continue; } // do nothing as we dealt with it above
                    String modName = mod.getName();
                    // A quantity of zero prints a labelled line, quantity one prints the name
                    // alone, and higher counts get an "N x" prefix.
                    if (mod.getQuantity() == 0) {
                        this.printer.printString(res.getString(R.string.quantity_number) +" : ");
                        this.printer.clearFormatTags();
                        this.printer.printString(modName +" "+ mod.getSideString() + "\n");
                    } else if (mod.getQuantity() == 1) {
                        this.printer.clearFormatTags();
                        this.printer.printString(modName +" "+ mod.getSideString() + "\n");
                    } else {
                        this.printer.clearFormatTags();
                        this.printer.printString(mod.getQuantity() + " x " + modName+" "+ mod.getSideString()+ "\n");
                    }
                }

            }

            this.printer.clearFormatTags();
            // Sub-products print under the parent with their own size, note and modifiers, in
            // smaller left-aligned text.
            if(product.hasSubProducts()){
                this.printer.printString("\n");
                for(Product subProd : product.getSubProducts()) {
                    this.printer.setFormatTags(new String[]{"left", "p"});
                    String subProdName = subProd.getName();
                    String szMod = getSizeModifier(subProd.getModifiers());
                    if(subProd.getQuantity()>1) {
                        this.printer.printString(subProd.getQuantity() + " x " +subProdName+" "+szMod+ "\n");
                    }
                    else{
                        this.printer.printString(subProdName +" "+szMod + "\n");
                    }

                    if(subProd.hasComment()){
                        this.printer.printString("\n");
                        this.printer.clearFormatTags();
                        this.printer.setFormatTags(new String[]{"left", "p"});
                        this.printer.printString("Note: ");
                        this.printer.printString(subProd.getComment() + "\n");
                    }


                    if(subProd.hasModifiers()){
                        for (Modifier mod : subProd.getModifiers()) {
                            this.printer.clearFormatTags();
                            this.printer.setFormatTags(new String[]{"left", "p"});
                            if(mod.isSize()==true){ continue; } // do nothing as we dealt with it above
                        String modName = mod.getName();
                        // For a sub-product, a zero-quantity modifier is printed with the remove
                        // label in parentheses instead of the quantity label used for top-level
                        // products.
                        if (mod.getQuantity() == 0) {
                            this.printer.printString("(" +res.getString(R.string.remove_modifier)+ ") ");
                            this.printer.clearFormatTags();
                            this.printer.printString(modName +" "+ mod.getSideString() + "\n");
                        } else if (mod.getQuantity() == 1) {
                            this.printer.clearFormatTags();
                            this.printer.printString(modName + " "+mod.getSideString() + "\n");
                        } else {
                            this.printer.clearFormatTags();
                            this.printer.printString(mod.getQuantity() + " x " + modName + " "+ mod.getSideString() +"\n");
                        }
                    }
                        // A blank line follows each sub-product's modifier list.
                        this.printer.printString("\n");
                    }
                    this.printer.clearFormatTags();
                }
            }


            if(product.hasComment()){
                this.printer.printString("\n");
                this.printer.clearFormatTags();
                this.printer.setFormatTags(new String[]{"left", "p"});
                this.printer.printString(res.getString(R.string.note)+ ": ");
                this.printer.printString(product.getComment() + "\n");
            }

            if(product.hasForName()){
                this.printer.clearFormatTags();
                this.printer.printString(res.getString(R.string.for_name) + ": ");
                this.printer.printString(product.getForName() + "\n");
            }
            this.printer.clearFormatTags();

            // The list total is preferred when present; otherwise the product total is printed.
            // The empty left string right-aligns the amount across the full width.
            if(product.hasListTotal()){
                this.printer.printString(columnise("",costValueToDisplayString(product.getListTotal()),false));
            }else{
                this.printer.printString(columnise("",costValueToDisplayString(product.getTotal()),false));
            }

            this.printer.clearFormatTags();
            this.printer.printString("\n");
            this.printer.printString("\n");


        }
        SolreTiaLog.getInstance().toFile(null,TAG + " printDocketFromJSON product parsing done.","INFO");

        // The order-wide comment, when present, prints after all products and before the fee
        // section.
        if(order.hasComment()){
            this.printer.setFormatTags(new String[]{"left", "p"});
            this.printer.printString("\n"+ res.getString(R.string.order_comment) + ": ");
            this.printer.printString(order.getComment());
        }

        printUnderLine();
        SolreTiaLog.getInstance().toFile(null,TAG + " printDocketFromJSON order items done.","INFO");

        // The delivery fee line is repeated from the earlier method check and prints only for
        // delivery orders.
        if(order.getMethod().equalsIgnoreCase("delivery")){
            String deliveryLine = columnise(res.getString(R.string.delivery)+" ",costValueToDisplayString(order.getDeliveryFee()),false);
            this.printer.clearFormatTags();
            this.printer.setFormatTags(new String[]{"left", "p"});
            this.printer.printString(deliveryLine + "\n");
        }

        // A discount prints two lines: the amount, then a detail line holding the voucher code, or
        // else the reward title, or blank when neither exists.
        if(order.getDiscountToDisplay() > 0.0){
            String discoutStr = "";
            if(order.hasVoucherCode()){
                discoutStr ="("+res.getString(R.string.code)+": " + order.getVoucherCode()+")";
            }else if(order.hasReward()){
                discoutStr ="("+order.getReward().getRewardTitle()+")";
            }

            String discountLine = columnise(res.getString(R.string.discount)+" ",costValueToDisplayString(order.getDiscountToDisplay()),false);

            this.printer.clearFormatTags();
            this.printer.setFormatTags(new String[]{"left", "p"});
            this.printer.printString(discountLine + "\n");

            String discountDETAILLine = columnise(discoutStr,"",false);

            this.printer.printString(discountDETAILLine + "\n");

        }

        // Store credit is shown with the rest of the total as a card line; for a total of 30 and
        // credit of 20, the card line shows 10.00, and no card line prints when credit covers the
        // total.
        if(order.getCredit() > 0.0){
            String creditLine = columnise(res.getString(R.string.gift_card) + " ",costValueToDisplayString(order.getCredit()),false);

            this.printer.clearFormatTags();
            this.printer.setFormatTags(new String[]{"left", "p"});
            this.printer.printString(creditLine + "\n");
            double balOutstanding = order.getTotal()-order.getCredit();

            if(balOutstanding > 0.0){
                String creditCardLine = columnise(res.getString(R.string.credit_card) + " ",costValueToDisplayString(balOutstanding),false);

                this.printer.clearFormatTags();
                this.printer.setFormatTags(new String[]{"left", "p"});
                this.printer.printString(creditCardLine + "\n");
            }



        }

        if(order.hasSurcharge()){
            String surchargeLine = columnise(res.getString(R.string.surcharge) +" ",costValueToDisplayString(order.getSurcharge()),false);

            this.printer.clearFormatTags();
            this.printer.setFormatTags(new String[]{"left", "p"});
            this.printer.printString(surchargeLine + "\n");

        }


        // The subtotal excludes tip and tax; tax lines follow, then the total without tip, then
        // the tip on its own line.
        String subtotalLine = columnise(res.getString(R.string.subtotal) +" ",costValueToDisplayString(order.getTotalWithoutTipAndTax()),false);
        this.printer.printString("\n");
        this.printer.printString(subtotalLine);
        this.printer.printString("\n");
        // Orders with several taxes get one line per tax total; otherwise a single GST line shows
        // the order's total tax.
        if(order.hasMultiTaxes()){

            for ( Tax tax : order.getTaxTotals() ){
                String taxLine = columnise(tax.getName() +" ",costValueToDisplayString(tax.getTotal()),false);
                this.printer.printString("\n"+taxLine);

            }
            this.printer.printString("\n");
        }
        else{
            String gstLine = columnise(res.getString(R.string.gst) +" ",costValueToDisplayString(order.getTotalTax()),false);


            this.printer.printString("\n");
            this.printer.printString(gstLine + "\n");
        }



        String totLine = columnise(res.getString(R.string.total)+ " ",costValueToDisplayString(order.getTotalWithoutTip()),false);
        this.printer.printString(totLine+"\n");

        if(order.hasTip() ){

            String tipString = costValueToDisplayString(order.getTip());
            String tipLine = columnise(res.getString(R.string.tip) +" ",tipString,false);

            this.printer.clearFormatTags();
            this.printer.setFormatTags(new String[]{"left", "p"});
            this.printer.printString(tipLine + "\n");

        }


        printUnderLine();
        SolreTiaLog.getInstance().toFile(null,TAG + " printDocketFromJSON Fees done.","INFO");

        // The final amount is labelled paid or to pay from the payment state, and uses getTotal
        // rather than the total without tip shown above.
        String leftString = (order.getPayment().isPaid()) ? res.getString(R.string.paid): res.getString(R.string.to_pay);

        // Big-font padding: "Paid" (4 chars) with "$25.00" (6 chars) gives 22 - 4 - 6 = 12, and
        // the loop adds 13 spaces.
        String totalLine = columnise(leftString,currencySym + costValueToDisplayString(order.getTotal()),true);

        this.printer.clearFormatTags();
        this.printer.setFormatTags(new String[]{"left", "h3"});
        this.printer.printString(totalLine);

        this.printer.clearFormatTags();
        printUnderLine();

        // Card payments add the holder, the card number with its first twelve digits masked by a
        // fixed prefix, and a signature line with an underline to sign on.
        if(payment.wasByCreditCard()) {
            this.printer.setFormatTags(new String[]{"left", "p"});
            this.printer.printString(res.getString(R.string.cc_holder) + " ");
            this.printer.printString(payment.getCardHolder() + "\n");
            this.printer.printString(res.getString(R.string.cc_number) + " ");
            this.printer.printString("xxxx-xxxx-xxxx-" + payment.getCreditCardNum() + "\n");

            this.printer.printString("\n  " + res.getString(R.string.signature) + " :");
            printUnderLine();
        }

        SolreTiaLog.getInstance().toFile(null,TAG + " printDocketFromJSON Payment done.","INFO");

        // The footer shows the location name, the confirmed time, the platform and the order id.
        this.printer.clearFormatTags();
        this.printer.setFormatTags(new String[]{"left", "p"});
        this.printer.printString(order.getLocation().getName());
        this.printer.printString("\n");
        this.printer.printString("\n");

        this.printer.printString(res.getString(R.string.placed_at) + ": ");
        this.printer.printString(dateUtils.parseDate(order.getConfirmedAt()));
        this.printer.printString("\n");
        this.printer.printString(order.getPlatform());



        if(order.getPlatform()== "instore"){
            this.printer.setFormatTags(new String[]{"h1", "left"});
            if(order.getPlatform()== "kiosk"){
                this.printer.printString("2131755122");
            }

            this.printer.printString("2131755063" + (order.getCollectId().toString()) +"\n");
        }
        if(order.getPlatform()== "table"){
            this.printer.setFormatTags(new String[]{"h3", "left"});
            this.printer.printString("2131755219");
            this.printer.setFormatTags(new String[]{"h3", "center"});
            this.printer.printString(order.getTableId() +"\n");
        }






        // The order id closes the docket text, right before the flush bytes and the cut.
        this.printer.printString(" "+ res.getString(R.string.order)+" #"+order.getId());
        this.printer.printString("\n");

        SolreTiaLog.getInstance().toFile(null,TAG + " printDocketFromJSON footer done.","INFO");

        PrintUtil.addBytes(PrinterCommands.FLUSH);
        this.printer.cutPaper();

        SolreTiaLog.getInstance().toFile(null,TAG + " printDocketFromJSON done.","INFO");

    }

    /**
     * Swaps the euro sign for the text "EUR " so the symbol the printer gets is plain text.
     */
    private String replaceCharsThatThePrinterCantHandle(String toCheck) {

        return toCheck.replaceAll("€","EUR ").replaceAll("€","EUR ");
    }

    /**
     * Formats the value with the currency's digits but without a symbol, wherever the locale puts
     * it. For example, 12.5 becomes "12.50" and -3 becomes "-3.00".
     */
    private String costValueToDisplayString(double totalVal) {
        // A number instance keeps its locale's grouping separator, so in an English locale 1234.5
        // prints as "1,234.50".
        NumberFormat amount = NumberFormat.getNumberInstance();
        amount.setMinimumFractionDigits(format.getMinimumFractionDigits());
        amount.setMaximumFractionDigits(format.getMaximumFractionDigits());
        return amount.format(totalVal);

    }

    /**
     * Draws a separator: two blank lines, a run of 46 spaces printed with the underline tag, then
     * two more blank lines. Tags are cleared at the end, so the caller continues without
     * formatting.
     */
    private void printUnderLine() {
        this.printer.printString("\n");
        this.printer.printString("\n");
        this.printer.setFormatTags(new String[]{"ul", "left"});
        this.printer.printString("                                              ");
        this.printer.printString("\n");
        this.printer.printString("\n");
        this.printer.clearFormatTags();
    }
    /**
     * Returns the first size modifier's name as " (Name)" with a leading space, or an empty string
     * for a null list or when no modifier is a size.
     */
    private String getSizeModifier(List<Modifier> productModifiers){

        if(productModifiers == null){
            return "";
        }
        for(Modifier m : productModifiers){
            if(m.isSize()){
                return  " ("+ m.getName() + ")";
            }
        }
        return "";
    }
    private String getFillerString(){
        return "          ";

    }
    /**
     * Pads the left text with spaces so the right text ends near the chosen width. The loop runs
     * spaceNum + 1 times, so "Delivery " (9) and "5.00" (4) at width 45 give 32 + 1 = 33 spaces
     * and a 46-character line, the same width as the underline. When the two texts together exceed
     * the width, spaceNum is negative and no padding is added.
     */
    private String columnise(String leftString, String rightString,boolean isBigFont){

        String line = leftString;
        int spaceNum = RECEIPT_WIDTH - leftString.length() - rightString.length();

        if(isBigFont){
            spaceNum = RECEIPT_WIDTH_LARGE_TEXT - leftString.length() - rightString.length();
        }


        for(int i = 0;i<=spaceNum;i++){
            line+=" ";
        }
        return line+rightString;

    }

}
