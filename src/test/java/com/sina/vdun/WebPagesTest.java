/*
 * Each test starts the stub server, stores a Weibo token bound to one account, opens a page and
 * calls its WebViewClient callbacks by hand. A sign-in is simulated by putting the server's gsid
 * in the cross-domain cookie and reporting that URL as finished. The tests then check the title,
 * toasts, the stored gsid, started intents and whether the page finishes.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.WebViewClient;
import android.widget.TextView;

import com.google.zxing.CaptureActivity;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The web pages (Robolectric's WebView loads nothing, so the test drives its client). */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
    /**
     * The URL whose cookie the pages read after a sign-in; signInOnPage both sets the cookie there
     * and reports this URL as finished.
     */
    private static final String CROSS_DOMAIN = "http://newlogin.sina.cn/crossDomain/?action=login";
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Kept so a test can compare the page title with the token's current one-time code.
     */
    private TokenInfo token;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        // Bound to uid 1000000001, so a web session for another account is refused, as
        // otherAccountsGsidIsRefusedAndLinksAct checks.
        token = AppRun.token(server, TokenInfo.TYPE_WEIBO, server.account("uid", "1000000001"), "Alice");
        // Stored in the application so the opened pages find a bound token.
        TokenInfo.keepTokenInfo(token, app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private String title(WebViewBaseActivity page) {
        return ((TextView) page.findViewById(R.id.tv_title)).getText().toString();
    }

    /** The page's web session signs in as the account, and the sign-in page hands on its cookie. */
    private void signInOnPage(WebViewBaseActivity page, String username, String password) throws Exception {
        // server.signIn returns the session id, which goes in as gsid_CTandWM=<id>.
        CookieManager.getInstance().setCookie(CROSS_DOMAIN, "gsid_CTandWM=" + server.signIn(username, password));
        shadowOf(page.mWebview).getWebViewClient().onPageFinished(page.mWebview, CROSS_DOMAIN);
    }

    @Test
    public void changePasswordShowsCodeOnLoginChecksGsidAndEndsOnSuccess() throws Exception {
        // fromTab opens the account tab, taps the change-password row and returns the intent that
        // row starts.
        WebViewBaseActivity page = (WebViewBaseActivity) AppRun.launch(AppRun.fromTab("account", R.id.rl_change_pwd));
        assertEquals("修改密码", title(page));
        WebViewClient client = shadowOf(page.mWebview).getWebViewClient();
        assertTrue(shadowOf(page.mWebview).getLastLoadedUrl().startsWith("https://passport.weibo.cn/signin/login"));
        // The start callback is fired by hand; only after it does the title switch to the current
        // code.
        client.onPageStarted(page.mWebview, shadowOf(page.mWebview).getLastLoadedUrl(), null);
        AppRun.await(() -> title(page).equals("当前动态码: " + token.getOtp()));

        signInOnPage(page, "alice@example.com", "alice-pass");
        // Read right after the sign-in, so the later check can show that opening the
        // change-password form leaves it unchanged.
        String gsid = WeiboTokenInfo.readGsid(app);
        client.shouldOverrideUrlLoading(page.mWebview, "http://security.weibo.com/account/security?option=chgpwd");
        assertEquals("修改密码", title(page));
        // needUpdateGsid clears once the page has dealt with the gsid, and only then is the stored
        // value compared.
        AppRun.await(() -> !page.needUpdateGsid);
        assertEquals(gsid, WeiboTokenInfo.readGsid(app));

        // This URL counts as success: the test expects the toast, a cleared gsid and the page
        // finishing.
        client.shouldOverrideUrlLoading(page.mWebview, "http://security.weibo.cn/?from=vdun.android.2.8.0");
        assertEquals("修改密码成功!", ShadowToast.getTextOfLatestToast());
        assertNull(WeiboTokenInfo.readGsid(app));
        assertTrue(page.isFinishing());
    }

    @Test
    public void otherAccountsGsidIsRefusedAndLinksAct() throws Exception {
        // Opened directly with a title and url extra, as other screens start this page.
        Intent intent = new Intent(app, WebViewBaseActivity.class).putExtra("title", "异常登录")
                .putExtra("url", "http://security.weibo.cn/Abnormal/exception?from=vdun.android.2.8.0");
        WebViewBaseActivity page = (WebViewBaseActivity) AppRun.launch(intent);
        WebViewClient client = shadowOf(page.mWebview).getWebViewClient();
        signInOnPage(page, "bob@example.com", "bob-pass");
        client.shouldOverrideUrlLoading(page.mWebview, "http://security.weibo.cn/Abnormal/list");
        // The refusal arrives only after the looper runs, so the test waits for the toast; no gsid
        // may be stored for the other account.
        AppRun.await(() -> "登录帐号与绑定帐号不一致,请登录微盾绑定的帐号".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(WeiboTokenInfo.readGsid(app));

        client.shouldOverrideUrlLoading(page.mWebview, "http://security.weibo.cn/Abnormal/detail");
        // A plain link to another page is loaded in the same WebView.
        assertEquals("http://security.weibo.cn/Abnormal/detail", shadowOf(page.mWebview).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(page.mWebview, "sms:1069009009");
        // An sms: link becomes ACTION_SENDTO with the number under smsto:.
        Intent sms = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:1069009009", sms.getDataString());
        // A phone link opens the dialer with the number; the user places the call.
        client.shouldOverrideUrlLoading(page.mWebview, "tel:95188");
        Intent dial = shadowOf(page).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:95188", dial.getDataString());
        client.shouldOverrideUrlLoading(page.mWebview, "sinaweibo://qrcode");
        // The qrcode link opens the scanner and finishes the page.
        assertEquals(CaptureActivity.class.getName(), shadowOf(page).getNextStartedActivity().getComponent().getClassName());
        assertTrue(page.isFinishing());

        // A second page, since the first is already finishing, to check that the close link ends
        // the page.
        WebViewBaseActivity closing = (WebViewBaseActivity) AppRun.launch(intent);
        shadowOf(closing.mWebview).getWebViewClient().shouldOverrideUrlLoading(closing.mWebview, "sinaweibo://browser/close");
        assertTrue(closing.isFinishing());
    }

    @Test
    public void accountSecurityShowsScoresAndOpensSettings() throws Exception {
        // Scores go in as the accountInfo extra; vdun 25 and protect 0 give the yes and no rows
        // checked below.
        JSONObject scores = new JSONObject().put("total", 75).put("vdun", 25).put("protect", 0).put("phone", 25).put("pwd", 25);
        AccountSecurityActivity security = (AccountSecurityActivity) AppRun.launch(
                new Intent(app, AccountSecurityActivity.class).putExtra("accountInfo", scores.toString()));
        assertEquals("总分： 75分", ((TextView) security.findViewById(R.id.tv_total)).getText().toString());
        assertEquals("是", ((TextView) security.findViewById(R.id.tv_vdun_2)).getText().toString());
        assertEquals("否", ((TextView) security.findViewById(R.id.tv_protect_2)).getText().toString());
        assertEquals("0分", ((TextView) security.findViewById(R.id.tv_protect_3)).getText().toString());
        security.findViewById(R.id.tv_goto_setting).performClick();
        // The settings link opens the web page with the account security title.
        Intent page = shadowOf(security).getNextStartedActivity();
        assertEquals(WebViewBaseActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("帐号安全", page.getStringExtra("title"));
    }
}
