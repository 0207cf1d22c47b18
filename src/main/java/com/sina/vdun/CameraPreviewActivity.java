package com.sina.vdun;

import android.hardware.Camera;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * A screen that reads the camera's preview frames: the camera opens in onResume, shows its preview
 * on the SurfaceView given to showPreviewOn and is released in onPause.
 */
public abstract class CameraPreviewActivity extends BaseActivity implements Camera.PreviewCallback, SurfaceHolder.Callback {
	protected Camera mCamera;

	protected void showPreviewOn(int surfaceViewId) {
		((SurfaceView) findViewById(surfaceViewId)).getHolder().addCallback(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		try {
			mCamera = Camera.open(0);
			mCamera.setPreviewCallback(this);
			mCamera.startPreview();
		} catch (RuntimeException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		if (mCamera != null) {
			mCamera.setPreviewCallback(null);
			mCamera.stopPreview();
			mCamera.release();
			mCamera = null;
		}
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		try {
			if (mCamera != null) {
				mCamera.setPreviewDisplay(holder);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}
}
