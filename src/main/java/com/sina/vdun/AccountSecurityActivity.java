/*
 * Shows the account security score breakdown passed in as JSON and links to the account security
 * settings page. onCreate parses the "accountInfo" extra and fills the total and four scored
 * items: V-shield, protection, phone and password. Each item gets a yes/no label and its points.
 * The "go to settings" link opens the settings page in the Weibo app when it is installed, and
 * otherwise in WebViewBaseActivity through the web login page.
 */
package com.sina.vdun;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import org.json.JSONException;
import org.json.JSONObject;

public class AccountSecurityActivity extends BaseActivity {
	TextView tvSerialNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_account_security);
		updateTitle("帐号安全等级");

		TextView total = (TextView) findViewById(R.id.tv_total);
		TextView vdunDone = (TextView) findViewById(R.id.tv_vdun_2);
		TextView vdunScore = (TextView) findViewById(R.id.tv_vdun_3);
		TextView protectDone = (TextView)findViewById(R.id.tv_protect_2);
		TextView protectScore = (TextView)findViewById(R.id.tv_protect_3);
		TextView phoneDone = (TextView) findViewById(R.id.tv_phone_2);
		TextView phoneScore = (TextView) findViewById(R.id.tv_phone_3);
		TextView pwdDone = (TextView) findViewById(R.id.tv_pwd_2);
		TextView pwdScore = (TextView) findViewById(R.id.tv_pwd_3);
		JSONObject accountInfo;
		try {
			// The extra must be a JSON object string with integer fields "total", "vdun",
			// "protect", "phone" and "pwd"; a missing or non-integer field raises JSONException.
			accountInfo = new JSONObject(getIntent().getStringExtra("accountInfo"));
			int vdun = accountInfo.getInt("vdun");
			int protect = accountInfo.getInt("protect");
			int phone = accountInfo.getInt("phone");
			int pwd = accountInfo.getInt("pwd");
			
			total.setText("总分： " + accountInfo.getInt("total") + "分");
			// An item counts as done only at exactly 25 points. Any other value, for example 0 or
			// 20, shows "否" (no) in the highlight colour.
			vdunDone.setText(vdun==25?"是":"否");
			if(vdun != 25) vdunDone.setTextColor(getResources().getColor(R.color.tab_text_color_s));
			vdunScore.setText(vdun+"分");
			protectDone.setText(protect==25?"是":"否");
			if(protect!=25) protectDone.setTextColor(getResources().getColor(R.color.tab_text_color_s));
			protectScore.setText(protect+"分");
			phoneDone.setText(phone==25?"是":"否");
			if(phone!=25) phoneDone.setTextColor(getResources().getColor(R.color.tab_text_color_s));
			phoneScore.setText(phone+"分");
			pwdDone.setText(pwd==25?"是":"否");
			if(pwd!=25) pwdDone.setTextColor(getResources().getColor(R.color.tab_text_color_s));
			pwdScore.setText(pwd+"分");
		} catch (JSONException e) {
			e.printStackTrace();
			// Labels filled before the failing field keep their new text; the rest keep their
			// layout defaults.
			showErrmsg(null);
		}
		
		TextView gotoSetting = (TextView) findViewById(R.id.tv_goto_setting);
		gotoSetting.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isAppInstalled(AccountSecurityActivity.this, "com.sina.weibo"))
					startActivity(new Intent(Intent.ACTION_VIEW, Uri
							.parse("sinaweibo://browser?url=http://security.weibo.com/account/security")));
				else {
					Intent intent = new Intent();
					intent.putExtra("url",
							"https://passport.weibo.cn/signin/login?entry=mweibo&r=http://security.weibo.com/account/security");
					intent.putExtra("title", "帐号安全");
					intent.putExtra("isFromChangePwd", true);
					intent.setClass(AccountSecurityActivity.this, WebViewBaseActivity.class);
					startActivity(intent);
				}
			}
		});
	}

	private boolean isAppInstalled(Context context, String packagename) {
		PackageInfo packageInfo;
		try {
			// Flags 0 asks for basic package info; the call throws NameNotFoundException when the
			// package is absent, which is mapped to false below.
			packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		return packageInfo == null ? false : true;
	}
}
