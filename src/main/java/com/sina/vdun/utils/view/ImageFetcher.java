package com.sina.vdun.utils.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.sina.vdun.net.VDunRestClient;

import java.io.InputStream;
import java.net.URL;

/**
 * Downloads images off the main thread, scales them to the given size, caches them and sets them
 * on the ImageView (the last URL asked for a view wins).
 */
public class ImageFetcher {
	private final Context mContext;
	private final int mWidth;
	private final int mHeight;
	private final Handler mMain = new Handler(Looper.getMainLooper());
	private ImageCache mCache;
	private int mLoadingImage;
	private boolean mFadeIn = true;

	public ImageFetcher(Context context, int width, int height) {
		mContext = context;
		mWidth = width;
		mHeight = height;
	}

	public void setImageCache(ImageCache cache) {
		mCache = cache;
	}

	public void setLoadingImage(int resId) {
		mLoadingImage = resId;
	}

	public void setImageFadeIn(boolean fadeIn) {
		mFadeIn = fadeIn;
	}

	public void loadImage(String url, ImageView imageView, boolean round) {
		loadImage(url, imageView, mLoadingImage, round);
	}

	public void loadImage(final String url, final ImageView imageView, int loadingRes, boolean round) {
		Bitmap cached = mCache == null ? null : mCache.get(url);
		if (cached != null) {
			imageView.setImageBitmap(cached);
			return;
		}
		if (loadingRes != 0) {
			imageView.setImageResource(loadingRes);
		}
		imageView.setTag(url);
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					InputStream in = new URL(VDunRestClient.mapUrl(url)).openStream();
					Bitmap raw = BitmapFactory.decodeStream(in);
					in.close();
					if (raw == null) {
						return;
					}
					final Bitmap bitmap = Bitmap.createScaledBitmap(raw, mWidth, mHeight, true);
					if (mCache != null) {
						mCache.put(url, bitmap);
					}
					mMain.post(new Runnable() {
						@Override
						public void run() {
							if (url.equals(imageView.getTag())) {
								imageView.setImageBitmap(bitmap);
							}
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}).start();
	}
}
