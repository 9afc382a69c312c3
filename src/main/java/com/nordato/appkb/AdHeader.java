/*
 * Parses the answer to an ad request: the isAdvert flag, and each object in "list" turned into an
 * AdBody that AdManager then queues and passes on.
 */
package com.nordato.appkb;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * 广告请求结果：头信息与广告列表
 *
 */
public class AdHeader implements JsonSerializable {

    public boolean isAdvert;

    /**
     * AdBody entries from the JSON key "list", empty when absent.
     */
    public List list = new ArrayList();

    @Override
    public void fromJson(JSONObject json) {
        if (json == null)
            return;

        isAdvert = json.optBoolean("isAdvert");
        JSONArray array = json.optJSONArray("list");
        if (array != null) {
            // Each index adds one body, even for a non-object entry; optJSONObject then gives
            // null, and fromJson leaves that body at its defaults.
            for (int i = 0; i < array.length(); i++) {
                AdBody body = new AdBody();
                body.fromJson(array.optJSONObject(i));
                list.add(body);
            }
        }
    }

    @Override
    public String getTag() {
        return "c";
    }
}
