/*
 * Parses the details of an applied reward from JSON: id, title, description, a nested discount
 * rule set, start and end dates kept as raw strings, a duration in days, and optional redemption
 * details. The nested set is built by handing a new DiscountRuleSet the JSON text of its object.
 */
package com.solretia.mobi2goprinter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * RewardApplied model.
 *
 */
public class RewardApplied extends OrderItem {

    private long id;
    private String title;
    private String description;
    private DiscountRuleSet discountRuleSet;
    private String startDate;
    private String endDate;
    private int durationDays;
    private String redeemedAt;
    private String redemptionSource;
    private String redemptionReferenceId;

    public RewardApplied() {
    }

    @Override
    public Object fromJSON(final String JSON) {
        try {
            JSONObject rewardAppliedObject = new JSONObject(JSON);
            // Required keys come first; a JSONException at any of them is printed and swallowed,
            // leaving every later field at its default, including the redemption strings, which
            // are then null rather than empty.
            id = rewardAppliedObject.getInt("id");
            title = rewardAppliedObject.getString("title");
            description = rewardAppliedObject.getString("description");
            discountRuleSet = (DiscountRuleSet) new DiscountRuleSet().fromJSON(rewardAppliedObject.getJSONObject("discount_rule_set").toString());
            startDate = rewardAppliedObject.getString("start_date");
            endDate = rewardAppliedObject.getString("end_date");
            durationDays = rewardAppliedObject.getInt("duration_days");
            // These three are optional: optString gives an empty string when a key is absent.
            redeemedAt = rewardAppliedObject.optString("redeemed_at");
            redemptionSource = rewardAppliedObject.optString("redemption_source");
            redemptionReferenceId = rewardAppliedObject.optString("redemption_reference_id");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public DiscountRuleSet getDiscountRuleSet() {
        return discountRuleSet;
    }

    /**
     * Returned exactly as received; nothing here parses or checks the date format.
     */
    public String getStartDate() {
        return startDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public int getDurationDays() {
        return durationDays;
    }

    public String getRedeemedAt() {
        return redeemedAt;
    }

    public String getRedemptionSource() {
        return redemptionSource;
    }

    public String getRedemptionReferenceId() {
        return redemptionReferenceId;
    }
}
