/*
 * Parses a reward entry, reading the id, nested reward_applied object and error message only when
 * "id" is present and not JSON null; otherwise id stays 0 and the other fields stay null.
 */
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
            JSONObject rewardObject = new JSONObject(JSON);
            if (rewardObject.has("id") && !rewardObject.isNull("id")) {
                id = rewardObject.getInt("id");
                // If reward_applied is missing, the exception also skips error_message, leaving
                // the id set but both other fields null.
                rewardApplied = (RewardApplied) new RewardApplied().fromJSON(rewardObject.getJSONObject("reward_applied").toString());
                errorMessage = rewardObject.getString("error_message");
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
        // Gives an empty string instead of null, as for an entry without an id.
        return rewardApplied != null ? rewardApplied.getTitle() : "";
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
