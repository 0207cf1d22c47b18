package com.sina.vdun.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * A TabHost that shows one support Fragment per tab in the container given to setup; a fragment
 * is created the first time its tab shows and detached while another tab shows.
 */
public class BaseFragmentTabHost extends TabHost implements TabHost.OnTabChangeListener {
	private final HashMap<String, Class<?>> mClasses = new HashMap<String, Class<?>>();
	private final HashMap<String, Bundle> mArgs = new HashMap<String, Bundle>();
	private Context mContext;
	private FragmentManager mFragmentManager;
	private int mContainerId;
	private OnTabChangeListener mListener;
	private Fragment mCurrent;

	public BaseFragmentTabHost(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setup(Context context, FragmentManager manager, int containerId) {
		setup();
		mContext = context;
		mFragmentManager = manager;
		mContainerId = containerId;
		super.setOnTabChangedListener(this);
	}

	public void addTab(TabSpec tabSpec, Class<?> clss, Bundle args) {
		tabSpec.setContent(new TabContentFactory() {
			@Override
			public View createTabContent(String tag) {
				View v = new View(mContext);
				v.setMinimumWidth(0);
				v.setMinimumHeight(0);
				return v;
			}
		});
		mClasses.put(tabSpec.getTag(), clss);
		mArgs.put(tabSpec.getTag(), args);
		addTab(tabSpec);
	}

	@Override
	public void setOnTabChangedListener(OnTabChangeListener l) {
		mListener = l;
	}

	@Override
	public void onTabChanged(String tabId) {
		showTab(tabId);
		if (mListener != null) {
			mListener.onTabChanged(tabId);
		}
	}

	private void showTab(String tag) {
		Fragment fragment = mFragmentManager.findFragmentByTag(tag);
		if (fragment != null && fragment == mCurrent) {
			return;
		}
		FragmentTransaction ft = mFragmentManager.beginTransaction();
		if (mCurrent != null) {
			ft.detach(mCurrent);
		}
		if (fragment == null) {
			fragment = Fragment.instantiate(mContext, mClasses.get(tag).getName(), mArgs.get(tag));
			ft.add(mContainerId, fragment, tag);
		} else {
			ft.attach(fragment);
		}
		mCurrent = fragment;
		ft.commit();
		mFragmentManager.executePendingTransactions();
	}
}
