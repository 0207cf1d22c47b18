package com.google.zxing;

import android.content.Intent;
import android.hardware.Camera;
import android.os.Bundle;

import com.google.zxing.client.android.result.DefaultResultHandler;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import com.sina.vdun.BindEmailActivity;
import com.sina.vdun.CameraPreviewActivity;
import com.sina.vdun.R;
import com.sina.vdun.WebViewBaseActivity;
import com.sina.vdun.bean.NetInfo;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * The scanner: decodes QR codes from the camera's preview frames. A bind code
 * (vdun://bindapp?sid=...) asks the server for the bind request and opens BindEmailActivity; a
 * login code (https://vdun.weibo.com/qrlogin...) is confirmed with qrcodeLogin; any other code
 * goes to DefaultResultHandler.
 */
public class CaptureActivity extends CameraPreviewActivity {
	private static final String TAG = "CaptureActivity";
	private static final String BIND_PREFIX = "vdun://bindapp?sid=";
	private static final String LOGIN_PREFIX = "https://vdun.weibo.com/qrlogin";

	private boolean mHandled;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_capture);
		updateTitle("扫描二维码");
		showPreviewOn(R.id.preview_view);
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		if (mHandled) {
			return;
		}
		Camera.Size size = camera.getParameters().getPreviewSize();
		PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0,
				size.width, size.height, false);
		try {
			Result result = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source)));
			mHandled = true;
			handleDecode(result);
		} catch (ReaderException e) {
			Logger.d(TAG, "no code in frame");
		}
	}

	private void handleDecode(Result result) {
		String text = result.getText();
		if (text.startsWith(BIND_PREFIX)) {
			bindApp(text.substring(BIND_PREFIX.length()));
		} else if (text.startsWith(LOGIN_PREFIX)) {
			login(text);
		} else {
			new DefaultResultHandler(this, ResultParser.parseResult(result), result).handleButtonPress(0);
			mHandled = false;
		}
	}

	private void bindApp(final String sid) {
		VDunAPI.getInstance(this).bindAppMsg(sid, new ResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					JSONObject jo = new JSONObject(new String(responseBody));
					if (jo.getBoolean("result")) {
						JSONObject data = jo.getJSONObject("data");
						Intent intent = new Intent(CaptureActivity.this, BindEmailActivity.class);
						intent.putExtra("sid", sid);
						intent.putExtra("type", data.getInt("type"));
						intent.putExtra("msg", data.getString("msg"));
						startActivity(intent);
						finish();
					} else {
						showErrmsg(jo.optString("msg"));
						mHandled = false;
					}
				} catch (Exception e) {
					e.printStackTrace();
					showErrmsg(null);
					mHandled = false;
				}
			}
		});
	}

	private void login(final String url) {
		VDunAPI.getInstance(this).qrcodeLogin(url, new ResponseHandler(this) {
			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				try {
					NetInfo info = NetInfo.create(new JSONObject(new String(responseBody)));
					Intent intent = new Intent(CaptureActivity.this, WebViewBaseActivity.class);
					intent.putExtra("url", info.data);
					intent.putExtra("title", "扫码登录");
					intent.putExtra("fromCapture", true);
					startActivity(intent);
					finish();
				} catch (Exception e) {
					e.printStackTrace();
					showErrmsg(null);
					mHandled = false;
				}
			}
		});
	}
}
