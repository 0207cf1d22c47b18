/*
 * Makes YuvImage.compressToJpeg work under Robolectric. The shadow reads the real image's size and
 * NV21 bytes through @RealObject, converts each pixel inside rect to ARGB and hands the bitmap to
 * Bitmap's own JPEG compressor.
 */
package com.sina.vdun;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.YuvImage;

import java.io.OutputStream;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Test host stand-in for the camera's JPEG encoder: Robolectric has no native YuvImage, so an NV21
 * frame is turned into a bitmap here and compressed as a JPEG.
 */
@Implements(YuvImage.class)
public class ShadowYuvImage {
    @RealObject
    private YuvImage image;

    @Implementation
    protected boolean compressToJpeg(Rect rect, int quality, OutputStream stream) {
        int w = image.getWidth();
        int h = image.getHeight();
        byte[] nv21 = image.getYuvData();
        // The output covers only rect, so it is indexed from rect's corner, not from the frame's.
        int[] argb = new int[rect.width() * rect.height()];
        for (int y = rect.top; y < rect.bottom; y++) {
            for (int x = rect.left; x < rect.right; x++) {
                int lum = nv21[y * w + x] & 0xFF;
                // NV21 holds the w*h luma bytes first, then V,U pairs that each serve a 2x2 block,
                // so one chroma row spans w bytes. Rounding x down to even lands on the V byte.
                // Example: w=4, h=2, pixel (3,1) gives 8 + 0*4 + 2 = 10, so V is at 10 and U at
                // 11.
                int uv = w * h + (y / 2) * w + (x & ~1);
                int v = (nv21[uv] & 0xFF) - 128;
                int u = (nv21[uv + 1] & 0xFF) - 128;
                // JPEG's full-range YCbCr-to-RGB factors, with chroma centred on 128.
                int r = clamp(lum + 1.402 * v);
                int g = clamp(lum - 0.344 * u - 0.714 * v);
                int b = clamp(lum + 1.772 * u);
                argb[(y - rect.top) * rect.width() + x - rect.left] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return Bitmap.createBitmap(argb, rect.width(), rect.height(), Bitmap.Config.ARGB_8888)
                .compress(Bitmap.CompressFormat.JPEG, quality, stream);
    }

    /**
     * Out-of-range results are pinned and the cast truncates, so 300.7 gives 255, -12 gives 0 and
     * 99.9 gives 99.
     */
    private static int clamp(double value) {
        return (int) Math.max(0, Math.min(255, value));
    }
}
