/*
 * Unbinds the account held in the token record passed in the launching intent, where the record's
 * type selects between an email prompt and a wallet operator ID prompt. A click trims the input
 * and first requests a fresh access token. Only when that token is stored does unbind call the
 * type-specific endpoint with the account, the current OTP and the record's SN. On success it
 * removes the record, clears user and gesture data, keeps the first remaining token as current,
 * sends four broadcasts and finishes.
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
import android.widget.TextView;

import com.sina.vdun.bean.GestureInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.bean.VdunTokenInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import org.apache.http.Header;
import org.json.JSONObject;

public class UnbindEmailActivity extends BaseActivity {
	private static final String TAG = "UnbindEmailActivity";
	EditText etAccount;//账号
	Button btnUnbind;//解绑
	TextView tvPrompt;
	ImageView ivClear;
	ProgressDialog pbProgress;
	/**
	 * Token record read from the "tokenInfo" extra; its type picks the prompt and the endpoint,
	 * and its SN and OTP go into the unbind request.
	 */
	private TokenInfo mTokenInfo;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_unbind_email);
		updateTitle("解除绑定");
		
		etAccount = (EditText) findViewById(R.id.et_account);
		tvPrompt = (TextView) findViewById(R.id.textView1);
		
		btnUnbind = (Button) findViewById(R.id.btn_unbind);
		btnUnbind.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Input is trimmed before the emptiness check, so input made only of spaces shows
				// the empty-input toast instead of sending a request.
				String account = etAccount.getText().toString().trim();
				if(!TextUtils.isEmpty(account)){
					requestUnbind(account.trim());
				}else{
					ToastUtils.show(UnbindEmailActivity.this, "输入内容不能为空!");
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
		
		// Types other than email and wallet keep the layout's default prompt and hint, and unbind
		// sends nothing for them.
		mTokenInfo = (TokenInfo) this.getIntent().getSerializableExtra("tokenInfo");
		if(mTokenInfo.type == TokenInfo.TYPE_EMAIL){
			tvPrompt.setText("请输入您的企业邮箱帐号:");
			etAccount.setHint("企业邮箱");
		}else if(mTokenInfo.type == TokenInfo.TYPE_WPAY){
			tvPrompt.setText("请输入您的微钱包操作员ID:");
			etAccount.setHint("操作员ID");
		}
	}
	
	private void getVdunToken(){
	};
	
	/**
	 * Does nothing when no token record was passed. The dialog is created once and reused on later
	 * clicks; unbind's onStart and onFinish call show and dismiss on it, so it must exist before
	 * unbind runs.
	 */
	private void requestUnbind(final String account){
		if(mTokenInfo!=null){
			if(pbProgress == null){
				pbProgress = new ProgressDialog(this);
				pbProgress.setMessage("正在加载, 请稍候...");
			}
			Logger.d(TAG, "unbind account-->" + account);
			Logger.d(TAG, "unbind  mTokenInfo.SN-->" + mTokenInfo.SN);
			

			// Status 0 stores the new access token and only then calls unbind; a non-zero status
			// shows the server's msg, and a parse failure shows the default error through
			// showErrmsg(null).
			VDunAPI.getInstance(this).getToken(new ResponseHandler(this) {
				@Override
				public void onSuccess(int responseCode, Header[] header, byte[] response) {
					try {
						JSONObject jo = new JSONObject(new String(response));
						if (jo.getInt("status") == 0) {
							VdunTokenInfo tokenInfo = VdunTokenInfo.create(jo.getJSONObject("data"));
							VdunTokenInfo.writeAccessToken(UnbindEmailActivity.this, tokenInfo);
							System.out.println("VdunTokenInfo.writeAccessToken");
							unbind(account);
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
	}
	
	/**
	 * The OTP is computed at call time, so each attempt sends the code that is current at that
	 * moment.
	 */
	private void unbind(final String account) {
		if (mTokenInfo.type == TokenInfo.TYPE_EMAIL) {
			VDunAPI.getInstance(UnbindEmailActivity.this).bindAppUnbind(account, mTokenInfo.getOtp(), mTokenInfo.SN, new ResponseHandler(UnbindEmailActivity.this) {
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
					Logger.d(TAG, "unbind result-->" + res);
					try {
						JSONObject jo = new JSONObject(res);
						// The current record is removed before the list is read again, so the size
						// check sees only the remaining tokens. For example, with two bound
						// tokens, unbinding one leaves one entry, and that entry is kept as the
						// current token.
						if (jo.getBoolean("result")) {// 解绑成功
							//解绑成功后清除绑定信息
							TokenInfo.removeTokenInfo(mTokenInfo, UnbindEmailActivity.this);
							UserInfo.clearUserInfo(UnbindEmailActivity.this);
							GestureInfo.clearGestureInfo(UnbindEmailActivity.this);
							if(TokenInfo.getTokenInfoList(UnbindEmailActivity.this).size() == 0){
								TokenInfo.clearTokenInfo(UnbindEmailActivity.this);
							}else{
								//保留第一个账号
								TokenInfo.keepTokenInfo(TokenInfo.getTokenInfoList(UnbindEmailActivity.this).get(0), UnbindEmailActivity.this);
							}
							// These broadcasts let other registered components refresh after the
							// account set has changed.
							sendBroadcast(new Intent(Constants.ACTION_UNBIND_SUCCESS));
							sendBroadcast(new Intent(Constants.ACTION_SET_GESTURE_SUCCESS));
							sendBroadcast(new Intent(Constants.ACTION_ACCOUNT_CHANGED));
							sendBroadcast(new Intent(Constants.ACTION_ACCOUNT_ADDED));
							ToastUtils.show(UnbindEmailActivity.this, "解绑成功!");
							MobclickAgent.onEvent(UnbindEmailActivity.this, "unBindComplete");
							// The screen closes only on success; on failure it stays open so the
							// user can try again.
							finish();
						}else{
							showErrmsg(jo.getString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						showErrmsg(null);
					}
				}
			});
		}else if(mTokenInfo.type == TokenInfo.TYPE_WPAY){
			// Wallet branch: same cleanup as the email branch, but it calls the payment unbind
			// endpoint.
			VDunAPI.getInstance(UnbindEmailActivity.this).bindAppUnbindPay(account, mTokenInfo.getOtp(), mTokenInfo.SN, new ResponseHandler(UnbindEmailActivity.this) {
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
					Logger.d(TAG, "unbind result-->" + res);
					try {
						JSONObject jo = new JSONObject(res);
						if (jo.getBoolean("result")) {// 解绑成功
							//解绑成功后清除绑定信息
							TokenInfo.removeTokenInfo(mTokenInfo, UnbindEmailActivity.this);
							UserInfo.clearUserInfo(UnbindEmailActivity.this);
							GestureInfo.clearGestureInfo(UnbindEmailActivity.this);
							if(TokenInfo.getTokenInfoList(UnbindEmailActivity.this).size() == 0){
								TokenInfo.clearTokenInfo(UnbindEmailActivity.this);
							}else{
								//保留第一个账号
								TokenInfo.keepTokenInfo(TokenInfo.getTokenInfoList(UnbindEmailActivity.this).get(0), UnbindEmailActivity.this);
							}
							sendBroadcast(new Intent(Constants.ACTION_UNBIND_SUCCESS));
							sendBroadcast(new Intent(Constants.ACTION_SET_GESTURE_SUCCESS));
							sendBroadcast(new Intent(Constants.ACTION_ACCOUNT_CHANGED));
							sendBroadcast(new Intent(Constants.ACTION_ACCOUNT_ADDED));
							ToastUtils.show(UnbindEmailActivity.this, "解绑成功!");
							MobclickAgent.onEvent(UnbindEmailActivity.this, "unBindComplete");
							finish();
						}else{
							showErrmsg(jo.getString("msg"));
						}
					} catch (Exception e) {
						e.printStackTrace();
						showErrmsg(null);
					}
				}
			});
		}
		
	}
}
