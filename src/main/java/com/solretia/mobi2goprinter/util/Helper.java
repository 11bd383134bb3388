/*
 * Shared static utilities for an order-display app. They classify the device, build styled receipt
 * text for an order's products and payment lines, and format due and driver pickup times, money
 * amounts, order methods and customer labels. They also wrap a few platform services.
 * getOrderProductsDetails and getPaymentInformation both clear and fill one static
 * SpannableStringBuilder through setFormattedText and setLeftAndRightFormattedText, so each call
 * replaces the text the previous one returned. Resource strings come from ServerConnection's
 * application context, which has to be set before these formatters run. Device type and the
 * current location live in static fields filled by their setters.
 */
package com.solretia.mobi2goprinter.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Paint;
import android.location.LocationManager;
import android.os.Build;
import android.provider.Settings;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.AlignmentSpan;
import android.text.style.LineHeightSpan;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.solretia.mobi2goprinter.R;
import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;
import com.solretia.mobi2goprinter.model.Customer;
import com.solretia.mobi2goprinter.model.Modifier;
import com.solretia.mobi2goprinter.model.Order;
import com.solretia.mobi2goprinter.model.Product;
import com.solretia.mobi2goprinter.model.Tax;
import com.solretia.mobi2goprinter.web.ServerConnection;

