/*
 * Drives the home screen's account tab against the stub server. Each test stores tokens locally
 * and opens the tab through AppRun. It then checks the rows the tab fills, the screens those rows
 * start, and how the tab reloads when the account-changed broadcast is sent. Unbinding is followed
 * through UnbindActivity to the server's bindings and the local token list.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.sina.vdun.bean.GestureInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.fragment.AccountFragment;
import com.sina.vdun.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.util.Date;

/** The account tab, its rows, and unbinding the Weibo account. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AccountTabTest {
    /**
     * A fresh stub server per test, started before each test and stopped after it.
     */
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private HomeTabActivity accountTab() throws Exception {
        // Waits until the tab's name view exists, so callers can read its rows.
        return AppRun.homeTab("account", R.id.tv_name);
    }

    private String text(HomeTabActivity home, int id) {
        return ((TextView) home.findViewById(id)).getText().toString();
    }

    @Test
    public void weiboAccountShowsProfileSecurityAndLastLogin() throws Exception {
        JSONObject alice = server.account("uid", "1000000001");
        // keepTokenInfo makes this token the current one, bound on the server to the account
        // object above.
        TokenInfo.keepTokenInfo(AppRun.token(server, TokenInfo.TYPE_WEIBO, alice, "Alice"), app);
        HomeTabActivity home = accountTab();
        // Name and safety label are only filled after the server answers, so the test waits
        // instead of asserting at once.
        AppRun.await(() -> "Alice".equals(text(home, R.id.tv_name)) && text(home, R.id.tv_safety_factor).length() > 0);
        ImageView avatar = (ImageView) home.findViewById(R.id.iv_profile);
        // The stub server draws each avatar in a colour of the uid's own.
        AppRun.await(() -> avatar.getDrawable() instanceof BitmapDrawable
                && ((BitmapDrawable) avatar.getDrawable()).getBitmap().getPixel(45, 45) == (0xFF000000 | ("1000000001".hashCode() & 0xFFFFFF)));
        assertEquals("高", text(home, R.id.tv_safety_factor));
        assertEquals(5, ((ProgressBar) home.findViewById(R.id.pb_safety_indicator)).getProgress());
        // lastlogintime is in seconds, and multiplying by 1000 gives the milliseconds Date needs.
        // It is formatted with the fragment's own format, so the expected text matches exactly.
        assertEquals("上次登录: " + AccountFragment.sDateFormat.format(new Date(alice.getLong("lastlogintime") * 1000L)),
                text(home, R.id.tv_last_login_time));
        // With a bound account the add-account row is hidden.
        assertEquals(View.GONE, home.findViewById(R.id.rl_add_account).getVisibility());
        home.findViewById(R.id.ll_safety_factor).performClick();
        // The safety row opens a page titled with the account-security string.
        assertEquals("帐号安全", AppRun.next(home).getStringExtra("title"));
    }

    @Test
    public void mailAccountShowsProfilePageAndNoTokenShowsUnbound() throws Exception {
        JSONObject carol = new JSONObject().put("uid", "m1").put("username", "carol@corp.example");
        // A mail token bound on the server to a minimal account that has only uid and username.
        TokenInfo mail = AppRun.token(server, TokenInfo.TYPE_EMAIL, carol, "carol@corp.example");
        TokenInfo.keepTokenInfo(mail, app);
        HomeTabActivity home = accountTab();
        assertEquals(View.VISIBLE, home.findViewById(R.id.view_email).getVisibility());
        assertEquals("carol@corp.example", text(home, R.id.tv_name_email));
        home.findViewById(R.id.rl_unbind_email).performClick();
        Intent unbind = AppRun.next(home);
        assertEquals(UnbindEmailActivity.class.getName(), unbind.getComponent().getClassName());
        // The unbind screen receives the same token as a serializable extra, compared through
        // TokenInfo.equals.
        assertEquals(mail, unbind.getSerializableExtra("tokenInfo"));

        // Clearing the stored tokens and broadcasting the change makes the open tab reload into
        // its unbound state without being reopened.
        TokenInfo.clearTokenInfo(app);
        app.sendBroadcast(new Intent("com.sina.vdun.ACTION_ACCOUNT_CHANGED"));
        AppRun.await(() -> "未绑定".equals(text(home, R.id.tv_name)));
        assertEquals(View.GONE, home.findViewById(R.id.view_email).getVisibility());
        assertEquals(View.VISIBLE, home.findViewById(R.id.rl_add_account).getVisibility());
        assertEquals(View.GONE, home.findViewById(R.id.rl_unbind).getVisibility());
    }

    @Test
    public void securityLevelsAndMissingInfo() throws Exception {
        JSONObject alice = server.account("uid", "1000000001");
        TokenInfo.keepTokenInfo(AppRun.token(server, TokenInfo.TYPE_WEIBO, alice, "Alice"), app);
        HomeTabActivity home = accountTab();
        // Levels 3 and 2 sit at the lower bounds of the second and third labels; -1 is no information.
        for (String[] level : new String[][] {{"3", "中"}, {"2", "低"}, {"-1", "无"}}) {
            // security_level is changed on the account object registered with the stub server. The
            // broadcast then makes the tab fetch and redraw it.
            alice.put("security_level", Integer.parseInt(level[0]));
            app.sendBroadcast(new Intent("com.sina.vdun.ACTION_ACCOUNT_CHANGED"));
            AppRun.await(() -> level[1].equals(text(home, R.id.tv_safety_factor)));
        }
        // After the no-information level, the last-login row shows its placeholder and the safety
        // row no longer accepts clicks.
        assertEquals("上次登录: 无", text(home, R.id.tv_last_login_time));
        assertFalse(home.findViewById(R.id.ll_safety_factor).isEnabled());
    }

    @Test
    public void protectionAndAbnormalLoginRowsOpenTheirScreens() throws Exception {
        // No token is stored here, and these rows still open their screens.
        HomeTabActivity home = accountTab();
        home.findViewById(R.id.rl_login_protect).performClick();
        assertEquals(LoginProtectActivity.class.getName(), AppRun.next(home).getComponent().getClassName());
        home.findViewById(R.id.rl_abnormal_login).performClick();
        Intent page = AppRun.next(home);
        assertEquals(WebViewBaseActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("异常登录", page.getStringExtra("title"));
    }

    @Test
    public void unbindChecksTheUsernameAndMovesToTheNextToken() throws Exception {
        JSONObject alice = server.account("uid", "1000000001");
        TokenInfo weibo = AppRun.token(server, TokenInfo.TYPE_WEIBO, alice, "Alice");
        JSONObject carol = new JSONObject().put("uid", "m1").put("username", "carol@corp.example");
        TokenInfo mail = AppRun.token(server, TokenInfo.TYPE_EMAIL, carol, "carol@corp.example");
        TokenInfo.keepTokenInfo(weibo, app);
        // The first token stays current and the mail token is only added to the list, so it is the
        // one the app should move to.
        TokenInfo.addTokenInfo(mail, app);
        HomeTabActivity home = accountTab();
        // A stored gesture lets the test see that unbinding clears it.
        GestureInfo.keepGestureInfo("0124", app);
        AppRun.await(() -> home.findViewById(R.id.rl_unbind).getVisibility() == View.VISIBLE);
        home.findViewById(R.id.rl_unbind).performClick();
        UnbindActivity unbind = (UnbindActivity) AppRun.launch(AppRun.next(home));
        EditText account = (EditText) unbind.findViewById(R.id.et_account);
        // A username that does not match the bound account is refused with a toast, and the server
        // binding stays.
        account.setText("bob@example.com");
        unbind.findViewById(R.id.btn_unbind).performClick();
        AppRun.await(() -> "帐号与绑定帐号不一致".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(server.bindings.containsKey(weibo.SN));

        account.setText("alice@example.com");
        unbind.findViewById(R.id.btn_unbind).performClick();
        AppRun.await(unbind::isFinishing);
        assertFalse(server.bindings.containsKey(weibo.SN));
        // The remaining token becomes current, it is the only one left, and the gesture is gone.
        assertEquals(mail, TokenInfo.getTokenInfo(app));
        assertEquals(1, TokenInfo.getTokenInfoList(app).size());
        assertNull(GestureInfo.getGestureInfo(app));
        // The tab picks up the new current token and shows its mail view.
        AppRun.await(() -> home.findViewById(R.id.view_email).getVisibility() == View.VISIBLE);
    }
}
