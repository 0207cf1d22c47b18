/*
 * Robolectric tests for the more tab and the screens it opens, each run against a fresh
 * StubServer. The first test walks the tab's rows with no token bound, then logs out a stored
 * session, then uses the about screen's tap sequence to fetch a temporary code and hands its
 * result back to the home screen. The other tests swipe the help pages with synthetic touch
 * events, check how the serial number is formatted for display, and call Utils.getWeiboTextLength
 * directly.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.CaptureActivity;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.stub.StubServer;
import com.sina.vdun.utils.Utils;
import com.sina.vdun.view.ViewFlow;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The more tab, the help pages, the serial number and the about screen. */
@RunWith(RobolectricTestRunner.class)
public class MoreTabTest {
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

    private HomeTabActivity moreTab() throws Exception {
        return AppRun.homeTab("more", R.id.rl_about);
    }

    @Test
    public void rowsNeedATokenAboutFetchesATemporaryCodeAndLogoutForgetsTheSession() throws Exception {
        HomeTabActivity home = moreTab();
        // With no token stored, the serial number and feedback rows only show toasts asking for a
        // binding.
        home.findViewById(R.id.rl_serial_number).performClick();
        assertEquals("请先绑定帐号!", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.rl_feedback).performClick();
        assertEquals("请先绑定您的微盾账号!", ShadowToast.getTextOfLatestToast());
        home.findViewById(R.id.rl_comment).performClick();
        // The comment row opens the market details page for the app's own package.
        assertEquals("market://details?id=com.sina.vdun", AppRun.next(home).getDataString());
        // checkActivities(true) makes startActivity fail when nothing resolves the intent, which
        // drives the 未找到应用市场 (no app market found) toast; it is switched off again right after.
        shadowOf((android.app.Application) app).checkActivities(true);
        home.findViewById(R.id.rl_comment).performClick();
        assertEquals("未找到应用市场", ShadowToast.getTextOfLatestToast());
        shadowOf((android.app.Application) app).checkActivities(false);

        // Logout must clear both the stored gsid and the session cookie for the site.
        WeiboTokenInfo.writeGsid("gsid-1", app);
        CookieManager.getInstance().setCookie("https://weibo.cn", "gsid_CTandWM=gsid-1");
        home.findViewById(R.id.rl_logout).performClick();
        assertNull(WeiboTokenInfo.readGsid(app));
        assertNull(CookieManager.getInstance().getCookie("https://weibo.cn"));

        home.findViewById(R.id.rl_about).performClick();
        Intent aboutIntent = AppRun.next(home);
        AboutActivity about = (AboutActivity) AppRun.launch(aboutIntent);
        TextView version = (TextView) about.findViewById(R.id.tv_version_name);
        assertTrue(version.getText().toString().startsWith("版本: "));
        // Ten taps on the version label start the temporary code fetch; the screen then finishes,
        // and the server holds a seed for the new token's serial number.
        for (int i = 0; i < 10; i++) {
            version.performClick();
        }
        AppRun.await(about::isFinishing);
        TokenInfo token = TokenInfo.getTokenInfo(app);
        assertNotNull(server.seeds.get(token.SN));
        // Robolectric does not deliver the result on its own, so receiveResult passes the about
        // screen's result code to the home screen, which then shows a code the server accepts.
        shadowOf(home).receiveResult(aboutIntent, shadowOf(about).getResultCode(), null);
        AppRun.await(() -> home.findViewById(R.id.tv_passcode) != null
                && ((TextView) home.findViewById(R.id.tv_passcode)).getText().toString().matches("\\d{6}"));
        assertTrue(server.checkToken(token.SN, ((TextView) home.findViewById(R.id.tv_passcode)).getText().toString()));
    }

    /**
     * Sends down, move and up events over 100 ms at y 50; the move's x is the midpoint, so a swipe
     * from 0.9 to 0.1 of the width passes through 0.5.
     */
    private void swipe(ViewFlow flow, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 50, 0));
        flow.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, toX, 50, 0));
    }

    /**
     * Reads the resource a dot's drawable was created from, so selected and unselected dots can be
     * told apart.
     */
    private int dot(Activity guide, int id) {
        return shadowOf(((ImageView) guide.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    @Test
    public void helpPagesSwipeWithTheirDotsAndEndOnTheButtons() throws Exception {
        HomeTabActivity home = moreTab();
        home.findViewById(R.id.rl_help).performClick();
        Activity guide = AppRun.launch(AppRun.next(home));
        ViewFlow flow = (ViewFlow) guide.findViewById(R.id.viewflow);
        float width = flow.getWidth();
        // A zero width would put every swipe coordinate at 0, and no page would change.
        assertTrue(width > 0);
        // Right to left moves forward one page; the reverse swipe below moves back.
        swipe(flow, width * 0.9f, width * 0.1f);
        assertEquals(R.drawable.dot_selected, dot(guide, R.id.iv_guide_bar2));
        assertEquals(R.drawable.dot, dot(guide, R.id.iv_guide_bar1));
        swipe(flow, width * 0.1f, width * 0.9f);
        assertEquals(R.drawable.dot_selected, dot(guide, R.id.iv_guide_bar1));
        assertEquals(R.drawable.dot, dot(guide, R.id.iv_guide_bar2));
        // Four forward swipes from the first page reach the fifth, where the fifth dot is hidden
        // and the bind buttons are shown.
        for (int i = 0; i < 4; i++) {
            swipe(flow, width * 0.9f, width * 0.1f);
        }
        assertEquals(View.GONE, guide.findViewById(R.id.iv_guide_bar5).getVisibility());
        TextView enter = (TextView) guide.findViewById(R.id.bt_enter);
        assertEquals("新浪微博快速绑定", enter.getText().toString());
        enter.performClick();
        assertEquals(BindAccountActivity.class.getName(), AppRun.next(guide).getComponent().getClassName());
        guide.findViewById(R.id.btn_qrcode).performClick();
        Intent scan = AppRun.next(guide);
        assertEquals(CaptureActivity.class.getName(), scan.getComponent().getClassName());
    }

    @Test
    public void serialNumberShowsInGroupsOfThreeOrAsStored() throws Exception {
        TokenInfo token = AppRun.token(server, TokenInfo.TYPE_WEIBO, null, "x");
        // Nine digits are shown as three groups of three joined by dashes: 123456789 becomes
        // 123-456-789.
        token.SN = "123456789";
        TokenInfo.keepTokenInfo(token, app);
        Activity serial = AppRun.launch(new Intent(app, SerialNumActivity.class));
        assertEquals("123-456-789", ((TextView) serial.findViewById(R.id.tv_serial_num)).getText().toString());
        // Five digits do not split into groups of three, so they are shown as stored.
        token.SN = "12345";
        TokenInfo.keepTokenInfo(token, app);
        serial = AppRun.launch(new Intent(app, SerialNumActivity.class));
        assertEquals("12345", ((TextView) serial.findViewById(R.id.tv_serial_num)).getText().toString());
    }

    @Test
    public void weiboTextLengthCountsAsciiAsHalf() {
        // ASCII counts half and every other character one, with the total rounded up: ab中 is 0.5 +
        // 0.5 + 1 = 2, and a alone is 0.5, shown as 1.
        assertEquals(2, Utils.getWeiboTextLength("ab中"));
        assertEquals(1, Utils.getWeiboTextLength("a"));
        assertEquals(2, Utils.getWeiboTextLength("中\u007f"));
        assertEquals(0, Utils.getWeiboTextLength(""));
    }
}
