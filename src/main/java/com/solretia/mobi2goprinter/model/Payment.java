package com.solretia.mobi2goprinter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment of an order: whether it is paid and, for card payments, the card holder and number.
 */
public class Payment extends OrderItem {

    private boolean isPaid;
    private boolean wasByCreditCard;
    private String cardHolder;
    private String creditCardNum;

    public Payment() {
    }

    /**
     * Every key is optional. Payments settled offline carry an empty card_details array; a card
     * payment carries a card_details object, whose card_number holds only the last digits, as the
     * receipt masks the rest.
     */
    @Override
    public Object fromJSON(final String JSON) {
        try {
            JSONObject paymentObject = new JSONObject(JSON);
            isPaid = paymentObject.optBoolean("is_paid");
            JSONObject cardObject = paymentObject.optJSONObject("card_details");
            wasByCreditCard = cardObject != null;
            if (wasByCreditCard) {
                cardHolder = cardObject.optString("card_holder");
                creditCardNum = cardObject.optString("card_number");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public boolean isPaid() {
        return isPaid;
    }

    public boolean wasByCreditCard() {
        return wasByCreditCard;
    }

    public String getCardHolder() {
        return cardHolder;
    }

    public String getCreditCardNum() {
        return creditCardNum;
    }
}
