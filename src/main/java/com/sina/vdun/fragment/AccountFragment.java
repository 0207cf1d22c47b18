/*
 * Shows the account screen, which is either a native profile panel with name, avatar, security
 * level, last login and action rows, or an embedded web page. The token type in mTokenInfo picks
 * the panel. For TYPE_WEIBO, two network calls run and their callbacks fill the profile part and
 * the security part separately. A broadcast receiver is registered in onCreateView and
 * unregistered in onDestroy; on bind, unbind or account-change events it reloads the token and
 * redraws the screen. Row taps open other screens, or web pages either in-app or through an
 * external app.
 */
package com.sina.vdun.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sina.vdun.AddBindAccountActivity;
import com.sina.vdun.LockAccountActivity;
import com.sina.vdun.LoginProtectActivity;
import com.sina.vdun.R;
import com.sina.vdun.UnbindActivity;
import com.sina.vdun.UnbindEmailActivity;
import com.sina.vdun.WebViewBaseActivity;
import com.sina.vdun.bean.NetInfo;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.UserInfo;
import com.sina.vdun.bean.VersionInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.net.ResponseHandler;
import com.sina.vdun.net.VDunAPI;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.view.ImageCache;
import com.sina.vdun.utils.view.ImageFetcher;
import com.sina.vdun.view.RoundedImageView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.apache.http.Header;
import org.json.JSONObject;

public class AccountFragment extends BaseFragment implements View.OnClickListener{
	
