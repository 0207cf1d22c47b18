/*
 * Holds a token string and its expiry, built from the JSON keys "token" and "expired" and
 * persisted in the private "vdun_token_prefs" file. The token is encrypted with a LocalSeedEncrypt
 * seeded by the device id, while the expiry is stored as a plain long. readAccessToken reverses
 * writeAccessToken, and clear empties the whole file.
 */
package com.sina.vdun.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.sina.vdun.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class VdunTokenInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private String token;
	/**
	 * Boxed, so it must be non-null before writeAccessToken, where putLong unboxes it.
	 */
	private Long expired;

	/**
	 * SharedPreferences key for expires time.
	 */
	private static final String KEY_EXPIRED = "expired";

	/**
	 * SharedPreferences key for Vdun access token.
	 */
	private static final String KEY_TOKEN = "token";

	/**
	 * SharedPreferences name for storing vdun token and other
	 * information.
	 */
	private static final String PREFERENCES_NAME = "vdun_token_prefs";

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public Long getExpired() {
		return expired;
	}

	public void setExpired(Long expired) {
		this.expired = expired;
	}

	public static VdunTokenInfo create(JSONObject obj) throws JSONException {
		VdunTokenInfo accessToken = new VdunTokenInfo();
		// getLong and getString throw JSONException when a key is missing.
		accessToken.setExpired(obj.getLong(KEY_EXPIRED));
		accessToken.setToken(obj.getString(KEY_TOKEN));
		return accessToken;
	}

	public static void writeAccessToken(Context context, VdunTokenInfo token) {
		if (context == null || token == null) {
			return;
		}
		LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(context));
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();

		// Only the token is encrypted; the expiry is written as is.
		editor.putString(KEY_TOKEN, des.getEncString(token.getToken()));
		editor.putLong(KEY_EXPIRED, token.getExpired());
		editor.commit();
	}

	public static VdunTokenInfo readAccessToken(Context context) {
		if (context == null) {
			return null;
		}
		VdunTokenInfo token = new VdunTokenInfo();
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		String strtoken = pref.getString(KEY_TOKEN, "");
		// A missing or empty token gives null, and the expiry is not read.
		if (TextUtils.isEmpty(strtoken)) {
			return null;
		}
		LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(context));
		token.setToken(des.getDesString(strtoken));
		// A missing expiry reads as 0.
		token.setExpired(pref.getLong(KEY_EXPIRED, 0));

		return token;
	}

	public static void clear(Context context) {
		if (context == null) {
			return;
		}
		SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME,
				Context.MODE_PRIVATE);
		Editor editor = pref.edit();
		// Removes every key in this preferences file, not only the two written here.
		editor.clear();
		editor.commit();
	}
}
