package com.nordato.appkb;

import org.json.JSONObject;

/**
 * Json序列化接口
 *
 */
interface JsonSerializable {

    void fromJson(JSONObject json);

    /**
     * Returns a short key for the type, e.g. "a" for DeviceInfo.
     */
    String getTag();
}
