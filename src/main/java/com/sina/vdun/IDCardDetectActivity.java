package com.sina.vdun;

import android.content.Intent;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.Camera;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Takes the ID card's picture from the camera preview and its number from the text field. Returns
 * result 10 with extras id and file (the JPEG's path), or 11 when left with Back.
 */
public class IDCardDetectActivity extends CameraPreviewActivity {
	public static final int RESULT_DONE = 10;
	public static final int RESULT_CANCEL = 11;

	private byte[] mFrame;
	private EditText etIdNum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_idcard_detect);
		updateTitle("拍摄身份证");
		showPreviewOn(R.id.sv_idcard);
		etIdNum = (EditText) findViewById(R.id.et_id_num);
		findViewById(R.id.btn_take_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				takePicture();
			}
		});
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		mFrame = data;
	}

	private void takePicture() {
		String id = etIdNum.getText().toString().trim();
		if (TextUtils.isEmpty(id)) {
			showErrmsg("请输入身份证号!");
			return;
		}
		if (mFrame == null || mCamera == null) {
			showErrmsg("请将身份证置于取景框内");
			return;
		}
		try {
			Camera.Size size = mCamera.getParameters().getPreviewSize();
			YuvImage image = new YuvImage(mFrame, ImageFormat.NV21, size.width, size.height, null);
			File file = new File(getFilesDir(), "idcard.jpg");
			FileOutputStream out = new FileOutputStream(file);
			image.compressToJpeg(new Rect(0, 0, size.width, size.height), 90, out);
			out.close();
			Intent data = new Intent();
			data.putExtra("id", id);
			data.putExtra("file", file.getPath());
			setResult(RESULT_DONE, data);
			finish();
		} catch (Exception e) {
			e.printStackTrace();
			showErrmsg(null);
		}
	}

	@Override
	public void onBackPressed() {
		setResult(RESULT_CANCEL);
		finish();
	}
}
