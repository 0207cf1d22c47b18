/*
 * Common parent of the app's screens. It registers each activity with the application on create
 * and removes it on destroy, and reports resume and pause to MobclickAgent analytics. It also
 * offers a shared title bar and error toast.
 */
package com.sina.vdun;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.sina.vdun.global.VDunApplication;
import com.sina.vdun.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

public class BaseActivity extends SherlockActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((VDunApplication)getApplication()).addActivity(this);
    }
	
	protected void updateTitle(String title) {
		// Needs a layout with tv_title and iv_left_btn; the left button simply closes the screen.
		TextView tvTitle = (TextView) findViewById(R.id.tv_title);
		tvTitle.setText(title);
		ImageView ivLeftBtn = (ImageView) findViewById(R.id.iv_left_btn);
		ivLeftBtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}
	
	protected void showErrmsg(String errmsg) {
		// A null or empty errmsg falls back to a generic network error text.
		String msg = "网络异常, 请稍候再试!";
		if(!TextUtils.isEmpty(errmsg)) {
			msg = errmsg;
		}
		ToastUtils.show(this, msg);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		((VDunApplication)getApplication()).removeActivity(this);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }
}
