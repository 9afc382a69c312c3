/*
 * Holds one ad as read from a JSON object, and is Serializable so that AppHelper can keep the
 * downloaded ads in a file. fromJson reads every field in one pass. Missing numbers and booleans
 * become 0 or false, and missing or JSON-null strings become null. images is set only when the key
 * holds an array.
 */
package com.nordato.appkb;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * 一条广告。JSON的键即字段名。
 *
 */
public class AdBody implements JsonSerializable, Serializable {

    /**
     * type 0 opens ADActivity, 1 WDActivity. adType 1 reports exposures, 2 actions. mode 1 or 2
     * tells how an install is reported.
     */
    public int id, type, adType, adId, mode;
    /**
     * Seconds on screen, 10 when absent.
     */
    public int duration = 10;
    public int shownCount, remainingCount;
    public boolean showDialog, autoInstall;
    public String name, title, subtitle, summary, description, text, errorText;
    /**
     * url is the web page, downloadUrl the APK.
     */
    public String url, downloadUrl, iconUrl, bannerUrl, packageName;
    public String category, version, time, language;
    /**
     * Size of the APK in bytes.
     */
    public float size;
    /**
     * Addresses of the screenshots.
     */
    public String[] images;

    @Override
    public void fromJson(JSONObject json) {
        // A null object leaves every field as it was, so a new body keeps duration 10 and all else
        // at default.
        if (json == null)
            return;

        id = json.optInt("id");
        type = json.optInt("type");
        adType = json.optInt("adType");
        adId = json.optInt("adId");
        mode = json.optInt("mode");
        duration = json.optInt("duration", 10);
        shownCount = json.optInt("shownCount");
        remainingCount = json.optInt("remainingCount");
        showDialog = json.optBoolean("showDialog");
        autoInstall = json.optBoolean("autoInstall");
        name = string(json, "name");
        title = string(json, "title");
        subtitle = string(json, "subtitle");
        summary = string(json, "summary");
        description = string(json, "description");
        text = string(json, "text");
        errorText = string(json, "errorText");
        url = string(json, "url");
        downloadUrl = string(json, "downloadUrl");
        iconUrl = string(json, "iconUrl");
        bannerUrl = string(json, "bannerUrl");
        packageName = string(json, "packageName");
        category = string(json, "category");
        version = string(json, "version");
        time = string(json, "time");
        language = string(json, "language");
        // A float holds whole byte counts exactly only up to 16,777,216; larger sizes are rounded.
        size = (float) json.optDouble("size", 0);

        // When the key is absent or not an array, images keeps its previous value, which is null
        // on a new body.
        JSONArray array = json.optJSONArray("images");
        if (array != null) {
            images = new String[array.length()];
            for (int i = 0; i < images.length; i++) {
                images[i] = array.optString(i);
            }
        }
    }

    /**
     * Absent or null keys give null.
     */
    private static String string(JSONObject json, String key) {
        // Without the isNull check an absent key would read as an empty string instead of null.
        return json.isNull(key) ? null : json.optString(key);
    }

    @Override
    public String getTag() {
        return "b";
    }
}
