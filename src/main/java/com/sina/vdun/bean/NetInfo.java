/*
 * Builds a NetInfo from JSON. result is required, and a missing result throws JSONException to the
 * caller. status and type default to 0, and data and msg default to null.
 */
package com.sina.vdun.bean;

import org.json.JSONException;
import org.json.JSONObject;

public class NetInfo {
    public int result;
    public int status;
    public int type;
    public String data;
    public String msg;

    public static NetInfo create(JSONObject o) throws JSONException {
        NetInfo doc = new NetInfo();
        doc.result = o.getInt("result");
        doc.status = o.optInt("status", 0);
        doc.type = o.optInt("type", 0);
        doc.data = o.optString("data", null);
        doc.msg = o.optString("msg", null);
        return doc;
    }
}
