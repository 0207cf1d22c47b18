/*
 * Checks the first launch against the stub server. The splash must store a clock offset under
 * delta_time. The home screen it starts must then show the passcode fragment with the label for an
 * unbound account.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.widget.TextView;

import com.sina.vdun.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The start from the launcher. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private StubServer server;

    @Before
    public void setUp() throws Exception {
        // A fresh stub server for each test; AppRun's stop waits for the app's queued requests
        // before it shuts down.
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void freshInstallLandsOnCodeTabAndStoresServerOffset() throws Exception {
        Activity splash = AppRun.splash();
        SharedPreferences prefs = splash.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        assertTrue(prefs.contains("delta_time"));
        // Both signs are allowed; the message shows the stored offset when the check fails.
        assertTrue("offset " + prefs.getLong("delta_time", 0), Math.abs(prefs.getLong("delta_time", 0)) < 5000);
        HomeTabActivity home = (HomeTabActivity) AppRun.launch(shadowOf(splash).getNextStartedActivity());
        // The fragment tagged passcode appears only after the main looper has run, so the test
        // waits rather than looking at once.
        AppRun.await(() -> home.getSupportFragmentManager().findFragmentByTag("passcode") != null);
        TextView account = (TextView) home.findViewById(R.id.tv_account);
        // A fresh install has no bound account, so the account row shows the not-bound text.
        assertEquals("未绑定帐号", account.getText().toString());
    }
}
