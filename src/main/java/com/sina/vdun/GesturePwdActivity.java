/*
 * Runs the gesture-pattern screen in one of three modes picked from the intent extras: setting a
 * new pattern ("is_setting"), changing it ("change_pwd"), or unlocking the app (neither). Setting
 * takes two identical draws, with the first one held in mPassword. Changing first checks the old
 * pattern against the stored GestureInfo code and then uses the same two-draw flow. Unlocking
 * compares each draw with the stored code and counts failures in a RetryState that is saved
 * through GestureInfo. Too many failures lock the view, and a Timer then posts the lock end time
 * to mHandler every second to update the countdown and unlock once it has passed.
 */
package com.sina.vdun;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.vdun.bean.GestureInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.global.VDunApplication;
import com.sina.vdun.utils.ToastUtils;
import com.sina.vdun.utils.view.ImageCache;
import com.sina.vdun.utils.view.ImageFetcher;
import com.sina.vdun.view.NinePointLineView;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 手势密码页面
 */
public class GesturePwdActivity extends BaseActivity {

	private static final String TAG = "GesturePwdActivity";
	/**
	 * Failures allowed before a lockout; with count 3 the hint shows 5 - 3 = 2 draws left.
	 */
	private static final Integer MAX_RETRY_TIME = 5;// 最大重试次数
	TextView tvInfo;// 提示内容
	TextView tvControl;// 控制按钮
	ImageView ivProfile;// 头像
	NinePointLineView ninePointLineView;
	boolean isChange;// 是否处于修改密码状态
	/**
	 * Stays false in change mode until the old pattern matches; after that, draws are taken as the
	 * new pattern.
	 */
	boolean isChangeChecked;// 是否已通过原密码检测
	/**
	 * First draw of a new pattern, kept until a second identical draw confirms it; null means the
	 * next draw counts as the first.
	 */
	String mPassword;// 之前输入的手势密码
	boolean isSetting;// 是否进入设置密码
	GestureInfo mGestureInfo;// 手势密码
	/**
	 * Loaded in onCreate and may stay null until the first failed unlock creates it.
	 */
	private GestureInfo.RetryState mRetryState;// 记录当前重试状态
	RelativeLayout rlTitle;
	ProgressDialog pbProgress;
	/**
	 * Non-null only while a lockout countdown is running; cancelled by the handler when time is up
	 * and in onDestroy.
	 */
	Timer timer;// 用来刷新倒计时

	/**
	 * 监听倒计时
	 */
	private Handler mHandler = new Handler() {

		@Override
		public void handleMessage(android.os.Message msg) {
			// msg.obj is the lock end time in epoch millis set by MyTimer; the timer fires off the
			// main thread, and this handler brings the update back to the views.
			if (msg.obj != null) {
				Long endTime = (Long) msg.obj;
				long currentTime = System.currentTimeMillis();
				if (currentTime < endTime) {// 仍在锁定中
					// Integer division truncates, so 2500 ms remaining shows as 2 seconds.
					int sec = (int) ((endTime - currentTime) / 1000);
					tvInfo.setText("等待" + sec + "秒后重试");
				} else {
					// 停止计时器
					if (timer != null) {
						timer.cancel();
						timer = null;
					}
					ninePointLineView.setEnable(true);
					tvInfo.setText("请绘制手势密码");
					// Only retryTime is reset and count is kept, so the first wrong draw after a
					// lockout has count >= 5 again and locks at once.
					mRetryState.retryTime = 0;
					GestureInfo.keepRetryState(mRetryState, GesturePwdActivity.this);
				}
			}
		};
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesturepwd);

		Intent intent = getIntent();
		isChange = intent.getBooleanExtra("change_pwd", false);
		// Where both extras are true, the branches below check isSetting first, so setting mode
		// wins.
		isSetting = intent.getBooleanExtra("is_setting", false);// 设置密码时会用到!

		mGestureInfo = GestureInfo.getGestureInfo(this);

		tvInfo = (TextView) findViewById(R.id.tv_info);
		ivProfile = (ImageView) findViewById(R.id.iv_profile);
		tvControl = (TextView) findViewById(R.id.tv_control);

