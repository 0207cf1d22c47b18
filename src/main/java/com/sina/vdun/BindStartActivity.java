/*
 * Entry screen for binding, with two routes: a button opens the account-binding screen, and an
 * image opens the QR scanner flagged as coming from binding. When launched with the "fromWidget"
 * extra it also starts the OTP update service.
 */
package com.sina.vdun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.google.zxing.CaptureActivity;
import com.sina.vdun.service.UpdateOTPService;
import com.sina.vdun.utils.Logger;

public class BindStartActivity extends BaseActivity {
	Button btnEnter;
	ImageView btnQrcode;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.gallery_item_view);
		btnEnter = (Button) findViewById(R.id.bt_enter);
		btnEnter.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(BindStartActivity.this, BindAccountActivity.class);
				startActivity(intent);
			}
		});
		// The label is set in code, so it replaces whatever text the layout gives the button.
		btnEnter.setText("新浪微博快速绑定");

		btnQrcode = (ImageView) findViewById(R.id.btn_qrcode);
		btnQrcode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Logger.d("GuideActivity","qrcode clicked!");
				Intent intent = new Intent();
				intent.setClass(BindStartActivity.this, CaptureActivity.class);
				// Tells the scanner screen that the scan belongs to the binding flow.
				intent.putExtra("from_bind", true);
				startActivity(intent);
			}
		});
		
		Intent intent = getIntent();
		// Defaults to false, so the service starts only when the extra is explicitly true.
		boolean fromWidget = intent.getBooleanExtra("fromWidget",false);
		if(fromWidget){
			Intent idIntent = new Intent(this,UpdateOTPService.class);
			startService(idIntent);
		}
	}
}
