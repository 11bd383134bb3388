package com.solretia.mobi2goprinter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Discount rule set of an applied reward.
 */
public class DiscountRuleSet extends OrderItem {

    private long id;
    private String name;
    private String description;

    public DiscountRuleSet() {
    }

    /**
     * All three keys are required; the first missing one leaves the later fields at their
     * defaults.
     */
    @Override
    public Object fromJSON(final String JSON) {
        try {
            JSONObject ruleSetObject = new JSONObject(JSON);
            id = ruleSetObject.getLong("id");
            name = ruleSetObject.getString("name");
            description = ruleSetObject.getString("description");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }
}
