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
     * The "string" key is required. The comment is optional: optString gives an empty string when
     * it is absent, which hasComment treats as no comment.
     * The region is optional, so reading it first stops nothing.
     */
    @Override
    public Object fromJSON(final String JSON) {
        try {
            JSONObject addressObject = new JSONObject(JSON);
            region = addressObject.optString("region");
            comment = addressObject.optString("comment");
            // The display address is taken from the "string" key.
            displayAddress = addressObject.getString("string");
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
