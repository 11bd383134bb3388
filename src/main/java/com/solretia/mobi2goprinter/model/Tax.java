/*
 * Parses a tax line holding a required name and total; if either key is missing, the exception is
 * printed and swallowed, unread fields stay null or 0.0, and the instance is still returned.
 */
package com.solretia.mobi2goprinter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tax item model.
 */
public class Tax extends OrderItem {

    private String name;
    private double total;

    public Tax() {

    }

    @Override
    public Object fromJSON(final String JSON) {
        try {
            JSONObject taxObject = new JSONObject(JSON);
            name = taxObject.getString("name");
            total = taxObject.getDouble("total");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public String getName() {
        return name;
    }

    public double getTotal() {
        return total;
    }
}
