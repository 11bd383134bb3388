package com.solretia.mobi2goprinter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Modifier of a product. A size modifier is printed next to the product name; the others are
 * listed under it.
 */
public class Modifier extends OrderItem {

    private static final String TYPE_SIZE = "size";

    private String name;
    private int quantity;
    private String type;
    /**
     * Callers always append it after the name, so it stays "" when the modifier has no side.
     */
    private String sideString = "";

    public Modifier() {
    }

    /**
     * name and quantity are required. type and side are optional, as the older sample orders
     * have neither.
     */
    @Override
    public Object fromJSON(final String JSON) {
        try {
            JSONObject modifierObject = new JSONObject(JSON);
            name = modifierObject.getString("name");
            quantity = modifierObject.getInt("quantity");
            type = modifierObject.optString("type");
            if (!modifierObject.isNull("side")) {
                sideString = modifierObject.getString("side");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public boolean isSize() {
        return TYPE_SIZE.equals(type);
    }

    public String getName() {
        return name;
    }

    /**
     * 0 means the modifier was removed, 1 is printed without a count.
     */
    public int getQuantity() {
        return quantity;
    }

    public String getSideString() {
        return sideString;
    }
}
