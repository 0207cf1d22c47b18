/*
 * Tests the feedback screen's three routes, which are mail, a Weibo post and following, and the
 * share screen's rules against the stub server. setUp binds a token to account 1000000001, keeps
 * it with the user info, and sets the system properties vdun.signin.uid and
 * vdun.signin.access_token. The share screen compares these with the bound account, and the second
 * test switches them to cause a mismatch. Replies from the server arrive as toasts, which
 * toastAfter waits for. The server's posts list records what was sent, and the prefs-held share
 * and feedback drafts are checked separately.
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
import android.widget.EditText;
import android.widget.TextView;

import com.sina.vdun.bean.ConfigInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.dao.PrefsUtils;
import com.sina.vdun.stub.StubServer;
import com.sina.vdun.utils.Utils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Feedback by mail, by a Weibo post, and by following the official account. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {
    private StubServer server;
    private final Context app = RuntimeEnvironment.getApplication();
    private JSONObject alice;
    private TokenInfo token;

    @Before
    public void setUp() throws Exception {
        server = AppRun.startServer();
        alice = server.account("uid", "1000000001");
        token = AppRun.token(server, TokenInfo.TYPE_WEIBO, alice, "Alice");
        TokenInfo.keepTokenInfo(token, app);
        UserInfo.keepUserInfo(new UserInfo("1000000001"), app);
        // System properties are process-wide, so tearDown clears them to keep them from reaching
        // other tests.
        System.setProperty("vdun.signin.uid", "1000000001");
        System.setProperty("vdun.signin.access_token", "weibo-token-alice");
    }

    @After
    public void tearDown() {
        System.clearProperty("vdun.signin.uid");
        System.clearProperty("vdun.signin.access_token");
        server.stop();
    }

    private String toastAfter(Runnable action) throws InterruptedException {
        // The reset keeps the await from passing on an earlier toast. The helper returns the text
        // of whichever toast comes first after the action.
        ShadowToast.reset();
        action.run();
        AppRun.await(() -> ShadowToast.getTextOfLatestToast() != null);
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void mailReportWeiboPostAndFollow() throws Exception {
        FeedbackActivity feedback = (FeedbackActivity) AppRun.launch(AppRun.fromTab("more", R.id.rl_feedback));

        feedback.findViewById(R.id.rl_send_mail).performClick();
        Intent mail = shadowOf(feedback).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertTrue(mail.getDataString().startsWith("mailto:"));
        assertTrue(mail.getStringExtra(Intent.EXTRA_SUBJECT).endsWith("问题反馈"));
        // The mail body carries the token's serial number and the UID on consecutive lines.
        assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).contains("序列号: " + token.SN + "\nUID: 1000000001"));

        feedback.findViewById(R.id.rl_send_weibo).performClick();
        ShareFriendActivity share = (ShareFriendActivity) AppRun.launch(shadowOf(feedback).getNextStartedActivity());
        String text = ((EditText) share.findViewById(R.id.et_input_content)).getText().toString();
        assertTrue(text.startsWith("#微盾反馈#") && text.contains(token.SN));
        // The counter shows 140 minus the weighted length from Utils.getWeiboTextLength, not minus
        // the raw character count.
        assertEquals(String.valueOf(140 - Utils.getWeiboTextLength(text)),
                ((TextView) share.findViewById(R.id.tv_chars_left_num)).getText().toString());
        assertEquals("发送微博成功!", toastAfter(() -> share.findViewById(R.id.btn_share_weibo).performClick()));
        // The server received exactly the prefilled text, and the sign-in token ended up stored.
        assertEquals(text, server.posts.get(0).getString("status"));
        assertEquals("weibo-token-alice", WeiboTokenInfo.readAccessToken(app).getToken());
        assertTrue(share.isFinishing());

        assertEquals("关注成功!", toastAfter(() -> feedback.findViewById(R.id.rl_follow).performClick()));
        // A second follow is answered as already followed, without failing.
        assertEquals("已经关注过了", toastAfter(() -> feedback.findViewById(R.id.rl_follow).performClick()));
        // Changing the token on the server makes the stored one invalid, so the next follow fails
        // with an auth message and the stored token is cleared.
        alice.put("access_token", "weibo-token-alice-2");
        assertEquals("微博认证失败", toastAfter(() -> feedback.findViewById(R.id.rl_follow).performClick()));
        assertNull(WeiboTokenInfo.readAccessToken(app));
    }

    private ShareFriendActivity share(String model, String image) throws Exception {
        // model and image reach the screen through the config_info extra. Here model acts as the
        // starting text ("  " counts as empty, while "other" lets a kept draft show), and a
        // non-null image selects the upload with a picture.
        ConfigInfo config = new ConfigInfo();
        config.model = model;
        config.image = image;
        return (ShareFriendActivity) AppRun.launch(new Intent(app, ShareFriendActivity.class).putExtra("config_info", config));
    }

    @Test
    public void postRefusesEmptyLongOtherAccountAndRepeatsAndKeepsDrafts() throws Exception {
        ShareFriendActivity share = share("  ", null);
        share.findViewById(R.id.btn_share_weibo).performClick();
        assertEquals("输入内容不能为空!", ShadowToast.getTextOfLatestToast());
        EditText input = (EditText) share.findViewById(R.id.et_input_content);
        // 141 copies of one CJK character leave the counter at -1, so each counts as one toward
        // the 140 limit.
        input.setText(new String(new char[141]).replace('\0', '中'));
        assertEquals("-1", ((TextView) share.findViewById(R.id.tv_chars_left_num)).getText().toString());
        share.findViewById(R.id.btn_share_weibo).performClick();
        assertEquals("输入字数超出限制!", ShadowToast.getTextOfLatestToast());

        input.setText("推荐微盾");
        // The signed-in account now differs from the bound one, so the post is refused and nothing
        // reaches the server.
        System.setProperty("vdun.signin.uid", "1000000002");
        System.setProperty("vdun.signin.access_token", "weibo-token-bob");
        share.findViewById(R.id.btn_share_weibo).performClick();
        assertEquals("微博帐户和微盾不一致, 请重新选择!", ShadowToast.getTextOfLatestToast());
        assertTrue(server.posts.isEmpty());

        // With a picture the post goes to upload_url_text and clears the draft it started from;
        // the same text twice is refused.
        PrefsUtils.keepShareDraft("推荐微盾", app);
        ShareFriendActivity withPicture = share("other", "http://vdun.appsina.com/share.png");
        System.setProperty("vdun.signin.uid", "1000000001");
        System.setProperty("vdun.signin.access_token", "weibo-token-alice");
        assertEquals("发送微博成功!", toastAfter(() -> withPicture.findViewById(R.id.btn_share_weibo).performClick()));
        assertEquals("http://vdun.appsina.com/share.png", server.posts.get(0).getString("url"));
        assertEquals("推荐微盾", server.posts.get(0).getString("status"));
        assertNull(PrefsUtils.getShareDraft(app));
        ShareFriendActivity again = share("推荐微盾", null);
        // Sending the same text again is refused, and the screen stays open.
        assertEquals("不能提交重复内容!", toastAfter(() -> again.findViewById(R.id.btn_share_weibo).performClick()));
        assertFalse(again.isFinishing());

        // Leaving through the back button and confirming the dialog keeps the text as a share
        // draft.
        again.findViewById(R.id.iv_left_btn).performClick();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppRun.await(again::isFinishing);
        assertEquals("推荐微盾", PrefsUtils.getShareDraft(app));
        // A screen opened with model "other" shows the kept draft.
        ShareFriendActivity draft = share("other", null);
        assertEquals("推荐微盾", ((EditText) draft.findViewById(R.id.et_input_content)).getText().toString());
        // A sent share without a picture clears the share draft, not the feedback one.
        PrefsUtils.keepWeiboDraft("#微盾反馈# 草稿", app);
        ((EditText) draft.findViewById(R.id.et_input_content)).setText("推荐微盾给朋友");
        assertEquals("发送微博成功!", toastAfter(() -> draft.findViewById(R.id.btn_share_weibo).performClick()));
        assertNull(PrefsUtils.getShareDraft(app));
        assertEquals("#微盾反馈# 草稿", PrefsUtils.getWeiboDraft(app));
    }
}
