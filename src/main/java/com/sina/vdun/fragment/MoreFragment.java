/*
 * Menu screen that wires seven rows to one click handler and shows whether a gesture password is
 * stored. The gesture-password, feedback and serial-number rows first look for a stored TokenInfo,
 * and show a toast instead of navigating when there is none. The password label is set when the
 * view is built. A broadcast receiver, registered in onActivityCreated and unregistered in
 * onDestroy, refreshes it later. The About screen is started for a result, and any result with
 * that request code switches the host HomeTabActivity to its passcode tab.
 */
package com.sina.vdun.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.vdun.AboutActivity;
import com.sina.vdun.FeedbackActivity;
import com.sina.vdun.GesturePwdActivity;
import com.sina.vdun.GesturePwdConsoleActivity;
import com.sina.vdun.GuideActivity;
import com.sina.vdun.HomeTabActivity;
import com.sina.vdun.R;
import com.sina.vdun.SerialNumActivity;
import com.sina.vdun.bean.ConfigInfo;
import com.sina.vdun.bean.GestureInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;

public class MoreFragment extends BaseFragment implements OnClickListener {

	private static final String TAG = "MoreFragment";

	RelativeLayout rlLaunchPwd;
	RelativeLayout rlHelp;
	RelativeLayout rlFeedback;
	RelativeLayout rlComment;
	RelativeLayout rlSerialNum;
	RelativeLayout rlAbout;
	RelativeLayout rlLogout;
	TextView tvPwdState;

	ConfigInfo mConfigInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout is inflated with a null parent, so no container supplies layout params for
		// its root; the returned view is what the fragment attaches.
		View view = inflater.inflate(R.layout.fragment_more, null);

		rlLaunchPwd = (RelativeLayout) view.findViewById(R.id.rl_launch_pwd);
		rlHelp = (RelativeLayout) view.findViewById(R.id.rl_help);
		rlFeedback = (RelativeLayout) view.findViewById(R.id.rl_feedback);
		rlComment = (RelativeLayout) view.findViewById(R.id.rl_comment);
		rlSerialNum = (RelativeLayout) view.findViewById(R.id.rl_serial_number);
		rlAbout = (RelativeLayout) view.findViewById(R.id.rl_about);
		rlLogout = (RelativeLayout) view.findViewById(R.id.rl_logout);
		tvPwdState = (TextView) view.findViewById(R.id.tv_pwd_state);

		// The fragment itself is the listener for every row, and onClick dispatches on the clicked
		// view's id.
		rlLaunchPwd.setOnClickListener(this);
		rlHelp.setOnClickListener(this);
		rlFeedback.setOnClickListener(this);
		rlComment.setOnClickListener(this);
		rlSerialNum.setOnClickListener(this);
		rlAbout.setOnClickListener(this);
		rlLogout.setOnClickListener(this);

		updateTitle("更多", view);
		
		// This must run after tvPwdState is looked up, because updatePwdState writes to it.
		updatePwdState();

