/*
 * Sends one image to a face-detection endpoint and returns the parsed JSON reply. DetectFace
 * builds the body from the constructor's app id and the caller's Base64 image and mode, then posts
 * it to the host URL as mapped by VDunRestClient. bitmapToBase64 produces the image string that
 * DetectFace expects.
 */
package com.sina.vdun.utils.youtu;

import android.graphics.Bitmap;
import android.util.Base64;

import com.sina.vdun.net.VDunRestClient;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import org.json.JSONObject;

/**
 * The face-detection service's client: DetectFace posts the image as JSON to api/detectface and
 * returns the answer. Blocking; call it off the main thread.
 */
public class Youtu {
	private final String mAppId;
	private final String mSecretId;
	private final String mSecretKey;
	private final String mHost;

	public Youtu(String appId, String secretId, String secretKey, String host) {
		mAppId = appId;
		mSecretId = secretId;
		mSecretKey = secretKey;
		mHost = host;
	}

	public JSONObject DetectFace(String imageBase64, int mode) throws Exception {
		JSONObject body = new JSONObject();
		body.put("app_id", mAppId);
		body.put("image", imageBase64);
		body.put("mode", mode);
		// The path is appended directly to mHost, so the host must end with a slash.
		HttpURLConnection conn = (HttpURLConnection) new URL(VDunRestClient.mapUrl(mHost + "api/detectface")).openConnection();
		conn.setRequestMethod("POST");
		conn.setDoOutput(true);
		conn.setRequestProperty("Content-Type", "text/json");
		conn.setRequestProperty("Authorization", mSecretId);
		OutputStream out = conn.getOutputStream();
		out.write(body.toString().getBytes("UTF-8"));
		out.close();
		InputStream in = conn.getInputStream();
		// The \A delimiter makes the whole stream one token. An empty reply throws
		// NoSuchElementException, and an error status already throws from getInputStream.
		String res = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
		in.close();
		return new JSONObject(res);
	}

	public static String bitmapToBase64(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		// NO_WRAP keeps the Base64 on one line, so it sits inside the JSON value without line
		// breaks.
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
