package com.solretia.mobi2goprinter.model;

import com.solretia.mobi2goprinter.solretia.SolreTiaHelperUtils;
import com.solretia.mobi2goprinter.solretia.SolreTiaLocation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An order as the server sends it, read by the receipt, the order list and the order dialogs.
 */
public class Order extends OrderItem {

    /**
     * ReceiptPrinter compares the kiosk and table ids with this literal, so an absent id is this
     * string.
     */
    private static final String NO_ID = "null";

    private String id;
    private Customer customer;
    private List<Product> products = new ArrayList<>();
    private Payment payment;
    private String expectedAt;
    private String confirmedAt;
    private String method;
    private String platform;
    private boolean isScheduled;
    private boolean isFulFilAsap;
    private String deliveryDriverPickupExpectedAt;
    private String kioskId;
    private String tableId;
    private Integer collectId;
    private SolreTiaLocation location;
    private String currencySymbol;
    private String comment;
    private double deliveryFee;
    private double discountTotal;
    private double discountToDisplay;
    private String voucherCode;
    private Reward reward;
    private double credit;
    private double surcharge;
    private double tip;
    private double total;
    private double totalTax;
    private List<Tax> taxTotals = new ArrayList<>();
    private boolean completed;

    public Order() {
    }

    /**
     * Every key is optional, as the sample orders each leave some out. Absent or JSON null text
     * becomes "", numbers 0, flags false, lists empty, and customer, payment and reward empty
     * objects, so callers need no null checks. The kiosk and table ids become "null" and the
     * collect id null instead, which is how their callers tell that there is none.
     */
    @Override
    public Object fromJSON(final String JSON) {
        try {
            JSONObject orderObject = new JSONObject(JSON);
            // Socket orders send the id as a number, the others as text.
            id = optText(orderObject, "id");
            customer = (Customer) new Customer().fromJSON(objectText(orderObject, "customer"));
            payment = (Payment) new Payment().fromJSON(objectText(orderObject, "payment"));
            reward = (Reward) new Reward().fromJSON(objectText(orderObject, "reward"));
            expectedAt = optText(orderObject, "expected_at");
            confirmedAt = optText(orderObject, "confirmed_at");
            method = optText(orderObject, "method");
            platform = optText(orderObject, "platform");
            isScheduled = orderObject.optBoolean("is_scheduled");
            isFulFilAsap = orderObject.optBoolean("fulfil_asap");
            deliveryDriverPickupExpectedAt = optText(orderObject, "delivery_driver_pickup_expected_at");
            kioskId = orderObject.isNull("kiosk_id") ? NO_ID : orderObject.optString("kiosk_id");
            tableId = orderObject.isNull("table_id") ? NO_ID : orderObject.optString("table_id");
            collectId = orderObject.isNull("collect_id") ? null : Integer.valueOf(orderObject.optInt("collect_id"));

            JSONObject locationObject = new JSONObject(objectText(orderObject, "location"));
            JSONObject headOfficeObject = new JSONObject(objectText(orderObject, "headoffice"));
            location = new SolreTiaLocation(headOfficeObject.optInt("id"), locationObject.optInt("id"),
                    optText(locationObject, "name"), optText(locationObject, "name"), "");
            currencySymbol = optText(new JSONObject(objectText(locationObject, "currency")), "symbol");

            comment = optText(orderObject, "comment");
            deliveryFee = orderObject.optDouble("delivery_fee", 0);
            discountTotal = orderObject.optDouble("discount_total", 0);
            // Like a product's list total, the list discount is shown when the order has one.
            discountToDisplay = orderObject.isNull("list_discount_total") ? discountTotal : orderObject.optDouble("list_discount_total", 0);
            voucherCode = optText(new JSONObject(objectText(orderObject, "voucher")), "code");
            credit = orderObject.optDouble("credit", 0);
            surcharge = orderObject.optDouble("surcharge", 0);
            tip = orderObject.optDouble("tip", 0);
            total = orderObject.optDouble("total", 0);
            totalTax = orderObject.optDouble("total_tax", 0);

            JSONArray productArray = orderObject.optJSONArray("products");
            for (int i = 0; productArray != null && i < productArray.length(); i++) {
                products.add((Product) new Product().fromJSON(productArray.getJSONObject(i).toString()));
            }
            JSONArray taxArray = orderObject.optJSONArray("tax_totals");
            for (int i = 0; taxArray != null && i < taxArray.length(); i++) {
                taxTotals.add((Tax) new Tax().fromJSON(taxArray.getJSONObject(i).toString()));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    /**
     * JSON null counts as absent, so it never comes back as the text "null".
     */
    private static String optText(JSONObject object, String key) {
        return object.isNull(key) ? "" : object.optString(key);
    }

    /**
     * An absent or JSON null sub-object reads as "{}", so its model is built empty.
     */
    private static String objectText(JSONObject object, String key) {
        JSONObject child = object.optJSONObject(key);
        return child != null ? child.toString() : "{}";
    }

    public String getId() {
        return id;
    }

    public Customer getCustomer() {
        return customer;
    }

    public List<Product> getProducts() {
        return products;
    }

    public Payment getPayment() {
        return payment;
    }

    public String getExpectedAt() {
        return expectedAt;
    }

    public String getConfirmedAt() {
        return confirmedAt;
    }

    /**
     * "pickup", "delivery" or "eatin".
     */
    public String getMethod() {
        return method;
    }

    public String getPlatform() {
        return platform;
    }

    public boolean isScheduled() {
        return isScheduled;
    }

    public boolean isFulFilAsap() {
        return isFulFilAsap;
    }

    /**
     * "" when the server gives no driver pickup time; the caller then works it out from the drive
     * time.
     */
    public String getDeliveryDriverPickupExpectedAt() {
        return deliveryDriverPickupExpectedAt;
    }

    public String getKioskId() {
        return kioskId;
    }

    public String getTableId() {
        return tableId;
    }

    /**
     * Null when the order has no collect id.
     */
    public Integer getCollectId() {
        return collectId;
    }

    public SolreTiaLocation getLocation() {
        return location;
    }

    /**
     * Orders without a currency in their location use the head office's symbol.
     */
    public String getCurrencySymbol() {
        return currencySymbol.isEmpty() ? SolreTiaHelperUtils.getCurrencySymbol() : currencySymbol;
    }

    public boolean hasComment() {
        return comment.length() > 0;
    }

    public String getComment() {
        return comment;
    }

    public double getDeliveryFee() {
        return deliveryFee;
    }

    public double getDiscountToDisplay() {
        return discountToDisplay;
    }

    public double getDiscountTotal() {
        return discountTotal;
    }

    public boolean hasVoucherCode() {
        return voucherCode.length() > 0;
    }

    public String getVoucherCode() {
        return voucherCode;
    }

    /**
     * The server sends a reward object with a null id when no reward applies.
     */
    public boolean hasReward() {
        return reward.getId() != 0;
    }

    public Reward getReward() {
        return reward;
    }

    /**
     * The gift card amount.
     */
    public double getCredit() {
        return credit;
    }

    public boolean hasSurcharge() {
        return surcharge > 0;
    }

    public double getSurcharge() {
        return surcharge;
    }

    /**
     * Includes the tip and tax, after discounts.
     */
    public double getTotal() {
        return total;
    }

    public double getTotalWithoutTipAndTax() {
        return total - tip - totalTax;
    }

    public double getTotalWithoutTip() {
        return total - tip;
    }

    /**
     * True for any tax_totals list, so each tax prints under its own name.
     */
    public boolean hasMultiTaxes() {
        return taxTotals.size() > 0;
    }

    public List<Tax> getTaxTotals() {
        return taxTotals;
    }

    public double getTotalTax() {
        return totalTax;
    }

    public boolean hasTip() {
        return tip > 0;
    }

    public double getTip() {
        return tip;
    }

    /**
     * Local state: whether the order sits in the completed list. It is not in the JSON.
     */
    public boolean isCompleted() {
        return completed;
    }

    public void setCompleted(boolean completed) {
        this.completed = completed;
    }

    /**
     * Equal by id, so the stored lists can drop a second copy of the same order.
     */
    @Override
    public boolean equals(Object o) {
        return o instanceof Order && id != null && id.equals(((Order) o).id);
    }

    @Override
    public int hashCode() {
        return id != null ? id.hashCode() : 0;
    }
}
