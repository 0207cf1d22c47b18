/*
 * Follows binding from BindAccountActivity down the paths the stub server's answer selects. A
 * bound-phone account signs in and confirms its phone by SMS code. A web-type account opens the
 * binding page and is asked again when that page returns result 111. The SMS receiver is checked
 * to log each message body it gets.
 */
package com.sina.vdun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;

import antistatic.spinnerwheel.AbstractWheel;

import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.stub.StubServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Binding with a bound phone (SSO) and through the web, and the SMS receiver. */
@RunWith(RobolectricTestRunner.class)
public class BindPhoneWebSmsTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
    }

    @After
    public void tearDown() {
        server.stop();
        // These properties let the sign-in succeed as the given uid. Clearing them keeps that from
        // reaching the next test.
        System.clearProperty("vdun.signin.uid");
        System.clearProperty("vdun.signin.access_token");
    }

    private Activity askBound(String username) throws Exception {
        Activity bind = AppRun.launch(new Intent(app, BindAccountActivity.class));
        ((EditText) bind.findViewById(R.id.et_account)).setText(username);
        bind.findViewById(R.id.btn_bind).performClick();
        // Returned so the caller can follow the intent the bind tap starts.
        return bind;
    }

    @Test
    public void boundPhoneSignsInChecksPhoneAndBinds() throws Exception {
        System.setProperty("vdun.signin.uid", "1000000001");
        System.setProperty("vdun.signin.access_token", "weibo-token-alice");
        Activity phoneScreen = AppRun.launch(AppRun.next(askBound("alice@example.com")));
        assertTrue(phoneScreen instanceof BindUnSafePhoneActivity);
        EditText phone = (EditText) phoneScreen.findViewById(R.id.et_phone_num);
        Button send = (Button) phoneScreen.findViewById(R.id.btn_get_verify_code);

        // Hong Kong wants 8 digits, so an 11-digit number is refused there.
        ((AbstractWheel) phoneScreen.findViewById(R.id.country_picker)).setCurrentItem(1);
        assertEquals("中国香港", ((Button) phoneScreen.findViewById(R.id.btn_country_code)).getText().toString());
        // An 11-digit number fails the 8-digit rule of the second country. isMobileNumber accepts
        // 8 digits and refuses 7.
        phone.setText("13800000001");
        send.performClick();
        assertEquals("输入的内容不是合法的手机号!", ShadowToast.getTextOfLatestToast());
        assertTrue(BindUnSafePhoneActivity.isMobileNumber("12345678") && !BindUnSafePhoneActivity.isMobileNumber("1234567"));

        ((AbstractWheel) phoneScreen.findViewById(R.id.country_picker)).setCurrentItem(0);
        phone.setText("13800000001");
        send.performClick();
        Activity codeScreen = AppRun.launch(AppRun.next(phoneScreen));
        // The SMS goes to the country prefix plus the number: 0086 followed by the 11 digits gives
        // 008613800000001. The code is then read back from the newest outbox entry.
        assertEquals("008613800000001", server.outbox.get(server.outbox.size() - 1).getString("to"));
        ((EditText) codeScreen.findViewById(R.id.et_code)).setText(server.outbox.get(server.outbox.size() - 1).getString("code"));
        codeScreen.findViewById(R.id.btn_verify).performClick();
        assertEquals(HomeTabActivity.class.getName(), AppRun.next(codeScreen).getComponent().getClassName());
        assertEquals("Alice", TokenInfo.getTokenInfo(app).name);
        // The server's binding for the new token's SN carries the signed-in uid.
        assertEquals("1000000001", server.bindings.get(TokenInfo.getTokenInfo(app).SN).getString("uid"));
    }

    @Test
    public void cancelledSignInSaysSo() throws Exception {
        // No sign-in properties are set, so the sign-in ends cancelled.
        askBound("alice@example.com");
        AppRun.await(() -> "取消认证".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void webBindingReturns111AndAsksAgain() throws Exception {
        Activity bind = askBound("erin@example.com");
        Intent webIntent = AppRun.next(bind);
        Activity web = AppRun.launch(webIntent);
        assertTrue(web instanceof WebViewBindEmailActivity);
        WebView webView = (WebView) web.findViewById(R.id.webview);
        // Loading the success URL is what finishes the web page with result 111.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, "https://security.weibo.com/account/succ?x=1");
        assertTrue(web.isFinishing());
        assertEquals(111, shadowOf(web).getResultCode());
        int before = server.outbox.size();
        // The result is fed back to the bind screen as onActivityResult would deliver it.
        shadowOf(bind).receiveResult(webIntent, 111, null);
        // has_bound_phone is asked again: Erin still answers the web type, so the page opens again.
        assertEquals(WebViewBindEmailActivity.class.getName(), AppRun.next(bind).getComponent().getClassName());
        // No SMS was sent on the way.
        assertEquals(before, server.outbox.size());
    }

    @Test
    public void smsReceiverLogsEachBody() {
        byte[] pdu = hex("07911326040000F0040B911346610089F60000208062917314080CC8F71D14969741F977FD07");
        // The same PDU is sent twice in one broadcast, so two identical log lines are expected.
        Intent sms = new Intent("android.provider.Telephony.SMS_RECEIVED").putExtra("pdus", new Object[] { pdu, pdu });
        sms.putExtra("format", "3gpp");
        app.sendBroadcast(sms);
        // idle runs the queued broadcast through the receiver before the logs are read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long bodies = ShadowLog.getLogsForTag("SmsReceiver").stream().filter(l -> l.msg.equals("messag-->How are you?")).count();
        assertEquals(2, bodies);
    }

    private static byte[] hex(String s) {
        // Two hex digits make one byte, and an odd trailing digit is dropped because length/2
        // rounds down. For example, "F0" gives 0xF0, stored as -16.
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }
}