		return view;
	}

	/**
	 * The label depends only on whether GestureInfo.getGestureInfo returns non-null: 已开启 when a
	 * gesture is stored, 未开启 otherwise.
	 */
	private void updatePwdState() {
		GestureInfo temp = GestureInfo.getGestureInfo(getActivity());
		if (temp != null) {
			tvPwdState.setText("已开启");
		} else {
			tvPwdState.setText("未开启");
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Logger.d(TAG, "onActivityCreated");
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(Constants.ACTION_GET_CONFIG_SUCCESS);
		intentFilter.addAction(Constants.ACTION_SET_GESTURE_SUCCESS);
		// The receiver is registered on the host activity, so it hears either action for as long
		// as it stays registered.
		getActivity().registerReceiver(mReceiver, intentFilter);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// This unregisters from the same activity that registered it; unregistering a receiver
		// that is not registered throws IllegalArgumentException.
		getActivity().unregisterReceiver(mReceiver);
	}

	BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Logger.d(TAG, "on receive.." + action);
			// Only the gesture action refreshes the label, and a config broadcast is just logged.
			// A receiver registered without a handler runs on the main thread, so it can update
			// the TextView here.
			if (Constants.ACTION_SET_GESTURE_SUCCESS.equals(action)) {
				updatePwdState();
			}
		}
	};

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			// With a stored gesture, the console activity opens. With none, a bound token is
			// required before GesturePwdActivity opens with the extra is_setting set to true.
			case R.id.rl_launch_pwd: {
				Logger.d(TAG, "rl_launch_pwd");
				GestureInfo temp = GestureInfo.getGestureInfo(getActivity());
				if (temp != null) {
					Intent intent = new Intent(getActivity(), GesturePwdConsoleActivity.class);
					startActivity(intent);
				} else {
					TokenInfo mTokenInfo = TokenInfo.getTokenInfo(getActivity());
					if(mTokenInfo == null){
						ToastUtils.show(getActivity(), "请先绑定帐号!");
						// Returning here, rather than breaking, leaves onClick before any activity
						// is started.
						return;
					}
					Intent intent = new Intent();
					intent.putExtra("is_setting", true);
					intent.setClass(getActivity(), GesturePwdActivity.class);
					startActivity(intent);
				}
				break;
			}
			case R.id.rl_help: {
				Logger.d(TAG, "rl_help");
				startActivity(new Intent(getActivity(), GuideActivity.class));
				break;
			}
			case R.id.rl_feedback: {
				Logger.d(TAG, "rl_feedback");
				TokenInfo mTokenInfo = TokenInfo.getTokenInfo(getActivity());
				if(mTokenInfo == null){
					ToastUtils.show(getActivity(), "请先绑定您的微盾账号!");
					return;
				}
				startActivity(new Intent(getActivity(), FeedbackActivity.class));
				break;
			}
			case R.id.rl_comment: {
				Logger.d(TAG, "rl_comment");
				// startActivity throws ActivityNotFoundException when no app handles the market:
				// URI, and the catch turns that into a toast.
				try {
					Intent mIntent = new Intent(Intent.ACTION_VIEW);
					mIntent.setData(Uri.parse("market://details?id="
							+ getActivity().getPackageName()));
					startActivity(mIntent);
				} catch (Exception e) {
					e.printStackTrace();
					ToastUtils.show(getActivity(), "未找到应用市场");
				}
				break;
			}
			case R.id.rl_serial_number: {
				Logger.d(TAG, "rl_serial_number");
				TokenInfo mTokenInfo = TokenInfo.getTokenInfo(getActivity());
				if(mTokenInfo == null){
					ToastUtils.show(getActivity(), "请先绑定帐号!");
					return;
				}
				startActivity(new Intent(getActivity(), SerialNumActivity.class));
				break;
			}
			case R.id.rl_about: {
				Logger.d(TAG, "rl_about");
				// Request code 111 is the value onActivityResult checks; the result code is not
				// used.
				startActivityForResult(new Intent(getActivity(), AboutActivity.class), 111);
				break;
			}
			case R.id.rl_logout: {
				Logger.d(TAG, "rl_logout");
				// Logout deletes the stored gsid and clears every WebView cookie. sync() flushes
				// the cookie removal to storage; createInstance gives the manager even when no
				// web page has made it yet.
				WeiboTokenInfo.deleteGsid(getActivity());
				CookieManager cookieManager = CookieManager.getInstance();
				cookieManager.removeAllCookie();
				CookieSyncManager.createInstance(getActivity().getApplicationContext()).sync();
				break;
			}
			default:
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		System.out.println("onActivityResult");
		// Any return from About switches the tab, whatever its resultCode or data. The cast
		// requires the host to be HomeTabActivity, or it throws ClassCastException.
		if(requestCode == 111){
			if(requestCode == 111){
				((HomeTabActivity)getActivity()).changeTab("passcode");
			}
		}
	}

}
