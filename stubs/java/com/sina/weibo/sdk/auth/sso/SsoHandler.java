package com.sina.weibo.sdk.auth.sso;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.sina.weibo.sdk.auth.WeiboAuth;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/**
 * Plain stand-in for the Weibo sign-in SDK (a sign-in service is not rebuilt here). authorize
 * completes with the account named by the local sign-in setting, the system properties
 * vdun.signin.uid, vdun.signin.access_token and vdun.signin.expires_in (the stub server knows the
 * same account), and cancels when no account is set.
 */
public class SsoHandler {
    private final Activity activity;
    private final WeiboAuth auth;

    public SsoHandler(Activity activity, WeiboAuth auth) {
        this.activity = activity;
        this.auth = auth;
    }

    public void authorize(WeiboAuthListener listener) {
        String uid = System.getProperty("vdun.signin.uid");
        String token = System.getProperty("vdun.signin.access_token");
        if (uid == null || token == null) {
            listener.onCancel();
            return;
        }
        Bundle values = new Bundle();
        values.putString("uid", uid);
        values.putString("access_token", token);
        values.putString("expires_in", System.getProperty("vdun.signin.expires_in", "86400"));
        listener.onComplete(values);
    }

    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
        // The stand-in answers inside authorize, so no activity result carries a sign-in.
    }
}
