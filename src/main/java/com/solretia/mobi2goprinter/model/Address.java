package com.solretia.mobi2goprinter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Receipt address wrapper for comment and display address.
 *
 */
public class Address extends OrderItem {

    String comment;
    String displayAddress;
    String region;

    /**
     * Both keys are required. If comment is missing, displayAddress is never read and both stay
     * null.
     * The region is optional, so reading it first stops nothing.
     */
    @Override
    public Object fromJSON(final String JSON) {
        try {
            JSONObject customerObject = new JSONObject(JSON);
            region = customerObject.optString("region");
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

    /**
     * The one-line display address, with its parts separated by commas.
     */
    public String getToString() {
        return displayAddress;
    }

    public String getRegion() {
        return region;
    }

    public String getComment() {
        return comment;
    }

    public boolean hasComment() {
        return comment.length() > 0;
    }
}
