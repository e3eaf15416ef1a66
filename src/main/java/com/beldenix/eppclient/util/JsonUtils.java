/*
 * Builds an object with command and status strings and a parameters array holding params in order.
 * params must be non-null; a JSONException is only printed, and the object built so far is
 * returned.
 */
package com.beldenix.eppclient.util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
    public static JSONObject getCommandJSON(String commandType, String status, String[] params){
        JSONObject object = new JSONObject();
        JSONArray array;

        try {
            object.put("command", commandType);
            object.put("status", status);
            array = new JSONArray();

            for(int i=0; i < params.length;i++){
                array.put(params[i]);
            }

            object.put("parameters", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return object;
    }
}
