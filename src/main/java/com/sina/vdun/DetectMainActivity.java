/*
 * Steps the user through a four-step account unfreeze flow: photograph an ID card, pass face
 * recognition, change the password, then see a success screen. The start views are reused for
 * every step, and each init method rewrites the instruction text, image, button label and click
 * handler, then marks its step done. onActivityResult is the state machine: it reads which child
 * screen returned and how, and moves forward or resets to the start. uid, sessionId and code come
 * from the launching intent and are passed to the face screen. updateSessionId can later replace
 * sessionId and code from the server.
 */
package com.sina.vdun;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.sina.vdun.global.Constants;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.encry.MD5;

import org.apache.http.Header;
import org.json.JSONObject;

public class DetectMainActivity extends BaseActivity {
	/**
	 * Request codes passed to startActivityForResult; onActivityResult branches on them to pick
	 * the next step.
	 */
	private static final int ACTIVITY_CODE_IDDETECT = 0;
	private static final int ACTIVITY_CODE_FACEDETECT = 1;
	private static final int ACTIVITY_CODE_PASSWORD = 2;
	private static final int ACTIVITY_CODE_IDCHECK = 3;
	private static final int ACTIVITY_CODE_FACECHECK = 4;
	/**
	 * Result codes the child screens set; these are separate from the platform's RESULT_OK and
	 * RESULT_CANCELED.
	 */
	private static final int ACTIVITY_RESULT_OK = 10;
	private static final int ACTIVITY_RESULT_CANCEL = 11;
	private static final int ACTIVITY_RESULT_FACEEXIST = 12;
	private static final int ACTIVITY_RESULT_MISSMATCH = 13;
	private static final int ACTIVITY_RESULT_TIMEOUT = 14;
	LinearLayout llDetectBegin;
	LinearLayout llDetectDone;
	LinearLayout llVerifyidcard;
	LinearLayout llVerifyidcardDone;
	TextView tvVerifyProcess1;
	TextView tvVerifyProcess2;
	TextView tvVerifyProcess3;
	TextView tvVerifyProcess4;
	Button btnVerifyIdcard;
	ImageView ivInstraction;
	Button btnVerifyIdcardDoneRedo;
	Button btnVerifyIdcardDoneNext;
	String uid;
	String sessionId;
	/**
	 * Server status code for this session. "100009" marks an account that already passed face
	 * recognition, which adds a server-side ID check before the face step.
	 */
	String code;
	/**
	 * Created lazily on the first "next" tap for a "100009" account, then reused for later
	 * requests.
	 */
	ProgressDialog pbProgress;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_detect_main);
		updateTitle("身份信息验证");
		uid = getIntent().getStringExtra("uid");
		sessionId = getIntent().getStringExtra("id");
		code = getIntent().getStringExtra("code");
		System.out.println("uid:" + uid);
		llDetectBegin = (LinearLayout) findViewById(R.id.ll_detect_begin);
		llDetectDone = (LinearLayout) findViewById(R.id.ll_detect_done);
		llVerifyidcard = (LinearLayout) findViewById(R.id.ll_verify_idcard);
		llVerifyidcardDone = (LinearLayout) findViewById(R.id.ll_verify_idcard_done);
		btnVerifyIdcard = (Button) findViewById(R.id.btn_verify_idcard);
		btnVerifyIdcardDoneRedo = (Button) findViewById(R.id.btn_verify_idcard_done_redo);
		btnVerifyIdcardDoneNext = (Button) findViewById(R.id.btn_verify_idcard_done_next);
		tvVerifyProcess1 = (TextView) findViewById(R.id.tv_verify_process1);
		tvVerifyProcess2 = (TextView) findViewById(R.id.tv_verify_process2);
		tvVerifyProcess3 = (TextView) findViewById(R.id.tv_verify_process3);
		tvVerifyProcess4 = (TextView) findViewById(R.id.tv_verify_process4);
		ivInstraction = (ImageView) findViewById(R.id.iv_detect_instraction);
		initStartViews();
	}

	/**
	 * Shows the begin layout and the ID-capture layout, and points the main button at
	 * IDCardDetectActivity. Every later step calls this first, then overrides the text, image and
	 * listener for its own step.
	 */
	private void initStartViews() {
		llDetectBegin.setVisibility(View.VISIBLE);
		llDetectDone.setVisibility(View.GONE);
		llVerifyidcard.setVisibility(View.VISIBLE);
		llVerifyidcardDone.setVisibility(View.GONE);
		btnVerifyIdcard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(DetectMainActivity.this, IDCardDetectActivity.class),
						ACTIVITY_CODE_IDDETECT);
			}
		});
		ivInstraction.setImageResource(R.drawable.detect_main_idcard);
		// Needs code to be non-null, as equalsIgnoreCase is called on it.
		if (code.equalsIgnoreCase("100009")) {
			TextView tvInstraction = (TextView) findViewById(R.id.tv_detect_instraction);
			tvInstraction.setText("该微博帐号已通过人脸识别\r\n请使用首次验证的信息进行验证识别哦");
		}
	}

	/**
	 * Shows the captured-ID review layout and marks step 1 done. Redo reruns the ID capture; Next
	 * goes on to the face step, or first checks the ID with the server for "100009" accounts.
	 */
	private void initIDDetectDoneViews(final String id, final String idFile) {
		llDetectBegin.setVisibility(View.GONE);
		llDetectDone.setVisibility(View.VISIBLE);
		llVerifyidcard.setVisibility(View.GONE);
		llVerifyidcardDone.setVisibility(View.VISIBLE);
		tvVerifyProcess1.setText("");
		tvVerifyProcess1.setBackgroundResource(R.drawable.verify_progress_icon_done);
		btnVerifyIdcardDoneRedo.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(DetectMainActivity.this, IDCardDetectActivity.class),
						ACTIVITY_CODE_IDDETECT);
			}
		});
		btnVerifyIdcardDoneNext.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (code.equalsIgnoreCase("100009")) {
					if (pbProgress == null) {
						pbProgress = new ProgressDialog(DetectMainActivity.this);
						pbProgress.setMessage("正在加载, 请稍候...");
					}
					// Repeatedly hash the ID number, then interleave characters of the session id into it
					String hash = MD5.hexdigest(id);
					// The loop runs FACE_ID_HASH_TIMES more rounds after the first hash, so with a
					// value of 2 the ID is hashed three times.
					for (int i = 0; i < Constants.FACE_ID_HASH_TIMES; i++) {
						hash = MD5.hexdigest(hash);
					}
					StringBuilder hashBuilder = new StringBuilder(hash);
					// The offsets are 6 apart in the growing string, so five hash characters lie
					// between each pair of inserted characters. sessionId[38] lands at index 1 and
					// sessionId[39] at index 7, after original hash characters 1–5. This needs a
					// sessionId of at least 44 characters and a hash of at least 26 characters, or
					// StringIndexOutOfBoundsException is thrown.
					hashBuilder.insert(1, sessionId.charAt(38));
					hashBuilder.insert(7, sessionId.charAt(39));
					hashBuilder.insert(13, sessionId.charAt(40));
					hashBuilder.insert(19, sessionId.charAt(41));
					hashBuilder.insert(25, sessionId.charAt(42));
					hashBuilder.insert(31, sessionId.charAt(43));
					VDunAPI.getInstance(DetectMainActivity.this).faceCheckID(uid, sessionId, hashBuilder.toString(),
							new ResponseHandler(DetectMainActivity.this) {
								@Override
								public void onStart() {
									pbProgress.show();
								}

								@Override
								public void onSuccess(int responseCode, Header[] header, byte[] response) {
									String res = new String(response);
									Logger.d("DetectMainActivity", "result ok-->" + res);

									try {
										JSONObject jo = new JSONObject(res);
										// Only "100000" means the ID matches the first
										// verification. Any other code ends the flow on the
										// mismatch screen, and a parse failure shows the generic
										// error.
										if (jo.getString("code").equalsIgnoreCase("100000")) {
											initFaceDetectViews(id, idFile);
										} else {
											initIDCardExistViews();
										}
									} catch (Exception e) {
										e.printStackTrace();
										showErrmsg(null);
									}
								}

								@Override
								public void onFinish() {
									pbProgress.dismiss();
								}
							});
				} else {
					initFaceDetectViews(id, idFile);
				}
			}
		});
	}

	/**
	 * Goes back to the start layout with the face instructions and marks step 2 done. The button
	 * launches FaceDetectActivity2 with the ID, the image path and the current session fields.
	 */
	private void initFaceDetectViews(final String id, final String idFile) {
		initStartViews();
		TextView tvInstraction = (TextView) findViewById(R.id.tv_detect_instraction);
		tvInstraction.setText("请脱帽、正对手机，进行人脸识别");
		btnVerifyIdcard.setText("开始识别");
		btnVerifyIdcard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(DetectMainActivity.this, FaceDetectActivity2.class);
				i.putExtra("id", id);
				i.putExtra("idFile", idFile);
				i.putExtra("uid", uid);
				i.putExtra("sessionId", sessionId);
				i.putExtra("code", code);
				startActivityForResult(i, ACTIVITY_CODE_FACEDETECT);
			}
		});
		tvVerifyProcess2.setText("");
		tvVerifyProcess2.setBackgroundResource(R.drawable.verify_progress_icon_done);
		ivInstraction.setImageResource(R.drawable.detect_main_face);
	}

	/**
	 * The only way out of this screen is the Close button, which finishes the activity.
	 */
	private void initIDCardExistViews() {
		initStartViews();
		TextView tvInstraction = (TextView) findViewById(R.id.tv_detect_instraction);
		tvInstraction.setText("抱歉，系统无法匹配该身份证\r\n请使用首次验证时使用的身份证");
		btnVerifyIdcard.setText("关闭");
		btnVerifyIdcard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		ivInstraction.setImageResource(R.drawable.detect_main_failed);
	}

	/**
	 * Opens the password-change page, through the Weibo app if present or the WebView login
	 * otherwise. Its return, whatever the result code, always leads to initPasswordDoneViews.
	 */
	private void initFaceDetectDoneViews() {
		initStartViews();
		TextView tvInstraction = (TextView) findViewById(R.id.tv_detect_instraction);
		tvInstraction.setText("为了您的帐号安全，请您修改密码");
		btnVerifyIdcard.setText("修改密码");
		btnVerifyIdcard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (isAppInstalled(DetectMainActivity.this, "com.sina.weibo"))
					startActivityForResult(new Intent(Intent.ACTION_VIEW,
							Uri.parse("sinaweibo://browser?url=http://security.weibo.com/account/security?option=chgpwd")),
							ACTIVITY_CODE_PASSWORD);
				else {
					Intent intent = new Intent();
					intent.putExtra("url",
							"https://passport.weibo.cn/signin/login?entry=mweibo&r=http://security.weibo.com/account/security?option=chgpwd");
					intent.putExtra("title", "修改密码");
					intent.putExtra("isFromChangePwd", true);
					intent.setClass(DetectMainActivity.this, WebViewBaseActivity.class);
					startActivityForResult(intent, ACTIVITY_CODE_PASSWORD);
				}
			}
		});
		tvVerifyProcess3.setText("");
		tvVerifyProcess3.setBackgroundResource(R.drawable.verify_progress_icon_done);
		ivInstraction.setImageResource(R.drawable.detect_main_success);
	}

	private void initPasswordDoneViews() {
		initStartViews();
		TextView tvInstraction = (TextView) findViewById(R.id.tv_detect_instraction);
		tvInstraction.setText("恭喜您，帐号解冻成功");
		btnVerifyIdcard.setText("关闭");
		btnVerifyIdcard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		tvVerifyProcess4.setText("");
		tvVerifyProcess4.setBackgroundResource(R.drawable.verify_progress_icon_done);
		ivInstraction.setImageResource(R.drawable.detect_main_success);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only ACTIVITY_RESULT_OK from the ID screen reads data, whose "id" and "file" extras are
		// the ID number and the image path; any other result goes back to the start views.
		if (requestCode == ACTIVITY_CODE_IDDETECT) {
			if (resultCode == ACTIVITY_RESULT_OK) {
				String id = data.getStringExtra("id");
				String idFile = data.getStringExtra("file");
				initIDDetectDoneViews(id, idFile);
				updateIDDetectDoneView(id, idFile);
			} else {
				initStartViews();
			}
		} else if (requestCode == ACTIVITY_CODE_FACEDETECT) {
			if (resultCode == ACTIVITY_RESULT_OK) {
				initFaceDetectDoneViews();
			} else {
				// After a mismatch or timeout, a fresh session is fetched. The call is
				// asynchronous, so the reset below runs before sessionId and code are replaced.
				if (resultCode == ACTIVITY_RESULT_MISSMATCH || resultCode == ACTIVITY_RESULT_TIMEOUT) {
					updateSessionId();
				}
				initStartViews();

				// Sets all four step markers back to numbered icons, because earlier steps
				// replaced them with the done icon.
				tvVerifyProcess1.setText("1");
				tvVerifyProcess1.setBackgroundResource(R.drawable.verify_progress_icon_num);
				tvVerifyProcess2.setText("2");
				tvVerifyProcess2.setBackgroundResource(R.drawable.verify_progress_icon_num);
				tvVerifyProcess3.setText("3");
				tvVerifyProcess3.setBackgroundResource(R.drawable.verify_progress_icon_num);
				tvVerifyProcess4.setText("4");
				tvVerifyProcess4.setBackgroundResource(R.drawable.verify_progress_icon_num);
				TextView tvInstraction = (TextView) findViewById(R.id.tv_detect_instraction);
				tvInstraction.setText("请拍摄你的大陆第二代身份证原件\r\n(避免表面反光)");
			}
		} else if (requestCode == ACTIVITY_CODE_PASSWORD) {
			initPasswordDoneViews();
		} else {
			initStartViews();

			tvVerifyProcess1.setText("1");
			tvVerifyProcess1.setBackgroundResource(R.drawable.verify_progress_icon_num);
			tvVerifyProcess2.setText("2");
			tvVerifyProcess2.setBackgroundResource(R.drawable.verify_progress_icon_num);
			tvVerifyProcess3.setText("3");
			tvVerifyProcess3.setBackgroundResource(R.drawable.verify_progress_icon_num);
			tvVerifyProcess4.setText("4");
			tvVerifyProcess4.setBackgroundResource(R.drawable.verify_progress_icon_num);
			TextView tvInstraction = (TextView) findViewById(R.id.tv_detect_instraction);
			tvInstraction.setText("请拍摄你的大陆第二代身份证原件\r\n(避免表面反光)");

		}
	}

	/**
	 * Decodes the captured image from its file path and rotates it by 90 degrees before display;
	 * the ID number is shown as text.
	 */
	private void updateIDDetectDoneView(String id, String idFile) {
		ImageView iv = (ImageView) findViewById(R.id.iv_id_pic);
		Bitmap bitmap = BitmapFactory.decodeFile(idFile);
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();
		Matrix mtx = new Matrix();
		mtx.postRotate(90);
		Bitmap rotatedBMP = Bitmap.createBitmap(bitmap, 0, 0, w, h, mtx, true);
		iv.setImageBitmap(rotatedBMP);
		TextView tv = (TextView) findViewById(R.id.tv_id_num);
		tv.setText(id);
	}

	/**
	 * Asks the server for this uid's face status. Only codes "100009" and "100010" replace
	 * sessionId and code, from result.id and the response code; "100000", other codes and parse
	 * errors leave both unchanged.
	 */
	public void updateSessionId() {
		VDunAPI.getInstance(this).faceStatus(uid, new ResponseHandler(this) {
			@Override
			public void onSuccess(int responseCode, Header[] header, byte[] response) {
				String res = new String(response);
				Logger.d("PasscodeFragment", "result ok-->" + res);
				try {
					JSONObject jo = new JSONObject(res);
					if (!jo.getString("code").equalsIgnoreCase("100000")) {
						if (jo.getString("code").equalsIgnoreCase("100009")) {
							sessionId = jo.getJSONObject("result").getString("id");
							code = jo.getString("code");
						} else if (jo.getString("code").equalsIgnoreCase("100010")) {
							sessionId = jo.getJSONObject("result").getString("id");
							code = jo.getString("code");
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
	}

	/**
	 * Same lookup as in AccountSecurityActivity: a missing package is caught and reported as
	 * false.
	 */
	private boolean isAppInstalled(Context context, String packagename) {
		PackageInfo packageInfo;
		try {
			packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
		} catch (PackageManager.NameNotFoundException e) {
			packageInfo = null;
			e.printStackTrace();
		}
		return packageInfo == null ? false : true;
	}

}
