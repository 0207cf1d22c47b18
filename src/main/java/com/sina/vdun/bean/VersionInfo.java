package com.sina.vdun.bean;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;

import org.json.JSONObject;

public class VersionInfo {
	public String versionCode;
	public String versionName;
	public String description;
	public String downloadUrl;

	public static VersionInfo create(JSONObject o) {
		VersionInfo info = new VersionInfo();
		info.versionCode = o.optString("versionCode", null);
		info.versionName = o.optString("versionName", null);
		info.description = o.optString("description", null);
		info.downloadUrl = o.optString("downloadUrl", null);
		return info;
	}

	private static PackageInfo packageInfo(Context ctx) {
		try {
			return ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), 0);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	public static String getVerName(Context ctx) {
		return packageInfo(ctx).versionName;
	}

	public static int getVerCode(Context ctx) {
		return packageInfo(ctx).versionCode;
	}

	/**
	 * The version name without dots, e.g. "280" for 2.8.0, as the server's "v" parameter.
	 */
	public static String getFormatVerName(Context ctx) {
		return getVerName(ctx).replace(".", "");
	}

	public static String getUserAgent(Context ctx) {
		return "VDun/" + getVerName(ctx) + " (Android " + Build.VERSION.RELEASE + "; " + Build.MODEL + ")";
	}
}
