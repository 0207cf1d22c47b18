package com.sina.weibo.sdk.auth;

import android.content.Context;

/** Plain stand-in for the Weibo sign-in SDK: holds what a sign-in asks for. */
public class WeiboAuth {
    final Context context;
    final String appKey;
    final String redirectUrl;
    final String scope;

    public WeiboAuth(Context context, String appKey, String redirectUrl, String scope) {
        this.context = context;
        this.appKey = appKey;
        this.redirectUrl = redirectUrl;
        this.scope = scope;
    }
}
