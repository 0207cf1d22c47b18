package com.sina.vdun.fragment;

import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.sina.vdun.R;
import com.sina.vdun.utils.ToastUtils;

/**
 * The tab fragments' title and error message, as BaseActivity has them.
 */
public class BaseFragment extends Fragment {

	/**
	 * The view must contain tv_title.
	 */
	protected void updateTitle(String title, View view) {
		TextView tvTitle = (TextView) view.findViewById(R.id.tv_title);
		tvTitle.setText(title);
	}

	protected void showErrmsg(String errmsg) {
		String msg = "网络异常, 请稍候再试!";
		if (!TextUtils.isEmpty(errmsg)) {
			msg = errmsg;
		}
		ToastUtils.show(getActivity(), msg);
	}
}
