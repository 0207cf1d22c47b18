/*
 * Lets the user pick how to bind an account: by entering a Weibo account or by scanning a QR code.
 */
package com.sina.vdun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.google.zxing.CaptureActivity;

// 显示绑定帐号界面
public class AddBindAccountActivity extends BaseActivity {

	/**
	 * Both views come from activity_add_bind_account; onCreate fails if either id is missing from
	 * that layout.
	 */
	View bindWeibo;
	View bindQrcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_bind_account);

		updateTitle("绑定帐号");

		bindWeibo = findViewById(R.id.bind_weibo);
		bindQrcode = findViewById(R.id.bind_qrcode);

		bindWeibo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AddBindAccountActivity.this,
						BindAccountActivity.class);
				startActivity(intent);
				// Each choice closes this chooser, so Back from the next screen skips it.
				finish();
			}
		});

		bindQrcode.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(AddBindAccountActivity.this,
						CaptureActivity.class);
				startActivity(intent);
				finish();
			}
		});
	}

}