	private final static String TAG = "AccountFragment";
	View view;
	RelativeLayout rlLockAccount,rlChangePwd,rlLoginProtect,rlAbnormalLogin,rlUnbind,rlAddAccount;       
	ImageView ivLockAccount,ivChangePwd,ivLoginProtect,ivAbnormalLogin,ivUnbind;
	RoundedImageView ivProfile;
	TextView tvName,tvSafetyFactor,tvLastLogin;
	ProgressBar pbSafetyIndicator;
	LinearLayout llSafetyFactor;
	/**
	 * Built on the first updateUserview call and reused by every later call.
	 */
	private ImageFetcher mImageWorker;
	/**
	 * Read in onCreateView and read again by the receiver. A null value means no account is bound,
	 * and updateAccountView then shows the unbound profile panel.
	 */
	private TokenInfo mTokenInfo;
	/**
	 * The locale is fixed, so the last-login text uses the same pattern output whatever the device
	 * locale is.
	 */
	public static final SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"
				, Locale.CHINA);
	/**
	 * weiboView holds the native profile panel used for TYPE_WEIBO and for the unbound state.
	 * emailView holds the web page used for TYPE_EMAIL and TYPE_WPAY.
	 */
	View weiboView;
	View emailView;
	
	/**
	 * All three actions are handled the same way: the token is re-read from storage, because
	 * another screen may have replaced or removed it, and then the whole view is redrawn.
	 */
	private BroadcastReceiver mReceiver = new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if(Constants.ACTION_UNBIND_SUCCESS.equals(action)){
				Logger.d(TAG, "receiver unbind success!");
				mTokenInfo = TokenInfo.getTokenInfo(getActivity());
				updateAccountView();
			}else if(Constants.ACTION_BIND_SUCCESS.equals(action)){
				Logger.d(TAG, "receiver bind success!");
				mTokenInfo = TokenInfo.getTokenInfo(getActivity());
				updateAccountView();
			}else if(Constants.ACTION_ACCOUNT_CHANGED.equals(action)){
				Logger.d(TAG, "account changed!");
				mTokenInfo = TokenInfo.getTokenInfo(getActivity());
				updateAccountView();
			}
		}
    	
    };
	
	/**
	 * Redraws the screen from mTokenInfo. Any token type other than the three handled here leaves
	 * the screen unchanged.
	 */
	private void updateAccountView(){
		if(mTokenInfo != null){
			if(mTokenInfo.type == TokenInfo.TYPE_WEIBO){
				weiboView.setVisibility(View.VISIBLE);
				emailView.setVisibility(View.GONE);
				// These two calls are asynchronous. The name and avatar, and the security data,
				// appear later when their responses arrive.
				getUserInfo();//更新view
				getAccountInfo();//更新view
			}else if(mTokenInfo.type == TokenInfo.TYPE_EMAIL){
				weiboView.setVisibility(View.GONE);
				emailView.setVisibility(View.VISIBLE);
				TextView tv_name_email=(TextView) view.findViewById(R.id.tv_name_email);
				tv_name_email.setText(mTokenInfo.name);
				View rl_unbind_email=view.findViewById(R.id.rl_unbind_email);
				rl_unbind_email.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), UnbindEmailActivity.class);
						// The token is passed whole as an extra so the unbind screen knows which
						// account to act on.
						intent.putExtra("tokenInfo", mTokenInfo);
						startActivity(intent);
					}
				});
				setEmailWebView(view);
			}else if(mTokenInfo.type == TokenInfo.TYPE_WPAY){
				weiboView.setVisibility(View.GONE);
				emailView.setVisibility(View.VISIBLE);
				TextView tv_name_email=(TextView) view.findViewById(R.id.tv_name_email);
				tv_name_email.setText(mTokenInfo.name);
				View rl_unbind_email=view.findViewById(R.id.rl_unbind_email);
				rl_unbind_email.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), UnbindEmailActivity.class);
						intent.putExtra("tokenInfo", mTokenInfo);
						startActivity(intent);
					}
				});
				setEmailWebView(view);
			}
		}else{
			weiboView.setVisibility(View.VISIBLE);
			emailView.setVisibility(View.GONE);
			updateUserview(null);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Every findViewById below depends on this inflated layout, and the later callbacks write
		// into these views. So the view fields must be set before any network call starts.
		view = inflater.inflate(R.layout.fragment_account, null);
		updateTitle("我的帐号", view);
		weiboView= view.findViewById(R.id.view_weibo);
		emailView= view.findViewById(R.id.view_email);
		
		rlLockAccount = (RelativeLayout)view.findViewById(R.id.rl_lock_account);
		rlChangePwd = (RelativeLayout)view.findViewById(R.id.rl_change_pwd);
		rlLoginProtect = (RelativeLayout)view.findViewById(R.id.rl_login_protect);
		rlAbnormalLogin = (RelativeLayout)view.findViewById(R.id.rl_abnormal_login);
		rlUnbind = (RelativeLayout)view.findViewById(R.id.rl_unbind);
		rlAddAccount = (RelativeLayout)view.findViewById(R.id.rl_add_account);
		
		ivLockAccount = (ImageView)view.findViewById(R.id.iv_lock_account);
		ivChangePwd = (ImageView)view.findViewById(R.id.iv_modify_pwd);
		ivLoginProtect = (ImageView)view.findViewById(R.id.iv_login_protect);
		ivAbnormalLogin = (ImageView)view.findViewById(R.id.iv_abnormal_login);
		ivUnbind = (ImageView)view.findViewById(R.id.iv_unbind);
		
		ivProfile = (RoundedImageView)view.findViewById(R.id.iv_profile);
		tvName = (TextView)view.findViewById(R.id.tv_name);
		tvSafetyFactor = (TextView)view.findViewById(R.id.tv_safety_factor);
		pbSafetyIndicator = (ProgressBar)view.findViewById(R.id.pb_safety_indicator);
		tvLastLogin = (TextView)view.findViewById(R.id.tv_last_login_time);
		
		llSafetyFactor = (LinearLayout)view.findViewById(R.id.ll_safety_factor);
		
		rlLockAccount.setOnClickListener(this);
		rlChangePwd.setOnClickListener(this);
		rlLoginProtect.setOnClickListener(this);
		rlAbnormalLogin.setOnClickListener(this);
		rlUnbind.setOnClickListener(this);
		rlAddAccount.setOnClickListener(this);
		llSafetyFactor.setOnClickListener(this);
		
		// This branching matches updateAccountView, except that a null token changes nothing here.
		// Both panels and all rows then stay as the layout defines them.
		mTokenInfo = TokenInfo.getTokenInfo(getActivity());
		if(mTokenInfo != null){
			if(mTokenInfo.type == TokenInfo.TYPE_WEIBO){
				weiboView.setVisibility(View.VISIBLE);
				emailView.setVisibility(View.GONE);
				getUserInfo();//更新view
				getAccountInfo();//更新view
			}else if(mTokenInfo.type == TokenInfo.TYPE_EMAIL){
				weiboView.setVisibility(View.GONE);
				emailView.setVisibility(View.VISIBLE);
				TextView tv_name_email=(TextView) view.findViewById(R.id.tv_name_email);
				tv_name_email.setText(mTokenInfo.name);
				View rl_unbind_email=view.findViewById(R.id.rl_unbind_email);
				rl_unbind_email.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), UnbindEmailActivity.class);
						intent.putExtra("tokenInfo", mTokenInfo);
						startActivity(intent);
					}
				});
				setEmailWebView(view);
			}else if(mTokenInfo.type == TokenInfo.TYPE_WPAY){
				weiboView.setVisibility(View.GONE);
				emailView.setVisibility(View.VISIBLE);
				TextView tv_name_email=(TextView) view.findViewById(R.id.tv_name_email);
				tv_name_email.setText(mTokenInfo.name);
				View rl_unbind_email=view.findViewById(R.id.rl_unbind_email);
				rl_unbind_email.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(getActivity(), UnbindEmailActivity.class);
						intent.putExtra("tokenInfo", mTokenInfo);
						startActivity(intent);
					}
				});
				setEmailWebView(view);
			}
		}
		
		IntentFilter filter = new IntentFilter();
		filter.addAction(Constants.ACTION_UNBIND_SUCCESS);
		filter.addAction(Constants.ACTION_BIND_SUCCESS);
		filter.addAction(Constants.ACTION_ACCOUNT_CHANGED);
		// The receiver is registered on the hosting activity, and onDestroy unregisters it from
		// getActivity() in the same way.
		getActivity().registerReceiver(mReceiver, filter);
		return view;
	}
	
	/**
	 * 设置email webview
	 */
	private void setEmailWebView(View v){
    	// Loads the account profile page for e-mail style tokens and catches its custom-scheme
    	// links. The user name is URL-encoded so that characters such as '+' and '@' stay inside
    	// one query value; for example "a+b@x" is sent as "a%2Bb%40x". JavaScript is enabled for
    	// the page.
    	WebView wv=(WebView) v.findViewById(R.id.view_email_web);
    	WebSettings settings = wv.getSettings();
		settings.setJavaScriptEnabled(true);
		wv.loadUrl("https://vdun.weibo.com/enterprisemail/profile?from=android&username="+Uri.encode(mTokenInfo.name));
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				System.out.println("url:"+url);
				boolean result = false;
				
				if(url.startsWith("sinavdun://")){
					if(url.contains("unbind")){
						Intent intent = new Intent();
						intent.setClass(getActivity(), UnbindEmailActivity.class);
						intent.putExtra("tokenInfo", mTokenInfo);
						startActivity(intent);
					}else if(url.contains("emailAutoConfig")){
						//下载描述文件
						Uri uri =Uri.parse("https://vdun.weibo.com/enterprisemail/download?email="+Uri.encode(mTokenInfo.name));  
						Intent intent =new Intent(Intent.ACTION_VIEW,uri);  
						startActivity(intent);
					}
					// Returning true stops the WebView from trying to load the custom-scheme URL.
					// Returning false for every other URL lets the WebView navigate to it itself.
					result = true;
				}
				return result;
			}
		});
	}
	
	/**
	 * Fetches the user profile and passes the result to updateUserview. A non-zero result code
	 * shows the unbound state. A zero code with null data updates nothing. Any exception, such as
	 * malformed JSON, shows the generic error message instead.
	 */
	private void getUserInfo(){
		if(mTokenInfo == null){
			updateUserview(null);
		}else{
			VDunAPI.getInstance(getActivity()).getUserInfo(mTokenInfo.uid, mTokenInfo, new ResponseHandler(getActivity()) {

				@Override
		                public void onSuccess(int responseCode, Header[] header, byte[] response) {
					String res = new String(response);
					Logger.d(TAG, "user info-->" + res);
					try {
						NetInfo info = NetInfo.create(new JSONObject(res));
						// A result of 0 means success; only then is data parsed as a nested JSON
						// string.
						if(info.result == 0){
							
							if(info.data != null){
								UserInfo mUserInfo = UserInfo.create(new JSONObject(info.data));
								
								updateUserview(mUserInfo);
							}
						}else{
							updateUserview(null);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						showErrmsg(null);
					}
		                
		        }
			});
		}
	}
	
	/**
	 * Fetches security data for the token uid and sends it to updateSecurityView. The request
	 * counts as a success only when the result is 0 and data is non-empty. Any other response
	 * calls updateUserview(null), which resets the profile and the row bar but leaves the security
	 * widgets as they are.
	 */
	private void getAccountInfo(){
		if(mTokenInfo != null){
			VDunAPI.getInstance(getActivity()).getAccountInfo(mTokenInfo.uid, mTokenInfo, new ResponseHandler(
					getActivity()) {

				@Override
		                public void onSuccess(int responseCode, Header[] header, byte[] response) {
					String res = new String(response);
					Logger.d(TAG, "account info-->" + res);
					try {
						NetInfo info = NetInfo.create(new JSONObject(res));
						if(info.result == 0 && !TextUtils.isEmpty(info.data)){
							System.out.println("info.data:"+info.data);
							// Seeded with the token uid before updateAccountInfo() fills the
							// remaining fields from JSON.
							UserInfo mUserInfo = new UserInfo(mTokenInfo.uid);
							mUserInfo.updateAccountInfo(new JSONObject(info.data));
							System.out.println("mUserInfo:"+mUserInfo);
							updateSecurityView(mUserInfo);
						}else{
							updateUserview(null);
						}
					} catch (Exception e1) {
						e1.printStackTrace();
						showErrmsg(null);
					}
		                
		        }
			});
		}else{
			updateUserview(null);
		}
	}
	
	/**
	 * Fills the security level label, the progress bar and the last-login line. A null UserInfo,
	 * or -1 in either lastLoginTime or securityLevel, is treated as "no data".
	 */
	private void updateSecurityView(UserInfo mUserInfo){
		System.out.println("updateSecurityView:"+mUserInfo);
		//无上次登录时间和安全等级
		if(mUserInfo == null || mUserInfo.lastLoginTime == -1 || mUserInfo.securityLevel == -1){
			tvSafetyFactor.setText("\u65e0");
			pbSafetyIndicator.setProgress(0);
			tvLastLogin.setText("\u4e0a\u6b21\u767b\u5f55: \u65e0");
			
			// Disabling the row stops taps from opening the security page when there is no data to
			// show.
			llSafetyFactor.setEnabled(false);
		}else{
			String level;
			// There are three bands. For example, level 5 or higher gets the first label, 3 or 4
			// the second, and 2 or below (including 0) the third. The raw level is also used
			// directly as the progress value.
			if(mUserInfo.securityLevel > 4){
				level = "\u9ad8";
			}else if(mUserInfo.securityLevel > 2){
				level = "\u4e2d";
			}else{
				level = "\u4f4e";
			}
			tvSafetyFactor.setText(level);
			pbSafetyIndicator.setProgress(mUserInfo.securityLevel);
			// lastLoginTime is in seconds; multiplying by 1000L turns it into milliseconds in long
			// arithmetic. For example, 1 becomes 1000 ms after the epoch.
			Date date = new Date(mUserInfo.lastLoginTime * 1000L);
			String format = sDateFormat.format(date);
			tvLastLogin.setText("\u4e0a\u6b21\u767b\u5f55: " + format);
			
			llSafetyFactor.setEnabled(true);
		}
		
	}
	
	/**
	 * Shows the name and avatar, or the unbound placeholder text and default avatar when mUserInfo
	 * is null. It then always updates the row bar to match.
	 */
	private void updateUserview(UserInfo mUserInfo){
		System.out.println("updateUserview:"+mUserInfo);
		if(mImageWorker == null){
			
			// Thumbnails are requested at 90x90. The default profile drawable is shown while a
			// download is in progress.
			mImageWorker = new ImageFetcher(getActivity(), 90, 90);
        	mImageWorker.setImageCache(new ImageCache(getActivity(), Constants.THUMNAIL_CACHE_PATH));
        	mImageWorker.setLoadingImage(R.drawable.ic_profile_default);
        	mImageWorker.setImageFadeIn(false);
			
		}
		
		if(mUserInfo != null){
			tvName.setText(mUserInfo.name);
			// With no avatar URL, the image view keeps whatever it already shows.
			if(!TextUtils.isEmpty(mUserInfo.url)){
				Logger.d(TAG, "profile url-->" + mUserInfo.url);
				mImageWorker.loadImage(mUserInfo.url, ivProfile, R.drawable.ic_profile_default, true);
			}
		}else{
			tvName.setText("\u672a\u7ed1\u5b9a");
			ivProfile.setImageResource(R.drawable.ic_profile_default);
		}
		
		updateControlbar(mUserInfo);
		
	}
	
	/**
	 * Switches the row bar between two states. With a user, the lock, change-password and unbind
	 * rows are enabled and shown and the add-account row is hidden. Without one, the reverse
	 * applies and those three rows are also disabled.
	 */
	private void updateControlbar(UserInfo mUserInfo){
		if(mUserInfo != null){
			rlLockAccount.setEnabled(true);
			rlChangePwd.setEnabled(true);
			rlUnbind.setEnabled(true);
			
			rlAddAccount.setVisibility(View.GONE);
			rlLockAccount.setVisibility(View.VISIBLE);
			rlChangePwd.setVisibility(View.VISIBLE);
			rlUnbind.setVisibility(View.VISIBLE);
		}else{
			rlLockAccount.setEnabled(false);
			rlChangePwd.setEnabled(false);
			rlUnbind.setEnabled(false);
			
			rlAddAccount.setVisibility(View.VISIBLE);
			rlLockAccount.setVisibility(View.GONE);
			rlChangePwd.setVisibility(View.GONE);
			rlUnbind.setVisibility(View.GONE);
		}
		
	}

	@Override
	public void onClick(View v) {
		// Dispatches on the id of the tapped row. Every row and the safety-factor area in
		// onCreateView share this listener. An id not listed here does nothing.
		switch(v.getId()){
		case R.id.rl_add_account:
			Logger.d(TAG, "rl_add_account");
			startActivity(new Intent(getActivity(), AddBindAccountActivity.class));
			break;
		case R.id.rl_login_protect:
			Logger.d(TAG, "rl_login_protect");
			startActivity(new Intent(getActivity(), LoginProtectActivity.class));
			break;
		case R.id.rl_lock_account:
			Logger.d(TAG, "rl_lock_account");
			startActivity(new Intent(getActivity(), LockAccountActivity.class));
			break;
		case R.id.rl_change_pwd:
			Logger.d(TAG, "rl_change_pwd");
			// If the app with this package name is installed, the page opens inside it through its
			// own URI scheme. Otherwise a sign-in page that redirects to the password page opens
			// in the in-app WebView screen.
			if(isAppInstalled(getActivity(), "com.sina.weibo")){
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("sinaweibo://browser?url=http://security.weibo.com/account/security?option=chgpwd")));
			}else{
				Intent intent = new Intent();
				intent.putExtra("url", "https://passport.weibo.cn/signin/login?entry=mweibo&r=http://security.weibo.com/account/security?option=chgpwd");
				intent.putExtra("title", "修改密码");
				// Marks the WebView screen as opened for a password change.
				intent.putExtra("isFromChangePwd", true);
				intent.setClass(getActivity(), WebViewBaseActivity.class);
				startActivity(intent);
			}
			break;
		case R.id.rl_unbind:
			Logger.d(TAG, "rl_unbind");
			// Unbinding needs a token to pass on, so without one the tap is ignored.
			if(mTokenInfo != null){
				Intent intent = new Intent();
				intent.setClass(getActivity(), UnbindActivity.class);
				intent.putExtra("tokenInfo", mTokenInfo);
				startActivity(intent);
			}
			break;
		case R.id.ll_safety_factor:
			Logger.d(TAG, "ll_safety_factor");
			
			Intent securityIntent = new Intent();
			// The app version name is appended to the "from" parameter of the page address.
			securityIntent.putExtra("url", "http://security.weibo.cn/?from=vdun.android." + VersionInfo.getVerName(getActivity()));
			securityIntent.putExtra("title", "帐号安全");
			securityIntent.setClass(getActivity(), WebViewBaseActivity.class);
			startActivity(securityIntent);
			
			break;
		case R.id.rl_abnormal_login:
			Logger.d(TAG, "rl_abnormal_login");
			if(isAppInstalled(getActivity(), "com.sina.weibo")){
				startActivity(new Intent(Intent.ACTION_VIEW,Uri.parse("sinaweibo://browser?url=http://security.weibo.cn/Abnormal/exception?from=vdun.android." + 
						VersionInfo.getVerName(getActivity()))));
			}else{
				Intent abnormalLoginIntent = new Intent();
				abnormalLoginIntent.putExtra("url", "http://security.weibo.cn/Abnormal/exception?from=vdun.android." + 
						VersionInfo.getVerName(getActivity()));
				abnormalLoginIntent.putExtra("title", "异常登录");
				abnormalLoginIntent.setClass(getActivity(), WebViewBaseActivity.class);
				startActivity(abnormalLoginIntent);
			}
			break;
		
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		// This is the matching unregister for the registration in onCreateView.
		getActivity().unregisterReceiver(mReceiver);
	}
	
	private boolean isAppInstalled(Context context, String packagename) {
        PackageInfo packageInfo;
        try {
            // Flag 0 requests only basic package data. getPackageInfo throws NameNotFoundException
            // for a package that is not installed, and that case is turned into a false return.
            packageInfo = context.getPackageManager().getPackageInfo(packagename, 0);
        } catch (PackageManager.NameNotFoundException e) {
            packageInfo = null;
            e.printStackTrace();
        }
        if (packageInfo == null) {
            return false;
        } else {
            return true;
        }
    }

}
