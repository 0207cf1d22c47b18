package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.FragmentActivity;
import android.widget.TextView;

import com.sina.vdun.bean.GestureInfo;
import com.sina.vdun.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** J1: the start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void freshInstallLandsOnCodeTabAndStoresServerOffset() throws Exception {
        Activity home = AppRun.home();
        assertTrue(home instanceof HomeTabActivity);
        AppRun.await(() -> ((FragmentActivity) home).getSupportFragmentManager().findFragmentByTag("passcode") != null);
        TextView account = home.findViewById(R.id.tv_account);
        assertEquals("未绑定帐号", account.getText().toString());
        long offset = home.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE).getLong("delta_time", Long.MIN_VALUE);
        assertTrue("offset " + offset, Math.abs(offset) < 5000);
    }

    @Test
    public void storedGestureLandsOnUnlockScreen() throws Exception {
        GestureInfo.keepTokenInfo("1235", RuntimeEnvironment.getApplication());
        assertTrue(AppRun.launchAppToNextScreen() instanceof GesturePwdActivity);
    }
}
