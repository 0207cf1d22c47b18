/*
 * Binds a Weibo account after asking the server whether it already has a phone bound. An unbound
 * account gets an SMS requested and moves to BindSafePhoneActivity with the decrypted token. A
 * bound account goes through Weibo SSO and a server token check to BindUnSafePhoneActivity, or
 * through a web login page whose result 111 re-runs the whole check. Every request reuses one
 * progress dialog, and each handoff starts a 60-second countdown that keeps the bind button
 * disabled.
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
import android.widget.ImageView;
import android.widget.Toast;

import com.sina.vdun.bean.NetInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;
import com.sina.vdun.utils.Utils;
import com.sina.vdun.utils.encry.NetSeedEncrypt;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 绑定帐号
 */
public class BindAccountActivity extends BaseActivity {
    private static final String TAG = "BindAccountActivity";
	
	EditText etAccount;
	ImageView ivClear;
	Button btnBind;

	ProgressDialog pbProgress;

	private Oauth2AccessToken mAccessToken;
	/** 注意：SsoHandler 仅当sdk支持sso时有效 */
	private SsoHandler mSsoHandler;
	private WeiboAuth mWeiboAuth;
	
	/**
	 * Drives the countdown; a new Timer is made on each start because a cancelled Timer cannot be
	 * scheduled again.
	 */
	private Timer mTimer;
	private static final int UPDATE_RETRY_TIME = 0;
	private static final int RETRY_COUNTDOWN = 60;
	/**
	 * Seconds left on the countdown; reset to RETRY_COUNTDOWN whenever a countdown ends.
	 */
	int mCountDown = RETRY_COUNTDOWN;
	/**
	 * Built with the activity on the main thread, so ticks posted from the timer thread are
	 * handled where touching the button is allowed.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case UPDATE_RETRY_TIME:
				// Decrement first: starting from 60, the first tick shows 59 seconds, and the 60th
				// tick reaches 0, re-enables the button and stops the timer.
				mCountDown--;
				if (mCountDown > 0) {
					btnBind.setEnabled(false);
					btnBind.setText(mCountDown + "秒后点击");
					btnBind.setBackgroundResource(R.drawable.bg_btn_unable);
				} else {
					btnBind.setEnabled(true);
					btnBind.setText("绑定帐号");
					btnBind.setBackgroundColor(getResources().getColor(R.color.blue));
					
					mCountDown = RETRY_COUNTDOWN;
					if(mTimer != null) {
						mTimer.cancel();
					}
				}
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_account);

		updateTitle("绑定微博");

		etAccount = (EditText) findViewById(R.id.et_account);
		btnBind = (Button) findViewById(R.id.btn_bind);
		ivClear = (ImageView) findViewById(R.id.iv_clear_content);
		
		ivClear.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				etAccount.setText("");
			}
		});

		btnBind.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String account = etAccount.getText().toString().trim();
				// Empty or whitespace-only input never reaches the server.
				if (!TextUtils.isEmpty(account)) {
					requestHasBoundPhone(account.trim());
				} else {
					ToastUtils.show(BindAccountActivity.this, "输入内容不能为空!");
				}
			}
		});
	}

	private void requestHasBoundPhone(final String username) {
		// Created once here and reused by requestSendMsg and checkAccessToken, which are only
		// reached after this method has run.
		if (pbProgress == null) {
			pbProgress = new ProgressDialog(this);
			pbProgress.setMessage("正在加载, 请稍候...");
		}

		MobclickAgent.onEvent(BindAccountActivity.this, "bindUsername");

		VDunAPI.getInstance(this).hasBoundPhone(username, new ResponseHandler(this) {

			@Override
			public void onStart() {
				pbProgress.show();
			}

			@Override
			public void onSuccess(int responseCode, Header[] header, byte[] response) {
				String res = new String(response);
				Logger.d("BindActivity", "result ok-->" + res);

				try {
					JSONObject jo = new JSONObject(res);
					NetInfo info = NetInfo.create(jo);

					// A result of 0 means the query worked. Status then tells unbound (0) from
					// bound (1), and for a bound account type 1 picks SSO and type 2 the web page.
					if (info.result == 0) {
						if (info.status == 0) {
							// 未绑定
							requestSendMsg(username);
						} else if (info.status == 1) {
							// 已绑定
							if (info.type == 1) {
								ssoAuthorize();
							} else if (info.type == 2) {
								webBindPhone();
							} else {
								showErrmsg(null);
							}
						}
					} else {
						showErrmsg(info.msg);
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

	// 使用web页面登录并绑定手机
	private void webBindPhone() {
		Intent intent = new Intent();
		intent.putExtra("url", "https://passport.sina.cn/signin/signin?entry=wapsso&vt=4&r=http://security.weibo.com/account/index");
		intent.putExtra("title", "绑定手机");
		intent.setClass(this, WebViewBindEmailActivity.class);
		// Request code 111 is matched in onActivityResult, which re-runs the bound-phone check
		// when the page returns result 111.
		startActivityForResult(intent, 111);
	}

	private void requestSendMsg(final String username) {
		VDunAPI.getInstance(this).sendMsgForBind(username, null, null, null, new ResponseHandler(this) {

			@Override
			public void onStart() {
				pbProgress.show();
			}

			@Override
			public void onSuccess(int responseCode, Header[] header, byte[] response) {
				String res = new String(response);
				Logger.d("BindActivity", "result requestSendMsg-->" + res);

				try {
					JSONObject jo = new JSONObject(res);
					NetInfo info = NetInfo.create(jo);

					if (info.result == 0) {
						// data holds the encrypted token; an empty one is treated as failure and
						// shows the server message.
						if (!TextUtils.isEmpty(info.data)) {
							NetSeedEncrypt de = new NetSeedEncrypt();
							String dec = de.getDesString(info.data);
							TokenInfo token = TokenInfo.create(new JSONObject(dec));

							Intent intent = new Intent();
							intent.setClass(BindAccountActivity.this, BindSafePhoneActivity.class);
							intent.putExtra("token_info", token);
							intent.putExtra("username", username);
							intent.putExtra("from", "BindAccountActivity");
							startActivity(intent);
							// Starts the countdown after opening the next screen, so the button is
							// locked if the user comes back soon.
							startTimer();
						} else {
							showErrmsg(info.msg);
						}
					} else {
						// On a failed result, status 1 means the SMS sending limit was hit.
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

	private void startTimer() {
		// Ticks begin after 500 ms and repeat every second.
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
		// Stop ticks so the handler no longer gets new messages once the activity is gone.
		if(mTimer != null) {
			mTimer.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Receives the Weibo SSO outcome. A valid token is saved and checked with the server, and the
	 * web cookies are cleared; otherwise a toast reports failure, adding the returned code if
	 * present.
	 */
	class AuthListener implements WeiboAuthListener {

