/*
 * Shows three rows, for email feedback, posted feedback and following an account, all handled by
 * one click listener keyed on view id. onClick first reads SN and uid from the current token,
 * using empty strings when there is none, and fills them into the text for the first two actions.
 * The follow action uses a stored access token when its session is valid. Otherwise it runs SSO
 * authorization from the SSOActivity base and follows only when the authorized uid matches the
 * saved UserInfo uid. doFollowWeibo shows the shared progress dialog when the request starts and
 * dismisses it when it finishes.
 */
package com.sina.vdun;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.sina.vdun.bean.ConfigInfo;
import com.sina.vdun.bean.ErrorInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.bean.VersionInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.net.NetworkUtil;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;
import com.sina.vdun.utils.Utils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class FeedbackActivity extends SSOActivity implements View.OnClickListener {
	private static final String TAG = "FeedbackActivity";
	RelativeLayout rlSendMail, rlSendWeibo, rlFollow;
	/**
	 * Created lazily in onClick before any doFollowWeibo call, which relies on it being non-null
	 * in its start and finish callbacks.
	 */
	private ProgressDialog pdLoading;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_feedback);

		rlSendMail = (RelativeLayout) findViewById(R.id.rl_send_mail);
		rlSendWeibo = (RelativeLayout) findViewById(R.id.rl_send_weibo);
		rlFollow = (RelativeLayout) findViewById(R.id.rl_follow);

		rlSendMail.setOnClickListener(this);
		rlSendWeibo.setOnClickListener(this);
		rlFollow.setOnClickListener(this);
		// 设置标题栏
		updateTitle("反馈");
	}

	@Override
	public void onClick(View v) {
		TokenInfo tokenInfo = TokenInfo.getTokenInfo(this);
		// Empty defaults keep the formatted text free of "null" when no token is stored.
		String sn = "";
		String uid = "";
		if(tokenInfo != null){
			sn = tokenInfo.SN;
			uid = tokenInfo.uid;
		}
		switch (v.getId()) {
		case R.id.rl_send_mail:
			// Argument order is version name, model, "Android " plus release, network type, SN,
			// uid, and it must match the placeholders of the string resource; the weibo text uses
			// the same order.
			String content = String.format(
					getString(R.string.feedback_email_content),
					VersionInfo.getVerName(this), Build.MODEL,
					"Android " + Build.VERSION.RELEASE,
					NetworkUtil.getNetType(this),sn,uid);
			try {
	            // ACTION_SENDTO with a mailto URI offers only apps that handle that scheme. When
	            // none is installed, startActivity throws ActivityNotFoundException and a toast is
	            // shown instead.
	            final Intent emailIntent = new Intent(android.content.Intent.ACTION_SENDTO);
	            emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT,  String.format(getResources().getString(R.string.feedback_email_title),VersionInfo.getVerName(this)));
	            emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, content);
	            emailIntent.setType("text/plain");
	            emailIntent.setData(Uri.parse("mailto:feedback@mail.example"));
	            emailIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            startActivity(emailIntent);
	        } catch (ActivityNotFoundException e) {
	        	e.printStackTrace();
	            ToastUtils.show(this, "没有找到邮件应用!");
	        }

			break;
		case R.id.rl_send_weibo:
			String weibo = String.format(
					getString(R.string.feedback_weibo_content),
					VersionInfo.getVerName(this), Build.MODEL,
					"Android " + Build.VERSION.RELEASE,
					NetworkUtil.getNetType(this),sn,uid);
			// The prefilled text travels in ConfigInfo.model, with a title and a fromFeedback flag
			// as further extras.
			ConfigInfo configInfo = new ConfigInfo();
			configInfo.model = weibo;
            Intent i = new Intent();
            i.putExtra("config_info", configInfo);
            i.putExtra("title", "反馈");
            i.putExtra("fromFeedback", true);
            i.setClass(this, ShareFriendActivity.class);
            startActivity(i);
			break;
		case R.id.rl_follow:
			Oauth2AccessToken weiboAccessToken = WeiboTokenInfo.readAccessToken(this);
			// One dialog is made per activity and reused on later clicks.
			if(pdLoading == null){
				pdLoading = new ProgressDialog(this);
				pdLoading.setMessage("正在发送, 请稍候...");
			}
			// A stored token whose session is still valid skips authorization.
			if(weiboAccessToken != null && weiboAccessToken.isSessionValid()){
				doFollowWeibo(weiboAccessToken);
			}else{
				ssoAuthorize(new AuthListener() {
					@Override
					public void onComplete(Bundle values) {
						Utils.clearCookieCache(FeedbackActivity.this);
						// 从 Bundle 中解析 Token
						mAccessToken = Oauth2AccessToken.parseAccessToken(values);
						// Only a valid token whose uid equals the bound user's uid is saved and
						// used to follow. A mismatch or a missing UserInfo shows a toast and saves
						// nothing.
						if (mAccessToken.isSessionValid()) {
							String newuid = mAccessToken.getUid();
							UserInfo userInfo = UserInfo.getUserInfo(FeedbackActivity.this);
							if(userInfo != null){
								if(userInfo.uid.equals(newuid)){
									WeiboTokenInfo.writeAccessToken(FeedbackActivity.this, mAccessToken);
									doFollowWeibo(mAccessToken);
								}else{
									ToastUtils.show(FeedbackActivity.this, "微博帐户和微盾不一致, 请重新选择!");
								}
							}else{
								ToastUtils.show(FeedbackActivity.this, "请先绑定您的微盾账号!");
							}
						}else{
							// On an invalid session, any "code" value in the bundle is appended to
							// the failure message.
							String code = values.getString("code");
							String message = "微博认证失败";
							if (!TextUtils.isEmpty(code)) {
								message = message + "\nObtained the code: "+ code;
							}
							Toast.makeText(FeedbackActivity.this, message,Toast.LENGTH_SHORT).show();
						}
					}

				});
			}
			break;
		default:
			break;
		}
	}
	
	private void doFollowWeibo(Oauth2AccessToken accessToken){
		VDunAPI weiboAPI = VDunAPI.getInstance(this);
		// The account id is fixed; the dialog appears in onStart and is dismissed in onFinish,
		// whatever the outcome.
		weiboAPI.followWeibo(accessToken, "1627179183", new ResponseHandler(
				this) {

			@Override
			public void onStart() {
				pdLoading.show();
			}


			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {
				// The body is decoded with the platform default charset and used only for logging.
				final String res = new String(responseBody);
				Logger.d(TAG, "result-->" + res);
				ToastUtils.show(FeedbackActivity.this, "关注成功!");
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {
				// A null body shows no message. Otherwise code 20506 gets its own message, and any
				// code whose value divided by 100 is 213, such as 21327 / 100 = 213, also clears
				// the stored token. Other codes show errorInfo.error, and unparseable JSON calls
				// showErrmsg(null).
				if (responseBody != null) {
					String res = new String(responseBody);
					try {
						ErrorInfo errorInfo = ErrorInfo.create(new JSONObject(
								res));
						if (errorInfo.errorCode == 20506) {
							showErrmsg("已经关注过了");
						} else if(errorInfo.errorCode / 100 == 213){
							showErrmsg("微博认证失败");
							WeiboTokenInfo.clear(FeedbackActivity.this);
						}else {
							showErrmsg(errorInfo.error);
						}
					} catch (JSONException e) {
						e.printStackTrace();
						showErrmsg(null);
					}
				}
			}
			
			@Override
			public void onFinish() {
				pdLoading.dismiss();
			}
		});
	}
}
