/*
 * Lets the user write a Weibo post of at most 140 counted characters, prefilled from a saved draft
 * or from the passed ConfigInfo, and sends it through VDunAPI. A tap on the share button goes to
 * sendWeiboWithUrl, which checks the text and then either uses a stored valid token or runs SSO
 * authorization first. It then calls doSendWeibo, whose response handlers report back through
 * onSuccess and onFailure. The isFromFeedback flag set in onCreate picks which of two PrefsUtils
 * draft slots is read, saved or removed. Leaving with non-blank text, by the back key or the left
 * icon, asks whether to keep a draft.
 */
package com.sina.vdun;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.sina.vdun.bean.ConfigInfo;
import com.sina.vdun.bean.ErrorInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.dao.PrefsUtils;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;
import com.sina.vdun.utils.Utils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class ShareFriendActivity extends SSOActivity implements View.OnClickListener {

	private static final String TAG = "ShareFriendActivity";
	/**
	 * Limit compared against Utils.getWeiboTextLength; the counter shows maxLength minus the
	 * counted length, so it goes negative once the text is too long.
	 */
	private int maxLength = 140;
	private TextView tvClear;
	private Button btnShare;
	private LinearLayout llClear;
	private EditText etContent;
	private ConfigInfo mConfigInfo;
	private ProgressDialog pdLoading;
	private boolean isFromFeedback = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		setContentView(R.layout.activity_share_friend);

		etContent = (EditText) findViewById(R.id.et_input_content);
		// The watcher reads tvClear, which is assigned further down; this works because no text
		// change happens before that assignment (setSelection only moves the cursor).
		etContent.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				// The cast truncates whatever length getWeiboTextLength returns; with a counted
				// length of 12 the counter shows 140 - 12 = 128.
				int currentLength = (int) Utils.getWeiboTextLength(s.toString());
				int number = maxLength - currentLength;
				tvClear.setText(number + "");
			}
		});
		etContent.setSelection(etContent.length());
		
		etContent.requestFocus();

		llClear = (LinearLayout) findViewById(R.id.ll_clear);
		llClear.setOnClickListener(this);

		tvClear = (TextView) findViewById(R.id.tv_chars_left_num);
		// Initial counter for the still-empty field; the draft loaded below goes through setText,
		// which fires the watcher and refreshes it.
		tvClear.setText(""
				+ (maxLength - Utils.getWeiboTextLength(etContent
						.getText().toString())));

		btnShare = (Button) findViewById(R.id.btn_share_weibo);
		btnShare.setOnClickListener(this);

		// Any exception here is swallowed, so a failure can leave the title and the prefilled text
		// unset.
		try {
			Intent intent = getIntent();
			String title = intent.getStringExtra("title");
			mConfigInfo = (ConfigInfo) intent
					.getSerializableExtra("config_info");
			isFromFeedback = intent.getBooleanExtra("fromFeedback", false);
			if (title != null) {
				updateTitle(title);
			} else {
				updateTitle("推荐给朋友");
			}
			
			// A saved draft in the chosen slot wins over mConfigInfo.model; with neither, the
			// field stays empty.
			if(isFromFeedback) {
				String content = PrefsUtils.getWeiboDraft(this);
				if (!TextUtils.isEmpty(content)) {
					etContent.setText(content);
				} else if (mConfigInfo != null) {
					etContent.setText(mConfigInfo.model);
				}	
			} else {
				String content = PrefsUtils.getShareDraft(this);
				if (!TextUtils.isEmpty(content)) {
					etContent.setText(content);
				} else if (mConfigInfo != null) {
					etContent.setText(mConfigInfo.model);
				}
			}
		} catch (Exception e) {

		}
		
		ImageView ivLeftBtn = (ImageView) findViewById(R.id.iv_left_btn);
		// Same rule as the back key in onKeyDown: non-blank text asks about a draft, blank text
		// just closes.
		ivLeftBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String content = etContent.getText().toString();
				if(!TextUtils.isEmpty(content.trim())){
					showAlertDialog(content);
				} else {
					finish();
				}
			}
		});
	}

	/**
	 * Rejects blank (whitespace-only) and over-limit text before any network work. The progress
	 * dialog is created here because both doSendWeibo handlers show and dismiss pdLoading, and
	 * doSendWeibo is only reached from this method.
	 */
	private void sendWeiboWithUrl() {
		String status = etContent.getText().toString();
		if (TextUtils.isEmpty(status.trim())) {
			ToastUtils.show(this, "输入内容不能为空!");
			return;
		}

		if (Utils.getWeiboTextLength(status) > maxLength) {
			ToastUtils.show(this, "输入字数超出限制!");
			return;
		}

		if (pdLoading == null) {
			pdLoading = new ProgressDialog(this);
			pdLoading.setMessage("正在发送, 请稍候...");
		}
		
        Oauth2AccessToken token = WeiboTokenInfo.readAccessToken(this);
        // A stored token is used only while isSessionValid holds; otherwise the user goes through
        // SSO.
        if(token != null && token.isSessionValid()) {
        	doSendWeibo(token, status);
        } else {
    		Logger.d(TAG, "go to sso login...");
        	// The new token is saved and used only when its uid equals the uid of the bound
        	// UserInfo. A mismatch or a missing UserInfo shows a toast and sends nothing.
        	ssoAuthorize(new AuthListener() {
    			@Override
    			public void onComplete(Bundle values) {
    				Utils.clearCookieCache(ShareFriendActivity.this);
    				mAccessToken = Oauth2AccessToken.parseAccessToken(values);
    				if (mAccessToken.isSessionValid()) {
    					String weiboUid = mAccessToken.getUid();
            			UserInfo userInfo = UserInfo.getUserInfo(ShareFriendActivity.this);
            			if(userInfo != null) {
            				if(userInfo.uid.equals(weiboUid)) {
            					WeiboTokenInfo.writeAccessToken(ShareFriendActivity.this, mAccessToken);
            					doSendWeibo(mAccessToken, status);
            				} else {
            					ToastUtils.show(ShareFriendActivity.this, "微博帐户和微盾不一致, 请重新选择!");
            				}
            			} else {
            				ToastUtils.show(ShareFriendActivity.this, "请先绑定您的微盾账号!");
            			}
    				} else {
    					// Invalid session: shows the returned authorization code in the toast when
    					// there is one.
    					String code = values.getString("code");
    					String message = "微博认证失败";
    					if (!TextUtils.isEmpty(code)) {
    						message = message + "\nObtained the code: " + code;
    					}
    					Toast.makeText(ShareFriendActivity.this, message,
    							Toast.LENGTH_SHORT).show();
    				}
    			}
    		});
        }
	}
	
	/**
	 * The presence of an image picks the endpoint; a success clears the draft of the slot that
	 * isFromFeedback picks. When mConfigInfo is null, neither branch runs and nothing is sent.
	 */
	private void doSendWeibo(Oauth2AccessToken token, String status){
		if (mConfigInfo != null && !TextUtils.isEmpty(mConfigInfo.image)) {
			VDunAPI.getInstance(this).sendWeiboWithPic(token , status,
					mConfigInfo.image, new ResponseHandler(this) {

						@Override
						public void onStart() {
							super.onStart();
							pdLoading.show();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							ShareFriendActivity.this.onSuccess(responseBody);
							removeDraft();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable throwable) {
							ShareFriendActivity.this.onFailure(responseBody);
						}

						@Override
						public void onFinish() {
							pdLoading.dismiss();
						}
					});
		} else if (mConfigInfo != null && TextUtils.isEmpty(mConfigInfo.image)) {
			VDunAPI.getInstance(this).sendWeibo(token, status,
					new ResponseHandler(this) {
						@Override
						public void onStart() {
							pdLoading.show();
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							ShareFriendActivity.this.onSuccess(responseBody);
							removeDraft();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable throwable) {
							ShareFriendActivity.this.onFailure(responseBody);
						}

						@Override
						public void onFinish() {
							pdLoading.dismiss();
						}
					});
		}
	}
	
	/**
	 * Maps the error JSON to a message. Integer division makes errorCode/100 == 213 match every
	 * code from 21300 to 21399 (e.g. 21327/100 = 213). These count as an auth failure and clear
	 * the stored token, so the next send goes through SSO again. A null or non-JSON body gives the
	 * generic message.
	 */
	private void onFailure(byte[] responseBody){
		if (responseBody != null) {
			String res = new String(responseBody);
			Logger.d(TAG, "error result-->" + res);
			try {
				ErrorInfo errorInfo = ErrorInfo.create(new JSONObject(res));
				if(errorInfo.errorCode/100 == 213) {
					showErrmsg("微博认证失败");
					WeiboTokenInfo.clear(this);
				} else if(errorInfo.errorCode == 20019) {
					showErrmsg("不能提交重复内容!");
				} else {
					showErrmsg(errorInfo.error);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				showErrmsg(null);
			}
		} else {
			showErrmsg(null);
		}
	}
	
	/**
	 * Any non-null body counts as success; it is only logged, not parsed. The caller's removeDraft
	 * still runs after finish() returns.
	 */
	private void onSuccess(byte[] responseBody){
		if (responseBody != null) {
			String res = new String(responseBody);
			Logger.d(TAG, "result-->" + res);
			ToastUtils.show(ShareFriendActivity.this, "发送微博成功!");
			finish();
		} else {
			showErrmsg(null);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_clear:
			// Deletes one character at the cursor by sending a delete key press to the focused
			// view, normally etContent.
			View focusView = getCurrentFocus();
			focusView.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN,
					KeyEvent.KEYCODE_DEL));

			break;
		case R.id.btn_share_weibo:
			sendWeiboWithUrl();
			break;
		}
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Blank or whitespace-only text falls through to the default back handling, which closes
		// the screen without a prompt.
		if(keyCode == KeyEvent.KEYCODE_BACK) {
			String content = etContent.getText().toString();
			if(!TextUtils.isEmpty(content.trim())){
				showAlertDialog(content);
				return true;
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/** Deletes the draft of the current slot: the feedback draft or the share draft. */
	private void removeDraft() {
		if (isFromFeedback) {
			PrefsUtils.removeWeiboDraft(this);
		} else {
			PrefsUtils.removeShareDraft(this);
		}
	}

	/**
	 * Save stores the text in the current slot. Cancel calls removeDraft, so discarding also
	 * deletes any draft saved earlier in that slot. Both buttons close the screen.
	 */
	private void showAlertDialog(final String content) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("警告");
		builder.setMessage("是否保存草稿？");
		builder.setPositiveButton("保存",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(isFromFeedback) {
							PrefsUtils.keepWeiboDraft(content, ShareFriendActivity.this);
						} else {
							PrefsUtils.keepShareDraft(content, ShareFriendActivity.this);
						}
						finish();
					}
				});

		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				removeDraft();
				finish();
			}
		});

		AlertDialog dialog = builder.create();
		dialog.show();
	}
}
