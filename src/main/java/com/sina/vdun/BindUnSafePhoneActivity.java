/*
 * Lets the user pick a country from a wheel, enter a phone number and ask the server to send a
 * verification SMS to that number. The wheel's position picks, by the same index, the country
 * label, dialing prefix and expected number length that the send button checks against. After the
 * server accepts, it opens BindSafePhoneActivity with the decrypted token and the full number, and
 * starts a countdown. During the countdown a background Timer ticks into mHandler, which keeps the
 * button disabled until the count runs out.
 */
package com.sina.vdun;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import antistatic.spinnerwheel.AbstractWheel;
import antistatic.spinnerwheel.OnWheelChangedListener;
import antistatic.spinnerwheel.adapters.AbstractWheelTextAdapter;

import com.sina.vdun.bean.NetInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.encry.NetSeedEncrypt;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 手机号码绑定界面
 * 
 */
public class BindUnSafePhoneActivity extends BaseActivity {
	public static final String TAG = "BindUnSafePhoneActivity";

	// 重发倒计时
	private final static int RETRY_COUNTDOWN = 60;

	Button btnCountryCode, btnVerifyCode;
	EditText etPhoneNum;
	// 是否显示选择框
	boolean isChooseShow = false;
	/**
	 * Hidden or shown by the country button and the back key; isChooseShow tracks which.
	 */
	private AbstractWheel mCountryPicker;

	// 倒计时事件
	private final static int UPDATE_RETRY_TIME = 0;

	/**
	 * Created by startTimer, cancelled when the count reaches zero or the activity is destroyed.
	 */
	private Timer mTimer;
	// 验证码下发等待的进度条
	ProgressDialog pbProgress;

	private String mAccesstoken;

	private String mUsername;

	/**
	 * Parallel arrays read by the same wheel index, so they must have equal lengths. The wheel
	 * shows mCountryCodeArray; the others hold the button label, the prefix put before the number
	 * and the required digit count.
	 */
	String[] mCountryCodeArray;
	String[] mCountryArray;
	String[] mCodeArray;
	String[] mLengthArray;

	/**
	 * Prefix and length for the selected country; 11 holds until the wheel reports a change.
	 */
	private String mCurrentCode = "";
	private int mCurrentLength = 11;

	int mCountDown = RETRY_COUNTDOWN;

	/**
	 * Created on the main thread with the activity, so ticks posted from the Timer thread update
	 * the button on the UI thread. Tracing from 60: the first tick shows 59, the 59th shows 1, and
	 * the 60th brings the count to 0, which re-enables the button, restores 60 and cancels the
	 * timer.
	 */
	Handler mHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_RETRY_TIME:
				mCountDown--;

