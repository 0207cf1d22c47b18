/*
 * Unbinds an account: the user types the account name, and requestUnbind sends it with the
 * TokenInfo passed in the "tokenInfo" extra. On result 0 it removes that token and clears the
 * stored user info and gesture lock. It then makes the first remaining token current, or clears
 * all tokens if none remain. Four broadcasts tell other screens about the change before the
 * activity closes.
 */
package com.sina.vdun;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;

import com.sina.vdun.bean.GestureInfo;
import com.sina.vdun.bean.NetInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class UnbindActivity extends BaseActivity {
	private static final String TAG = "UnbindActivity";

	private TokenInfo mTokenInfo;
	ProgressDialog pbProgress;
	EditText etAccount;
	Button btnUnbind;
	ImageView ivClear;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unbind);
		updateTitle("解除绑定");

		etAccount = (EditText) findViewById(R.id.et_account);
		btnUnbind = (Button) findViewById(R.id.btn_unbind);
		btnUnbind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String account = etAccount.getText().toString().trim();
				if (!TextUtils.isEmpty(account)) {
					requestUnbind(account.trim());
				} else {
					ToastUtils.show(UnbindActivity.this, "输入内容不能为空!");
				}
			}
		});

		ivClear = (ImageView) findViewById(R.id.iv_clear_content);
		ivClear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				etAccount.setText("");
			}
		});

		// If the extra is missing, requestUnbind returns at once and a tap does nothing.
		mTokenInfo = (TokenInfo) getIntent().getSerializableExtra("tokenInfo");
	}

	private void requestUnbind(String account) {
		if (mTokenInfo == null) {
			return;
		}

		// Created lazily and reused on later taps; onStart shows it and onFinish dismisses it.
		if (pbProgress == null) {
			pbProgress = new ProgressDialog(this);
			pbProgress.setMessage("正在加载, 请稍候...");
		}
		VDunAPI.getInstance(this).unbindAccount(mTokenInfo.uid, account, mTokenInfo,
				new ResponseHandler(this) {
					@Override
					public void onStart() {
						pbProgress.show();
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						String res = new String(responseBody);
						Logger.d(TAG, "unbind result-->" + res);

						try {
							NetInfo info = NetInfo
									.create(new JSONObject(res));
							// result 0 is the only success case; any other value shows info.msg.
							if (info.result == 0) {
								TokenInfo.printTokenInfoList(UnbindActivity.this);
								TokenInfo.removeTokenInfo(mTokenInfo,
										UnbindActivity.this);
								UserInfo.clearUserInfo(UnbindActivity.this);
								GestureInfo.clearGestureInfo(UnbindActivity.this);
								TokenInfo.printTokenInfoList(UnbindActivity.this);

								// After removal, an empty list clears all token storage; otherwise
								// the first remaining entry becomes the current token.
								if (TokenInfo.getTokenInfoList(UnbindActivity.this)
										.size() == 0) {
									TokenInfo.clearTokenInfo(UnbindActivity.this);
								} else {
									TokenInfo.keepTokenInfo(TokenInfo.getTokenInfoList(
											UnbindActivity.this).get(0),
											UnbindActivity.this);
								}
								TokenInfo.printTokenInfoList(UnbindActivity.this);

								// These actions are raised in this order so that screens listening
								// for unbind, gesture, account change and account list changes can
								// refresh.
								sendBroadcast(new Intent(
										Constants.ACTION_UNBIND_SUCCESS));
								sendBroadcast(new Intent(
										Constants.ACTION_SET_GESTURE_SUCCESS));
								sendBroadcast(new Intent(
										Constants.ACTION_ACCOUNT_CHANGED));
								sendBroadcast(new Intent(
										Constants.ACTION_ACCOUNT_ADDED));

								ToastUtils.show(UnbindActivity.this, "解绑成功!");
								MobclickAgent.onEvent(UnbindActivity.this,
										"unBindComplete");
								finish();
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
						// Runs after success and after failure, so the dialog is closed either
						// way.
						pbProgress.dismiss();
					}
				});
	}
}