import java.text.Normalizer;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import main.java.com.mindscapehq.android.raygun4android.RaygunClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class Helper {

  /**
   * Both flags stay false until setDeviceType runs, and afterwards exactly one of them is true.
   */
  private static boolean isTablet;
  private static boolean isPrinter;
  /**
   * One builder is shared by every styled-text method, so whatever a caller holds from an earlier
   * call is cleared and refilled by the next getOrderProductsDetails or getPaymentInformation
   * call.
   */
  private static SpannableStringBuilder builder = new SpannableStringBuilder();
  private static SolreTiaLocation location;

  Helper() {
  }

  public static boolean isTablet() {
    return isTablet;
  }

  public static boolean isPrinter() {
    return isPrinter;
  }

  /**
   * The device counts as a printer when the lower-cased manufacturer contains "citaq", or when the
   * manufacturer contains "pos" and the model contains "citaq"; anything else is a tablet.
   * initRaygun reads the result, so this has to run first.
   */
  public static void setDeviceType() {
    boolean isPrinter;
    String manufacturer = Build.MANUFACTURER.toLowerCase();
    String model = Build.MODEL.toLowerCase();
    isPrinter = manufacturer.contains("citaq")
        || (manufacturer.contains("pos") && model.contains("citaq"));
    Helper.isPrinter = isPrinter;
    Helper.isTablet = !isPrinter;
  }

  /**
   * Always returns a non-null array. Null input, text that fails to parse, or a top-level value
   * that is neither object nor array gives an empty array. A top-level array is returned as
   * parsed, and a single object is wrapped, so {"id":1} yields [{"id":1}].
   */
  public static JSONArray getJSONArrayFromString(String json) {
    JSONArray jsonArray = new JSONArray();

    if (json != null) {
      Object object = null;
      try {
        object = new JSONTokener(json).nextValue();
      } catch (JSONException e) {
        e.printStackTrace();
      }

      if (object instanceof JSONArray) {
        jsonArray = (JSONArray) object;
      } else if ((object instanceof JSONObject)) {
        jsonArray.put(object);
      }
    }
    return jsonArray;
  }


  //Helper function to get the text size for a given text type
  private static int getTextSize(String size) {
    // Unrecognised keys fall back to the paragraph size of 18. The values go to AbsoluteSizeSpan's
    // int constructor, so they are pixels.
    int sizeVal = 18;
    switch (size) {
      case "h1":
        sizeVal = 30;
        break;
      case "h2":
        sizeVal = 26;
        break;
      case "h3":
        sizeVal = 22;
        break;
      case "p":
        sizeVal = 18;
        break;
    }
    return sizeVal;
  }

  //Helper function to handle converting a string to a spanned string and appending it to the builder
  private static void setFormattedText(String text, String textSize) {
    final SpannableString spannableText = new SpannableString(text);
    spannableText.setSpan(new AbsoluteSizeSpan(getTextSize(textSize)), 0, spannableText.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.append(spannableText);
  }

  private static void setLeftAndRightFormattedText(String left, String right, String textSize) {
    // The right-hand text goes on a new line after a space, and the opposite-alignment span starts
    // at that newline, so only the second line is pushed to the far edge. For left "Delivery" and
    // right "5.00" the text is "Delivery\n 5.00": it is sized over all 14 characters and aligned
    // from index 8.
    String total = left + "\n " + right;
    int lengthLeft = left.length();
    final SpannableString spannableText = new SpannableString(total);
    spannableText.setSpan(new AbsoluteSizeSpan(getTextSize(textSize)), 0, spannableText.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    spannableText.setSpan(new AlignmentSpan.Standard(Layout.Alignment.ALIGN_OPPOSITE), lengthLeft, total.length(),
        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
    builder.append(spannableText);
  }

  //Helper function to handle converting an order's products into Span strings and appending to a SpannableStringBuilder
  public static SpannableStringBuilder getOrderProductsDetails(Order order) {
    // Clearing first drops any payment or earlier product text left in the shared builder.
    builder.clear();
    Resources res = ServerConnection.getAppContext().getResources();
    for (Product product : order.getProducts()) {
      double productPrice;
      // A list total, when present, is shown instead of the product total.
      if (product.hasListTotal()) {
        productPrice = product.getListTotal();
      } else {
        productPrice = product.getTotal();
      }

      // The first size modifier is appended to the product line, and the modifier loop below skips
      // sizes so it isn't printed twice.
      String productSize = getSizeModifier(product.getModifiers());
      String priceString = costValueToDisplayString(productPrice);
      //Set the product's name, create the text and size of the text
      if (product.getQuantity() > 1) {
        setLeftAndRightFormattedText("\n"
                + product.getQuantity()
                + " x "
                + product.getName()
                + " "
                + productSize,
            priceString,
            "h3");
      } else {
        setLeftAndRightFormattedText("\n" + product.getName() + " " + productSize, priceString, "h3");
      }


      //Increase line's spacing
      setFormattedText("\n", "p");

      //Check if the product has any modifiers. If so, add those to the string
      if (product.hasModifiers()) {
        for (Modifier modifier : product.getModifiers()) {
          //Filter out modifiers that are sizes; those are already appended to the product's name
          if (!modifier.isSize()) {
            String modifierName = modifier.getName();
            // Quantity zero is prefixed with the quantity_number resource, one shows the bare
            // name, and larger counts get an "n x " prefix. Each modifier line is tab-indented and
            // ends with the modifier's side string.
            if (modifier.getQuantity() == 0) {
              setFormattedText("\t" + res.getString(R.string.quantity_number) + " : " + modifierName + " " + modifier.getSideString() + "\n", "p");
            } else if (modifier.getQuantity() == 1) {
              setFormattedText("\t" + modifierName + " " + modifier.getSideString() + "\n", "p");
            } else {
              setFormattedText("\t" + modifier.getQuantity() + " x " + modifierName + " " + modifier.getSideString() + "\n", "p");
            }
          }
        }
      }

      //Check if the product has any sub products. If so, add those to the string
      if (product.hasSubProducts()) {
        getSubProductsInfo(product.getSubProducts());
      }

      //check if has a comment
      if (product.hasComment()) {
        setFormattedText(res.getString(R.string.note) + ": " + product.getComment() + "\n", "p");
      }

      //Check if the product is for a person
      if (product.hasForName()) {
        setFormattedText(res.getString(R.string.for_name) + ": " + product.getForName() + "\n", "p");
      }
    }
    // The order-level comment is added once, after every product, behind a blank line.
    if (order.hasComment()) {
      setFormattedText("\n" + res.getString(R.string.order_comment) + ": " + order.getComment() + "\n", "p");
    }

    return builder;
  }

  //Get all the information from the list of sub products and set it into the StringBuilder
  private static void getSubProductsInfo(List<Product> subProducts) {
    Resources res = ServerConnection.getAppContext().getResources();
    setFormattedText("\n", "p");
    for (Product product : subProducts) {
      String productName = product.getName();
      String productSize = getSizeModifier(product.getModifiers());

      //set the name of the product
      if(product.getQuantity() == 1) {
        setFormattedText("\t\t" + productName + " " + productSize + "\n", "p");
      } else {
        setFormattedText("\t\t" + product.getQuantity() + " x " + productName + " " + productSize + "\n", "p");
      }

      //Check if sub product has a comment
      if (product.hasComment()) {
        setFormattedText("\t\tNote: " + product.getComment() + "\n", "p");
      }

      //Set the modifiers for the product
      for (Modifier modifier : product.getModifiers()) {
        if (!modifier.isSize()) {
          String modifierName = modifier.getName();
          // Here quantity zero uses the remove_modifier resource in parentheses, not the
          // quantity_number prefix used for top-level modifiers.
          if (modifier.getQuantity() == 0) {
            setFormattedText("\t\t\t(" + res.getString(R.string.remove_modifier) + ") " + modifierName + " " + modifier.getSideString() + "\n", "p");
          } else if (modifier.getQuantity() == 1) {
            setFormattedText("\t\t\t" + modifierName + " " + modifier.getSideString() + "\n", "p");
          } else {
            setFormattedText("\t\t\t" + modifier.getQuantity() + " x " + modifierName + " " + modifier.getSideString() + "\n", "p");
          }
        }
      }
      //Check if product has sub products itself, if so get their information and set in the StringBuilder
      if (product.hasSubProducts()) {
        // Traversal is depth-first: a sub-product's own children are written before the newline
        // that closes it.
        getSubProductsInfo(product.getSubProducts());
      }

      setFormattedText("\n","p");
    }
  }

  //Get all the order's payment information
  public static SpannableStringBuilder getPaymentInformation(Order order) {
    //Clear the SpannableStringBuilder just in case it is not empty
    builder.clear();
    Resources res = ServerConnection.getAppContext().getResources();

    // Lines are appended in a fixed order: delivery fee, discount, gift card with card remainder,
    // surcharge, then subtotal, taxes, total and tip, with blank lines between groups. The
    // delivery line appears only when the method matches "delivery" in any case.
    if (order.getMethod().equalsIgnoreCase("delivery")) {
      setLeftAndRightFormattedText(res.getString(R.string.delivery), costValueToDisplayString(order.getDeliveryFee()),"p");
    }

    if (order.getDiscountToDisplay() > 0){
      // A voucher code wins over a reward title when both exist, and with neither the discount
      // line gets no label suffix.
      String code = "";
      if(order.hasVoucherCode()){
        code = "(" + res.getString(R.string.code) + ": " + order.getVoucherCode() + ")";
      }
      else if (order.hasReward()){
        code = " (" + order.getReward().getRewardTitle() + ")";
      }
      setLeftAndRightFormattedText("\n" + res.getString(R.string.discount) +  " " + code,  costValueToDisplayString(order.getDiscountToDisplay()), "p");
    }

    if (order.getCredit() > 0) {
      setLeftAndRightFormattedText("\n" + res.getString(R.string.gift_card) + " ", costValueToDisplayString(order.getCredit()), "p");
      // The card share is the order total minus the credit: a total of 30 with credit 20 shows
      // 10.00. When the credit covers the whole total, no card line is written.
      double cc = order.getTotal() - order.getCredit();
      if (cc > 0){
        setLeftAndRightFormattedText("\n" + res.getString(R.string.credit_card) + " ", costValueToDisplayString(cc), "p");
      }
    }

    if (order.hasSurcharge()){
      setLeftAndRightFormattedText("\n" + res.getString(R.string.surcharge) + " ", costValueToDisplayString(order.getSurcharge()), "p");
    }

    //Format the totals
    setFormattedText("\n","p");
    setLeftAndRightFormattedText("\n" + res.getString(R.string.subtotal) + " ", costValueToDisplayString(order.getTotalWithoutTipAndTax()), "p");

    // With several taxes, each gets its own line, and a tax named GST in any case is relabelled
    // with the gst resource. Otherwise a single line under that label shows the order's total tax.
    if (order.hasMultiTaxes()) {
      for (Tax tax : order.getTaxTotals()) {
        String name = tax.getName();
        if ("GST".equalsIgnoreCase(name)) {
          name = res.getString(R.string.gst);
        }

        setLeftAndRightFormattedText("\n" + name, costValueToDisplayString(tax.getTotal()), "p");
      }
    } else {
      setLeftAndRightFormattedText("\n" + res.getString(R.string.gst) + " ", costValueToDisplayString(order.getTotalTax()), "p");
    }


    setFormattedText("\n","p");
    setLeftAndRightFormattedText("\n" + res.getString(R.string.total) + " ",  costValueToDisplayString(order.getTotalWithoutTip()), "p");

    if (order.hasTip()) {
      setLeftAndRightFormattedText("\n" + res.getString(R.string.tip) + " ", costValueToDisplayString(order.getTip()), "p");
    }

    return builder;
  }

  /**
   * Returns an empty string for a null order and the due_asap text for fulfil-ASAP orders, without
   * parsing any time.
   */
  public static String getFormattedDateTime(Order order, String OrderDateTime, boolean showFullDate) {
    Resources res = ServerConnection.getAppContext().getResources();
    if(order == null){
      return "";
    }

    if(order.isFulFilAsap()){return res.getString(R.string.due_asap);}
    else{
      try {
        String dateStr = new DateUtils().parseDate(OrderDateTime);
        String[] splitStr = dateStr.split(" ");
        // The DateUtils result is split on spaces and its first four tokens are used; the third is
        // parsed as a number and compared with DataHelper's today value. When they match and
        // showFullDate is false, only the upper-cased first token follows the due label. Any
        // exception, such as fewer than four tokens or a non-numeric third token, gives an empty
        // string.
        int day = Integer.parseInt(splitStr[2]);

        if (!showFullDate && day == new DataHelper().getInstance().getTodayDate()) {
          return res.getString(R.string.due) + ": " + splitStr[0].toUpperCase();
        }

        return res.getString(R.string.due) +
            ": " +
            splitStr[0].toUpperCase() +
            " " +
            splitStr[1] +
            " " +
            splitStr[2] +
            " " +
            splitStr[3];
      } catch (Exception e) {
        return "";
      }
    }
  }


  /**
   * Returns an empty string for ASAP orders, when SHOW_PICKUP_TIME_FOR_DELIVERY_ORDERS is off, or
   * for any method other than delivery. The result ends in two newlines so getOrderMethodString
   * can place it directly before the method line.
   */
  public static String getOrderPickupTimeForDeliveryOrders(Order order, boolean showFullDate) {
    String pickupTime = "";

    if(order.isFulFilAsap()
        || !SolreTiaConstants.SHOW_PICKUP_TIME_FOR_DELIVERY_ORDERS
        || !"delivery".equalsIgnoreCase(order.getMethod())) {
      return pickupTime;
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
    try {
      String driverPickupExpectedAt = order.getDeliveryDriverPickupExpectedAt();

      String driverPickupTime;
      // A missing driver time, including the literal text "null", falls back to the expected time
      // minus the stored drive_time minutes. For example, an expected 18:30 with a drive time of
      // 15 gives 18:15.
      if (driverPickupExpectedAt == null || driverPickupExpectedAt.isEmpty() || "null".equals(driverPickupExpectedAt)) {
        // Manually calculate the pick up minutes based on drive time duration
        int driveTime = new DataHelper().getInstance().getInt("drive_time");
        Date expected = dateFormat.parse(order.getExpectedAt());
        Calendar cal = Calendar.getInstance();
        cal.setTime(expected);
        cal.add(Calendar.MINUTE, -driveTime);
        driverPickupTime = dateFormat.format(cal.getTime());
      } else {
        Date expected = dateFormat.parse(driverPickupExpectedAt);
        // Parsing and reformatting a supplied time puts it in the same pattern as the calculated
        // one.
        driverPickupTime = dateFormat.format(expected);
      }

      Resources res = ServerConnection.getAppContext().getResources();
      // The due label that getFormattedDateTime adds is stripped and replaced by the driver pickup
      // label.
      pickupTime = res.getString(R.string.driver_pickup) + ": " + getFormattedDateTime(order, driverPickupTime, showFullDate).replace(res.getString(R.string.due) + ":", "").trim() + "\n\n";

    } catch (Exception e) {
      // A parse failure is only logged, and the method then returns the empty string it started
      // with.
      e.printStackTrace();
    }

    return pickupTime;
  }

  //Helper function that iterates a list of modifiers and returns Ex: (small) for the first modifier that is a size
  private static String getSizeModifier(List<Modifier> modifiers) {
    // Returns the first size modifier as " (name)" with a leading space. The result is an empty
    // string when the list is null or holds no size.
    if (modifiers == null) {
      return "";
    }

    for (Modifier modifier : modifiers) {
      if (modifier.isSize()) {
        return " (" + modifier.getName() + ")";
      }
    }
    return "";
  }

  /**
   * Returns the amount without a currency symbol. Outside French, the locale's symbol is taken out
   * wherever it stands, with any non-breaking space, so "$12.50" becomes "12.50", "-$3.00" becomes
   * "-3.00" and the German "17,50 €" becomes "17,50". In French the last character is dropped,
   * commas become dots and non-breaking spaces are removed, so "12,50 €" becomes "12.50".
   */
  public static String costValueToDisplayString(double total) {
    NumberFormat format = NumberFormat.getCurrencyInstance();

    String formatted = format.format(total);

    if ("fr".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
      formatted = formatted.substring(0, formatted.length() - 1).replace(",", ".").replace("\u00a0", "");
    } else {
      formatted = formatted.replace(((DecimalFormat) format).getDecimalFormatSymbols().getCurrencySymbol(), "").replace("\u00a0", "");
    }

    return formatted.trim();
  }


  /**
   * The three known methods are matched in any case and replaced by their display resources, while
   * any other value passes through unchanged. Either way the result is lower-cased and then its
   * first character upper-cased.
   */
  public static String getFormattedOrderMethod(String orderMethod){
    String method = orderMethod;
    Resources res = ServerConnection.getAppContext().getResources();
    if("delivery".equalsIgnoreCase(method)){
      method = res.getString(R.string.order_method_display_delivery);
    }
    if("pickup".equalsIgnoreCase(method)){
      method = res.getString(R.string.order_method_display_pickup);
    }
    if("eatin".equalsIgnoreCase(method)){
      method = res.getString(R.string.order_method_display_eat_in);
    }
    return capitalise(method.toLowerCase());
  }

  /**
   * Expects at least one character. Only the first character is upper-cased and the rest is kept
   * as given, so "eat in" becomes "Eat in".
   */
  public static String capitalise(String str) {
    return str.substring(0, 1).toUpperCase() + str.substring(1);
  }

  /**
   * Besides null and blank input, the literal text "null" in any case also counts as empty.
   */
  public static boolean isEmpty(String s) {
    return s == null || s.trim().isEmpty() || s.equalsIgnoreCase("null");
  }

  public static SolreTiaLocation getLocation() {
    return Helper.location;
  }

  public static void setLocation(SolreTiaLocation location) {
    Helper.location = location;
  }

  /**
   * Takes the first polling location, or null when the list is null or empty. The stored location
   * is not changed.
   */
  public static SolreTiaLocation getLocationFromList() {
    SolreTiaLocation location = null;
    List<SolreTiaLocation> locations = SolreTiaConstants.POLLING_LOCATION_LIST;
    if (locations != null && locations.size() > 0) {
      location = locations.get(0);
    }

    return location;
  }

  /**
   * API 28 and later ask LocationManager directly. Older releases read the secure location mode
   * and treat anything but off as enabled.
   */
  public static Boolean isLocationEnabled(Context context) {
    // This is a new method provided in API 28
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
      return lm != null && lm.isLocationEnabled();
    } else {
      // This is Deprecated in API 28
      int mode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE,
          Settings.Secure.LOCATION_MODE_OFF);
      return (mode != Settings.Secure.LOCATION_MODE_OFF);
    }
  }

  /**
   * The tag reflects isPrinter, which stays false until setDeviceType runs, so calling this first
   * would tag a printer as a tablet.
   */
  public static void initRaygun(Context context) {
    RaygunClient.Init(context);
    RaygunClient.AttachExceptionHandler();

    // Set the tags for Raygun.
    List<String> tags = new ArrayList<>();
    tags.add(isPrinter() ? "SolreTia Printer" : "SolreTia Tablet");
    RaygunClient.SetTags(tags);
  }

  /**
   * Only eat-in orders with a non-empty table id get a label, such as "Table 5"; everything else
   * returns an empty string.
   */
  public static String getTableOrderString(Order order) {
    if (order == null) {
      return "";
    }

    String method = order.getMethod();
    String tableId = order.getTableId();

    if ("eatin".equalsIgnoreCase(method) && !Helper.isEmpty(tableId)) {
      return "Table " + tableId;
    }

    return "";
  }

  /**
   * Builds a name from whichever of first and last name is present, trimmed so a missing part
   * leaves no stray space. With showCollectId set, no name and a non-null collect id 42, the name
   * becomes "Collect 42". A table label comes first when present, giving "Table 5 - " plus the
   * name, or the label alone when there is no name.
   */
  public static String getCustomerNameAndTableId(Order order, boolean showCollectId) {
    String customerName = "";
    Customer customer = order.getCustomer();
    if (customer != null && (!isEmpty(customer.getFirstName()) || !isEmpty(customer.getLastName()))) {
      customerName = ((isEmpty(customer.getFirstName()) ? "" : customer.getFirstName()) + " "
          + (isEmpty(customer.getLastName()) ? "" : customer.getLastName())).trim();
    }

    if (showCollectId && isEmpty(customerName) && order.getCollectId() != null) {
      customerName = "Collect " + order.getCollectId();
    }

    String tableOrder = getTableOrderString(order);
    if (isEmpty(tableOrder)) {
      return customerName;
    } else if (isEmpty(customerName)) {
      return tableOrder;
    } else {
      return tableOrder + " - " + customerName;
    }
  }

  /**
   * Formats with two decimals and no grouping. A decimal comma from the default locale is turned
   * back into a dot, so 12.5 always gives "12.50".
   */
  public static String getFormattedAmount(Order order) {
    return String.format("%.2f", order.getTotal()).replace(",", ".");
  }

  /**
   * Puts the table label on its own line, then the driver pickup line, then the display method and
   * the due text. The date is shortened when the order is due today.
   */
  public static String getOrderMethodString(Order order) {
    String tableOrderString = getTableOrderString(order);
    String orderMethod = getFormattedOrderMethod(order.getMethod());
    String orderDue = getFormattedDateTime(order, order.getExpectedAt(), false);
    String pickUpTime = getOrderPickupTimeForDeliveryOrders(order, false);
    String orderMethodString = "";
    if (!isEmpty(tableOrderString)) {
      orderMethodString = tableOrderString +"\n"+ pickUpTime + orderMethod + " " + orderDue;
    } else {
      orderMethodString = pickUpTime + orderMethod + " " + orderDue;
    }
    return orderMethodString;
  }

  private static class SetLineOverlap implements LineHeightSpan {
    private Boolean overlap;

    private Boolean overlapSaved = false;    // Already saved flag
    private int originalBottom = 15;         // default value for safety
    private int originalDescent = 13;        // default value for safety

    SetLineOverlap(Boolean o) {
      overlap = o;
    }

    public void chooseHeight(
        CharSequence text, int start, int end, int spanstartv, int v,
        Paint.FontMetricsInt fm) {


      if (overlap) {   // Setting line to overlaps
        // Save the default FontMetricsInt values before changing them
        if (!overlapSaved) {
          originalBottom = fm.bottom;
          originalDescent = fm.descent;
          overlapSaved = true;
        }
        fm.bottom = fm.bottom + fm.top;     // Trying to make span line smaller that the text size for correct overlapping
        fm.descent = fm.descent + fm.top;   // Trying to make span line smaller that the text size for correct overlapping
      } else {  // Reverting line back
        // setting the default values.
        fm.bottom = originalBottom;
        fm.descent = originalDescent;
        overlapSaved = false;
      }

    }
  }

  /**
   * NFD normalisation splits accented letters into a base letter and a combining mark, and the
   * whitelist then drops the mark, so "Café" becomes "Cafe". Control characters and the 0x80 to
   * 0xFF range are removed before the whitelist pass. Null input makes trim throw, which is
   * caught, and null is returned.
   */
  public static String sanitizeString(String messageToSanitize) {
    String sanitized = null;
    try {
      sanitized = Normalizer.normalize(messageToSanitize.trim(), Normalizer.Form.NFD);
      // Remove all the unusual characters
      sanitized = sanitized.replaceAll("[\\x00-\\x1F\\x80-\\xFF]", "");
      // Remove all special characters other than - ' # € $ . / , ( ) _ ? ! & [ ] and whitespace
      sanitized = sanitized.replaceAll("[^-a-zA-Z0-9-\\'#\u20ac$.\\/,()_?!&\\[\\]\\s]","");
    } catch (Exception ex) {
      ex.printStackTrace();
    }
    return sanitized;
  }

  /**
   * Closes the soft keyboard for the window the view belongs to, passing no flags.
   */
  public static void hideKeyboard(Activity activity, View view) {
    InputMethodManager imm = (InputMethodManager)activity.getSystemService(Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0);
  }
}
