package com.sina.vdun.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.vdun.HomeTabActivity;
import com.sina.vdun.R;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.global.Constants;

/**
 * The code tab: the current token's account, its code and the seconds the code has left. The
 * code is read again each second, so a new one shows at each interval boundary.
 */
public class PasscodeFragment extends BaseFragment {

	private TextView tvAccount;
	private TextView tvPasscode;
	private TextView tvTimeLeft;
	private ProgressBar pbTimeLeft;
	private TokenInfo mTokenInfo;

	private final Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			tvTimeLeft.setText(msg.arg1 + "秒后更新");
			pbTimeLeft.setProgress(msg.arg1);
		}
	};

	private final Runnable mTick = new Runnable() {
		@Override
		public void run() {
			showCode();
		}
	};

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			loadToken();
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_passcode, null);
		updateTitle("动态密码", view);
		view.findViewById(R.id.iv_left_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((HomeTabActivity) getActivity()).toggle();
			}
		});
		tvAccount = (TextView) view.findViewById(R.id.tv_account);
		tvPasscode = (TextView) view.findViewById(R.id.tv_passcode);
		tvTimeLeft = (TextView) view.findViewById(R.id.tv_time_left);
		pbTimeLeft = (ProgressBar) view.findViewById(R.id.pb_time_left);
		pbTimeLeft.setMax(Constants.REFRESH_INTERVAL_SEC);

		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_INIT_SUCCESS);
		filter.addAction(Constants.ACTION_ACCOUNT_CHANGED);
		getActivity().registerReceiver(mReceiver, filter);
		loadToken();
		return view;
	}

	private void loadToken() {
		mTokenInfo = TokenInfo.getTokenInfo(getActivity());
		mHandler.removeCallbacks(mTick);
		if (mTokenInfo == null) {
			tvAccount.setText("未绑定帐号");
			tvPasscode.setText("------");
			tvTimeLeft.setText("请先绑定帐号");
			pbTimeLeft.setProgress(0);
			return;
		}
		tvAccount.setText(TextUtils.isEmpty(mTokenInfo.name) ? mTokenInfo.SN : mTokenInfo.name);
		showCode();
	}

	private void showCode() {
		tvPasscode.setText(mTokenInfo.getOtp(true, mHandler));
		mHandler.postDelayed(mTick, 1000);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		mHandler.removeCallbacks(mTick);
		getActivity().unregisterReceiver(mReceiver);
	}
}