		// 针对不同场景对提示栏作处理
		if (isSetting) {
			tvControl.setText("重新设置手势密码");
			tvControl.setVisibility(View.GONE);
		} else if (isChange) {
			tvInfo.setText("请输入原手势密码");
			tvControl.setVisibility(View.GONE);
		} else {
			tvControl.setText("忘记手势密码");
			tvControl.setVisibility(View.VISIBLE);
		}
		tvControl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button means "forgot password" only in unlock mode; in setting and change
				// modes it restarts the two-draw entry.
				if (!isSetting && !isChange) {// 忘记密码
					TokenInfo mTokenInfo = TokenInfo.getTokenInfo(GesturePwdActivity.this);
					System.out.println("mTokenInfo:" + mTokenInfo);
					// Only a Weibo-type token leads to password verification; any other token, or
					// none, only shows the support message.
					if (mTokenInfo != null && mTokenInfo.type == TokenInfo.TYPE_WEIBO) {
						startActivity(new Intent(GesturePwdActivity.this, CheckPwdActivity.class));
					} else {
						showErrmsg("请联系企业邮箱客服");
					}
				} else {// 重设密码
					// Clearing mPassword makes the next draw count as the first of a new pair.
					mPassword = null;
					tvInfo.setText("请绘制手势密码");
					tvInfo.setTextColor(getResources().getColor(R.color.black));
					tvControl.setVisibility(View.GONE);
				}

			}
		});

		// 头像获取
		ImageFetcher mImageWorker = new ImageFetcher(this, 90, 90);
		mImageWorker.setImageCache(new ImageCache(this, Constants.THUMNAIL_CACHE_PATH));
		mImageWorker.setLoadingImage(R.drawable.ic_profile_default);
		mImageWorker.setImageFadeIn(false);

		UserInfo userInfo = UserInfo.getUserInfo(this);
		if (userInfo != null && !TextUtils.isEmpty(userInfo.url)) {
			mImageWorker.loadImage(userInfo.url, ivProfile, true);// 从服务器获取地址
		}
		ninePointLineView = (NinePointLineView) findViewById(R.id.ninePointLineView1);
		ninePointLineView.setOnCompletedListener(new NinePointLineView.OnCompletedListener() {

			@Override
			public void result(String password) {
				Log.d("Test", "result received");

				// 限制密码长度
				if (password.length() < 4) {
					ToastUtils.show(GesturePwdActivity.this, "密码太短, 请重新输入!");

					// 默认清除选中的点
					ninePointLineView.clearPoint();
				} else {
					if (isSetting) {
						if (mPassword != null) {
							if (mPassword.equals(password)) {
								setupSuccess(password);
							} else {
								tvInfo.setText("两次手势不一致, 请重新绘制");
								tvInfo.setTextColor(getResources().getColor(R.color.red));
								tvControl.setVisibility(View.VISIBLE);

								ninePointLineView.clearPoint();
							}
						} else {
							tvInfo.setText("请再绘制一次");
							ninePointLineView.clearPoint();
							mPassword = password;

						}
					} else if (isChange) {
						if (!isChangeChecked) {
							// Compared against the code loaded once in onCreate; a null
							// GestureInfo makes every draw count as wrong.
							if (mGestureInfo != null && password.equals(mGestureInfo.code)) {// 旧密码正确!
								tvInfo.setText("请绘制新的手势密码");
								tvInfo.setTextColor(getResources().getColor(R.color.black));
								ninePointLineView.clearPoint();
								isChangeChecked = true;
							} else {
								tvInfo.setText("密码错误, 请重新绘制!");
								tvInfo.setTextColor(getResources().getColor(R.color.red));
								ninePointLineView.clearPoint();

							}
						} else {// 设置新密码
							if (mPassword != null) {
								if (mPassword.equals(password)) {
									setupSuccess(password);
								} else {
									tvInfo.setText("两次手势不一致, 请重新绘制");
									tvInfo.setTextColor(getResources().getColor(R.color.red));
									tvControl.setVisibility(View.VISIBLE);

									ninePointLineView.clearPoint();
								}
							} else {
								tvInfo.setText("请再绘制一次");
								ninePointLineView.clearPoint();
								mPassword = password;

							}
						}
					} else {
						if (mGestureInfo != null && password.equals(mGestureInfo.code)) {
							// 清除当前重试状态
							GestureInfo.clearRetryState(GesturePwdActivity.this);
							startActivity(new Intent(GesturePwdActivity.this, HomeTabActivity.class));
							finish();
						} else {
							// The state is null when nothing was saved and no draw has failed yet.
							if (mRetryState == null) {
								mRetryState = new GestureInfo.RetryState();
							}
							mRetryState.count++;

							updateRetryState();
						}
					}
				}

			}
		});

		rlTitle = (RelativeLayout) findViewById(R.id.title);
		if (isSetting || isChange) {
			rlTitle.setVisibility(View.VISIBLE);
			if (isSetting) {
				updateTitle("设置手势密码");
			} else {
				updateTitle("修改手势密码");
			}
		} else {
			rlTitle.setVisibility(View.GONE);
		}

		ninePointLineView.invalidate();

		// 读取缓存的重试状态
		mRetryState = GestureInfo.getRetryState(GesturePwdActivity.this);
		if (mRetryState != null && !isSetting && !isChange) {// 从缓存恢复倒计时
			updateRetryState();
		} else {
			if (mRetryState != null) {// 清除状态
				GestureInfo.clearRetryState(GesturePwdActivity.this);
			}
		}
	}

	/**
	 * 更新重试状态
	 */
	private void updateRetryState() {
		// Locks on the fifth failure, or whenever an end time is already set, such as one restored
		// from storage; if that time has already passed, the first timer tick unlocks at once.
		if (mRetryState.count >= MAX_RETRY_TIME || mRetryState.retryTime > 0) {// 需要锁定
			// An existing end time is kept, so reopening the screen does not extend the lock.
			if (mRetryState.retryTime <= 0) {// 只有第一次需要赋值
				// Counts 5 to 8 lock for one minute and 9 or more for three, so the fifth failure
				// gives 60 s and the ninth gives 180 s.
				if (mRetryState.count < 9) {
					mRetryState.retryTime = System.currentTimeMillis() + 60000;// 1分钟
				} else {
					mRetryState.retryTime = System.currentTimeMillis() + 180000;// 3分钟
				}
			}
			ninePointLineView.clearPoint();// 清除选中的点
			ninePointLineView.setEnable(false);// 锁定手势密码
			// 清空提示
			tvInfo.setTextColor(getResources().getColor(R.color.black));
			timer = new Timer();
			// A zero delay shows the countdown right away; after that it refreshes every second.
			timer.scheduleAtFixedRate(new MyTimer(mRetryState.retryTime), 0, 1000);

			GestureInfo.keepRetryState(mRetryState, GesturePwdActivity.this);
		} else {// 显示重试错误
			// With count 1 this reads "4 more draws".
			tvInfo.setText("密码错误, 您还可以重绘" + (MAX_RETRY_TIME - mRetryState.count) + "次");
			tvInfo.setTextColor(getResources().getColor(R.color.red));
			ninePointLineView.clearPoint();// 清除选中的点

			GestureInfo.keepRetryState(mRetryState, GesturePwdActivity.this);
		}
	}

	/**
	 * 更新计时器任务
	 */
	class MyTimer extends TimerTask {

		/**
		 * Absolute lock end time in epoch millis, compared in the handler with the current clock.
		 */
		long endTime;

		public MyTimer(long endTime) {
			this.endTime = endTime;
		}

		@Override
		public void run() {
			Message msg = Message.obtain();
			msg.obj = endTime;
			mHandler.sendMessage(msg);
		}

	}

	/**
	 * 设置成功
	 */
	private void setupSuccess(String password) {
		// 缓存当前设置的手势密码
		GestureInfo.keepGestureInfo(password, GesturePwdActivity.this);
		// The stored pattern is replaced before the broadcast, so receivers read the new value.
		ToastUtils.show(GesturePwdActivity.this, "手势密码设置成功!");
		Intent intent = new Intent();
		intent.setAction(Constants.ACTION_SET_GESTURE_SUCCESS);
		sendBroadcast(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// In unlock mode, back exits the whole application through VDunApplication instead of
		// returning to the previous screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && !isSetting && !isChange) {
			((VDunApplication) getApplication()).exit();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancelling keeps MyTimer from posting countdown messages after the activity is gone.
		if (timer != null) {
			timer.cancel();
			timer = null;
		}
	}

}
