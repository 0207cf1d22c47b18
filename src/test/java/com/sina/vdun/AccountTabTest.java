package com.sina.vdun;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;

import com.sina.vdun.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The account tab's login-protection and abnormal-login rows, which it now listens to. */
@RunWith(RobolectricTestRunner.class)
public class AccountTabTest {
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

    @Test
    public void protectionAndAbnormalLoginRowsOpenTheirScreens() throws Exception {
        HomeTabActivity home = (HomeTabActivity) AppRun.launch(new Intent(app, HomeTabActivity.class));
        home.changeTab("account");
        AppRun.await(() -> home.findViewById(R.id.rl_login_protect) != null);
        home.findViewById(R.id.rl_login_protect).performClick();
        assertEquals(LoginProtectActivity.class.getName(), AppRun.next(home).getComponent().getClassName());
        home.findViewById(R.id.rl_abnormal_login).performClick();
        Intent page = AppRun.next(home);
        assertEquals(WebViewBaseActivity.class.getName(), page.getComponent().getClassName());
        assertEquals("异常登录", page.getStringExtra("title"));
    }
}
