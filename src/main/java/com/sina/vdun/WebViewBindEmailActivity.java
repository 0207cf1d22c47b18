/*
 * Shows a web page in a WebView, using the URL and title passed in the intent extras "url" and
 * "title". All WebView cookies are wiped before the page loads. Every link the page follows goes
 * through MyWebViewClient. Two URL prefixes count as completion: for either one the activity shows
 * a success toast, wipes cookies, sets result code 111 and closes. Any other link is loaded in the
 * same WebView with an X_USER_AGENT header. The static URL field is written in onCreate and read
 * later by setCookie and reload.
 */
package com.sina.vdun;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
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

import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.VersionInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;

import java.util.HashMap;
import java.util.Timer;

public class WebViewBindEmailActivity extends BaseActivity {
    public static final String TAG = "WebViewBindEmailActivity";
    protected WebView mWebview;
    protected ProgressBar pbProgress;
    protected TextView tvTitle;
    /**
     * Static, so every instance shares the URL most recently set in onCreate; setCookie scopes its
     * cookie to it and reload loads it again.
     */
    public static String URL;
    protected String mTitle;
    protected TokenInfo mToken;
    protected Timer mTimer;
    ProgressDialog mProgressDialog;
    /**
     * Sent with each link loaded from shouldOverrideUrlLoading. It is filled at the end of
     * onCreate, after the first loadUrl, so that first request goes without it.
     */
    protected HashMap<String, String> mExtraHeaders = new HashMap<String, String>();
    protected boolean needTokenCode = false;
    protected boolean needUpdateGsid = true;
    protected String cookieStr;

    protected boolean isFromCapture;
    protected boolean isFromChangePwd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before setContentView, because Android rejects window features requested after
        // content has been added.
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

        mWebview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        mWebview.getSettings().setJavaScriptEnabled(true);
        mWebview.getSettings().setUseWideViewPort(true);
        mWebview.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        mWebview.setHorizontalScrollBarEnabled(false);
        // Clearing the cache here, including disk files, means LOAD_CACHE_ELSE_NETWORK finds
        // nothing cached at first, so pages come from the network.
        mWebview.clearCache(true);
        mWebview.requestFocusFromTouch();
        mWebview.setWebChromeClient(new WebChromeClient());
        mWebview.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        
        // Without a WebViewClient, links would be handed to an outside app instead of staying in
        // this WebView, and completion URLs could not be caught.
        mWebview.setWebViewClient(new MyWebViewClient());

        Intent intent = getIntent();
        URL = intent.getStringExtra("url");
        mTitle = intent.getStringExtra("title");
        isFromCapture = intent.getBooleanExtra("fromCapture", false);
        isFromChangePwd = intent.getBooleanExtra("isFromChangePwd", false);

        // Wiping cookies before the first load means the page starts without any session left over
        // from an earlier visit.
        clearCookieCache();
        // With no "url" extra, nothing is loaded and the page stays blank.
        if (URL != null) {
            mWebview.loadUrl(URL);
        }
        
        // Null when no token has been saved in preferences.
        mToken = TokenInfo.getTokenInfo(this);
        updateTitle(mTitle);
        mExtraHeaders.put("X_USER_AGENT", VersionInfo.getUserAgent(this));
    }
    
    @Override
    protected void updateTitle(String title) {
        tvTitle.setText(title);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mTimer != null) {
            mTimer.cancel();
        }
    }

    /**
     * Does nothing if no gsid is stored. Otherwise it adds gsid_CTandWM=<gsid> for URL to the
     * WebView cookie store and syncs it, so URL must already be set.
     */
    protected void setCookie() {
        String gsid = WeiboTokenInfo.readGsid(this);
        if (gsid != null) {
            CookieSyncManager.createInstance(this);
            CookieManager cookieManager = CookieManager.getInstance();
            cookieManager.setAcceptCookie(true);
            String cookie = "gsid_CTandWM=" + gsid;
            Logger.d(TAG, "cookie-->gsid_CTandWM set");
            cookieManager.setCookie(URL, cookie);
            CookieSyncManager.getInstance().sync();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back moves through the WebView's page history first. Only when there is no history left
        // does the default handling run and close the activity.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && mWebview.canGoBack()) {
            mWebview.goBack();
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    /**
     * Starts over: the saved gsid and all cookies are dropped, then URL is loaded fresh.
     */
    private void reload() {
        WeiboTokenInfo.deleteGsid(this);
        clearCookieCache();
        mWebview.loadUrl(URL);
    }

    protected void clearCookieCache() {
        // CookieSyncManager has to exist before CookieManager is used on older Android versions.
        // The application context keeps it from holding onto this activity.
        CookieSyncManager.createInstance(getApplicationContext());
        CookieManager cookieManager = CookieManager.getInstance();
        // Removes every cookie in the app's WebView store, not just the ones for URL.
        cookieManager.removeAllCookie();
    }

    protected class MyWebViewClient extends WebViewClient {
        String gsid;

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            super.onPageStarted(view, url, favicon);
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            Logger.d(TAG, "onPageFinished-->" + url);
            super.onPageFinished(view, url);
            // Any finished page hides the loading bar.
            pbProgress.setVisibility(View.GONE);
            // 添加手机操作成功
            if (url.startsWith("sinaweibo://gotohome")) {
                ToastUtils.show(WebViewBindEmailActivity.this, "添加手机成功!");
                clearCookieCache();
                setResult(111);
                finish();
            }
            // Catches completion pages reached without shouldOverrideUrlLoading, such as the first
            // URL passed to loadUrl, which the WebView does not route through that method.
            if (url.startsWith("https://security.weibo.com/account/succ")) {
                ToastUtils.show(WebViewBindEmailActivity.this, "添加手机成功!");
                clearCookieCache();
                setResult(111);
                finish();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            Logger.d(TAG, "shouldOverrideUrlLoading-->" + url);
            if (url != null) {
                // A custom-scheme URL the WebView cannot show, so it is handled here as the
                // success signal.
                if (url.startsWith("sinaweibo://gotohome")) {
                    ToastUtils.show(WebViewBindEmailActivity.this, "添加手机成功!");
                    clearCookieCache();
                    // The caller receives result code 111 in onActivityResult as the sign that the
                    // flow finished.
                    setResult(111);
                    finish();
                } else if (url.startsWith("https://security.weibo.com/account/succ")) {
                    ToastUtils.show(WebViewBindEmailActivity.this, "添加手机成功!");
                    clearCookieCache();
                    setResult(111);
                    finish();
                } else {
                    view.loadUrl(url, mExtraHeaders);
                }
            }
            return true;
        }
    }
}
