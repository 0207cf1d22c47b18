package com.sina.vdun.utils;

import android.hardware.Camera;

import java.util.List;

public class CameraUtils {
	/**
	 * The id of the first front camera, or 0 when there is none.
	 */
	public static int findFrontFacingCameraID() {
		Camera.CameraInfo info = new Camera.CameraInfo();
		for (int i = 0; i < Camera.getNumberOfCameras(); i++) {
			Camera.getCameraInfo(i, info);
			if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
				return i;
			}
		}
		return 0;
	}

	/**
	 * The supported preview size whose aspect is closest to the view's (width and height swapped
	 * for a portrait orientation of 90 or 270 degrees), the larger on a tie.
	 */
	public static Camera.Size getBestAspectPreviewSize(int orientation, int width, int height, Camera.Parameters parameters) {
		if (orientation == 90 || orientation == 270) {
			int t = width;
			width = height;
			height = t;
		}
		double target = (double) width / height;
		Camera.Size best = null;
		double bestDiff = Double.MAX_VALUE;
		List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
		for (Camera.Size size : sizes) {
			double diff = Math.abs((double) size.width / size.height - target);
			if (diff < bestDiff || (diff == bestDiff && size.width > best.width)) {
				best = size;
				bestDiff = diff;
			}
		}
		return best;
	}
}
