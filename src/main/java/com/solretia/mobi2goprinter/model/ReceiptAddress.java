package com.solretia.mobi2goprinter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receipt address wrapper for comment and display address.
 *
 */
public class ReceiptAddress extends OrderItem {

    String comment;
    String displayAddress;

    /**
     * Both keys are required. If comment is missing, displayAddress is never read and both stay
     * null.
     */
    @Override
    public Object fromJSON(final String JSON) {
        try {
            JSONObject customerObject = new JSONObject(JSON);
            comment = customerObject.getString("comment");
            // The display address is taken from the "string" key.
            displayAddress = customerObject.getString("string");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String getDisplayAddress() {
        return displayAddress;
    }

    public String getComment() {
        return comment;
    }

    public boolean hasComment() {
        return comment.length() > 0;
    }
}
