/*
 * Hosts a WebView with its own title bar. It loads the "url" extra and shows the current OTP in
 * the title while login-like pages are open. MyWebViewClient drives the flow: login or signin URLs
 * start a one-second timer that posts to mHandler, and other URLs stop the timer and restore the
 * title. When a cross-domain page finishes, its gsid cookie is saved and kept on the client, and
 * the next navigation sends it to checkGsid. A match reloads the backURL or the original URL; a
 * mismatch or error deletes the gsid, clears cookies and loads the page again. Custom schemes
 * close the screen, open the scanner, dial or start an SMS.
 */
package com.sina.vdun;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.CaptureActivity;
import com.sina.vdun.bean.NetInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.VersionInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 包含WebView标题栏
 */
public class WebViewBaseActivity extends BaseActivity {
	public static final String TAG = "WebViewBaseActivity";
	/**
	 * Static, so every instance and subclass shares it; each onCreate overwrites it, and checkGsid
	 * and reload read it later.
	 */
	public static String URL;

	protected WebView mWebview;
	/**
	 * Sent with each navigation that shouldOverrideUrlLoading reloads; the first load in onCreate
	 * goes without these headers.
	 */
	protected HashMap<String, String> mExtraHeaders = new HashMap<String, String>();

	protected TextView tvTitle;
	protected ProgressBar pbProgress;

	protected Timer mTimer;
	protected TokenInfo mToken;

	protected String mTitle;

	protected boolean isFromCapture;
	protected boolean isFromChangePwd;

