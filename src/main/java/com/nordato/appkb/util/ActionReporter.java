package com.nordato.appkb.util;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 行为上报：action 1 download clicked, 2 downloaded, 3 installed
 *
 */
public class ActionReporter {

    private static ActionReporter instance = new ActionReporter();

    public static ActionReporter getInstance() {
        return instance;
    }

    /**
     * Posts {id, action} to the server's report, off the main thread.
     */
    public void report(Context context, int id, int action) {
        try {
            JSONObject json = new JSONObject();
            json.put("id", id);
            json.put("action", action);
            AppHelper.postJson(context, "report", json, true);
        } catch (JSONException e) {
            Logger.log("report failed: " + e);
        }
    }
}
