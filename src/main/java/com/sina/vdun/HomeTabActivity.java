/*
 * Runs the app's main screen: a three-tab host (passcode, account, more) and a left sliding menu
 * that lists stored tokens grouped by type. onCreate builds the tabs, then requests remote config
 * and version info. It builds the menu and checks each stored token's server-side binding; those
 * checks may remove tokens and then rebuild the menu through initMenus. Choosing a token in the
 * menu stores it as current and sends a sticky ACTION_ACCOUNT_CHANGED. A receiver registered in
 * onCreate and unregistered in onDestroy rebuilds the menu when ACTION_ACCOUNT_ADDED arrives.
 */
package com.sina.vdun;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.sina.vdun.bean.ConfigInfo;
import com.sina.vdun.bean.NetInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.bean.VersionInfo;
import com.sina.vdun.fragment.AccountFragment;
import com.sina.vdun.fragment.BaseFragmentTabHost;
import com.sina.vdun.fragment.MoreFragment;
import com.sina.vdun.fragment.PasscodeFragment;
import com.sina.vdun.global.Constants;
import com.sina.vdun.global.VDunApplication;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.service.UpdateOTPService;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTabChangeListener so that each tab switch recolors the three indicator titles.
 */
public class HomeTabActivity extends SherlockFragmentActivity implements
		TabHost.OnTabChangeListener {

	private static final String TAG = HomeTabActivity.class.getSimpleName();

	/**
	 * These tags serve as the tab spec ids and are also compared in onTabChanged and changeTab, so
	 * all three uses must stay in step.
	 */
	private static final String PASSCODE = "passcode";
	private static final String ACCOUNT = "account";
	private static final String MORE = "more";

	private BaseFragmentTabHost mTabHost;

	private View viewPasscode;
	private View viewAccount;
	private View viewMore;

	private TextView tvPasscode;
	private TextView tvAccount;
	private TextView tvMore;

	ExpandableListView expListView;
	/**
	 * listDataHeader holds the four group labels in display order. listDataChild maps only the
	 * first three labels to token lists, so the fourth group has no children.
	 */
	List<String> listDataHeader;
	HashMap<String, List<TokenInfo>> listDataChild;
	ExpandableMenuListAdapter listAdapter;

	private SlidingMenu menu;
	/**
	 * Comma-separated SNs of the email and wallet tokens, built by bindRelationCheck. The response
	 * callback reads it again, so it has to hold the same SNs until that response arrives.
	 */
	private String vsns = "";

	private BroadcastReceiver mReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (Constants.ACTION_ACCOUNT_ADDED.equals(action)) {
				Logger.d(TAG, "account changed!");
				// Uses init=false, so the lists are rebuilt without checking which token is
				// current.
				initMenus(false);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		if (savedInstanceState != null) {
			Logger.d(TAG, "savedInstanceState is not null");
			// Drop saved fragment state so the tab fragments are created anew
			savedInstanceState.remove("android:support:fragments");
		}
		
		// The fragment-state key is removed before this call because super.onCreate is where saved
		// fragments would be restored.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_hometab);

		((VDunApplication) getApplication()).addActivity(this);

		mTabHost = (BaseFragmentTabHost) findViewById(android.R.id.tabhost);
		// setup must run before any addTab. initViews must also run first, because addTab uses the
		// indicator views it creates.
		mTabHost.setup(this, getSupportFragmentManager(), R.id.realtabcontent);
		initViews();

		mTabHost.addTab(
				mTabHost.newTabSpec(PASSCODE).setIndicator(viewPasscode),
				PasscodeFragment.class, null);
		mTabHost.addTab(
				mTabHost.newTabSpec(ACCOUNT).setIndicator(viewAccount),
				AccountFragment.class, null);
		mTabHost.addTab(mTabHost.newTabSpec(MORE).setIndicator(viewMore),
				MoreFragment.class, null);

		mTabHost.getTabWidget().setVisibility(View.VISIBLE);
		mTabHost.setOnTabChangedListener(this);
		mTabHost.setCurrentTab(0);

		// Colors the indicators for the first tab directly, instead of relying on the listener.
		onTabChanged(PASSCODE);

		getConfig();
		checkVersion();

		Logger.d(TAG, "oncreate...");

		boolean fromWidget = getIntent().getBooleanExtra("fromWidget", false);
		// A launch flagged with the fromWidget extra also starts UpdateOTPService.
		if (fromWidget) {
			startService(new Intent(this, UpdateOTPService.class));
		}

		menu = new SlidingMenu(this);
		menu.setMode(SlidingMenu.LEFT);
		menu.setTouchModeAbove(SlidingMenu.TOUCHMODE_FULLSCREEN);
		menu.setShadowWidthRes(R.dimen.shadow_width);
		menu.setShadowDrawable(R.drawable.shadow);
		menu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		menu.setFadeDegree(0.35f);
		menu.attachToActivity(this, SlidingMenu.SLIDING_CONTENT);
		menu.setMenu(R.layout.menu);

		// expListView is assigned here, before initMenus, because setMenuList dereferences it.
		expListView = (ExpandableListView) findViewById(R.id.lvExp);
		expListView.setGroupIndicator(null);

		// Builds the menu from local storage right away. bindRelationCheck may rebuild it again
		// once its network responses return.
		initMenus(true);

		bindRelationCheck();
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_ACCOUNT_ADDED);
		registerReceiver(mReceiver, filter);

		// Only logs the stored user infos.
		List<UserInfo> userInfos = UserInfo.getUserInfoList(this);
		for (UserInfo userInfo : userInfos) {
			System.out.println(userInfo);
		}
	}

	/**
	 * Creates a new adapter over the current header and child lists and reattaches every listener.
	 * It ends with a sticky ACTION_ACCOUNT_CHANGED, so components that register later still
	 * receive the latest notice.
	 */
	public void setMenuList() {
		System.out.println("setMenuList");
		listAdapter = new ExpandableMenuListAdapter(this, listDataHeader,
				listDataChild);
		expListView.setAdapter(listAdapter);
		expListView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					int groupPosition, long id) {
				// Position 3 is the fourth header, which has no children. The click closes the
				// menu, opens AddBindAccountActivity, and returns true to consume the click.
				if (groupPosition == 3) {
					menu.toggle();

					Intent intent = new Intent();
					intent.setClass(HomeTabActivity.this,
							AddBindAccountActivity.class);
					HomeTabActivity.this.startActivity(intent);
					return true;
				}
				return false;
			}
		});

		expListView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// Looks up the header label, then that label's child list, then the token. Only
				// groups 0 to 2 have entries in listDataChild.
				TokenInfo mTokenInfo = listDataChild.get(
						listDataHeader.get(groupPosition)).get(childPosition);
				// Stores the tapped token as current, redraws the list, closes the menu, and
				// broadcasts the change.
				TokenInfo.keepTokenInfo(mTokenInfo, HomeTabActivity.this);
				listAdapter.notifyDataSetChanged();
				menu.toggle();
				sendStickyBroadcast(new Intent(
						Constants.ACTION_ACCOUNT_CHANGED));
				return false;
			}
		});

		expListView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

			@Override
			public void onGroupExpand(int groupPosition) {
				// Accordion behavior: expanding one of the first three groups collapses the other
				// two. Group 3 has no children to expand.
				for (int i = 0; i < 3; i++) {
					if (groupPosition != i) {
						expListView.collapseGroup(i);
					}
				}
			}
		});

		sendStickyBroadcast(new Intent(Constants.ACTION_ACCOUNT_CHANGED));
	}

	/**
	 * Rebuilds both menu collections from storage. For example, stored [weibo W1, email E1, weibo
	 * W2] gives group 0 [W1, W2], group 1 [E1] and group 2 []. Tokens of any other type appear in
	 * no group.
	 */
	private void prepareListData() {
		System.out.println("prepareListData");
		listDataHeader = new ArrayList<String>();
		listDataChild = new HashMap<String, List<TokenInfo>>();

		listDataHeader.add("微博（邮箱）");
		listDataHeader.add("企业邮箱");
		listDataHeader.add("微钱包");
		listDataHeader.add("添加帐号");

		// Adding child data
		List<TokenInfo> weibo = new ArrayList<TokenInfo>();
		List<TokenInfo> email = new ArrayList<TokenInfo>();
		List<TokenInfo> wpay = new ArrayList<TokenInfo>();

		ArrayList<TokenInfo> infoList = TokenInfo.getTokenInfoList(this);
		for (TokenInfo tokenInfo : infoList) {
			System.out.println(tokenInfo);
			if (tokenInfo.type == TokenInfo.TYPE_EMAIL) {
				email.add(tokenInfo);
			} else if (tokenInfo.type == TokenInfo.TYPE_WEIBO) {
				weibo.add(tokenInfo);
			} else if (tokenInfo.type == TokenInfo.TYPE_WPAY) {
				wpay.add(tokenInfo);
			}
		}

		listDataChild.put(listDataHeader.get(0), weibo);
		listDataChild.put(listDataHeader.get(1), email);
		listDataChild.put(listDataHeader.get(2), wpay);
	}

	/**
	 * Only weibo tokens are queried; null or other types are ignored. If result is 0 and the array
	 * is empty, the token and the user info are removed and the menu and current token rebuilt, as
	 * on the error and failure paths. A non-empty array just logs the uid.
	 */
	private void checkUidBySn(final TokenInfo mTokenInfo) {
		System.out.println("checkUidBySn");
		if (mTokenInfo != null && mTokenInfo.type == TokenInfo.TYPE_WEIBO) {
			VDunAPI.getInstance(this).getUidBySn(mTokenInfo,
					new ResponseHandler(this) {
						@Override
						public void onSuccess(int responseCode,
								Header[] header, byte[] response) {
							String res = new String(response);
							Logger.d(TAG, "get uid by sn result -->" + res);
							NetInfo info;
							try {
								info = NetInfo.create(new JSONObject(res));
								// A result of 0 with null data changes nothing and does not
								// rebuild the menu.
								if (info.result == 0) {
									if (info.data != null) {
										JSONArray array = new JSONArray(
												info.data);
										if (array.length() > 0) {
											// The first element is cast to String. Any other
											// element type throws, and the catch below then takes
											// the error path.
											String uid = (String) array.get(0);
											System.out.println("uid:" + uid
													+ mTokenInfo);
										} else {
											System.out.println("removeTokenInfo:"+mTokenInfo);
				                            TokenInfo.removeTokenInfo(mTokenInfo, HomeTabActivity.this);
				                            UserInfo.clearUserInfo(HomeTabActivity.this);
				                            initMenus(true);
										}
									}
								} else {
									showErrmsg(info.msg);
									initMenus(true);
								}
							} catch (Exception e) {
								e.printStackTrace();
								showErrmsg(null);
								initMenus(true);
							}
						}

						@Override
						public void onFailure(int responseCode, Header[] header,
								byte[] response, Throwable throwable) {
							// Lets the base handler deal with the failure, then rebuilds the menu.
							super.onFailure(responseCode, header, response,
									throwable);
							initMenus(true);
						}
					});
		}
	}

	/**
	 * Email and wallet tokens are checked in one batched request keyed by vsns, while each weibo
	 * token is checked on its own through checkUidBySn. A null token list does nothing, not even a
	 * menu rebuild.
	 */
	private void bindRelationCheck() {
		System.out.println("bindRelationCheck");
		ArrayList<TokenInfo> infoList = TokenInfo.getTokenInfoList(this);
		if (infoList != null) {
			for (TokenInfo tokenInfo : infoList) {
				if (tokenInfo.type == TokenInfo.TYPE_EMAIL
						|| tokenInfo.type == TokenInfo.TYPE_WPAY) {
					vsns += tokenInfo.SN + ",";
				} else if (tokenInfo.type == TokenInfo.TYPE_WEIBO) {
					checkUidBySn(tokenInfo);
				}
			}

			if (vsns.length() > 0) {
				// Drops the trailing comma. For example, SNs "A" and "B" build "A,B," and this
				// leaves "A,B".
				vsns = vsns.substring(0, vsns.length() - 1);
				System.out.println("vsns:" + vsns);
				VDunAPI.getInstance(this).bindRelationCheck(vsns,
						new ResponseHandler(this) {
							@Override
							public void onSuccess(int responseCode,
									Header[] header, byte[] response) {
								String res = new String(response);
								System.out.println("bindRelationCheck:" + res);
								JSONObject jo;
								try {
									jo = new JSONObject(res);
									// This response carries a boolean result, unlike the integer
									// result that NetInfo parses.
									if (jo.getBoolean("result")) {
										// getString gives the data value as text, so its first
										// character tells an object from an array.
										String dataString = jo.getString("data");
										if (dataString.startsWith("{")) {
											JSONObject joData = jo.getJSONObject("data");
											// An object updates the user info of the tokens named
											// in vsns.
											TokenInfo
													.updateTokenUserInfo(vsns,
															joData,
															HomeTabActivity.this);
										} else if (dataString.startsWith("[")){
											JSONArray jaData = jo.getJSONArray("data");
				                            // An empty array removes every token named in vsns. A
				                            // non-empty array keeps them.
				                            if (jaData.length() == 0) {
				                            	System.out.println(jaData.length()+"removeTokenInfos");
				                                TokenInfo.removeTokenInfos(vsns, HomeTabActivity.this);
				                            }
										} else {
											ToastUtils.show(HomeTabActivity.this, "数据异常, 请稍后在试!");
											// Data that is neither an object nor an array only
											// shows a toast and returns without rebuilding the
											// menu.
											return;
										}
										initMenus(true);
									} else {
										showErrmsg(jo.getString("msg"));
										initMenus(true);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									initMenus(true);
									ToastUtils.show(HomeTabActivity.this, "数据异常, 请稍后在试!");
								}
							}

							@Override
							public void onFailure(int responseCode,
									Header[] header, byte[] response,
									Throwable throwable) {
								super.onFailure(responseCode, header, response,
										throwable);
								initMenus(true);
							}
						});
			} else {
				// With no email or wallet tokens there is nothing to request, so the menu is
				// rebuilt at once.
				initMenus(true);
			}
		}
	}

	/**
	 * init=false only reloads the lists. init=true first reconciles the current token: an empty
	 * token list clears it, and if no token is current or the current one is no longer listed, the
	 * first stored token becomes current. A null list goes through the reload-only branch even
	 * when init is true.
	 */
	private void initMenus(boolean init) {
		System.out.println("initMenus");
		ArrayList<TokenInfo> infoList = TokenInfo.getTokenInfoList(this);
		if (!init || infoList == null) {
			prepareListData();
			setMenuList();
		} else {
			if (infoList.size() == 0) {
				TokenInfo.clearTokenInfo(this);
			} else {
				if (TokenInfo.getTokenInfo(this) == null) {
					TokenInfo.keepTokenInfo(infoList.get(0), this);
				} else {
					// Membership relies on TokenInfo's equals.
					if (!infoList.contains(TokenInfo.getTokenInfo(this))) {
						TokenInfo.keepTokenInfo(infoList.get(0), this);
					}
				}
			}
			prepareListData();
			setMenuList();
		}
	}

	/**
	 * Inflates the same tab layout three times, setting a title and icon on each. The title
	 * TextViews are kept so onTabChanged can recolor them.
	 */
	private void initViews() {
		viewPasscode = View.inflate(this, R.layout.tab_main, null);
		tvPasscode = (TextView) viewPasscode
				.findViewById(R.id.tab_textview_title);
		tvPasscode.setText("动态密码");
		((ImageView) viewPasscode.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.tab_passcode);

		viewAccount = View.inflate(this, R.layout.tab_main, null);
		tvAccount = (TextView) viewAccount.findViewById(R.id.tab_textview_title);
		tvAccount.setText("我的帐号");
		((ImageView) viewAccount.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.tab_account);

		viewMore = View.inflate(this, R.layout.tab_main, null);
		tvMore = (TextView) viewMore.findViewById(R.id.tab_textview_title);
		tvMore.setText("更多");
		((ImageView) viewMore.findViewById(R.id.tab_imageview_icon))
				.setImageResource(R.drawable.tab_more);
	}

	@Override
	public void onTabChanged(String tabId) {
		FragmentManager manager = getSupportFragmentManager();

		// Pops the whole back stack, so fragments pushed under the previous tab do not stay on
		// screen after a switch.
		if (manager.getBackStackEntryCount() > 0) {
			manager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}

		// The selected tab's title gets tab_text_color_s and the others get tab_text_color_d. An
		// unknown id leaves all colors unchanged.
		if (PASSCODE.equals(tabId)) {
			tvAccount.setTextColor(getResources().getColor(
					R.color.tab_text_color_d));
			tvMore.setTextColor(getResources().getColor(R.color.tab_text_color_d));
			tvPasscode.setTextColor(getResources().getColor(
					R.color.tab_text_color_s));
		} else if (ACCOUNT.equals(tabId)) {
			tvAccount.setTextColor(getResources().getColor(R.color.tab_text_color_s));
			tvMore.setTextColor(getResources().getColor(R.color.tab_text_color_d));
			tvPasscode.setTextColor(getResources().getColor(
					R.color.tab_text_color_d));
		} else if (MORE.equals(tabId)) {
			tvAccount.setTextColor(getResources().getColor(R.color.tab_text_color_d));
			tvMore.setTextColor(getResources().getColor(R.color.tab_text_color_s));
			tvPasscode.setTextColor(getResources().getColor(
					R.color.tab_text_color_d));
		}
	}

	private void getConfig() {
		Logger.d(TAG, "get cofing...");
		VDunAPI.getInstance(this).getConfig(new ResponseHandler(this) {

			@Override
			public void onSuccess(int responseCode, Header[] header,
					byte[] response) {
				String res = new String(response);
				Logger.d(TAG, "result config-->" + res);

				try {
					NetInfo info = NetInfo.create(new JSONObject(res));
					if (info.result == 0) {
						if (info.data != null) {
							// A missing "wbshare" object throws JSONException, which leads to the
							// default error message.
							ConfigInfo configInfo = ConfigInfo
									.create(new JSONObject(info.data)
											.getJSONObject("wbshare"));
							if (configInfo != null) {
								Intent intent = new Intent(
										Constants.ACTION_GET_CONFIG_SUCCESS);
								intent.putExtra("config_info", configInfo);
								// The broadcast is sticky, so a receiver that registers after this
								// response still gets the config.
								sendStickyBroadcast(intent);
								Logger.d(TAG, "broadcast sent...");
							} else {
								Logger.d(TAG, "broadcast not sent...");
							}
						}
					} else {
						showErrmsg(info.msg);
					}
				} catch (JSONException e) {
					e.printStackTrace();
					showErrmsg(null);
				}
			}
		});
	}

	private void checkVersion() {
		VDunAPI.getInstance(this).checkVersion(new ResponseHandler(this) {

			@Override
			public void onSuccess(int responseCode, Header[] header,
					byte[] response) {
				String res = new String(response);
				Logger.d(TAG, "result-->" + res);
                try {
                    VersionInfo info = VersionInfo.create(new JSONObject(res));
                    // The dialog appears only when the server's version code is greater than the
                    // installed one. For example, installed 5 and server "6" shows it, while "5"
                    // does not. A non-numeric code throws, is caught, and shows no dialog.
                    if (VersionInfo.getVerCode(HomeTabActivity.this) < Integer.parseInt(info.versionCode)) {
                        createAlertDialog(info);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
			}

		});
	}

	/**
	 * 版本更新提醒对话框
	 * 
	 * @param versionInfo
	 */
	private void createAlertDialog(final VersionInfo versionInfo) {
		AlertDialog.Builder builder = new AlertDialog.Builder(HomeTabActivity.this);
		builder.setTitle("发现新版本" + versionInfo.versionName);
		builder.setMessage(versionInfo.description);
		builder.setPositiveButton("立即下载", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Hands the download URL to whatever app handles ACTION_VIEW.
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(versionInfo.downloadUrl));
				startActivity(intent);
			}
		});
		// This button only dismisses the dialog.
		builder.setNegativeButton("以后再说", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		AlertDialog dialog = builder.create();
		// 显示对话框
		dialog.show();
	}

	/**
	 * 显示错误信息
	 * 
	 * @param msg
	 */
	protected void showErrmsg(String msg) {
		// A null or empty msg falls back to the default network-error text.
		String message = "网络异常, 请稍候再试!";
		if (!TextUtils.isEmpty(msg)) {
			message = msg;
		}
		ToastUtils.show(this, message);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Umeng analytics session tracking, paired with the onPause call.
		MobclickAgent.onResume(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			((VDunApplication) getApplication()).exit();
			handled = true;
			break;
		default:
			handled = super.onKeyDown(keyCode, event);
			break;
		}
		return handled;
	}

	/**
	 * Public so other code can open or close the sliding menu.
	 */
	public void toggle() {
		menu.toggle();
	}
	
	@Override
    public void onDestroy() {
	    super.onDestroy();
	    // Pairs with the registerReceiver call in onCreate.
	    unregisterReceiver(mReceiver);
    }

	public void updateMenu() {
		// Rebuilds the menu without reconciling the current token.
		initMenus(false);
	}

	public void changeTab(String tabId) {
		// Recolors the indicators first, then switches tabs. Indices 0 to 2 follow the addTab
		// order in onCreate, and an unknown id changes neither colors nor tab.
		onTabChanged(tabId);
		if (PASSCODE.equals(tabId)) {
			mTabHost.setCurrentTab(0);
		} else if (ACCOUNT.equals(tabId)) {
			mTabHost.setCurrentTab(1);
		} else if (MORE.equals(tabId)) {
			mTabHost.setCurrentTab(2);
		}
	}
}
