/*
 * Lets the user switch the gesture lock on or off and open the change flow. Unchecking the toggle
 * clears the stored gesture, hides the change row and divider, and broadcasts
 * ACTION_SET_GESTURE_SUCCESS. Checking it, or tapping the change row, first requires a stored
 * TokenInfo; with one, it opens GesturePwdActivity in setting or change mode and finishes this
 * screen.
 */
package com.sina.vdun;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;

import com.sina.vdun.bean.GestureInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.utils.ToastUtils;

/**
 * 手势密码设置页面
 */
public class GesturePwdConsoleActivity extends BaseActivity {

	CheckBox cbToggle;
	RelativeLayout rlChangePwd;
	View viewLine;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_gesture_console);
		cbToggle = (CheckBox) findViewById(R.id.cb_toggle);
		viewLine = findViewById(R.id.view_line);
		cbToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (!isChecked) {
					GestureInfo.clearGestureInfo(GesturePwdConsoleActivity.this);
					rlChangePwd.setVisibility(View.GONE);
					viewLine.setVisibility(View.GONE);

					Intent intent = new Intent();
					intent.setAction(Constants.ACTION_SET_GESTURE_SUCCESS);
					sendBroadcast(intent);// 发广播通知状态更改

				} else {
					TokenInfo info = TokenInfo.getTokenInfo(GesturePwdConsoleActivity.this);
					if (info == null) {// 没有绑定提示先绑定
						ToastUtils.show(GesturePwdConsoleActivity.this, "请先绑定帐号!");
						// Unchecking fires the listener again with false, which also clears any
						// stored gesture and sends the broadcast.
						cbToggle.setChecked(false);
					} else {

						Intent intent = new Intent();
						// Setting mode makes GesturePwdActivity require two identical draws and
						// skip the old-pattern check.
						intent.putExtra("is_setting", true);
						intent.setClass(GesturePwdConsoleActivity.this, GesturePwdActivity.class);
						startActivity(intent);
						finish();
					}

				}
			}
		});
		// The checkbox listener above uses this field, which is assigned here in onCreate before
		// any user toggle can trigger it.
		rlChangePwd = (RelativeLayout) findViewById(R.id.rl_change_pwd);
		rlChangePwd.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				TokenInfo info = TokenInfo.getTokenInfo(GesturePwdConsoleActivity.this);
				if (info == null) {// 没有绑定提示先绑定
					ToastUtils.show(GesturePwdConsoleActivity.this, "请先绑定帐号!");
				} else {
					Intent intent = new Intent();
					intent.setClass(GesturePwdConsoleActivity.this, GesturePwdActivity.class);
					intent.putExtra("change_pwd", true);
					startActivity(intent);
					finish();
				}
			}
		});
		updateTitle("手势密码设置");
	}

}
