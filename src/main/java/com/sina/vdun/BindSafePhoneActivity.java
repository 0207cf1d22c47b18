/*
 * Runs the SMS-code step of account binding. The user enters a 6-digit code, and the "from" extra
 * picks which of two check endpoints gets it. A successful check returns a uid, which is used to
 * fetch user info; token and user data are then stored, the home screen opens and an account-added
 * broadcast goes out. A Timer posts a tick to mHandler every second to count down the resend
 * button. Asking for a new SMS may replace mTokenInfo with decrypted server data and restarts the
 * countdown.
 */
package com.sina.vdun;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import com.sina.vdun.bean.NetInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.encry.NetSeedEncrypt;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

public class BindSafePhoneActivity extends BaseActivity {

	private static final String TAG = "BindSafePhoneActivity";

	/**
	 * Seconds the resend button stays disabled; both the handler and startTimer reset mCountDown
	 * to this.
	 */
	private static final int RETRY_COUNTDOWN = 60;
	/**
	 * Message code the timer task posts and mHandler reacts to.
	 */
	private static final int UPDATE_RETRY_TIME = 0;

	/**
	 * Created lazily by whichever request runs first, then shared by all later requests.
	 */
	ProgressDialog pbProgress;

	private TokenInfo mTokenInfo;
	private String mAccesstoken;
	private String mUsername;
	private String mPhoneNum;
	private String from = "";
	private Timer mTimer;

	EditText etCode;
	Button btnVerify;
	Button btnRetry;
	int mCountDown = RETRY_COUNTDOWN;

