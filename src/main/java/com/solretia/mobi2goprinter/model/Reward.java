package com.solretia.mobi2goprinter.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reward model.
 *
 */
public class Reward extends OrderItem {

    private long id;
    private RewardApplied rewardApplied;
    private String errorMessage;

    public Reward() {
    }

    @Override
    public Object fromJSON(String JSON) {
        try {
            JSONObject customerObject = new JSONObject(JSON);
            // A missing or null id means no reward. All fields keep their defaults and
            // getRewardTitle returns an empty string.
            if (customerObject.has("id") && !customerObject.isNull("id")) {
                id = customerObject.getInt("id");
                // Once id is present, reward_applied and error_message are both required.
                rewardApplied = (RewardApplied) new RewardApplied().fromJSON(customerObject.getJSONObject("reward_applied").toString());
                errorMessage = customerObject.getString("error_message");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public long getId() {
        return id;
    }

    public RewardApplied getRewardApplied() {
        return rewardApplied;
    }

    public String getRewardTitle() {
        return rewardApplied != null ? rewardApplied.getTitle() : "";
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
