/*
 * Gives subclasses a protected ssoAuthorize that builds a WeiboAuth from the app key, redirect URL
 * and permission scopes and passes it to an SsoHandler, which starts the login. The login result
 * comes back through onActivityResult, which passes it to that handler, and the handler then
 * reports to an AuthListener. A valid token is saved through WeiboTokenInfo and the cookie cache
 * is cleared; failure, cancel and exceptions only show a toast.
 */
package com.sina.vdun;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.utils.Utils;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;

public class SSOActivity extends BaseActivity {

    protected WeiboAuth mWeiboAuth;

    protected SsoHandler mSsoHandler;
    
    protected Oauth2AccessToken mAccessToken;

    /**
     * Each call replaces mWeiboAuth and mSsoHandler, so onActivityResult feeds the most recent
     * handler.
     */
    protected void ssoAuthorize(AuthListener listener) {
        mWeiboAuth = new WeiboAuth(this, "YOUR_APP_KEY", "http://vdun.example/",
                "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write");
        mSsoHandler = new SsoHandler(this, mWeiboAuth);
        mSsoHandler.authorize(listener);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result reaches super; once ssoAuthorize has run, the handler also receives it,
        // whatever the request code.
        if (mSsoHandler != null) {
            mSsoHandler.authorizeCallBack(requestCode, resultCode, data);
        }
    }

    protected class AuthListener implements WeiboAuthListener {

        @Override
        public void onComplete(Bundle values) {
            // The parsed token is kept in mAccessToken even when invalid; only a valid session is
            // written to storage.
            mAccessToken = Oauth2AccessToken.parseAccessToken(values);
            if (mAccessToken.isSessionValid()) {
                WeiboTokenInfo.writeAccessToken(SSOActivity.this, mAccessToken);
                
                Toast.makeText(SSOActivity.this, "微博认证成功", Toast.LENGTH_SHORT).show();
                Utils.clearCookieCache(SSOActivity.this);
            } else {
                // When no valid token was parsed, any code value in the bundle is appended to the
                // failure message.
                String code = values.getString("code");
                String message = "微博认证失败";
                if (!TextUtils.isEmpty(code)) {
                    message = message + "\nObtained the code: " + code;
                }
                Toast.makeText(SSOActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public void onCancel() {
            Toast.makeText(SSOActivity.this, "取消认证", Toast.LENGTH_SHORT).show();
        }

        @Override
        public void onWeiboException(WeiboException e) {
            Toast.makeText(SSOActivity.this, "Auth exception : " + e.getMessage(), Toast.LENGTH_SHORT).show();
        }
    }
}
