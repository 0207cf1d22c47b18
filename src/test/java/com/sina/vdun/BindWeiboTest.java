/*
 * Takes a Weibo-type account from the add-account screen through BindAccountActivity to the SMS
 * code screen, reading the code from the stub server's outbox. Checks that a right code binds the
 * account on the server and stores the token and user locally. Also checks that bad input and
 * server refusals each show their own toast.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.EditText;

import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.stub.StubServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Binding a Weibo account that has no phone, by SMS code. */
@RunWith(RobolectricTestRunner.class)
public class BindWeiboTest {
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

    /** From the add-account screen to the SMS code screen, for a username. */
    private Activity reachCodeScreen(String username) throws Exception {
        // Each step launches the intent the previous screen started, as the app would move on.
        Activity add = AppRun.launch(new Intent(app, AddBindAccountActivity.class));
        add.findViewById(R.id.bind_weibo).performClick();
        Activity bind = AppRun.launch(AppRun.next(add));
        ((EditText) bind.findViewById(R.id.et_account)).setText(username);
        bind.findViewById(R.id.btn_bind).performClick();
        Intent codeScreen = AppRun.next(bind);
        // A username without a bound phone is sent to the SMS code screen.
        assertEquals(BindSafePhoneActivity.class.getName(), codeScreen.getComponent().getClassName());
        return AppRun.launch(codeScreen);
    }

    private static void enter(Activity screen, String code) {
        ((EditText) screen.findViewById(R.id.et_code)).setText(code);
        screen.findViewById(R.id.btn_verify).performClick();
    }

    @Test
    public void smsCodeBindsAccountAndKeepsTokenAndUser() throws Exception {
        Activity codeScreen = reachCodeScreen("bob@example.com");
        // The newest outbox entry is the SMS just sent for this binding.
        JSONObject sms = server.outbox.get(server.outbox.size() - 1);
        enter(codeScreen, sms.getString("code"));
        assertEquals(HomeTabActivity.class.getName(), AppRun.next(codeScreen).getComponent().getClassName());
        TokenInfo token = TokenInfo.getTokenInfo(app);
        assertEquals("1000000002", token.uid);
        assertEquals("Bob", token.name);
        assertEquals("1000000002", server.bindings.get(token.SN).getString("uid"));
        assertEquals("Bob", UserInfo.getUserInfo(app).name);
        // The stored seed produces a code the server accepts, so app and server hold the same
        // seed.
        assertTrue(server.checkToken(token.SN, token.getOtp()));
    }

    @Test
    public void codeChecksAndServerRefusalsShowTheirMessages() throws Exception {
        Activity codeScreen = reachCodeScreen("bob@example.com");
        // Empty, non-digit and five-digit codes are refused on the screen itself, so their toasts
        // are asserted without waiting.
        enter(codeScreen, "");
        assertEquals("输入内容不能为空!", ShadowToast.getTextOfLatestToast());
        enter(codeScreen, "12a456");
        assertEquals("输入的内容不是数字!", ShadowToast.getTextOfLatestToast());
        enter(codeScreen, "12345");
        assertEquals("长度必须为6位!", ShadowToast.getTextOfLatestToast());
        String right = server.outbox.get(server.outbox.size() - 1).getString("code");
        // A wrong six-digit code, always different from the right one, reaches the server and is
        // refused there.
        enter(codeScreen, right.equals("000000") ? "111111" : "000000");
        AppRun.await(() -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));

        // A second send within 60 s is refused as the send limit.
        Activity again = AppRun.launch(new Intent(app, BindAccountActivity.class));
        ((EditText) again.findViewById(R.id.et_account)).setText("bob@example.com");
        again.findViewById(R.id.btn_bind).performClick();
        // Awaited because this refusal comes back in the server's answer.
        AppRun.await(() -> "短信下发的频次超限!".equals(ShadowToast.getTextOfLatestToast()));
    }
}
