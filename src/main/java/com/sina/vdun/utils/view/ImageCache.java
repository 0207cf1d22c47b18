package com.sina.vdun.utils.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.sina.vdun.utils.encry.MD5;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Bitmaps in memory and as PNG files in a folder of the cache dir, keyed by URL.
 */
public class ImageCache {
	private final LruCache<String, Bitmap> mMemory = new LruCache<String, Bitmap>(32);
	private final File mDir;

	public ImageCache(Context context, String dirName) {
		mDir = new File(context.getCacheDir(), dirName);
		mDir.mkdirs();
	}

	Bitmap get(String url) {
		Bitmap bitmap = mMemory.get(url);
		if (bitmap == null) {
			bitmap = BitmapFactory.decodeFile(new File(mDir, MD5.hexdigest(url)).getPath());
			if (bitmap != null) {
				mMemory.put(url, bitmap);
			}
		}
		return bitmap;
	}

	void put(String url, Bitmap bitmap) {
		mMemory.put(url, bitmap);
		try {
			FileOutputStream out = new FileOutputStream(new File(mDir, MD5.hexdigest(url)));
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
