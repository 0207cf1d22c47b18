/*
 * Shows the splash layout, runs a one-time migration of stored token data, starts a server-time
 * check and a token fetch, and after 500 ms opens either the gesture-lock screen or the home tabs.
 * The delayed jump and the two requests run independently; nothing orders the jump after their
 * responses.
 */
package com.sina.vdun;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;

import com.sina.vdun.bean.GestureInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.bean.VdunTokenInfo;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;

import org.apache.http.Header;
import org.json.JSONObject;

public class SplashActivity extends BaseActivity {

	private static final String TAG = "SplashActivity";
	/**
	 * Preferences file that holds only the isNewVersion migration flag read and written here.
	 */
	private static final String PREFERENCES_NAME = "vdun_token_prefs";
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		// 延时跳转到VDun主页面
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				jump2VDunPage();
			}
		}, 500);

		updateVdunToken();
		
		checkTime();
		getVdunToken();
	}
	
	/**
	 * One-time migration: while the flag is false, copies uid and name from UserInfo into the
	 * current TokenInfo and saves it. The flag is then set whether or not both objects existed, so
	 * later launches skip this step.
	 */
	private void updateVdunToken(){
		SharedPreferences pref = getSharedPreferences(PREFERENCES_NAME, 0);
		boolean isNewVersion = pref.getBoolean("isNewVersion", false);
		
		if(!isNewVersion){
			TokenInfo tokenInfo = TokenInfo.getTokenInfo(SplashActivity.this);
			UserInfo userInfo = UserInfo.getUserInfo(SplashActivity.this);
			if(tokenInfo != null && userInfo != null){
				tokenInfo.uid = userInfo.uid;
				tokenInfo.name = userInfo.name;
				TokenInfo.keepTokenInfo(tokenInfo, SplashActivity.this);
			}
			
			SharedPreferences.Editor editor = pref.edit();
			editor.putBoolean("isNewVersion", true);
			editor.commit();
		}
	}
	
	/**
	 * Status 0 stores the "data" object as the VdunTokenInfo; any other status shows the server's
	 * "msg". A parse failure or a null body falls into the catch and shows the generic error.
	 */
	private void getVdunToken(){
		VDunAPI.getInstance(this).getToken(new ResponseHandler(SplashActivity.this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					JSONObject jo = new JSONObject(new String(responseBody));
					System.out.println(jo);
					int status = jo.getInt("status");
					if (status == 0) {
						JSONObject data = jo.getJSONObject("data");
						VdunTokenInfo tokenInfo = VdunTokenInfo.create(data);
						VdunTokenInfo.writeAccessToken(SplashActivity.this, tokenInfo);
						System.out.println("VdunTokenInfo.writeAccessToken");
					} else {
						showErrmsg(jo.getString("msg"));
					}
				} catch (Exception e) {
					e.printStackTrace();
					showErrmsg(null);
				}
			}
		});
	}
	
	private void checkTime(){
		VDunAPI.getInstance(this).checkServerTime(new ResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers,byte[] responseBody) {
				try {
					JSONObject jo = new JSONObject(new String(responseBody));
					long sTime = jo.getLong("svr_time");
					// svr_time is in seconds, so it is scaled to milliseconds; local 1000500 ms
					// with svr_time 1000 gives an offset of 500, meaning the device clock runs
					// ahead.
					long timeOffset = System.currentTimeMillis() - sTime*1000;
					TokenInfo.updateTokenTime(timeOffset, SplashActivity.this);
					Logger.d(TAG, "timeoffset-->" + timeOffset);
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		});
	}
	
	private void jump2VDunPage() {
		// A stored gesture sends the user to the unlock screen before home. finish() removes the
		// splash from the back stack.
		if(GestureInfo.getGestureInfo(this) != null) {
			startActivity(new Intent(this, GesturePwdActivity.class));
		} else {
			Intent intent = new Intent(this, HomeTabActivity.class);
			startActivity(intent);
		}
		finish();
	}
}