		@Override
		public void onComplete(Bundle values) {
			// 从 Bundle 中解析 Token
			mAccessToken = Oauth2AccessToken.parseAccessToken(values);

			if (mAccessToken.isSessionValid()) {
				// 保存Token中所携带的用户信息
				WeiboTokenInfo.writeAccessToken(BindAccountActivity.this, mAccessToken);
				Toast.makeText(BindAccountActivity.this, "微博认证成功", Toast.LENGTH_SHORT).show();

				checkAccessToken(mAccessToken.getToken());
				Utils.clearCookieCache(BindAccountActivity.this);
			} else {
				String code = values.getString("code");
				String message = "微博认证失败";
				if (!TextUtils.isEmpty(code)) {
					message = message + "\nObtained the code: " + code;
				}
				Toast.makeText(BindAccountActivity.this, message, Toast.LENGTH_SHORT).show();
			}
		}

		@Override
		public void onCancel() {
			Toast.makeText(BindAccountActivity.this, "取消认证", Toast.LENGTH_SHORT).show();
		}

		@Override
		public void onWeiboException(WeiboException e) {
			Toast.makeText(BindAccountActivity.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_SHORT).show();
		}

	}

	private void ssoAuthorize() {
		// SSO needs the app key, redirect URL and requested scopes; the result comes back through
		// onActivityResult.
		mWeiboAuth = new WeiboAuth(this, "YOUR_APP_KEY", "http://vdun.example/",
				"email,direct_messages_read,direct_messages_write," + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
						+ "follow_app_official_microblog," + "invitation_write");

		// Kept in a field because onActivityResult must hand the SSO reply to it.
		mSsoHandler = new SsoHandler(BindAccountActivity.this, mWeiboAuth);
		mSsoHandler.authorize(new AuthListener());
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only request 111 with result 111, from the web login page, re-runs the check using the
		// current input; every other result goes to the SSO handler when one exists.
		if (requestCode == 111 && resultCode == 111) {
			final String account = etAccount.getText().toString();
			requestHasBoundPhone(account.trim());
		} else {
			if (mSsoHandler != null) {
				mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}

	private void checkAccessToken(final String accesstoken) {
		// Reads the input again at call time, so edits made during SSO change the username sent.
		final String username = etAccount.getText().toString().trim();
		VDunAPI.getInstance(this).checkAccessToken(username, accesstoken, new ResponseHandler(this) {

			@Override
			public void onStart() {
				pbProgress.show();
			}

			@Override
			public void onSuccess(int responseCode, Header[] header, byte[] response) {
				String res = new String(response);
				Logger.d("BindAccountActivity", "check accesstoken-->" + res);
				try {
					NetInfo info = NetInfo.create(new JSONObject(res));
					// Both result and status must be 0. The token passed on comes from
					// TokenInfo.getTokenInfo, while the Weibo access token travels as its own
					// extra.
					if (info.result == 0 && info.status == 0) {
						Intent intent = new Intent();
						intent.putExtra("token_info", TokenInfo.getTokenInfo(BindAccountActivity.this));
						intent.putExtra("username", username);
						intent.putExtra("accesstoken", accesstoken);
						intent.setClass(BindAccountActivity.this, BindUnSafePhoneActivity.class);
						startActivity(intent);
						startTimer();
					} else {
						Logger.d("BindAccountActivity", "check msg-->" + info.msg);
						showErrmsg(info.msg);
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
}
