/*
 * Collects app-wide constants: broadcast action names shared by senders and receivers, an OAuth
 * permission scope, preference keys, Weibo app settings and timing values.
 */
package com.sina.vdun.global;

public class Constants {
    public static final String THUMNAIL_CACHE_PATH = "vdun_thumnail";

    /**
     * Receivers compare actions with equals. The sender and the receiver must use the same
     * constant, as MoreFragment does for the gesture and config actions.
     */
    public static final String ACTION_INIT_SUCCESS = "com.sina.vdun.ACTION_INIT_SUCCESS";
    public static final String ACTION_SET_GESTURE_SUCCESS = "com.sina.vdun.ACTION_SET_GESTURE_SUCCESS";
    public static final String ACTION_GET_CONFIG_SUCCESS = "com.sina.vdun.ACTION_GET_CONFIG_SUCCESS";
    public static final String ACTION_ACCOUNT_ADDED = "com.sina.vdun.ACTION_ACCOUNT_ADDED";
    public static final String ACTION_ACCOUNT_CHANGED = "com.sina.vdun.ACTION_ACCOUNT_CHANGED";
    public static final String ACTION_UNBIND_SUCCESS = "com.sina.vdun.ACTION_UNBIND_SUCCESS";
    public static final String ACTION_BIND_SUCCESS = "com.sina.vdun.ACTION_BIND_SUCCESS";

    /**
     * A single comma-separated permission list with no spaces.
     */
    public static final String SCOPE = "email,direct_messages_read,direct_messages_write,friendships_groups_read,friendships_groups_write,statuses_to_me_read,follow_app_official_microblog,invitation_write";

    /**
     * Preference file name; the PREF_ keys below name entries stored in it.
     */
    public static final String PREFS = "prefs";
    public static final String PREF_CURRENT_VERSION_CODE = "pref_current_version_code";
    public static final String PREF_WIDGET = "pref_use_widget";

    public static final String WEIBO_APP_KEY = "YOUR_WEIBO_APP_KEY";
    public static final String WEIBO_REDIRECT_URL = "http://auth-redirect.example/";

    /**
     * Refresh period, in seconds.
     */
    public static final int REFRESH_INTERVAL_SEC = 60;

    public static final int INIT_OTP_CODE = 100;

    /**
     * Extra MD5 rounds over the ID number before the session id is mixed in.
     */
    public static final int FACE_ID_HASH_TIMES = 5;

}
