/*
 * Static helpers. One picks a device identifier through a chain of fallbacks. One measures text in
 * Weibo units, where ASCII characters count as half. One clears WebView cookies, but only when the
 * application's hasWeiboApp flag is false.
 */
package com.sina.vdun.utils;

import android.app.Activity;
import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sina.vdun.global.VDunApplication;

public class Utils {
	public static String getDeviceId(Context context) {
		TelephonyManager tm = (TelephonyManager) context
				.getSystemService(Context.TELEPHONY_SERVICE);
		String phone_imei = tm.getDeviceId();
		// Falls back to the secure ANDROID_ID when the telephony id is null or empty, then to a
		// fixed string, so the result is never empty.
		if(TextUtils.isEmpty(phone_imei)){
			String my_id = Settings.Secure.getString(context.getContentResolver(),  
                    Settings.Secure.ANDROID_ID);
			if(!TextUtils.isEmpty(my_id))
				phone_imei = my_id;
			else
				phone_imei = "6383hgdh56na4ff56786pkss";//fixed fallback string if can't get device information
		}
		return phone_imei;
	}
	
	/**
	 * 获取中文字符串长度，包括英文字母和键盘符号，数字
	 * 
	 * @param text
	 * @return 按微博规则计算并四舍五入后的长度
	 */
	public static long getWeiboTextLength(String text) {
		// 微薄的文本规则为：中文算一个单位长度(字)，英文字母和键盘符号，数字算半个单位长度
		double len = 0;
		for (int i = 0; i < text.length(); i++) {
			int temp = text.charAt(i);
			// Chars 1 through 126 count 0.5, and everything else counts 1, including char 0, DEL
			// and any CJK char; e.g. "ab中" gives 0.5 + 0.5 + 1 = 2.
			if (temp > 0 && temp < 127) {
				len += 0.5;
			} else {
				len += 1;
			}
		}
		// Math.round rounds halves up, so three ASCII chars (1.5) yield 2 and one ASCII char (0.5)
		// yields 1.
		return Math.round(len);
	}
	
	/**
	 * 清除cookie
	 * 
	 * @param activity
	 */
	public static void clearCookieCache(Activity activity) {
		Logger.d("Utils", "clear cookie");
		// A null activity does nothing. Otherwise cookies are removed only when hasWeiboApp is
		// false.
		if(activity != null){
			VDunApplication gapp = (VDunApplication)activity.getApplication();
            if(!gapp.hasWeiboApp){
            	Logger.d("Utils", "no weibo app");
            	CookieSyncManager.createInstance(activity.getApplicationContext());
    			CookieManager.getInstance().removeAllCookie();
            }
		}
		
	}
}
