package com.solretia.mobi2goprinter.model;

import com.solretia.mobi2goprinter.solretia.SolreTiaConstants;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The update the server offers, read from the "update" object of the update check.
 */
public class AppUpdateModel extends OrderItem {

    private int version;
    /**
     * The update object carries no byte count, and the download progress bar needs a positive
     * maximum, so the usual APK size stands in.
     */
    private int bytes = SolreTiaConstants.APK_BYTE_COUNT;
    private String changelog;
    private boolean forceUpdate;
    private String url;
    private String md5;

    public AppUpdateModel() {
    }

    /**
     * version and asset are required; the server may send version as a numeric string, which
     * getInt accepts.
     */
    @Override
    public Object fromJSON(final String JSON) {
        try {
            JSONObject updateObject = new JSONObject(JSON);
            version = updateObject.getInt("version");
            if (updateObject.optInt("bytes") > 0) {
                bytes = updateObject.optInt("bytes");
            }
            changelog = updateObject.optString("changelog");
            forceUpdate = updateObject.optBoolean("force_update");
            JSONObject assetObject = updateObject.getJSONObject("asset");
            url = assetObject.getString("url");
            md5 = assetObject.getString("md5");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return this;
    }

    public int getVersion() {
        return version;
    }

    public int getBytes() {
        return bytes;
    }

    public String getChangelog() {
        return changelog;
    }

    public boolean isForceUpdate() {
        return forceUpdate;
    }

    public String getUrl() {
        return url;
    }

    public String getMd5() {
        return md5;
    }
}