	protected boolean needTokenCode = false;
	/**
	 * Cleared after a successful account check, so later cross-domain pages save their gsid
	 * without checking it again.
	 */
	protected boolean needUpdateGsid = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must come before setContentView, which is why it follows super.onCreate directly.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_webview);

		mWebview = (WebView) findViewById(R.id.webview);
		pbProgress = (ProgressBar) findViewById(R.id.progressbar);

		tvTitle = (TextView) findViewById(R.id.tv_title);

		ImageView ivLeftBtn = (ImageView) findViewById(R.id.iv_left_btn);
		ivLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		mWebview.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebview.getSettings().setJavaScriptEnabled(true);
		mWebview.getSettings().setUseWideViewPort(true);
		mWebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
		mWebview.setHorizontalScrollBarEnabled(false);

		mWebview.clearCache(true);

		mWebview.requestFocusFromTouch();
		mWebview.setWebChromeClient(new WebChromeClient());

		mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		mWebview.setWebViewClient(new MyWebViewClient());

		Intent intent = this.getIntent();
		URL = intent.getStringExtra("url");
		mTitle = intent.getStringExtra("title");
		isFromCapture = intent.getBooleanExtra("fromCapture", false);
		isFromChangePwd = intent.getBooleanExtra("isFromChangePwd", false);

		// 清除cookie缓存
		clearCookieCache();

		// Cookies were cleared just before, so the first load starts without any earlier session.
		if (URL != null) {
			mWebview.loadUrl(URL);
		}

		// With no stored token, updateTokenCode does nothing and the title never shows an OTP.
		mToken = TokenInfo.getTokenInfo(this);

		updateTitle(mTitle);

		mExtraHeaders.put("X_USER_AGENT", VersionInfo.getUserAgent(this));
	}

	/**
	 * Cancels any earlier timer so repeated login pages don't stack tickers. Ticks begin at once
	 * and repeat every 1000 ms; TimerTask runs off the UI thread, so it posts to mHandler instead
	 * of touching views.
	 */
	private void updateTokenCode() {
		if (mToken != null) {
			needTokenCode = true;
			if (mTimer != null) {
				mTimer.cancel();
			}
			mTimer = new Timer();
			mTimer.scheduleAtFixedRate(new TimerTask() {
				@Override
				public void run() {
					mHandler.sendEmptyMessage(0);
				}
			}, 0, 1000);
		}
	}

	@Override
	protected void updateTitle(String title) {
		tvTitle.setText(title);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the ticks so nothing is posted after the screen is gone.
		if (mTimer != null) {
			mTimer.cancel();
		}
	}

	/**
	 * Created during construction on the main thread, so handleMessage runs where the title can be
	 * updated; the OTP is recomputed on every tick.
	 */
	protected Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (mToken != null && needTokenCode) {
				String otp = mToken.getOtp();
				updateTitle("当前动态码: " + otp);
			}
		}
	};

	/**
	 * Only acts when a gsid is stored; sync pushes the cookie set for URL into the persistent
	 * store.
	 */
	protected void setCookie() {
		String gsid = WeiboTokenInfo.readGsid(this);
		if (gsid != null) {
			CookieSyncManager.createInstance(this);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.setAcceptCookie(true);
			String cookie = "gsid_CTandWM=" + gsid;
			cookieManager.setCookie(URL, cookie);
			CookieSyncManager.getInstance().sync();// 同步COOKIE
		}
	}


	/**
	 * Takes the text after the first colon and returns it only if it is all digits. For example,
	 * "tel:12345" gives "12345", while "tel:+12345" and "tel:" give null.
	 */
	private String getTelNum(String url) {
		if (url != null) {
			String str[] = url.split(":");
			if (str.length > 1) {
				String telNum = str[1];
				if (isPhoneNumber(telNum)) {
					return telNum;
				}
			}
		}

		return null;
	}

	/**
	 * 下面这个方法用于判断输入的字符串是否是数字
	 */
	public boolean isPhoneNumber(String mobiles) {
		// The star also matches an empty string, so "tel::5" returns "", which the callers reject
		// with isEmpty.
		Pattern p = Pattern.compile("[0-9]*");
		Matcher m = p.matcher(mobiles);
		return m.matches();

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = false;
		// Back goes through the web history first and leaves the screen only when there is nothing
		// to go back to.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack()) {
			mWebview.goBack();
			ret = true;
		} else {
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	protected class MyWebViewClient extends WebViewClient {
		/**
		 * Set when a cross-domain page finishes and used up by the next overridden navigation.
		 */
		String gsid;

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// Also covers loads that never pass through shouldOverrideUrlLoading, such as the
			// first loadUrl.
			if (url != null && url.contains("login")) {
				updateTokenCode();
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {// 页面加载完毕
			Logger.d(TAG, "onPageFinished-->" + url);
			super.onPageFinished(view, url);
			// Hidden on the first finished page; nothing here shows it again.
			pbProgress.setVisibility(View.GONE);
			if (url != null) {
				if (url.startsWith("http://newlogin.sina.cn/crossDomain")) {
					CookieManager cookieManager = CookieManager.getInstance();
					String cookieStr = cookieManager.getCookie(url);
					Logger.e(TAG, "Url = " + url);
					HashMap<String, String> cookieMap = anylyzeCookie(cookieStr);
					if (cookieMap != null) {
						Iterator<Map.Entry<String, String>> iter = cookieMap
								.entrySet().iterator();
						while (iter.hasNext()) {
							Map.Entry<String, String> entry = iter.next();
							String key = entry.getKey();
							System.out.println("key:" + key);
						}
						gsid = cookieMap.get("gsid_CTandWM");
						WeiboTokenInfo.writeGsid(gsid, WebViewBaseActivity.this);
						// The gsid is always saved, but once the account is verified the field is
						// nulled so no check runs.
						if (!needUpdateGsid) {// 已验证过绑定账号，不再检查gsid
							gsid = null;
						}
					}
				}
			}
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			Logger.d(TAG, "shouldOverrideUrlLoading-->" + url);
			if (url != null) {
				if (url.startsWith("http://security.weibo.cn/?from=vdun.android")
						&& isFromChangePwd) {// 密码修改成功，此时gsid、cookie已失效，要清除
					ToastUtils.show(WebViewBaseActivity.this, "修改密码成功!");
					WeiboTokenInfo.deleteGsid(WebViewBaseActivity.this);
					clearCookieCache();
					finish();
				} else {
					// Login pages restart the countdown; any other page stops it and nulls the
					// timer so the next login page starts a fresh one.
					if (url.contains("login")||url.contains("signin")) {// 是登录界面
						updateTokenCode();//初始化
					} else {// 在微博内操作
						needTokenCode = false;//退出计时
						
						if(mTimer != null){
							mTimer.cancel();
							mTimer = null;
						}
						if(mTitle != null){
							updateTitle(mTitle);//恢复原来的标题
						}
					}
					// A pending check takes priority, and the requested URL is not loaded; after
					// the check, the page loads backURL or URL instead.
					if (gsid != null) {
						checkGsid(gsid);
						gsid = null;
					} else if (url.startsWith("sinaweibo://browser/close")) {
						finish();
					} else if (url.startsWith("sinaweibo://qrcode")) {
						// 打开扫码
						startActivity(new Intent(WebViewBaseActivity.this, CaptureActivity.class));
						finish();
					} else if (url.startsWith("http://down.sina.cn/sinaclient/weibo/index")
							&& isFromCapture) {
						ToastUtils.show(WebViewBaseActivity.this, "您的认证信息已过期， 请重新扫描！");
						WeiboTokenInfo.deleteGsid(WebViewBaseActivity.this);
						// 扫码登录的页面被设定过期
						startActivity(new Intent(WebViewBaseActivity.this, CaptureActivity.class));
						finish();
					} else if (url.startsWith("sms:")) {
						String smsNum = getTelNum(url);
						if (!TextUtils.isEmpty(smsNum)) {
							Uri smsToUri = Uri.parse("smsto:" + smsNum);
							Intent intentSMS = new Intent(Intent.ACTION_SENDTO, smsToUri);
							startActivity(intentSMS);
						}
					} else if (url.startsWith("tel:")) {
						String telNum = getTelNum(url);
						if (!TextUtils.isEmpty(telNum)) {
							Intent phoneIntent = new Intent(
									Intent.ACTION_DIAL, Uri.parse("tel:" + telNum));
							startActivity(phoneIntent);
						}
					} else if (url.startsWith("mailto:")) {
						// 邮件，
					} else {
						// Always returning true means the WebView never navigates on its own, so
						// every page that is loaded carries mExtraHeaders.
						view.loadUrl(url, mExtraHeaders);
					}

				}
			}
			return true;
		}
	}

	/**
	 * Splits on semicolons and then on the first equals sign. For example, "a=1; b=x=y" gives a→1
	 * and b→x=y. A part with no equals sign throws, and the whole map becomes null; null or empty
	 * input also returns null.
	 */
	private HashMap<String, String> anylyzeCookie(String cookie) {
		HashMap<String, String> cookieMap = null;
		if (!TextUtils.isEmpty(cookie)) {
			try {
				String[] array = cookie.split(";");
				cookieMap = new HashMap<String, String>();
				for (int i = 0; i < array.length; i++) {
					String[] values = array[i].split("=", 2);
					cookieMap.put(values[0].trim(), values[1].trim());
				}
			} catch (Exception e) {
				e.printStackTrace();
				cookieMap = null;
			}
		}
		return cookieMap;
	}

	protected void clearCookieCache() {
		// A CookieSyncManager instance is created before CookieManager is used, as on older
		// platforms.
		CookieSyncManager.createInstance(getApplicationContext());
		CookieManager cookieManager = CookieManager.getInstance();
		cookieManager.removeAllCookie();
	}

	ProgressDialog mProgressDialog;

	// 验证gsid
	private void checkGsid(final String gsid) {
		// Without a stored token no request is sent, and the pending gsid has already been cleared
		// by the caller.
		final TokenInfo tokenInfo = TokenInfo.getTokenInfo(this);
		if (tokenInfo != null) {
			if (mProgressDialog == null) {
				mProgressDialog = new ProgressDialog(this);
				mProgressDialog.setMessage("正在验证帐号, 请稍候...");
			}
			VDunAPI.getInstance(this).checkGsid(tokenInfo.uid, gsid, tokenInfo, new ResponseHandler(WebViewBaseActivity.this) {
				@Override
				public void onStart() {
					mProgressDialog.show();
				}

				@Override
				public void onFinish() {
					mProgressDialog.dismiss();
				}

				@Override
				public void onSuccess(int responseCode, Header[] header, byte[] response) {
					String res = new String(response);
					Logger.d(TAG, "result-->" + res);
					try {
						JSONObject jo = new JSONObject(res);
						NetInfo netInfo = NetInfo.create(jo);
						// result 0 means the request succeeded, and status 0 means the logged-in
						// account matches the bound uid.
						if (netInfo.result == 0) {
							if (netInfo.status == 0) {// 验证通过
								needUpdateGsid = false;
								WeiboTokenInfo.writeGsid(gsid, WebViewBaseActivity.this);
								if (WebViewBaseActivity.URL.contains("backURL=")) {
									String backUrl = WebViewBaseActivity.URL
											.substring(WebViewBaseActivity.URL
													.indexOf("backURL=") + "backURL=".length(),
													WebViewBaseActivity.URL.length());
									Logger.d(TAG, "back url-->" + backUrl);
									mWebview.loadUrl(backUrl);
								} else {
									mWebview.loadUrl(WebViewBaseActivity.URL);// 重新打开这个URL，
								}
							} else {// 登录帐号与绑定帐号不一致，提示并重新加载
								Toast.makeText(WebViewBaseActivity.this, "登录帐号与绑定帐号不一致,请登录微盾绑定的帐号",
										Toast.LENGTH_LONG).show();
								reload();
							}
						} else {
							showErrmsg(netInfo.msg);
							reload();
						}
					} catch (Exception e) {
						e.printStackTrace();
						showErrmsg(null);
						reload();
					}
				}
			});
		}
	}
	
	/**
	 * Drops the rejected session so the original page asks the user to log in again.
	 */
	private void reload(){
		WeiboTokenInfo.deleteGsid(WebViewBaseActivity.this);
		clearCookieCache();
		mWebview.loadUrl(URL);
	}

}
