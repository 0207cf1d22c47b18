/*
 * Lets a user with a stored token prove their password so the saved gesture lock can be cleared.
 * On start, if a token with a uid exists, it fetches the user's info and loads the avatar into a
 * 90x90 view. The check button RSA-encrypts the typed password with a public key read from a
 * certificate asset, hex-encodes it and sends it with the token. Status 0 clears the gesture data
 * and returns to the splash screen. Status 1 reports a wrong password, and status 2 offers a
 * dialog that opens feedback or closes this screen.
 */
package com.sina.vdun;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.sina.vdun.bean.GestureInfo;
import com.sina.vdun.bean.NetInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;
import com.sina.vdun.utils.view.ImageCache;
import com.sina.vdun.utils.view.ImageFetcher;

import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;

import javax.crypto.Cipher;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

public class CheckPwdActivity extends BaseActivity {
	private static final String TAG = "CheckPwdActivity";
	
	/**
	 * Created the first time a check is sent, then reused.
	 */
	private ProgressDialog pdLoading;
	
	TextView tvInfo;
	ImageView ivProfile;
	EditText etPassword;
	Button btnCheck;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_check_pwd);
		updateTitle("忘记密码");

		tvInfo = (TextView) findViewById(R.id.tv_info);
		ivProfile = (ImageView) findViewById(R.id.iv_profile);
		etPassword = (EditText) findViewById(R.id.et_password);
		btnCheck = (Button) findViewById(R.id.btn_check_pwd);

		final ImageFetcher mImageWorker = new ImageFetcher(this, 90, 90);
		mImageWorker.setImageCache(new ImageCache(
				this, Constants.THUMNAIL_CACHE_PATH));
		mImageWorker.setLoadingImage(R.drawable.ic_profile_default);
		mImageWorker.setImageFadeIn(false);

		TokenInfo tokenInfo = TokenInfo.getTokenInfo(this);
		if (tokenInfo != null && !TextUtils.isEmpty(tokenInfo.uid)) {
			VDunAPI.getInstance(this).getUserInfo(tokenInfo.uid, tokenInfo,
					new ResponseHandler(this) {

						@Override
						public void onSuccess(int responseCode, Header[] header,
								byte[] response) {
							String res = new String(response);
							Logger.d(TAG, "user info-->" + res);
							try {
								NetInfo info = NetInfo.create(new JSONObject(
										res));
								// The avatar loads only for a successful result with non-null
								// data; any parse error ends in showErrmsg(null).
								if (info.result == 0) {

									if (info.data != null) {
										UserInfo mUserInfo = UserInfo
												.create(new JSONObject(
														info.data));
										mImageWorker.loadImage(mUserInfo.url,
												ivProfile, true);
									}
								}
							} catch (Exception e) {
								e.printStackTrace();
								showErrmsg(null);
							}
						}

					});
		}

		btnCheck.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				doCheckPwd();
			}
		});

	}

	private void doCheckPwd() {
		final TokenInfo tokenInfo = TokenInfo.getTokenInfo(this);
		// With no stored token the click does nothing.
		if (tokenInfo == null) {
			return;
		} else {
			final String password = etPassword.getText().toString();
			if (TextUtils.isEmpty(password)) {
				ToastUtils.show(this, "输入内容不能为空!");
			} else {

				if (pdLoading == null) {
					pdLoading = new ProgressDialog(this);
					pdLoading.setMessage("正在发送, 请稍候...");
				}

				// If encryption fails, getPublicKey gives an empty string, and that empty value is
				// still sent.
				VDunAPI.getInstance(this).checkAuth(tokenInfo.uid,
						getPublicKey(password), tokenInfo,
						new ResponseHandler(this) {

							@Override
							public void onStart() {
								pdLoading.show();
							}

							@Override
							public void onSuccess(int responseCode,
									Header[] header, byte[] response) {
								String res = new String(response);
								try {
									NetInfo info = NetInfo.create(new JSONObject(res));
									// Only result 0 is broken down by status; any other result,
									// and unknown statuses, show the server's message.
									if (info.result == 0) {
										if (info.status == 0) {
											ToastUtils.show(
													CheckPwdActivity.this,
													"验证成功!");

											GestureInfo
													.clearGestureInfo(CheckPwdActivity.this);

											CheckPwdActivity.this.startActivity(new Intent(
													CheckPwdActivity.this,
													SplashActivity.class));

										} else if (info.status == 1) {
											if (info.msg != null) {
												Logger.d(TAG,
														"show error message!");

												showErrmsg(info.msg);
											} else {
												ToastUtils.show(
														CheckPwdActivity.this,
														"密码错误!");
											}

										} else if (info.status == 2) {
											showAlertDialog();
										} else {
											showErrmsg(info.msg);
										}
									} else {
										showErrmsg(info.msg);
									}
								} catch (JSONException e) {
									e.printStackTrace();
									showErrmsg(null);
								}

							}

							@Override
							public void onFinish() {
								pdLoading.dismiss();
							}

						});

			}
		}

	}

	private void showAlertDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("警告");
		builder.setMessage("密码验证不成功？请联系@微盾.");
		builder.setPositiveButton("联系微盾", new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				startActivity(new Intent(CheckPwdActivity.this, FeedbackActivity.class));
				
			}
		});
		
		builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				CheckPwdActivity.this.finish();
			}
		});
		
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Reads the X.509 certificate in assets/public_key.der, takes its public key and encrypts the
	 * platform-charset bytes of content with RSA/ECB/PKCS1Padding. Any exception is printed and ""
	 * is returned. The ciphertext is as long as the key's modulus, so hex output is twice that
	 * many characters.
	 */
	private String getPublicKey(String content) {
		// 密码加密
		Logger.d(TAG, "content length-->" + content.length());
		String s = "";
		try {

			InputStream in = getAssets().open("public_key.der");

			CertificateFactory certificateFactory = CertificateFactory
					.getInstance("X509");
			Certificate certificate = certificateFactory
					.generateCertificate(in);
			in.close();
			PublicKey publicKey = certificate.getPublicKey();
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			byte[] plainText = content.getBytes();
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			byte[] enBytes = cipher.doFinal(plainText);

			s = bytes2HexString(enBytes);

		} catch (Exception e) {
			e.printStackTrace();
		}

		return s;

	}

	/**
	 * Gives two uppercase hex digits per byte. Masking with 0xFF keeps negative bytes in 0..255:
	 * -1 becomes "FF", and 10 gives "a", padded to "0A". An empty array gives "".
	 */
	public static String bytes2HexString(byte[] b) {
		String ret = "";
		for (int i = 0; i < b.length; i++) {
			String hex = Integer.toHexString(b[i] & 0xFF);
			if (hex.length() == 1) {
				hex = '0' + hex;
			}
			ret += hex.toUpperCase();
		}
		return ret;
	}

}
