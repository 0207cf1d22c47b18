/*
 * Tests the gesture lock: setting, changing, unlocking with lockouts, turning it off, and the
 * forgotten-gesture path that checks the account password with the stub server. setUp binds a
 * fresh token for account 1000000001 and keeps it locally, since the tests show that setting a
 * gesture needs a bound account. draw turns point ids into touch events on NinePointLineView, and
 * a new gesture is drawn twice to confirm it. The retry state (count and retryTime) persists
 * across screens, and the tests rewrite retryTime to skip the lock instead of waiting.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.sina.vdun.bean.GestureInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.stub.StubServer;
import com.sina.vdun.view.NinePointLineView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The gesture password and the forgotten gesture. */
@RunWith(RobolectricTestRunner.class)
public class GestureTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        // The token is made from a server-issued seed, bound on the server to the account, and
        // then stored on the device with its uid and name.
        TokenInfo token = TokenInfo.create(server.issueSeed(), TokenInfo.TYPE_WEIBO);
        server.bind(token.SN, server.account("uid", "1000000001"));
        token.uid = "1000000001";
        token.name = "Alice";
        TokenInfo.keepTokenInfo(token, app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Draws through the points (0 to 8, row by row) of the gesture view with touch events. */
    private static void draw(Activity screen, int... ids) {
        View view = screen.findViewById(R.id.ninePointLineView1);
        // The view builds its points on a measure pass after its first layout, as a second pass does.
        view.forceLayout();
        view.measure(View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(view.getHeight(), View.MeasureSpec.EXACTLY));
        // A 28-unit grid with points 8 units apart. For a width of 560, unit is 20 and margin is
        // 0, so point 5 (row 1, column 2) lands at x = 60 + 0 + 320 + 60 = 440 and y = 160 + 60 =
        // 220.
        int unit = Math.round(view.getWidth() / 28f);
        // The leftover between the width and 28 rounded units. It is taken as absolute because
        // rounding can go either way, and half of it shifts x.
        int margin = Math.abs(view.getWidth() - unit * 28);
        for (int i = 0; i < ids.length; i++) {
            float x = unit * 3 + margin / 2 + unit * 8 * (ids[i] % 3) + unit * 3;
            float y = unit * 8 * (ids[i] / 3) + unit * 3;
            // The first point presses down, the rest move, and an up at the last point ends the
            // draw.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
            if (i == ids.length - 1) {
                view.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
            }
        }
    }

    /** Whether the gesture view takes draws: the end of a lock turns them back on. */
    private static boolean takesDraws(Activity screen) {
        try {
            // isTouch is private, so it is read by reflection. Any reflective failure becomes an
            // AssertionError so the test fails plainly.
            java.lang.reflect.Field touch = NinePointLineView.class.getDeclaredField("isTouch");
            touch.setAccessible(true);
            return touch.getBoolean(screen.findViewById(R.id.ninePointLineView1));
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void setChangeTurnOffAndUnlockWithLockout() throws Exception {
        Activity setting = AppRun.launch(new Intent(app, GesturePwdActivity.class).putExtra("is_setting", true));
        // Setting takes the same gesture, 0-1-2-5, twice.
        draw(setting, 0, 1, 2, 5);
        draw(setting, 0, 1, 2, 5);
        assertTrue(setting.isFinishing());
        // The stored code is kept so the change can be proved later.
        String code = GestureInfo.getGestureInfo(app).code;

        // Change: the old gesture first, then the new one twice.
        Activity change = AppRun.launch(new Intent(app, GesturePwdActivity.class).putExtra("change_pwd", true));
        // A wrong old gesture is refused, and the change goes no further.
        draw(change, 3, 4, 5, 8);
        assertEquals("密码错误, 请重新绘制!", ((TextView) change.findViewById(R.id.tv_info)).getText().toString());
        draw(change, 0, 1, 2, 5);
        draw(change, 6, 7, 8, 5);
        draw(change, 6, 7, 8, 5);
        assertTrue(change.isFinishing());
        // The stored code differs after the change to 6-7-8-5.
        assertTrue(!code.equals(GestureInfo.getGestureInfo(app).code));

        // Unlock at start: five wrong draws lock the screen for 60 s, also when reopened.
        Activity unlock = AppRun.launchAppToNextScreen();
        assertTrue(unlock instanceof GesturePwdActivity);
        // 0-1-2-5 is now the old gesture, so each of these five draws fails.
        for (int i = 0; i < 5; i++) {
            draw(unlock, 0, 1, 2, 5);
        }
        GestureInfo.RetryState state = GestureInfo.getRetryState(app);
        assertEquals(5, state.count);
        long lockLeft = state.retryTime - System.currentTimeMillis();
        // The window allows for time spent in the test, with the lock ending between 55 and 60 s
        // from now.
        assertTrue(lockLeft > 55_000 && lockLeft <= 60_000);
        Activity reopened = AppRun.launch(new Intent(app, GesturePwdActivity.class));
        // The lock is kept in prefs, so a fresh screen shows the waiting countdown.
        AppRun.await(() -> ((TextView) reopened.findViewById(R.id.tv_info)).getText().toString().startsWith("等待"));
        // Once the lock has run out (set back here rather than waited for), the right draw opens home.
        state.retryTime = System.currentTimeMillis() - 1;
        GestureInfo.keepRetryState(state, app);
        Activity afterLock = AppRun.launch(new Intent(app, GesturePwdActivity.class));
        // Waits until the screen takes draws again before drawing.
        AppRun.await(() -> takesDraws(afterLock));
        draw(afterLock, 6, 7, 8, 5);
        assertEquals(HomeTabActivity.class.getName(), AppRun.next(afterLock).getComponent().getClassName());

        // Turning it off in the console clears it.
        Activity console = AppRun.launch(new Intent(app, GesturePwdConsoleActivity.class));
        ((CheckBox) console.findViewById(R.id.cb_toggle)).setChecked(false);
        assertNull(GestureInfo.getGestureInfo(app));
    }

    @Test
    public void moreTabOpensSettingAndShowsState() throws Exception {
        HomeTabActivity home = (HomeTabActivity) AppRun.launch(new Intent(app, HomeTabActivity.class));
        home.changeTab("more");
        // The tab's content loads asynchronously, so the test waits for the row.
        AppRun.await(() -> home.findViewById(R.id.rl_launch_pwd) != null);
        TextView state = (TextView) home.findViewById(R.id.tv_pwd_state);
        assertEquals("未开启", state.getText().toString());
        home.findViewById(R.id.rl_launch_pwd).performClick();
        Intent setting = AppRun.next(home);
        assertTrue(setting.getBooleanExtra("is_setting", false));
        Activity screen = AppRun.launch(setting);
        draw(screen, 2, 4, 6, 8);
        draw(screen, 2, 4, 6, 8);
        // The more tab's label updates once the gesture is set.
        AppRun.await(() -> "已开启".equals(state.getText().toString()));

        GestureInfo.clearGestureInfo(app);
        TokenInfo.clearTokenInfo(app);
        // With no token bound, the setting row refuses with a toast and opens nothing.
        home.findViewById(R.id.rl_launch_pwd).performClick();
        assertEquals("请先绑定帐号!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ninthFailureLocksThreeMinutes() throws Exception {
        GestureInfo.keepGestureInfo("0125", app);
        GestureInfo.RetryState state = new GestureInfo.RetryState();
        // The first keep stores eight failures. The second also sets retryTime in the past so the
        // lock has run out.
        state.count = 8;
        GestureInfo.keepRetryState(state, app);
        // Reopened with eight failures and a lock that has run out, the screen takes draws again;
        // the ninth failure locks for 180 s.
        state.retryTime = System.currentTimeMillis() - 1;
        GestureInfo.keepRetryState(state, app);
        Activity unlock = AppRun.launch(new Intent(app, GesturePwdActivity.class));
        AppRun.await(() -> takesDraws(unlock));
        // A wrong draw is the ninth failure, which locks for 180 s instead of 60.
        draw(unlock, 3, 4, 5, 8);
        long lockLeft = GestureInfo.getRetryState(app).retryTime - System.currentTimeMillis();
        assertTrue(lockLeft > 175_000 && lockLeft <= 180_000);
    }

    @Test
    public void forgotGestureChecksPasswordWithServer() throws Exception {
        GestureInfo.keepGestureInfo("0125", app);
        Activity unlock = AppRun.launch(new Intent(app, GesturePwdActivity.class));
        // The forgotten-gesture link leads to the password check screen.
        unlock.findViewById(R.id.tv_control).performClick();
        Activity check = AppRun.launch(AppRun.next(unlock));
        assertTrue(check instanceof CheckPwdActivity);
        EditText password = (EditText) check.findViewById(R.id.et_password);
        // An empty password is refused locally, with no server call.
        check.findViewById(R.id.btn_check_pwd).performClick();
        assertEquals("输入内容不能为空!", ShadowToast.getTextOfLatestToast());

        password.setText("wrong");
        check.findViewById(R.id.btn_check_pwd).performClick();
        // A wrong password is answered by the server, so the toast is awaited.
        AppRun.await(() -> "密码错误".equals(ShadowToast.getTextOfLatestToast()));

        password.setText("alice-pass");
        check.findViewById(R.id.btn_check_pwd).performClick();
        // The right password clears the gesture and restarts at the splash screen.
        assertEquals(SplashActivity.class.getName(), AppRun.next(check).getComponent().getClassName());
        assertNull(GestureInfo.getGestureInfo(app));
    }

    @Test
    public void repeatedWrongPasswordsOpenContactDialog() throws Exception {
        Activity check = AppRun.launch(new Intent(app, CheckPwdActivity.class));
        EditText password = (EditText) check.findViewById(R.id.et_password);
        for (int i = 0; i < 4; i++) {
            password.setText("wrong" + i);
            check.findViewById(R.id.btn_check_pwd).performClick();
            // Each wrong password ends in a toast or the dialog. Toasts are reset after the first
            // three so each await waits for a new reply.
            AppRun.await(() -> ShadowToast.shownToastCount() > 0 || ShadowAlertDialog.getLatestAlertDialog() != null);
            if (i < 3) {
                ShadowToast.reset();
            }
        }
        // The fourth wrong password opens the contact dialog.
        AppRun.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
    }
}