				if (mCountDown > 0) {
					btnVerifyCode.setEnabled(false);
					btnVerifyCode.setText(mCountDown + "秒后点击");
					btnVerifyCode
							.setBackgroundResource(R.drawable.bg_btn_unable);
				} else {
					btnVerifyCode.setEnabled(true);
					btnVerifyCode.setText("获取验证码");
					btnVerifyCode
							.setBackgroundResource(R.drawable.btn_light_red_selector);
					mCountDown = RETRY_COUNTDOWN;
					if (mTimer != null) {
						mTimer.cancel();
					}
				}
			default:
				break;
			}
		}

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_bind_unsafe_phone);
		updateTitle("绑定微博");

		mCountryCodeArray = getResources()
				.getStringArray(R.array.country_code_array);
		mCountryArray = getResources().getStringArray(R.array.country_array);
		mCodeArray = getResources().getStringArray(R.array.code_array);
		mLengthArray = getResources().getStringArray(R.array.length_array);

		mCountryPicker = (AbstractWheel) findViewById(R.id.country_picker);
		CountryAdapter mCoutryAdapter = new CountryAdapter(this);
		mCountryPicker.setViewAdapter(mCoutryAdapter);
		// On each wheel move, copies that index's label, prefix and length into the button and
		// fields. If the length entry isn't an integer, the previous length stays.
		mCountryPicker.addChangingListener(new OnWheelChangedListener() {

			public void onChanged(AbstractWheel wheel, int oldValue,
					int newValue) {

				Logger.d(TAG, "wheel change--->" + mCountryCodeArray[oldValue]
						+ ";" + mCountryCodeArray[newValue]);

				btnCountryCode.setText(mCountryArray[newValue]);

				mCurrentCode = mCodeArray[newValue];
				try {
					mCurrentLength = Integer.parseInt(mLengthArray[newValue]);
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}

			}
		});

		btnCountryCode = (Button) findViewById(R.id.btn_country_code);
		btnVerifyCode = (Button) findViewById(R.id.btn_get_verify_code);
		etPhoneNum = (EditText) findViewById(R.id.et_phone_num);

		btnCountryCode.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				mCountryPicker.setVisibility(View.VISIBLE);
				isChooseShow = true;
			}
		});

		btnVerifyCode.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				// The number must be all digits, 8 to 11 long after trimming, and exactly the
				// selected country's length. For a length of 11, "13800138000" is accepted and the
				// prefix is put in front; "1234567" is rejected and the field is cleared.
				final String phone = etPhoneNum.getText().toString();
				if (!TextUtils.isEmpty(phone)) {
					if (isMobileNumber(phone.trim())
							&& phone.trim().length() == mCurrentLength) {

						final String newPhone = mCurrentCode + phone.trim();
						requestSendSmsCode(newPhone);

					} else {
						showErrmsg("输入的内容不是合法的手机号!");
						etPhoneNum.setText("");
					}
				} else {
					showErrmsg("输入内容不能为空!");
				}

			}
		});

		// Called after the buttons are looked up, so any change callback it causes finds
		// btnCountryCode set.
		mCountryPicker.setCurrentItem(0);

		Intent intent = getIntent();
		mUsername = intent.getStringExtra("username");
		mAccesstoken = intent.getStringExtra("accesstoken");
	}

	/**
	 * 请求服务器下发手机校验码
	 * @param phone
	 */
	private void requestSendSmsCode(final String phone) {

		// One dialog is made lazily and reused for later requests.
		if (pbProgress == null) {
			pbProgress = new ProgressDialog(this);
			pbProgress.setMessage("正在加载, 请稍候...");
		}

		MobclickAgent.onEvent(this, "inputPhoneNum");

		VDunAPI.getInstance(this).sendMsgForVerify(
				mUsername, null, phone, mAccesstoken,
				new ResponseHandler(this) {

					@Override
					public void onStart() {
						pbProgress.show();
					}

					@Override
					public void onSuccess(int responseCode, Header[] header,
							byte[] response) {
						String res = new String(response);
						Logger.d(TAG, "result requestSendMsg-->" + res);
						try {
							JSONObject jo = new JSONObject(res);
							NetInfo info = NetInfo.create(jo);
							// When data is present it is decrypted and parsed into a TokenInfo;
							// otherwise the extra is sent as null. Status 1 on a failed result
							// means the SMS send rate was exceeded. Parse or decryption errors end
							// in showErrmsg(null).
							if (info.result == 0) {

								TokenInfo mTokenInfo = null;
								
								if (!TextUtils.isEmpty(info.data)) {
									NetSeedEncrypt de = new NetSeedEncrypt();
									String dec = de.getDesString(info.data);
									Logger.d(TAG, "dec done");
									mTokenInfo = TokenInfo.create(new JSONObject(dec));
								}

								Intent intent = new Intent();
								intent.setClass(BindUnSafePhoneActivity.this,
										BindSafePhoneActivity.class);
								intent.putExtra("token_info", mTokenInfo);
								intent.putExtra("username", mUsername);
								intent.putExtra("accesstoken", mAccesstoken);
								intent.putExtra("phone_num", phone);
								intent.putExtra("from", TAG);
								BindUnSafePhoneActivity.this.startActivity(intent);

								startTimer();
							} else {
								if (info.status == 1) {
									showErrmsg("短信下发的频次超限!");
								} else {
									showErrmsg(info.msg);
								}
							}

						} catch (Exception e) {
							e.printStackTrace();
							showErrmsg(null);
						}
					}

					@Override
					public void onFinish() {
						pbProgress.dismiss();
					}

				});

	}

	// 开始启动定时器
	private void startTimer() {

		mTimer = new Timer();
		mTimer.scheduleAtFixedRate(new TimerTask() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(UPDATE_RETRY_TIME);
			}
		}, 500, 1000);
	}

	@Override
	protected void onDestroy() {

		// Stops ticks from reaching the handler once the activity is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}

		super.onDestroy();
	}

	/**
	 * 正则表达式，匹配手机号码输入是否正确
	 * 
	 * @param mobiles
	 * @return
	 */
	public static boolean isMobileNumber(String mobiles) {
		Pattern p = Pattern.compile("[0-9]*");
		Matcher m = p.matcher(mobiles);
		// An empty string matches the pattern but fails the minimum length.
		return m.matches() && mobiles.length() >= 8 && mobiles.length() <= 11;
	}

	private class CountryAdapter extends AbstractWheelTextAdapter {

		protected CountryAdapter(Context context) {
			super(context);

		}

		@Override
		public int getItemsCount() {
			return mCountryCodeArray.length;
		}

		@Override
		protected CharSequence getItemText(int index) {
			return mCountryCodeArray[index];
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		boolean res;
		// Back closes an open country picker first; only when it is hidden does back reach the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK && isChooseShow) {
			mCountryPicker.setVisibility(View.GONE);
			isChooseShow = false;
			res = true;
		} else {
			res = super.onKeyDown(keyCode, event);
		}

		return res;
	}

	
}
