package com.sina.vdun.bean;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.sina.vdun.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import java.io.Serializable;

/**
 * Persists the Weibo uid, access token and gsid encrypted with a LocalSeedEncrypt built from the
 * device id. Reads must build it from the same id. The expiry is stored as a plain long.
 */
public class WeiboTokenInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	

    /**
     * SharedPreferences key for user ID.
     */
    private static final String KEY_UID = "uid";

    /**
     * SharedPreferences key for Weibo access token.
     */
    private static final String KEY_ACCESS_TOKEN = "access_token";

    /**
     * SharedPreferences key for expires time.
     */
    private static final String KEY_EXPIRES_IN = "expires_in";

    /**
     * SharedPreferences name for storing weibo access_token and other information.
     */
    private static final String PREFERENCES_NAME = "weibo_prefs";

    /**
     * SharedPreferences key for gsid.
     */
    private static final String KEY_GSID = "gsid";

    
    /**
     * 保存 accessToken 的 UID，Token 到 SharedPreferences
     *
     * @param context 上下文环境
     * @param token Weibo AccessToken
     */
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) {
            return;
        }
        LocalSeedEncrypt des =  new LocalSeedEncrypt(Utils.getDeviceId(context));
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();

        editor.putString(KEY_UID, des.getEncString(token.getUid()));
        editor.putString(KEY_ACCESS_TOKEN, des.getEncString(token.getToken()));
        // Stores the SDK's expiry time as given, so readAccessToken restores it unchanged.
        editor.putLong(KEY_EXPIRES_IN, token.getExpiresTime());
        editor.commit();
    }
    
    /**
     * 保存 gsid 到 SharedPreferences
     *
     * @param gsid Weibo gsid
     */
    public static void writeGsid(String gsid, Context context) {
        // An empty gsid leaves any stored gsid in place. Use deleteGsid to remove it.
        if (TextUtils.isEmpty(gsid)) {
            return ;
        }
        LocalSeedEncrypt des =  new LocalSeedEncrypt(Utils.getDeviceId(context));
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
 
        editor.putString(KEY_GSID, des.getEncString(gsid));
        editor.commit();
    }
	
    /**
     * 从 SharedPreferences 中读取 Weibo Access Token 信息
     * 
     * @param context 应用程序上下文环境
     * 
     * @return 返回 Token 对象
     */
    public static Oauth2AccessToken readAccessToken(Context context) {
        if (context == null) {
            return null;
        }
        Oauth2AccessToken token = new Oauth2AccessToken();
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        String uid = pref.getString(KEY_UID, "");
        String strtoken = pref.getString(KEY_ACCESS_TOKEN, "");
        // Both uid and token must be stored. If either is missing, null is returned instead of a
        // partly filled token.
        if (TextUtils.isEmpty(uid) || TextUtils.isEmpty(strtoken)) {
        	return null;
		}
        LocalSeedEncrypt des =  new LocalSeedEncrypt(Utils.getDeviceId(context));
        token.setUid(des.getDesString(uid));
        token.setToken(des.getDesString(strtoken));
        // A missing expiry reads back as 0.
        token.setExpiresTime(pref.getLong(KEY_EXPIRES_IN, 0));
        
        
        
        return token;
    }
    
    /**
     * 从 SharedPreferences 中读取 Weibo gsid
     * 
     * @param context 应用程序上下文环境
     * 
     * @return 返回 gsid
     */
    public static String readGsid(Context context){
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        
        String gsid = pref.getString(KEY_GSID, "");
        // An absent gsid returns null, not the empty default.
        if(!TextUtils.isEmpty(gsid)){

            LocalSeedEncrypt des =  new LocalSeedEncrypt(Utils.getDeviceId(context));
            gsid = des.getDesString(gsid);

            return gsid;
        }
        return null;
    }
    
    /**
     * 删除 SharedPreferences 中的 Weibo gsid 信息
     * 
     * @param context 应用程序上下文环境
     */
    public static void deleteGsid(Context context){
    	SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    	// Only the gsid is removed. The access token and uid remain.
    	pref.edit().remove(KEY_GSID).commit();
    }
    

    /**
     * 清空 SharedPreferences 中 Token信息。
     * 
     * @param context  应用程序上下文环境
     */
    public static void clear(Context context) {
        if (context == null) {
            return;
        }
        SharedPreferences pref = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        // Also removes the gsid written by writeGsid.
        editor.clear();
        editor.commit();
    }
	

}