	/**
	 * Timer ticks arrive on a background thread and are posted here, so the button is only changed
	 * on the thread this handler was created on. From 60, the first tick shows "59s", and the 60th
	 * tick reaches 0, re-enables the button and stops the timer.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
				case UPDATE_RETRY_TIME : {
					mCountDown--;
					if (mCountDown > 0) {
						btnRetry.setEnabled(false);
						btnRetry.setText(mCountDown + "s后再次发送");
						btnRetry.setTextColor(getResources().getColor(R.color.white));
						btnRetry.setBackgroundResource(R.drawable.bg_btn_unable);
					} else {
						btnRetry.setEnabled(true);
						btnRetry.setText("再次发送");
						btnRetry.setTextColor(getResources().getColor(R.color.send_smscode_retry));
						btnRetry.setBackgroundResource(R.drawable.btn_light_gray_selector);
						// Reset here as well as in startTimer, so the value is back at full
						// whenever the button becomes usable.
						mCountDown = RETRY_COUNTDOWN;
						// A cancelled Timer cannot schedule again, which is why startTimer always
						// builds a new one.
						if (mTimer != null) {
							mTimer.cancel();
						}
					}
				}
					break;
				default :
					break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_safe_phone);
		updateTitle("绑定微博");
		etCode = (EditText) findViewById(R.id.et_code);
		btnVerify = (Button) findViewById(R.id.btn_verify);
		btnRetry = (Button) findViewById(R.id.btn_retry);

		btnRetry.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				requestSendSmsAgain();
			}
		});

		btnVerify.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Checks run in order: empty, then digits only, then length. For example "12a456"
				// fails the digit test and clears the field, and "12345" fails on length.
				String code = etCode.getText().toString();
				if (!TextUtils.isEmpty(code)) {
					if (isNumeric(code)) {
						if (code.length() == 6) {
							requestCheckSmsCode(code);
						} else {
							showErrmsg("长度必须为6位!");
						}
					} else {
						showErrmsg("输入的内容不是数字!");
						etCode.setText("");
					}
				} else {
					showErrmsg("输入内容不能为空!");
				}
			}
		});

		Intent intent = getIntent();
		mTokenInfo = (TokenInfo) intent.getSerializableExtra("token_info");
		mUsername = intent.getStringExtra("username");
		mAccesstoken = intent.getStringExtra("accesstoken");
		mPhoneNum = intent.getStringExtra("phone_num");
		from = intent.getStringExtra("from");

		// The countdown starts as soon as the screen opens, so resend is disabled for the first
		// minute.
		startTimer();
	}

	private void requestCheckSmsCode(String code) {
		if (pbProgress == null) {
			pbProgress = new ProgressDialog(this);
			pbProgress.setMessage("正在加载, 请稍候...");
		}
		
		System.out.println(from);

		// A caller that sets "from" to "BindUnSafePhoneActivity" goes through checkVcode; every
		// other caller uses checkSmsCode. Both get the same arguments and handle the response the
		// same way.
		if(from.equals("BindUnSafePhoneActivity")){
			VDunAPI.getInstance(this).checkVcode(mUsername, code, mTokenInfo, mPhoneNum, mAccesstoken, new ResponseHandler(this) {
				
				@Override
				public void onStart() {
					pbProgress.show();
				}

				@Override
				public void onFinish() {
					pbProgress.dismiss();
				}

				@Override
				public void onSuccess(int responseCode, Header[] header, byte[] response) {
					String res = new String(response);
					Logger.d(TAG, "check code result-->" + res);
					try {
						NetInfo info = NetInfo.create(new JSONObject(res));
						// Success needs result 0 and a non-empty data field, which holds the uid
						// used for the user-info lookup; anything else shows the server message.
						if (info.result == 0) {
							if (!TextUtils.isEmpty(info.data)) {
								String uid = info.data;
								getUserInfo(mTokenInfo, uid);
							} else {
								showErrmsg(info.msg);
							}
						} else {
							showErrmsg(info.msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						showErrmsg(null);
					}
				}
			});
		}else{
			VDunAPI.getInstance(this).checkSmsCode(mUsername, code, mTokenInfo, mPhoneNum, mAccesstoken, new ResponseHandler(this) {
				
				@Override
				public void onStart() {
					pbProgress.show();
				}

				@Override
				public void onFinish() {
					pbProgress.dismiss();
				}

				@Override
				public void onSuccess(int responseCode, Header[] header, byte[] response) {
					String res = new String(response);
					Logger.d(TAG, "check code result-->" + res);
					try {
						NetInfo info = NetInfo.create(new JSONObject(res));
						if (info.result == 0) {
							if (!TextUtils.isEmpty(info.data)) {
								String uid = info.data;
								getUserInfo(mTokenInfo, uid);
							} else {
								showErrmsg(info.msg);
							}
						} else {
							showErrmsg(info.msg);
						}
					} catch (Exception e) {
						e.printStackTrace();
						showErrmsg(null);
					}
				}
			});
		}
		
		
	}

	/**
	 * This request sets no start or finish hooks, so no progress dialog shows while it runs. It
	 * copies uid and name into the token before storing it, and sets the uid on the user info
	 * before saving that too. If result is 0 but data is null, nothing happens.
	 */
	protected void getUserInfo(final TokenInfo tokenInfo, final String uid) {
		VDunAPI.getInstance(this).getUserInfo(uid, tokenInfo, new ResponseHandler(this) {

			@Override
			public void onSuccess(int responseCode, Header[] header, byte[] response) {
				String res = new String(response);
				Logger.d(TAG, "user info-->" + res);
				try {
					NetInfo info = NetInfo.create(new JSONObject(res));
					if (info.result == 0) {
						if (info.data != null) {
							UserInfo userInfo = UserInfo.create(new JSONObject(info.data));
							tokenInfo.uid = uid;
							tokenInfo.name = userInfo.name;
							TokenInfo.keepTokenInfo(tokenInfo, BindSafePhoneActivity.this);
							TokenInfo.updateTokenUserInfo(tokenInfo, userInfo, uid, BindSafePhoneActivity.this);
							userInfo.uid = uid;
							UserInfo.keepUserInfo(userInfo, BindSafePhoneActivity.this);
							Intent intent = new Intent();
							intent.setClass(BindSafePhoneActivity.this, HomeTabActivity.class);
							startActivity(intent);
							// A plain broadcast here, unlike the sticky one used in the QR binding
							// flow.
							sendBroadcast(new Intent(Constants.ACTION_ACCOUNT_ADDED));
							MobclickAgent.onEvent(BindSafePhoneActivity.this,"bindComplete");
							MobclickAgent.onEvent(BindSafePhoneActivity.this,"passSmsVcode");
						}
					} else {
						showErrmsg(info.msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showErrmsg(null);
				}
			}
		});
	}

	/**
	 * Asks the server to send a new bind SMS using the current token, username, phone number and
	 * access token.
	 */
	private void requestSendSmsAgain() {
		if (pbProgress == null) {
			pbProgress = new ProgressDialog(this);
			pbProgress.setMessage("正在加载, 请稍候...");
		}
		VDunAPI.getInstance(BindSafePhoneActivity.this).sendMsgForBind(mUsername, mTokenInfo, mPhoneNum, mAccesstoken, new ResponseHandler(this) {

			@Override
			public void onStart() {
				pbProgress.show();
			}

			@Override
			public void onFinish() {
				pbProgress.dismiss();
			}

			@Override
			public void onSuccess(int responseCode, Header[] header, byte[] response) {
				String res = new String(response);
				Logger.d(TAG, "result requestSendMsg-->" + res);
				try {
					JSONObject jo = new JSONObject(res);
					NetInfo info = NetInfo.create(jo);
					if (info.result == 0) {
						// When data is present it holds an encrypted token description, which
						// replaces mTokenInfo for later code checks.
						if (!TextUtils.isEmpty(info.data)) {
							NetSeedEncrypt de = new NetSeedEncrypt();
							String dec = de.getDesString(info.data);
							mTokenInfo = TokenInfo.create(new JSONObject(dec));
						}
						// Resend is only enabled after the previous timer was cancelled at zero,
						// so restarting here leaves a single timer running.
						startTimer();
					} else if (info.status == 1) {
						showErrmsg("短信下发的频次超限!");
					} else {
						showErrmsg(info.msg);
					}
				} catch (Exception e) {
					e.printStackTrace();
					showErrmsg(null);
				}
			}
		});
	}

	public boolean isNumeric(String str) {
		// Only ASCII digits match, and the star also matches an empty string; the caller has
		// already rejected empty input.
		Pattern pattern = Pattern.compile("[0-9]*");
		return pattern.matcher(str).matches();
	}

	private void startTimer() {
		mTimer = new Timer();
		mCountDown = RETRY_COUNTDOWN;
		// The first tick comes after 500 ms and the rest every 1000 ms, so the button is enabled
		// about 59.5 s after the start.
		mTimer.scheduleAtFixedRate(new TimerTask() {

			@Override
			public void run() {
				mHandler.sendEmptyMessage(UPDATE_RETRY_TIME);
			}
		}, 500, 1000);
	}

	@Override
	protected void onDestroy() {
		// Stops ticks so the handler is not fed after the activity is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}
}
