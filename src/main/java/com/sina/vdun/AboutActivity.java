/*
 * Shows the app version and hides a shortcut behind it. Ten taps on the version text fetch a seed
 * from the server, decrypt it into a token, store it and announce a new account, then close the
 * screen with result code 111.
 */
package com.sina.vdun;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.VersionInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.ToastUtils;
import com.sina.vdun.utils.encry.NetSeedEncrypt;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class AboutActivity extends BaseActivity{
	TextView tvVersionName;
	
	/**
	 * Tap counter for the hidden shortcut; it lives only as long as this activity instance.
	 */
	private int num = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
			
		tvVersionName = (TextView)findViewById(R.id.tv_version_name);
		tvVersionName.setText("版本: " + VersionInfo.getVerName(this));
		// 连续点击10次版本号后获取临时验证码
		tvVersionName.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				num++;
				if(num >= 10) {
					// Reset before the request, so each further fetch takes another ten taps; tap
					// 10 and tap 20 each start one.
					num = 0;
					getsid();
				}
			}
		});
		
	}
	
	private void getsid(){		
		final ProgressDialog mDialog = new ProgressDialog(AboutActivity.this);
		mDialog.setMessage("正在获取信息, 请稍后...");
		
		VDunAPI.getInstance(AboutActivity.this).getSeed(new ResponseHandler(this) {
			
			@Override
			public void onStart() {
				mDialog.show();
			}
			
			@Override
			public void onSuccess(int responseCode, Header[] header,
					byte[] response) {
				String res = new String(response);
				System.out.println(res);
				
				try {
					JSONObject jo = new JSONObject(res);
					NetSeedEncrypt de = new NetSeedEncrypt();
					// The response's result field is encrypted; decrypting it yields the token's
					// JSON, which is parsed as a Weibo-type token.
					String dec = de.getDesString(jo.getString("result"));
					
					TokenInfo ti = TokenInfo.create(new JSONObject(dec), TokenInfo.TYPE_WEIBO);
					TokenInfo.addTokenInfo(ti, AboutActivity.this);
					TokenInfo.keepTokenInfo(ti, AboutActivity.this);
					// Sticky, so receivers registered later still get the account-added notice.
					AboutActivity.this.sendStickyBroadcast(new Intent(Constants.ACTION_ACCOUNT_ADDED));
					ToastUtils.show(AboutActivity.this, "临时验证码生成成功");
					setResult(111);
					finish();
				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show(AboutActivity.this, "数据异常, 请稍后在试!");
				}
				
			}
			
			@Override
			public void onFinish() {
				mDialog.dismiss();
			}
		});
	}
}
