/*
 * Robolectric tests for the account lock screen and the login protection screen, each run against
 * a fresh StubServer with one bound TYPE_WEIBO token kept as the current token. The lock tests
 * click checkboxes and set spinners, then poll until the server's account object shows new
 * cur_status or cron_status fields, or until the encrypted retry counter in shared preferences
 * changes. The protection tests preset the account's protect object, open the screen, move the
 * province and city wheels, and check both the button labels and what the server saved. The last
 * test calls LoginProtectInfo.create directly on JSON.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import antistatic.spinnerwheel.AbstractWheel;

import com.sina.vdun.LoginProtectActivity.LoginProtectInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.stub.StubServer;
import com.sina.vdun.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.HashSet;

/** Locking the account and login protection, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LockProtectTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The server's own account object: tests write its fields to preset state and read them back
     * to see what requests stored.
     */
    private JSONObject alice;
    /**
     * Bound to the account in setUp; removing and re-adding its binding makes the server refuse
     * and then accept requests again.
     */
    private TokenInfo token;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        alice = server.account("uid", "1000000001");
        token = AppRun.token(server, TokenInfo.TYPE_WEIBO, alice, "Alice");
        TokenInfo.keepTokenInfo(token, app);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The lock screen, laid out right after it is created, as a device does before any answer is
     * handled (its inquiry answer needs the laid-out spinners).
     */
    private LockAccountActivity lockScreen(Intent intent) {
        org.robolectric.android.controller.ActivityController<LockAccountActivity> controller =
                Robolectric.buildActivity(LockAccountActivity.class, intent).create();
        // The content view's first child is the inflated layout; measuring it at 480x800 and
        // laying it out gives the spinners a size before anything else runs.
        View root = ((android.view.ViewGroup) controller.get().findViewById(android.R.id.content)).getChildAt(0);
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        // The activity is started, resumed and made visible only after layout, keeping the order a
        // device has.
        return controller.start().resume().visible().get();
    }

    private String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void lockUnlockAndTimedLock() throws Exception {
        LockAccountActivity lock = lockScreen(AppRun.fromTab("account", R.id.rl_lock_account));
        // The label reads 锁定帐号 (lock account) while the account is unlocked; waiting for it means
        // the inquiry has been handled before the click.
        AppRun.await(() -> "锁定帐号".equals(text(lock, R.id.tv_control)));
        CheckBox locked = (CheckBox) lock.findViewById(R.id.cb_toggle);
        locked.performClick();
        AppRun.await(() -> "解锁帐号".equals(text(lock, R.id.tv_control)));
        // cur_status 1 on the server account is the locked state the click requested.
        assertEquals(1, alice.getInt("cur_status"));
        assertTrue(locked.isChecked());
        // A refused request puts the checkbox back.
        server.bindings.remove(token.SN);
        locked.performClick();
        // The refusal is reported with the 动态码错误 toast, and neither the checkbox nor the server
        // status changes.
        AppRun.await(() -> "动态码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(locked.isChecked());
        assertEquals(1, alice.getInt("cur_status"));
        // Rebinding the token lets the timed-lock requests below succeed.
        server.bind(token.SN, alice);

        // cb_toggle2 turns on the timed lock, whose start and end hours come from the two
        // spinners.
        lock.findViewById(R.id.cb_toggle2).performClick();
        Spinner start = (Spinner) lock.findViewById(R.id.spinner1);
        Spinner end = (Spinner) lock.findViewById(R.id.spinner2);
        start.setSelection(3);
        end.setSelection(3);
        lock.findViewById(R.id.btn_confirm).performClick();
        // Equal start and end positions are refused with a toast asking for different times.
        assertEquals("起止时间相同，请重新设定", ShadowToast.getTextOfLatestToast());
        // 22 to 6 spans midnight and is accepted; each spinner position is sent as its hour
        // string, so 22 and 6 arrive as lock_time "22" and unlock_time "6".
        start.setSelection(22);
        end.setSelection(6);
        ((CheckBox) lock.findViewById(R.id.cb_toggle3)).setChecked(true);
        lock.findViewById(R.id.btn_confirm).performClick();
        AppRun.await(() -> alice.optInt("cron_status") == 1);
        assertEquals(Arrays.asList("22", "6", "1"),
                Arrays.asList(alice.getString("lock_time"), alice.getString("unlock_time"), alice.getString("sms")));

    }

    @Test
    public void inquiryShowsTimedLockAndRetryCountKeepsItsDayWindow() throws Exception {
        // Presets an active timed lock from 21 to 7 with sms on, so the screen must show it from
        // the inquiry answer alone.
        alice.put("cron_status", 1).put("lock_time", "21").put("unlock_time", "7").put("sms", "1");
        LockAccountActivity lock = lockScreen(new Intent(app, LockAccountActivity.class));
        CheckBox timed = (CheckBox) lock.findViewById(R.id.cb_toggle2);
        AppRun.await(timed::isChecked);
        // Spinner positions equal hours, so hours 21 and 7 select positions 21 and 7.
        assertEquals(21, ((Spinner) lock.findViewById(R.id.spinner1)).getSelectedItemPosition());
        assertEquals(7, ((Spinner) lock.findViewById(R.id.spinner2)).getSelectedItemPosition());
        assertTrue(((CheckBox) lock.findViewById(R.id.cb_toggle3)).isChecked());

        // The retry counter and its start time are stored encrypted with LocalSeedEncrypt keyed by
        // the device id, so every read goes through getDesString.
        SharedPreferences prefs = app.getSharedPreferences("vdun_prefs", 0);
        LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(app));
        CheckBox locked = (CheckBox) lock.findViewById(R.id.cb_toggle);
        // Each lock request adds one to the counter: locking makes it 1, and turning the timed
        // lock off then makes it 2.
        locked.performClick();
        AppRun.await(() -> "1".equals(des.getDesString(prefs.getString("account_lock_count", "")))
                && "解锁帐号".equals(text(lock, R.id.tv_control)));
        timed.performClick();
        AppRun.await(() -> "2".equals(des.getDesString(prefs.getString("account_lock_count", ""))));
        // Unchecking the timed lock also cleared cron_status on the server.
        assertEquals(0, alice.getInt("cron_status"));
        // A day later the count starts again.
        prefs.edit().putString("account_lock_time", des.getEncString(String.valueOf(System.currentTimeMillis() - 25 * 3600 * 1000L))).commit();
        locked.performClick();
        // The counter restarts at 1 and this click unlocks: the checkbox clears and cur_status
        // returns to 0.
        AppRun.await(() -> "1".equals(des.getDesString(prefs.getString("account_lock_count", ""))) && !locked.isChecked());
        assertEquals(0, alice.getInt("cur_status"));
    }

    @Test
    public void loginProtectionByRegionSavesAndAsksBeforeLeaving() throws Exception {
        // flag 2 with one setting, province 11 and city 5, is region protection with a single
        // place, shown on the first button.
        alice.put("protect", new JSONObject().put("flag", 2).put("setting", new JSONArray().put(new JSONObject().put("p", 11).put("c", 5))));
        LoginProtectActivity protect = (LoginProtectActivity) AppRun.launch(AppRun.fromTab("account", R.id.rl_login_protect));
        AppRun.await(() -> "朝阳区".equals(text(protect, R.id.btn_city_1)));
        // Tapping the second slot opens the location picker for that slot.
        protect.findViewById(R.id.btn_city_2).performClick();
        assertEquals(View.VISIBLE, protect.findViewById(R.id.ll_location_picker).getVisibility());
        ((AbstractWheel) protect.findViewById(R.id.province_picker)).setCurrentItem(2);
        assertEquals("黄浦区", text(protect, R.id.btn_city_2));
        ((AbstractWheel) protect.findViewById(R.id.city_picker)).setCurrentItem(2);
        assertEquals("浦东新区", text(protect, R.id.btn_city_2));
        // Saving finishes the screen; the server then holds both places under flag 2.
        protect.findViewById(R.id.btn_right).performClick();
        AppRun.await(protect::isFinishing);
        assertEquals(2, alice.getJSONObject("protect").getInt("flag"));
        assertEquals(2, alice.getJSONObject("protect").getJSONArray("setting").length());

        // Reopening reads the saved places back; the unused third slot shows the empty marker －,
        // and the two cities may return in either order, hence the sets.
        LoginProtectActivity again = (LoginProtectActivity) AppRun.launch(new Intent(app, LoginProtectActivity.class));
        AppRun.await(() -> "－".equals(text(again, R.id.btn_city_3)));
        assertEquals(new HashSet<>(Arrays.asList("朝阳区", "浦东新区")),
                new HashSet<>(Arrays.asList(text(again, R.id.btn_city_1), text(again, R.id.btn_city_2))));
        // Toggling full protection and pressing back with unsaved changes asks whether to save;
        // confirming stores flag 1.
        again.findViewById(R.id.cb_full_protect).performClick();
        again.findViewById(R.id.iv_left_btn).performClick();
        android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("登录保护地已修改，是否保存？", shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.await(again::isFinishing);
        assertEquals(1, alice.getJSONObject("protect").getInt("flag"));
    }

    /** The login protection screen for a setting of the whole province 广东, once it shows. */
    private LoginProtectActivity wholeProvinceScreen() throws Exception {
        // c -1 is the whole province, so the first button shows the province name instead of a
        // city.
        alice.put("protect", new JSONObject().put("flag", 2).put("setting", new JSONArray().put(new JSONObject().put("p", 44).put("c", -1))));
        LoginProtectActivity protect = (LoginProtectActivity) AppRun.launch(new Intent(app, LoginProtectActivity.class));
        AppRun.await(() -> "广东".equals(text(protect, R.id.btn_city_1)));
        return protect;
    }

    @Test
    public void citiesReadSortedAndWholeProvinceShowsItsName() throws Exception {
        LoginProtectActivity protect = wholeProvinceScreen();
        protect.findViewById(R.id.btn_city_1).performClick();
        AbstractWheel provinces = (AbstractWheel) protect.findViewById(R.id.province_picker);
        // Sorted by code: the empty entry (-1), 11, 31, 33, 44, though the asset lists 44 before 33.
        assertEquals(4, provinces.getCurrentItem());
        provinces.setCurrentItem(3);
        // Position 3 is code 33, and the slot then shows the city 杭州.
        assertEquals("杭州", text(protect, R.id.btn_city_1));
        provinces.setCurrentItem(0);
        // Position 0 is the empty entry, which clears the slot back to －.
        assertEquals("－", text(protect, R.id.btn_city_1));
        // Only empty slots left: region protection cannot be saved.
        protect.findViewById(R.id.btn_right).performClick();
        // The refusal toast asks for at least one place, and the screen stays open.
        assertEquals("请选择至少一个地点！", ShadowToast.getTextOfLatestToast());
        assertFalse(protect.isFinishing());
    }

    @Test
    public void tappedWholeProvinceStaysWholeWhenSaved() throws Exception {
        LoginProtectActivity protect = wholeProvinceScreen();
        // The province wheel moves to 广东 and remembers its first city; the button keeps 广东.
        protect.findViewById(R.id.btn_city_1).performClick();
        assertEquals("广东", text(protect, R.id.btn_city_1));
        // Saving stores p 44 and c -1, so the city the wheel remembered does not replace the
        // whole-province choice.
        protect.findViewById(R.id.btn_right).performClick();
        AppRun.await(protect::isFinishing);
        JSONObject saved = alice.getJSONObject("protect").getJSONArray("setting").getJSONObject(0);
        assertEquals(Arrays.asList(44, -1), Arrays.asList(saved.getInt("p"), saved.getInt("c")));
    }

    @Test
    public void loginProtectInfoReadsFlagAndCitiesOrNothing() throws Exception {
        // flag 2 with a setting array parses into one province and city pair per entry, in array
        // order.
        LoginProtectInfo info = LoginProtectInfo.create(new JSONObject("{\"flag\":2,\"setting\":[{\"p\":11,\"c\":-1},{\"p\":31,\"c\":15}]}"));
        assertEquals(2, info.flag);
        // Each list entry is an array of province code then city code, so Arrays.asList gives 31
        // and 15.
        assertEquals(Arrays.asList(31, 15), Arrays.asList(info.list.get(1)));
        // With no setting array, or with a code that is not a number, create returns null instead
        // of a partial result.
        assertNull(LoginProtectInfo.create(new JSONObject("{\"flag\":1}")));
        assertNull(LoginProtectInfo.create(new JSONObject("{\"flag\":2,\"setting\":[{\"p\":\"x\",\"c\":1}]}")));
    }
}
