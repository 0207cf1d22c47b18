package com.sina.vdun.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.utils.Logger;

/**
 * Keeps the current token's code up to date for the widget entry point: it reads the code again
 * at each interval boundary and stops when no token is stored.
 */
public class UpdateOTPService extends Service {
	private static final String TAG = "UpdateOTPService";

	/** The code the widget shows; null until the service has read one. */
	public static String sCurrentCode;

	private final Handler mHandler = new Handler();
	private final Runnable mUpdate = new Runnable() {
		@Override
		public void run() {
			TokenInfo tokenInfo = TokenInfo.getTokenInfo(UpdateOTPService.this);
			if (tokenInfo == null) {
				sCurrentCode = null;
				stopSelf();
				return;
			}
			sCurrentCode = tokenInfo.getOtp();
			Logger.d(TAG, "code updated");
			long serverMs = System.currentTimeMillis() - tokenInfo.tokenTime;
			long intervalMs = Constants.REFRESH_INTERVAL_SEC * 1000L;
			mHandler.postDelayed(this, intervalMs - serverMs % intervalMs);
		}
	};

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		mHandler.removeCallbacks(mUpdate);
		mUpdate.run();
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		mHandler.removeCallbacks(mUpdate);
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
