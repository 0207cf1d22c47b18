/*
 * Confirms a QR-code binding: it shows the intent's "msg" text, closes on cancel, and on confirm
 * runs two requests in a chain. The first fetches a seed, decrypts its "result" field and builds a
 * TokenInfo whose kind depends on the "type" extra. The second sends the intent's sid with that
 * token's OTP and serial number. If the server answers true, the token is stored, an account-added
 * sticky broadcast goes out and the screen closes.
 */
package com.sina.vdun;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.ToastUtils;
import com.sina.vdun.utils.encry.NetSeedEncrypt;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class BindEmailActivity extends BaseActivity {

	TextView msg;
	TextView confirm;
	TextView cancel;
	/**
	 * Replaced by the intent's "sid" extra in onCreate and sent unchanged with the confirmation
	 * request.
	 */
	String sid = "";
	/**
	 * Taken from the "type" extra, defaulting to 0; only 3 and 4 let the binding go on.
	 */
	int type;
	/**
	 * Set by the seed response and read again by the confirmation response, so it links the two
	 * callbacks.
	 */
	TokenInfo ti;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_email);
		updateTitle("二维码绑定");
		sid = getIntent().getStringExtra("sid");
		type = getIntent().getIntExtra("type", 0);
		msg = (TextView) findViewById(R.id.msg);
		confirm = (TextView) findViewById(R.id.confirm);
		cancel = (TextView) findViewById(R.id.cancle);

		msg.setText(getIntent().getStringExtra("msg"));

		cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bindAppConfirm();
			}
		});

	}

	protected void bindAppConfirm() {

		// One dialog serves both requests: each handler shows it on start and dismisses it on
		// finish.
		final ProgressDialog mDialog = new ProgressDialog(this);
		mDialog.setMessage("正在获取信息, 请稍后...");

		VDunAPI.getInstance(BindEmailActivity.this).getSeed(new ResponseHandler(BindEmailActivity.this) {

			@Override
			public void onStart() {
				mDialog.show();
			}

			@Override
			public void onFinish() {
				mDialog.dismiss();
			}

			@Override
			public void onSuccess(int responseCode, Header[] header, byte[] response) {
				String res = new String(response);
				System.out.println(res);
				try {
					JSONObject jo = new JSONObject(res);
					NetSeedEncrypt de = new NetSeedEncrypt();
					// The seed arrives encrypted in "result"; the decrypted text must itself be a
					// JSON object for TokenInfo.create.
					String dec = de.getDesString(jo.getString("result"));
					// Type 4 makes a TYPE_WPAY token and 3 a TYPE_EMAIL one; any other value, such
					// as the default 0, shows a toast and stops before the second request.
					if (type == 4) {
						ti = TokenInfo.create(new JSONObject(dec), TokenInfo.TYPE_WPAY);
					} else if (type == 3) {
						ti = TokenInfo.create(new JSONObject(dec), TokenInfo.TYPE_EMAIL);
					} else {
						ToastUtils.show(BindEmailActivity.this, "数据异常, 请稍后在试!");
						return;
					}

					String otp = ti.getOtp();
					System.out.println("sn otp" + ti.SN);

					// Calls the two-argument helper below, not the outer method, so the chain
					// moves on to the server confirmation.
					bindAppConfirm(ti.SN, otp);

				} catch (JSONException e) {
					e.printStackTrace();
					ToastUtils.show(BindEmailActivity.this, "数据异常, 请稍后在试!");
				}
			}

			private void bindAppConfirm(String sn, String otp) {

				VDunAPI.getInstance(BindEmailActivity.this).bindAppConfirm(sid, otp, sn, new ResponseHandler(BindEmailActivity.this) {

					@Override
					public void onStart() {
						mDialog.show();
					}

					@Override
					public void onFinish() {
						mDialog.dismiss();
					}

					@Override
					public void onSuccess(int responseCode, Header[] header, byte[] response) {
						String res = new String(response);
						System.out.println(res);
						try {
							JSONObject jo = new JSONObject(res);
							// Only a true result saves the token; false shows the server's "msg"
							// and leaves the screen open for another try.
							if (jo.getBoolean("result")) {
								TokenInfo.addTokenInfo(ti, BindEmailActivity.this);
								TokenInfo.keepTokenInfo(ti, BindEmailActivity.this);
								System.out.println("ACTION_ACCOUNT_ADDED:" + ti.toString());
								// Sent as sticky so that receivers registered later still get the
								// last account-added intent.
								sendStickyBroadcast(new Intent(Constants.ACTION_ACCOUNT_ADDED));
								finish();
							} else {
								showErrmsg(jo.getString("msg"));
							}
						} catch (JSONException e) {
							e.printStackTrace();
							ToastUtils.show(BindEmailActivity.this, "数据异常, 请稍后在试!");
						}
					}
				});
			}

		});

	}
}
