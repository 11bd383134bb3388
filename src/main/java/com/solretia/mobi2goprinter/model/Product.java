/*
 * Parses one order line from JSON into its plu, name, quantity, prices, optional for-name and
 * comment, and nested lists of modifiers and sub-products. Keys are read in a fixed order, and a
 * missing required key stops parsing there, so later fields keep their defaults. The has* methods
 * guard against those defaults before callers read the lists or strings.
 */
package com.solretia.mobi2goprinter.model;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Product model component
 */
public class Product extends OrderItem {

    private String plu;
    private String name;
    private String forName;
    private String comment;
    private int quantity;
    private double total;
    private double totalDiscounted;
    private double totalDiscountedWithoutTax;
    private double totalWithoutTax;
    private double totalTax;
    private boolean hasListTotal;
    private double listTotal;
    private List<Modifier> modifiers;
    private List<Product> subProducts;

    public Product() {
    }

    @Override
    public Object fromJSON(final String JSON) {
        // A JSONException is printed and swallowed, and this is returned anyway; for example, with
        // no "total_tax" key, both lists, forName and comment stay null and hasListTotal stays
        // false.
        try {
            JSONObject productObject = new JSONObject(JSON);
            plu = productObject.getString("plu");
            name = productObject.getString("name");
            quantity = productObject.getInt("quantity");
            total = productObject.getDouble("total");
            // The discounted totals are optional too (the app's own test order has none), so a
            // product without them still parses whole.
            totalDiscounted = productObject.optDouble("total_discounted", 0);
            totalDiscountedWithoutTax = productObject.optDouble("total_discounted_without_tax", 0);
            totalWithoutTax = productObject.getDouble("total_without_tax");
            totalTax = productObject.getDouble("total_tax");
            // list_total is optional: without it hasListTotal is false and the total is used.
            hasListTotal = !productObject.isNull("list_total");
            listTotal = productObject.optDouble("list_total", 0);
            forName = productObject.optString("for_name");
            comment = productObject.optString("comment");
            // Modifiers are read first, so a missing "modifiers" array also leaves subProducts
            // null.
            modifiers = parseModifierList(productObject.getJSONArray("modifiers"));
            subProducts = parseSubProductsList(productObject.getJSONArray("sub_products"));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    private List<Modifier> parseModifierList(final JSONArray modifierArray) throws JSONException {
        List<Modifier> out = new ArrayList<>();
        for (int i = 0; i < modifierArray.length(); i++) {
            // fromJSON takes a string, so each element object is turned back into JSON text.
            out.add((Modifier) new Modifier().fromJSON(modifierArray.getJSONObject(i).toString()));
        }
        return out;
    }

    private List<Product> parseSubProductsList(final JSONArray subProductsArray) throws JSONException {
        List<Product> out = new ArrayList<>();
        for (int i = 0; i < subProductsArray.length(); i++) {
            // Recursive with no depth limit; each nested product needs the same required keys, and
            // one lacking them is still added, partly filled.
            out.add((Product) new Product().fromJSON(subProductsArray.getJSONObject(i).toString()));
        }
        return out;
    }

    public String getComment() {
        return comment;
    }

    public double getTotal() {
        return total;
    }

    public boolean hasListTotal() {
        return hasListTotal;
    }

    public double getListTotal() {
        return listTotal;
    }

    public List<Modifier> getModifiers() {
        return modifiers;
    }

    public List<Product> getSubProducts() {
        return subProducts;
    }

    /**
     * Widens the int read from "quantity".
     */
    public long getQuantity() {
        return quantity;
    }

    public String getName() {
        return name;
    }

    public boolean hasModifiers() {
        // False both when parsing stopped before the array and when the array was empty.
        return modifiers != null && modifiers.size() > 0;
    }

    public boolean hasSubProducts() {
        return subProducts != null && subProducts.size() > 0;
    }

    public boolean hasComment() {
        // The comment is optString's empty string when absent, or null if parsing stopped earlier;
        // both count as no comment.
        return comment != null && comment.length() > 0;
    }

    public String getForName() {
        return forName;
    }

    public boolean hasForName() {
        return forName != null && forName.length() > 0;
    }
}
