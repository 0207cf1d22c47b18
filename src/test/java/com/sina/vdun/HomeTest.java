/*
 * Robolectric tests that drive the home screen against a StubServer that is started fresh in setUp
 * and stopped in tearDown, with tokens stored through TokenInfo before the screen starts. Each
 * test first builds its token set, then starts HomeTabActivity through AppRun, then polls with
 * AppRun.await until the server's asynchronous answers have been handled, and only then asserts on
 * views, stored tokens or server state. The checks cover the code tab, the account menu grouped by
 * token type and its pruning of unbound tokens, the version check and its dialog, the back key,
 * and UpdateOTPService driven directly through a ServiceController.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.KeyEvent;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.sina.vdun.bean.ConfigInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.service.UpdateOTPService;
import com.sina.vdun.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

/** The home screen, its menu and checks, and the refresh service. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Replaced in every setUp and stopped in every tearDown, so no test sees the accounts or
     * bindings another test made.
     */
    private StubServer server;
    private Context app;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Delegates to AppRun.token with this test's server; a null account gives a token with no
     * account behind it, which the pruning tests depend on.
     */
    private TokenInfo token(int type, JSONObject account, String name) throws Exception {
        return AppRun.token(server, type, account, name);
    }

    private HomeTabActivity startHome() throws Exception {
        return AppRun.home();
    }

    @Test
    public void codeTabShowsAccountAndTheCodeTheServerAccepts() throws Exception {
        JSONObject alice = server.account("uid", "1000000001");
        // keepTokenInfo stores the token as the current one, which is the token the code tab
        // shows.
        TokenInfo.keepTokenInfo(token(TokenInfo.TYPE_WEIBO, alice, "Alice"), app);
        HomeTabActivity home = startHome();
        // The passcode view exists only once the asynchronous load has finished, so the test polls
        // for it before reading any text.
        AppRun.await(() -> home.findViewById(R.id.tv_passcode) != null);
        TextView code = (TextView) home.findViewById(R.id.tv_passcode);
        assertEquals("Alice", ((TextView) home.findViewById(R.id.tv_account)).getText().toString());
        assertTrue(code.getText().toString().matches("\\d{6}"));
        // The code is not compared with a fixed value: the server itself must accept it for the
        // stored token's serial number.
        assertTrue(server.checkToken(TokenInfo.getTokenInfo(app).SN, code.getText().toString()));
        // The countdown must read as a whole number followed by 秒后更新 (updates in n seconds).
        assertTrue(((TextView) home.findViewById(R.id.tv_time_left)).getText().toString().matches("\\d+秒后更新"));
    }

    @Test
    public void menuGroupsTokensSwitchesAccountAndPrunesUnbound() throws Exception {
        JSONObject alice = server.account("uid", "1000000001");
        TokenInfo weibo = token(TokenInfo.TYPE_WEIBO, alice, "Alice");
        TokenInfo unboundWeibo = token(TokenInfo.TYPE_WEIBO, null, "Gone");
        TokenInfo mail = token(TokenInfo.TYPE_EMAIL, new JSONObject().put("uid", "m1").put("username", "carol@corp.example"), "old");
        TokenInfo wallet = token(TokenInfo.TYPE_WPAY, null, "wallet");
        // The bound TYPE_WEIBO token becomes current; addTokenInfo appends the other three to the
        // stored list.
        TokenInfo.keepTokenInfo(weibo, app);
        TokenInfo.addTokenInfo(unboundWeibo, app);
        TokenInfo.addTokenInfo(mail, app);
        TokenInfo.addTokenInfo(wallet, app);
        HomeTabActivity home = startHome();
        // get_uid_by_sn drops the unbound Weibo token; check_bind_relation renames the mail token
        // and drops the wallet token the server does not know.
        AppRun.await(() -> TokenInfo.getTokenInfoList(app).size() == 2);
        // Two of the four are left: the bound TYPE_WEIBO token and the mail token, the latter now
        // carrying the account name the server returned.
        ArrayList<TokenInfo> list = TokenInfo.getTokenInfoList(app);
        assertTrue(list.contains(weibo) && list.contains(mail));
        assertEquals("carol@corp.example", list.get(list.indexOf(mail)).name);

        ExpandableListView menu = (ExpandableListView) home.findViewById(R.id.lvExp);
        // After pruning, group 1 holds the single mail token and group 2 ends with no children;
        // the await covers the menu being rebuilt after the server answers.
        AppRun.await(() -> menu.getExpandableListAdapter().getChildrenCount(1) == 1);
        assertEquals(0, menu.getExpandableListAdapter().getChildrenCount(2));
        menu.expandGroup(1);
        // A child gets a flat position only once its group is expanded, so expandGroup must run
        // first; the packed position for group 1, child 0 is then turned into that flat index.
        int flat = menu.getFlatListPosition(ExpandableListView.getPackedPositionForChild(1, 0));
        menu.performItemClick(null, flat, 0);
        // The click switches the current token at once, while the account label follows later,
        // hence the await on the label alone.
        assertEquals(mail, TokenInfo.getTokenInfo(app));
        AppRun.await(() -> "carol@corp.example".equals(((TextView) home.findViewById(R.id.tv_account)).getText().toString()));

        // Group 3 is an action row with no children: clicking it starts AddBindAccountActivity
        // instead of switching tokens.
        menu.performItemClick(null, menu.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(3)), 3);
        assertEquals(AddBindAccountActivity.class.getName(), shadowOf(home).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void prunedCurrentWeiboTokenLeavesTheMenuAndTheCodeTab() throws Exception {
        // Only Weibo tokens: the menu is built before get_uid_by_sn drops the current, unbound one.
        TokenInfo.keepTokenInfo(token(TokenInfo.TYPE_WEIBO, null, "Gone"), app);
        // The bound token is added second, so once the current unbound one is dropped it is the
        // only one left and becomes current.
        TokenInfo alice = token(TokenInfo.TYPE_WEIBO, server.account("uid", "1000000001"), "Alice");
        TokenInfo.addTokenInfo(alice, app);
        HomeTabActivity home = startHome();
        ExpandableListView menu = (ExpandableListView) home.findViewById(R.id.lvExp);
        // Group 0 ends with one child: the dropped token leaves the menu as well as the current
        // slot.
        AppRun.await(() -> menu.getExpandableListAdapter().getChildrenCount(0) == 1);
        assertEquals(alice, TokenInfo.getTokenInfo(app));
        AppRun.await(() -> "Alice".equals(((TextView) home.findViewById(R.id.tv_account)).getText().toString()));
    }

    @Test
    public void homeChecksConfigVersionAndBackExits() throws Exception {
        // Changes the server's version data away from the stub's default, which is the case that
        // shows the update dialog; sameVersionShowsNoUpdateDialog keeps the default.
        server.data().getJSONObject("version").put("versionCode", "30").put("versionName", "2.9.0");
        HomeTabActivity home = startHome();
        // registerReceiver with a null receiver returns the last sticky broadcast for the filter,
        // so a non-null result means the config broadcast was sent as sticky.
        AppRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && app.registerReceiver(null, new IntentFilter(Constants.ACTION_GET_CONFIG_SUCCESS)) != null);
        ConfigInfo config = (ConfigInfo) app.registerReceiver(null, new IntentFilter(Constants.ACTION_GET_CONFIG_SUCCESS))
                .getSerializableExtra("config_info");
        // The config carried by the broadcast holds the model value from the server's wbshare
        // data.
        assertEquals(server.data().getJSONObject("wbshare").getString("model"), config.model);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The main looper is idled after the click so that anything the click posted has run
        // before the started activity is read.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        Intent download = shadowOf(home).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        // The started intent is a VIEW of the server's download address.
        assertEquals(server.data().getJSONObject("version").getString("downloadUrl"), download.getDataString());

        // A back key press on the home screen finishes it.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(home.isFinishing());
    }

    @Test
    public void sameVersionShowsNoUpdateDialog() throws Exception {
        startHome();
        // HomeTabActivity logs the version answer as it handles it.
        AppRun.await(() -> org.robolectric.shadows.ShadowLog.getLogsForTag("HomeTabActivity").stream()
                .anyMatch(log -> log.msg.startsWith("result-->")));
        // Waiting for the logged answer first gives this check its meaning: without the wait it
        // could pass before the version request had returned.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void refreshServiceKeepsCodeAndStopsWithoutToken() throws Exception {
        // The token has no account behind it, but the service only needs a stored token to compute
        // a code.
        TokenInfo.keepTokenInfo(token(TokenInfo.TYPE_WEIBO, null, "x"), app);
        ServiceController<UpdateOTPService> controller = Robolectric.buildService(UpdateOTPService.class);
        // With a token present, the static sCurrentCode holds that token's current OTP and the
        // service keeps running.
        controller.create().startCommand(0, 1);
        assertEquals(TokenInfo.getTokenInfo(app).getOtp(), UpdateOTPService.sCurrentCode);
        assertFalse(shadowOf(controller.get()).isStoppedBySelf());
        // Once no token is stored, the next start command clears sCurrentCode and the service
        // stops itself.
        TokenInfo.clearTokenInfo(app);
        controller.startCommand(0, 2);
        assertNull(UpdateOTPService.sCurrentCode);
        assertTrue(shadowOf(controller.get()).isStoppedBySelf());
    }
}
