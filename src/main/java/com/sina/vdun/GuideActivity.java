/*
 * Shows the first-run guide as pages in a ViewFlow, with one dot indicator per page. The adapter
 * supplies four image pages and then a final page with an enter button and a QR-scan button.
 * onSwitched highlights the current dot, resets its neighbours and hides all dots on the final
 * page. The enter button calls leavePage, which goes to the home screen when a token is stored and
 * to account binding otherwise.
 */
package com.sina.vdun;

import android.content.Context;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Gallery;
import android.widget.ImageView;

import com.google.zxing.CaptureActivity;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.view.ViewFlow;

/**
 * @Description 首次使用导航页
 * @ClassName GuideActivity
 * 
 */
public class GuideActivity extends BaseActivity implements ViewFlow.ViewSwitchListener {

	/**
	 * Log tag
	 */
	public static final String TAG = "GuideActivity";

	/**
	 * 总共引导页的页数
	 */
	private static int GUIDE_PAGES = 5;

	/**
	 * 引导页添加按钮
	 */
	private Button btEnter;

	/**
	 * 用ImageView显示索引点
	 */
	private ImageView btnQrcode, mImages[];

	private ViewFlow mViewFlow;

	// 资源数据集
	private Integer[] resIds = { R.drawable.guide_01, R.drawable.guide_02, R.drawable.guide_03, R.drawable.guide_04 };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature has to run before setContentView; super.onCreate is only called at
		// the end of this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_guide);

		// Five dots match the adapter's count of four images plus the final page.
		mImages = new ImageView[GUIDE_PAGES];
		mImages[0] = (ImageView) findViewById(R.id.iv_guide_bar1);
		mImages[1] = (ImageView) findViewById(R.id.iv_guide_bar2);
		mImages[2] = (ImageView) findViewById(R.id.iv_guide_bar3);
		mImages[3] = (ImageView) findViewById(R.id.iv_guide_bar4);
		mImages[4] = (ImageView) findViewById(R.id.iv_guide_bar5);

		mViewFlow = (ViewFlow) findViewById(R.id.viewflow);
		mViewFlow.setAdapter(new ImageAdapter(this));
		mViewFlow.setOnViewSwitchListener(this);

		getWindow().setFormat(PixelFormat.RGBA_8888);
		super.onCreate(savedInstanceState);
	}

	// 引导页ViewFlow的适配器类
	public class ImageAdapter extends BaseAdapter {

		int mGalleryItemBackground;
		private Context mContext;

		public ImageAdapter(Context c) {
			mContext = c;
		}

		public int getCount() {
			// 4 images + 1 final page = 5, equal to GUIDE_PAGES, which the dot array and the
			// last-page checks depend on.
			return resIds.length + 1;
		}

		public Object getItem(int position) {
			return position;
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {

			View convertView_ = null;

			// Positions 0 to 3 show images and position 4 is the final page; the modulo keeps the
			// resIds index in range.
			if (position != GUIDE_PAGES - 1) {

				ImageView i = new ImageView(mContext);
				convertView_ = i;
				i.setScaleType(ImageView.ScaleType.FIT_XY);
				i.setLayoutParams(new Gallery.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				i.setImageResource(resIds[position % resIds.length]);

			} else {
				LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView_ = inflater.inflate(R.layout.gallery_item_view, null);

				// A new view and new listeners are built each time the final page is requested,
				// because convertView is never reused.
				btEnter = (Button) convertView_.findViewById(R.id.bt_enter);
				btEnter.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						leavePage();
					}
				});

				if (isCardExist()) {
					btEnter.setText("马上体验");
					// The drawables are cleared only when an account exists, so the bind label
					// keeps the layout's icon.
					btEnter.setCompoundDrawables(null, null, null, null);
				} else {
					btEnter.setText("新浪微博快速绑定");
				}

				btnQrcode = (ImageView) convertView_.findViewById(R.id.btn_qrcode);
				btnQrcode.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Logger.d(TAG, "qrcode clicked!");
						Intent intent = new Intent();
						intent.setClass(GuideActivity.this, CaptureActivity.class);
						// The "from_bind" extra is passed to the QR scanner.
						intent.putExtra("from_bind", true);
						startActivity(intent);
					}
				});
			}

			return convertView_;
		}

	}

	/**
	 * 离开引导页
	 */
	public void leavePage() {

		Intent intent = new Intent();
		// 已创建邮箱帐号, 则直接跳转到首页
		if (isCardExist()) {
			intent.setClass(this, HomeTabActivity.class);
		} else {
			intent.setClass(this, BindAccountActivity.class);
		}
		startActivity(intent);
		overridePendingTransition(R.anim.in_from_right, R.anim.out_to_left);
		finish();
	}

	@Override
	public void onSwitched(View view, int position) {
		// 更新索引点
		mImages[position].setImageResource(R.drawable.dot_selected);
		// End pages have only one neighbour: position 0 resets dot 1, position 4 resets dot 3, and
		// a middle position such as 2 resets dots 1 and 3.
		if (((position - 1) < 0) || ((position + 1) >= GUIDE_PAGES)) {
			if (position == 0) {
				mImages[position + 1].setImageResource(R.drawable.dot);
			} else if (position == GUIDE_PAGES - 1) {
				mImages[position - 1].setImageResource(R.drawable.dot);
			}
		} else {
			mImages[position - 1].setImageResource(R.drawable.dot);
			mImages[position + 1].setImageResource(R.drawable.dot);
		}

		// The final page hides every dot, and any other page shows all of them again.
		if (position != GUIDE_PAGES - 1) {
			for (ImageView image : mImages) {
				image.setVisibility(View.VISIBLE);
			}
		} else {
			for (ImageView image : mImages) {
				image.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * 是否已创建邮箱帐号
	 * 
	 * @Title isCardExist
	 */
	public boolean isCardExist() {
		// A stored TokenInfo counts as an existing account; this check drives both the enter
		// button's label and where leavePage goes.
		return TokenInfo.getTokenInfo(this) != null;
	}

}
