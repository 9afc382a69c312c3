package com.nordato.appkb.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 曝光记录：code 1 clicked, 2 download started, 3 downloaded, 4 installed
 *
 */
public class AdExposureRecorder {

    private static AdExposureRecorder instance = new AdExposureRecorder();

    public static AdExposureRecorder getInstance() {
        return instance;
    }

    /**
     * Posts {id, code} to the server's report, off the main thread.
     */
    public void record(Context context, int id, int code) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("code", code);
            AppHelper.postJson(context, "report", json, true);
        } catch (JSONException e) {
            Logger.log("record failed: " + e);
        }
    }
}
