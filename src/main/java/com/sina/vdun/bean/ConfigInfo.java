/*
 * Builds a serializable ConfigInfo from JSON. status is required, while model and image default to
 * null. If status is missing or not an int, create returns null instead of throwing.
 */
package com.sina.vdun.bean;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class ConfigInfo implements Serializable {
	private static final long serialVersionUID = -4530321328287488938L;

	public static ConfigInfo create(JSONObject o) {
		ConfigInfo doc = null;
		try {
			doc = new ConfigInfo();
			doc.status = o.getInt("status");
			doc.model = o.optString("model", null);
			doc.image = o.optString("image", null);

		} catch (JSONException e) {
			e.printStackTrace();
			doc = null;
		}
		return doc;
	}

	public int status;
	public String model;
	public String image;
}
