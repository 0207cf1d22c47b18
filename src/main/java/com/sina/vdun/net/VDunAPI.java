/*
 * Builds and sends the requests this client makes to the vdun service and to the Weibo open API.
 * Each public method fills a RequestParams form and hands it to VDunRestClient with the caller's
 * handler, except faceAction, faceCheckFace and faceVerify, which block and return parsed JSON.
 * Most vdun calls carry a seconds timestamp tm, a device tag m from getM and a signature s from
 * getS over a per-endpoint concatenation ending in tm, appkey and md5. The bindapp calls instead
 * sign an alphabetically keyed string with the stored access token and send the JSON encrypted
 * through getEncString. Shared state lives in static fields, so getInstance must run first to set
 * IMEI and v.
 */
package com.sina.vdun.net;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Base64;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.SyncHttpClient;
import com.sina.vdun.bean.TokenInfo;
import com.sina.vdun.bean.VdunTokenInfo;
import com.sina.vdun.bean.VersionInfo;
import com.sina.vdun.bean.WeiboTokenInfo;
import com.sina.vdun.global.Constants;
import com.sina.vdun.global.VDunApplication;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.Utils;
import com.sina.vdun.utils.encry.MD5;
import com.sina.vdun.utils.encry.NetSeedEncrypt;
import com.sina.vdun.utils.encry.SHA;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;

import org.apache.http.Header;
import org.apache.http.message.BasicHeader;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 维盾接口
 */
public class VDunAPI {

    /**
     * Log tag used by every Logger call in this class.
     */
    private static final String TAG = "VDunAPI";

    /**
     * Created by the first getInstance call; every later call returns it, whatever Context that
     * call passes.
     */
    private static VDunAPI sApi = null;

    /**
     * Sent as appkey, and appended near the end of every string that getS signs.
     */
    private static String appkey = VDunApplication.APPKEY;

    /**
     * Key passed to SHA.encrypt in getS; it is only used for signing and is never put into a
     * request parameter here.
     */
    private static String verifyBindSecretKey = VDunApplication.VERIFY_BIND_SECRET_KEY;

    /**
     * Mixed into the fingerprint-password hash in setFingerPwd, between the uid and the password.
     */
    private static String secretKey4 = VDunApplication.SECRET_KEY4;

    /**
     * Root of the vdun endpoints; qrcodeLogin also checks URLs against it before attaching the
     * gsid cookie.
     */
    private static final String HOST = "https://vdun.weibo.com/";

    /**
     * Four-digit random value persisted under "rand" in shared preferences, so one value is reused
     * across launches; getM weaves it into m, and getS and the private getSign prefix it to the
     * text they sign.
     */
    private static String rand;
    /**
     * Unix time in seconds as a string, rewritten at the start of each signed request; the method
     * then both sends it and signs it.
     */
    private static String tm;
    /**
     * Cached device tag; once it is non-empty, getM returns it without reading preferences or
     * hashing again.
     */
    private static String mResult;
    /**
     * Appended after IMEI and tm in the text getToken signs; it is never sent as a parameter of
     * its own.
     */
    private static String sTempToken = "YOUR_TEMP_TOKEN";
    /**
     * Hex MD5 of IMEI, assigned by getM; every string passed to getS ends with it, so getM must
     * run before that string is built.
     */
    private static String md5;
    /**
     * Device identifier from Utils.getDeviceId; it feeds m, and the bindapp calls send it as both
     * sn and k.
     */
    private static String IMEI;
    /**
     * Formatted version name, sent as v and part of most signatures.
     */
    private static String v;

    /**
     * Context from the first getInstance call, used for shared preferences and for reading stored
     * tokens.
     */
    private Context mContext;

    /**
     * Prefix for the v1.6 endpoints; calls to other API versions build their URL from HOST.
     */
    private static final String BASE_URL = "https://vdun.weibo.com/api/v1.6/";

    private VDunAPI(Context ctx) {

        // These are static, so they stay set for every later call through the singleton.
        IMEI = Utils.getDeviceId(ctx);
        v = VersionInfo.getFormatVerName(ctx);

        mContext = ctx;

    }

    /**
     * Lazy, synchronized singleton accessor; only the Context of the first call is kept.
     */
    public static synchronized VDunAPI getInstance(Context ctx) {
        if (sApi == null) {
            sApi = new VDunAPI(ctx);
        }
        return sApi;
    }

    /**
     * 是否绑定过手机号
     */
    public void hasBoundPhone(String username,
                              AsyncHttpResponseHandler handler) {
        // Milliseconds divided by 1000, so 123456789 ms becomes "123456". The same string is both
        // sent and signed, so the two agree.
        tm = (System.currentTimeMillis() / 1000) + "";
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("appkey", appkey);
        params.put("tm", tm);
        // m is put before s is computed because getM assigns md5, which the signed string on the
        // next line ends with; on a first call in the other order the concatenation would contain
        // "null" in place of the hash.
        params.put("m", getM(mContext));
        params.put("s", getS(username + v + tm + appkey + md5, mContext));
        params.put("v", v);
        Logger.d(TAG, params.toString());
        VDunRestClient.post(BASE_URL + "has_bound_phone", params, handler);
    }

    /**
     * 发送绑定短信
     */
    public void sendMsgForBind(String username, TokenInfo tokenInfo, String phoneNum, String accessToken, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";
        RequestParams params = new RequestParams();
        // Every optional field starts as the literal "0", so the signed string always has its five
        // leading parts even when nothing is supplied.
        String strsn = "0";
        String strtoken = "0";
        String strphone = "0";
        String struser = "0";
        String straccesstoken = "0";
        // A null tokenInfo leaves sn and token at "0"; otherwise a single OTP value is read and
        // used for both the token parameter and the signature.
        if (tokenInfo != null) {
            strtoken = tokenInfo.getOtp();
            strsn = tokenInfo.SN;
        }
        if (!TextUtils.isEmpty(username)) {
            struser = username;
        }
        // Phone and access token are accepted only as a pair: if either one is empty, both are
        // sent as "0".
        if (!TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(accessToken)) {
            strphone = phoneNum;
            straccesstoken = accessToken;
        }

        params.put("username", struser);
        params.put("accesstoken", straccesstoken);
        params.put("phone", strphone);
        params.put("sn", strsn);
        params.put("token", strtoken);
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));

        // The signed order (sn, token, user, access token, phone) differs from the put order.
        // Example: null tokenInfo, username "u1" and no phone give "00u100" followed by v, tm,
        // appkey and md5.
        params.put("s", getS(strsn + strtoken + struser + straccesstoken + strphone + v + tm + appkey + md5, mContext));

        VDunRestClient.post(BASE_URL + "send_msg_for_bind", params, handler);
    }


    /**
     * 发送验证短信
     */
    public void sendMsgForVerify(String username, TokenInfo tokenInfo, String phoneNum, String accessToken, AsyncHttpResponseHandler handler) {
        // Same defaulting and signature as sendMsgForBind; only the endpoint differs, on the v2.5
        // path built from HOST.
        tm = (System.currentTimeMillis() / 1000) + "";
        RequestParams params = new RequestParams();
        String strsn = "0";
        String strtoken = "0";
        String strphone = "0";
        String struser = "0";
        String straccesstoken = "0";
        if (tokenInfo != null) {
            strtoken = tokenInfo.getOtp();
            strsn = tokenInfo.SN;
        }
        if (!TextUtils.isEmpty(username)) {
            struser = username;
        }
        if (!TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(accessToken)) {
            strphone = phoneNum;
            straccesstoken = accessToken;
        }

        params.put("username", struser);
        params.put("accesstoken", straccesstoken);
        params.put("phone", strphone);
        params.put("sn", strsn);
        params.put("token", strtoken);
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));

        params.put("s", getS(strsn + strtoken + struser + straccesstoken + strphone + v + tm + appkey + md5, mContext));

        VDunRestClient.post(HOST + "api/v2.5/send_msg_for_verify", params, handler);
    }

    /**
     * 文字短信验证码校验
     */
    public void checkSmsCode(String username, String code, TokenInfo tokenInfo, String phoneNum, String accessToken, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";


        // Same defaults as sendMsgForBind; the code is sent as vcode and signed right after the
        // token.
        String strsn = "0";
        String strtoken = "0";
        String strphone = "0";
        String struser = "0";
        String straccesstoken = "0";
        if (tokenInfo != null) {
            strtoken = tokenInfo.getOtp();
            strsn = tokenInfo.SN;
        }
        if (!TextUtils.isEmpty(username)) {
            struser = username;
        }
        if (!TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(accessToken)) {
            strphone = phoneNum;
            straccesstoken = accessToken;
        }

        if (tokenInfo != null) {
            tokenInfo.getOtp();
        }

        RequestParams params = new RequestParams();
        params.put("username", struser);
        params.put("accesstoken", straccesstoken);
        params.put("phone", strphone);
        params.put("sn", strsn);
        params.put("token", strtoken);
        params.put("vcode", code);
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));

        // Example: null tokenInfo, code "1234", username "u1" and no phone sign "001234u100"
        // followed by v, tm, appkey and md5.
        params.put("s", getS(strsn + strtoken + code + struser + straccesstoken + strphone + v + tm + appkey + md5, mContext));

        VDunRestClient.post(BASE_URL + "check_vcode", params, handler);
    }

    /**
     * 文字短信验证码校验
     */
    public void checkVcode(String username, String code, TokenInfo tokenInfo, String phoneNum, String accessToken, AsyncHttpResponseHandler handler) {
        // Same parameters and signature as checkSmsCode, but posted to the v2.5 check_vcode
        // endpoint instead of the v1.6 one.
        tm = (System.currentTimeMillis() / 1000) + "";


        String strsn = "0";
        String strtoken = "0";
        String strphone = "0";
        String struser = "0";
        String straccesstoken = "0";
        if (tokenInfo != null) {
            strtoken = tokenInfo.getOtp();
            strsn = tokenInfo.SN;
        }
        if (!TextUtils.isEmpty(username)) {
            struser = username;
        }
        if (!TextUtils.isEmpty(phoneNum) && !TextUtils.isEmpty(accessToken)) {
            strphone = phoneNum;
            straccesstoken = accessToken;
        }

        if (tokenInfo != null) {
            tokenInfo.getOtp();
        }

        RequestParams params = new RequestParams();
        params.put("username", struser);
        params.put("accesstoken", straccesstoken);
        params.put("phone", strphone);
        params.put("sn", strsn);
        params.put("token", strtoken);
        params.put("vcode", code);
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));

        params.put("s", getS(strsn + strtoken + code + struser + straccesstoken + strphone + v + tm + appkey + md5, mContext));
        System.out.println("check_vcode_test");
        VDunRestClient.post(HOST + "api/v2.5/check_vcode", params, handler);
    }

    /**
     * 获取服务器时间
     */
    public void checkServerTime(AsyncHttpResponseHandler handler) {
        // Unsigned GET with no parameters and no timestamp.
        VDunRestClient.get(HOST + "manage/token/get_svr_time", null, handler);
    }


    /**
     * 获取用户信息
     */
    public void getUserInfo(String uid, TokenInfo tokenInfo, AsyncHttpResponseHandler handler) {
        // tokenInfo must be non-null here and in every method below that reads tokenInfo.SN; the
        // OTP is read once so the sent token and the signed token match. No v is sent or signed
        // for this endpoint.
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        params.put("tm", tm);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        params.put("s", getS(tokenInfo.SN + token + uid + tm + appkey + md5, mContext));
        Logger.d(TAG, params.toString());

        VDunRestClient.post(HOST + "api/v1.5/get_user_info", params, handler);
    }

    /**
     * 获取绑定的账号信息
     */
    public void getAccountInfo(String uid, TokenInfo tokenInfo, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        // Unlike getUserInfo, v is both sent and signed here, between the uid and tm.
        params.put("s", getS(tokenInfo.SN + token + uid + v + tm + appkey + md5, mContext));

        VDunRestClient.post(BASE_URL + "get_account_info", params, handler);
    }


    /**
     * 解绑账号
     */
    public void unbindAccount(String uid, String username, TokenInfo tokenInfo, AsyncHttpResponseHandler handler) {
        // The signature covers uid and then username, after sn and token.
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("username", username);
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        params.put("tm", tm);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        params.put("s", getS(tokenInfo.SN + token + uid + username + tm + appkey + md5, mContext));
        VDunRestClient.post(HOST + "api/v1.5/unbind", params, handler);
    }

    /**
     * 再次解绑账号
     */
    public void unbindAccountAgain(String uid, String username, TokenInfo tokenInfo, AsyncHttpResponseHandler handler) {
        // Builds exactly the same request as unbindAccount and posts it to the same unbind
        // endpoint.
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("username", username);
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        params.put("tm", tm);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        params.put("s", getS(tokenInfo.SN + token + uid + username + tm + appkey + md5, mContext));
        VDunRestClient.post(HOST + "api/v1.5/unbind", params, handler);
    }

    /**
     * 根据sn获取uid
     */
    public void getUidBySn(TokenInfo tokenInfo, AsyncHttpResponseHandler handler) {
        // Only the token identity and time are sent and signed; no uid or username is involved.
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();

        RequestParams params = new RequestParams();
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        params.put("tm", tm);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        params.put("s", getS(tokenInfo.SN + token + tm + appkey + md5, mContext));

        VDunRestClient.post(HOST + "api/v1.5/get_uid_by_sn", params, handler);
    }

    /**
     * 校验accesstoken
     */
    public void checkAccessToken(String username, String accesstoken, AsyncHttpResponseHandler handler) {
        // Needs no TokenInfo; the signature covers the username and access token, then v, tm,
        // appkey and md5.
        tm = (System.currentTimeMillis() / 1000) + "";

        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("accesstoken", accesstoken);
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        params.put("s", getS(username + accesstoken + v + tm + appkey + md5, mContext));

        VDunRestClient.post(BASE_URL + "check_accesstoken", params, handler);
    }

    /**
     * 状态锁
     *
     * @param uid
     * @param tokenInfo
     * @param operateCode 操作码
     * @param handler
     */
    public void lockStatus(String uid, TokenInfo tokenInfo, int operateCode, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        // Sent as a decimal string; in the signature the int concatenates to the same digits, so
        // operate 3 appears as "3" in both places.
        params.put("operate", String.valueOf(operateCode));
        params.put("tm", tm);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        params.put("s", getS(tokenInfo.SN + token + uid + operateCode + tm + appkey + md5, mContext));
        VDunRestClient.post(HOST + "api/v1.5/lock_status", params, handler);
    }

    /**
     * 定时锁
     *
     * @param uid
     * @param tokenInfo
     * @param operateCode     操作码
     * @param lock_time       锁定时间
     * @param unlock_time     解锁时间
     * @param sms             是否短信通知
     * @param handler
     */
    public void timerLock(String uid, TokenInfo tokenInfo, int operateCode, int lock_time, int unlock_time, int sms, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        params.put("operate", String.valueOf(operateCode));
        params.put("lock_time", String.valueOf(lock_time));
        params.put("unlock_time", String.valueOf(unlock_time));
        params.put("sms", String.valueOf(sms));

        params.put("tm", tm);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        // lock_time, unlock_time and sms are sent, but the signed string is the same shape as in
        // lockStatus and does not include them.
        params.put("s", getS(tokenInfo.SN + token + uid + operateCode + tm + appkey + md5, mContext));
        VDunRestClient.post(HOST + "api/v1.5/timer_lock", params, handler);
    }

    /**
     * gsid登录验证
     */
    public void checkGsid(String uid, String gsid, TokenInfo tokenInfo, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();


        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("gsid", gsid);
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        // The gsid is signed right after the uid and before v.
        params.put("s", getS(tokenInfo.SN + token + uid + gsid + v + tm + appkey + md5, mContext));

        VDunRestClient.post(BASE_URL + "check_gsid", params, handler);
    }


    /**
     * 获取登录保护信息
     */
    public void getLoginProtect(String uid, TokenInfo tokenInfo, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();

        RequestParams params = new RequestParams();
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        params.put("tm", tm);
        params.put("uid", uid);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        // Signs sn, token, uid, tm, appkey and md5, with no version.
        params.put("s", getS(tokenInfo.SN + token + uid + tm + appkey + md5, mContext));

        VDunRestClient.post(HOST + "api/v1.5/get_login_protection", params, handler);
    }

    /**
     * 设置登录保护
     *
     * @param pt 保护项
     * @param cc 时钟项
     * @param handler
     */
    public void setLoginProtect(String uid, TokenInfo tokenInfo, String pt, String cc, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        params.put("pt", pt);
        params.put("cc", cc);
        params.put("tm", tm);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        // pt and cc are signed in that order, right after the uid.
        params.put("s", getS(tokenInfo.SN + token + uid + pt + cc + tm + appkey + md5, mContext));

        VDunRestClient.post(HOST + "api/v1.5/set_login_protection", params, handler);
    }

    /**
     * 获取配置
     */
    public void getConfig(AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";

        RequestParams params = new RequestParams();
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        // Carries no user or token data; the signature covers only the version, time, key and md5.
        params.put("s", getS(v + tm + appkey + md5, mContext));

        VDunRestClient.post(BASE_URL + "get_config", params, handler);
    }

    /**
     * 发布带图片的微博
     */
    public void sendWeiboWithPic(Oauth2AccessToken accessToken, String weiboText, String picUrl, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Goes straight to the Weibo open API with the OAuth token as a form field and no vdun
        // signature; accessToken must be non-null.
        params.put("access_token", accessToken.getToken());
        params.put("status", weiboText);
        params.put("url", picUrl);
        VDunRestClient.post("https://api.weibo.com/2/statuses/upload_url_text.json", params, handler);
    }

    /**
     * 发布微博
     */
    public void sendWeibo(Oauth2AccessToken accessToken, String weiboText, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Text-only variant of sendWeiboWithPic, with the same token handling.
        params.put("access_token", accessToken.getToken());
        params.put("status", weiboText);
        VDunRestClient.post("https://api.weibo.com/2/statuses/update.json", params, handler);
    }

    /**
     * 关注微博用户
     */
    public void followWeibo(Oauth2AccessToken accessToken, String newUid, AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // newUid is the account to follow; the token is sent as a form field, as in the other
        // Weibo calls.
        params.put("access_token", accessToken.getToken());
        params.put("uid", newUid);
        VDunRestClient.post("https://api.weibo.com/2/friendships/create.json", params, handler);
    }

    /**
     * 校验状态锁授权
     *
     * @param uid
     * @param up
     * @param tokenInfo
     * @param handler
     */
    public void checkAuth(String uid, String up, TokenInfo tokenInfo, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();
        // Logs the up value before signing; up is signed after the uid and before v.
        Logger.d(TAG, "up-->" + up);
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("up", up);
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        params.put("s", getS(tokenInfo.SN + token + uid + up + v + tm + appkey + md5, mContext));

        // This is one of the v1.7 endpoints, addressed from HOST.
        VDunRestClient.post(HOST + "api/v1.7/check_auth", params, handler);
    }

    /**
     * 设置指纹密码
     * @param uid
     * @param password
     * @param tokenInfo
     * @param handler
     */
    public void setFingerPwd(String uid, String password, TokenInfo tokenInfo, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";
        String token = tokenInfo.getOtp();
        // The password is sent only as this SHA-256 of uid, secretKey4 and password, and the same
        // hash is also part of the signature.
        String fpw = SHA.sha256(uid + secretKey4 + password);

        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("fpw", fpw);
        params.put("sn", tokenInfo.SN);
        params.put("token", token);
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        params.put("s", getS(tokenInfo.SN + token + uid + fpw + v + tm + appkey + md5, mContext));

        VDunRestClient.post(HOST + "api/v1.7/set_finger_password", params, handler);
    }

    /**
     * 检查版本
     */
    public void checkVersion(AsyncHttpResponseHandler handler) {
        RequestParams params = new RequestParams();
        // Plain GET with empty params to a separate update host; nothing is signed.
        VDunRestClient.get("http://vdun.appsina.com/android_client_update_check/", params, handler);
    }

    /**
     * 二维码登录微博
     *
     * @param url
     * @param handler
     */
    public void qrcodeLogin(String url, AsyncHttpResponseHandler handler) {
        // The URL is used exactly as given; only the cookie header depends on it.
        RequestParams params = new RequestParams();
        String gsid = WeiboTokenInfo.readGsid(mContext);
        // Stays null when no gsid is stored or the URL lies outside HOST, so such requests go out
        // without the extra header.
        Header[] headers = null;
        // The session cookie goes with this request alone, and only to the vdun host.
        if (gsid != null && url.startsWith(HOST)) {
            String cookie = "gsid_CTandWM=" + gsid;
            headers = new Header[] {new BasicHeader("Cookie", cookie)};
        }
        VDunRestClient.get(url, headers, params, handler);
    }

    /**
     * Produces the device tag m, 36 characters long: the 32 hex digits of MD5(IMEI), with one
     * digit of rand inserted after each 8-character block.
     */
    private static String getM(Context ctx) {
        if (mResult != null && !mResult.equals("")) {// 减少计算
            return mResult;
        } else {
            // md5 is assigned only on this uncached path; later signature strings rely on it still
            // holding the value from the first call.
            md5 = MD5.hexdigest(IMEI);
            SharedPreferences sharedPreferences = ctx.getSharedPreferences(Constants.PREFS,
                    Context.MODE_PRIVATE);
            rand = sharedPreferences.getString("rand", "");
            // An empty stored value means the first run, so a new rand is made and committed
            // before it is used.
            if (rand.equals("")) {
                // Math.random() lies in [0,1), so this rounds a value in [1000,10000) and gives
                // 1000 to 10000; only the first four characters are read.
                rand = Math.round(Math.random() * 9000 + 1000) + "";
                sharedPreferences.edit().putString("rand", rand).commit();
            }
            // Example: with md5 "aaaaaaaabbbbbbbbccccccccdddddddd" and rand "4821", the result is
            // "aaaaaaaa4bbbbbbbb8cccccccc2dddddddd1".
            mResult = md5.substring(0, 8) + rand.charAt(0)
                    + md5.substring(8, 16) + rand.charAt(1)
                    + md5.substring(16, 24) + rand.charAt(2)
                    + md5.substring(24, 32) + rand.charAt(3);

            return mResult;
        }
    }

    /**
     * Builds the signature s: SHA.encrypt with verifyBindSecretKey over rand plus the caller's
     * string, then a fresh random digit after each 16-character block of the first 64 characters,
     * giving 68 characters.
     */
    private static String getS(String params, Context ctx) {
        // Loads or creates rand only when getM has not already set it in this process.
        if (rand == null) {
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("vdun",
                    Context.MODE_PRIVATE);
            rand = sharedPreferences.getString("rand", "");
            if (rand.equals("")) {
                rand = Math.round(Math.random() * 9000 + 1000) + "";
                sharedPreferences.edit().putString("rand", rand).commit();
            }
        }

        String enSign = SHA.encrypt(rand + params, verifyBindSecretKey);
        // These four digits are inserted but not signed, so s differs from call to call even for
        // identical input.
        String rand_s = Math.round(Math.random() * 9000 + 1000) + "";

        Logger.d(TAG, "enSign:" + enSign);

        // Example: with the four 16-character blocks A, B, C and D and rand_s "7305", the result
        // is A followed by 7, then B 3, C 0 and D 5.
        String result = enSign.substring(0, 16) + rand_s.charAt(0)
                + enSign.substring(16, 32) + rand_s.charAt(1)
                + enSign.substring(32, 48) + rand_s.charAt(2)
                + enSign.substring(48, 64) + rand_s.charAt(3);
        return result;
    }

    /**
     * Same layout as getM but over MD5(rand + params): the persisted rand digits, not fresh ones,
     * follow each 8-character block, so equal input always yields an equal 36-character sign.
     */
    private static String getSign(String params, Context ctx) {
        if (rand == null) {
            SharedPreferences sharedPreferences = ctx.getSharedPreferences("vdun",
                    Context.MODE_PRIVATE);
            rand = sharedPreferences.getString("rand", "");
            if (rand.equals("")) {
                rand = Math.round(Math.random() * 9000 + 1000) + "";
                sharedPreferences.edit().putString("rand", rand).commit();
            }
        }

        String enSign = MD5.hexdigest(rand + params);
        String result = enSign.substring(0, 8) + rand.charAt(0)
                + enSign.substring(8, 16) + rand.charAt(1)
                + enSign.substring(16, 24) + rand.charAt(2)
                + enSign.substring(24, 32) + rand.charAt(3);
        return result;
    }

    /**
     * 获取临时token
     */
    public void getToken(AsyncHttpResponseHandler handler) {
        // Uses the t/k/sign form instead of m and s: k is the raw device id and ty is fixed at
        // "2".
        tm = (System.currentTimeMillis() / 1000) + "";

        RequestParams params = new RequestParams();
        params.put("t", tm);
        params.put("k", IMEI);
        // mContext has static type Context, so this resolves to the private getSign(String,
        // Context), which includes rand, not the public (String, String) overload.
        params.put("sign", getSign(IMEI + tm + sTempToken, mContext));
        params.put("ty", "2");

        Logger.d(TAG, params.toString());

        VDunRestClient.post(HOST + "vdun/get_tk", params, handler);
    }

    /**
     * 获取seed
     */
    public void getSeed(AsyncHttpResponseHandler handler) {
        // type is fixed at "1", and the same "1" leads the signed string so the two match.
        tm = (System.currentTimeMillis() / 1000) + "";

        RequestParams params = new RequestParams();
        params.put("type", "1");
        params.put("appkey", appkey);
        params.put("tm", tm);
        params.put("m", getM(mContext));

        params.put("s", getS("1" + tm + appkey + md5, mContext));

        Logger.d(TAG, params.toString());

        // Sent as a GET, so the signed fields travel in the query string.
        VDunRestClient.get(HOST + "manage/token/get_seed_2", params, handler);
    }

    /**
     * 获取用于绑定的消息
     */
    public void bindAppMsg(String sid, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";
        RequestParams params = new RequestParams();
        // A stored vdun access token is required; it both signs the payload and keys its
        // encryption.
        String accessToken = VdunTokenInfo.readAccessToken(mContext).getToken();

        // 请求有效期截止时间
        long time = (System.currentTimeMillis() + expired) / 1000;
        // expired is 300000 ms, so t lies five minutes ahead in seconds: at 1,000,000 ms,
        // (1,000,000 + 300,000) / 1000 gives 1300.
        String t = String.valueOf(time);
        // md5(sid=[sid]&sn=[sn]&t=[t][access_token])
        String str_para = "sid=" + sid + "&sn=" + IMEI + "&t=" + t;
        String sign = MD5.hexdigest(str_para + accessToken);
        // The JSON carries the fields together with their sign; both sn and k hold IMEI.
        JSONObject jo = new JSONObject();
        try {
            jo.put("sid", sid);
            jo.put("sign", sign);
            jo.put("t", t);
            jo.put("sn", IMEI);
            jo.put("k", IMEI);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jo.toString();
        System.out.println("jsonStr:" + jsonStr);
        // getEncString keys with MD5 of the access token, prefixes 8 hex characters of MD5(json +
        // key + expiry) and the expiry seconds to the JSON, applies RC4, and then Base64-encodes
        // the result without line breaks.
        String data = getEncString(jsonStr, accessToken);
        params.put("data", data);
        // k is also sent in clear, next to the encrypted data.
        params.put("k", IMEI);

        Logger.d(TAG, params.toString());

        VDunRestClient.post(HOST + "bindapp/get_msg", params, handler);
    }

    /**
     * 将json加密为base64
     *
     * @param jsonStr
     * @return
     */
    public String getEncString(String jsonStr, String accessToken) {
        // 将token md5
        String key = MD5.hexdigest(accessToken);
        // 将时间戳与jsonStr拼上md5(jsonStr,key,expired)
        long expired = (System.currentTimeMillis() + this.expired) / 1000;
        // signData 8位是md5
        String signData = MD5.hexdigest(jsonStr + key + expired).substring(0, 8) + expired + jsonStr;
        // 将密钥key作算法rc4加密
        byte[] rc4Encrypt = NetSeedEncrypt.RC4Enc(signData, key);
        // base64编码
        String resultStr = Base64.encodeToString(rc4Encrypt, Base64.NO_WRAP);
        // 把base64字符中的特殊字符转换
        resultStr = resultStr.replace("+", "_").replace("/", "-").replace("=", "");

        // After Base64, "+" becomes "_", "/" becomes "-" and padding is dropped; a 10-byte
        // ciphertext encodes to 16 characters ending in "==" and is returned as 14. The expiry in
        // signData is computed here on its own, also from the expired field.
        return resultStr;
    }

    // 绑定请求的有效时间
    private long expired = 300000;

    /**
     * 确认绑定
     *
     * @param sid
     * @param tk
     * @param vsn
     * @param handler
     */
    public void bindAppConfirm(String sid, String tk, String vsn, AsyncHttpResponseHandler handler) {
        tm = (System.currentTimeMillis() / 1000) + "";
        RequestParams params = new RequestParams();
        // Same envelope as bindAppMsg, adding token (from tk) and vsn to both the signed string
        // and the JSON.
        String accessToken = VdunTokenInfo.readAccessToken(mContext).getToken();

        // md5(sid=[sid]&sn=[sn]&t=[t]&token=[tk]&vsn=[vsn][access_token])
        long time = (System.currentTimeMillis() + expired) / 1000;
        String t = String.valueOf(time);
        String str_para = "sid=" + sid + "&sn=" + IMEI + "&t=" + t + "&token=" + tk + "&vsn=" + vsn;
        String sign = MD5.hexdigest(str_para + accessToken);
        JSONObject jo = new JSONObject();
        try {
            jo.put("sid", sid);
            jo.put("token", tk);
            jo.put("vsn", vsn);
            jo.put("sign", sign);
            jo.put("t", t);
            jo.put("sn", IMEI);
            jo.put("k", IMEI);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jo.toString();
        String data = getEncString(jsonStr, accessToken);
        params.put("data", data);
        params.put("k", IMEI);

        VDunRestClient.post(HOST + "bindapp/bind_confirm", params, handler);
    }

    /**
     * 解除应用绑定
     *
     * @param username
     * @param token
     * @param vsn
     */
    public void bindAppUnbind(String username, String token, String vsn, AsyncHttpResponseHandler handler) {
        // Identifies the binding by username rather than sid; the signed keys sn, t, token,
        // username and vsn are again in alphabetical order.
        tm = (System.currentTimeMillis() / 1000) + "";
        RequestParams params = new RequestParams();
        String accessToken = VdunTokenInfo.readAccessToken(mContext).getToken();

        long time = (System.currentTimeMillis() + expired) / 1000;
        String t = String.valueOf(time);
        String str_para = "sn=" + IMEI + "&t=" + t + "&token=" + token + "&username=" + username + "&vsn=" + vsn;
        String sign = MD5.hexdigest(str_para + accessToken);
        JSONObject jo = new JSONObject();
        try {
            jo.put("username", username);
            jo.put("token", token);
            jo.put("vsn", vsn);
            jo.put("sign", sign);
            jo.put("t", t);
            jo.put("sn", IMEI);
            jo.put("k", IMEI);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jo.toString();
        String data = getEncString(jsonStr, accessToken);
        params.put("data", data);
        params.put("k", IMEI);

        VDunRestClient.post(HOST + "bindapp/unbind", params, handler);
    }

    /**
     * @param username
     * @param token
     * @param vsn
     */
    public void bindAppUnbindPay(String username, String token, String vsn, AsyncHttpResponseHandler handler) {
        // Same payload, sign and encryption as bindAppUnbind, posted to the unbind_pay endpoint.
        tm = (System.currentTimeMillis() / 1000) + "";
        RequestParams params = new RequestParams();
        String accessToken = VdunTokenInfo.readAccessToken(mContext).getToken();

        // md5(sn=[sn]&t=[t]&token=[token]&username=[username]&vsn=[vsn][access_token])
        long time = (System.currentTimeMillis() + expired) / 1000;
        String t = String.valueOf(time);
        String str_para = "sn=" + IMEI + "&t=" + t + "&token=" + token + "&username=" + username + "&vsn=" + vsn;
        String sign = MD5.hexdigest(str_para + accessToken);
        JSONObject jo = new JSONObject();
        try {
            jo.put("username", username);
            jo.put("token", token);
            jo.put("vsn", vsn);
            jo.put("sign", sign);
            jo.put("t", t);
            jo.put("sn", IMEI);
            jo.put("k", IMEI);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jo.toString();
        String data = getEncString(jsonStr, accessToken);
        params.put("data", data);
        params.put("k", IMEI);
        System.out.println("bindapp/unbind_pay");
        VDunRestClient.post(HOST + "bindapp/unbind_pay", params, handler);
    }

    /**
     * @param vsns
     * @param handler
     */
    public void bindRelationCheck(String vsns, AsyncHttpResponseHandler handler) {
        // vsns is passed as a single string, and is signed and encrypted in the same envelope as
        // the other bindapp calls.
        tm = (System.currentTimeMillis() / 1000) + "";
        RequestParams params = new RequestParams();
        String accessToken = VdunTokenInfo.readAccessToken(mContext).getToken();

        // md5(sn=[sn]&t=[t]&vsns=[vsns][access_token])
        long time = (System.currentTimeMillis() + expired) / 1000;
        String t = String.valueOf(time);
        String str_para = "sn=" + IMEI + "&t=" + t + "&vsns=" + vsns;
        String sign = MD5.hexdigest(str_para + accessToken);
        JSONObject jo = new JSONObject();
        try {
            jo.put("vsns", vsns);
            jo.put("sign", sign);
            jo.put("t", t);
            jo.put("sn", IMEI);
            jo.put("k", IMEI);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        String jsonStr = jo.toString();
        String data = getEncString(jsonStr, accessToken);
        params.put("data", data);
        params.put("k", IMEI);

        VDunRestClient.post(HOST + "bindapp/check_bind_relation", params, handler);
    }

    /**
     * 人脸验证状态
     */
    public void faceStatus(String uid, AsyncHttpResponseHandler handler) {
        // Standard m/s signing over uid, v, tm, appkey and md5, on the v1.8 face path.
        tm = (System.currentTimeMillis() / 1000) + "";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        params.put("s", getS(uid + v + tm + appkey + md5, mContext));
        VDunRestClient.post(HOST + "api/v1.8/face/status", params, handler);
    }

    /**
     * 校验身份证号
     */
    public void faceCheckID(String uid, String sessionId, String hash, AsyncHttpResponseHandler handler) {
        // The session id and hash are signed in that order, between the uid and the version.
        tm = (System.currentTimeMillis() / 1000) + "";
        RequestParams params = new RequestParams();
        params.put("uid", uid);
        params.put("session_id", sessionId);
        params.put("hash", hash);
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        params.put("s", getS(uid + sessionId + hash + v + tm + appkey + md5, mContext));
        VDunRestClient.post(HOST + "api/v1.8/face/check_id", params, handler);
    }

    /**
     * 获取人脸动作 (阻塞, 不可在主线程调用)
     */
    public JSONObject faceAction(String username, String sessionId) {
        // Blocks until the server answers; the result is null if the request fails or the body is
        // not JSON.
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("session_id", sessionId);
        return postSync(HOST + "api/v1.8/face/action", params);
    }

    /**
     * 人脸比对 (阻塞, 不可在主线程调用)
     */
    public JSONObject faceCheckFace(String username, String sessionId, String images) {
        // images is sent as one string field; like the other blocking face calls, it returns null
        // on failure.
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("session_id", sessionId);
        params.put("images", images);
        return postSync(HOST + "api/v1.8/face/check_face", params);
    }

    /**
     * 人脸与身份证核验 (阻塞, 不可在主线程调用)
     */
    public JSONObject faceVerify(String username, String images, String cardData, String sessionId) {
        // Sends the card data with the images; only the common fields added by postSync are
        // signed.
        RequestParams params = new RequestParams();
        params.put("username", username);
        params.put("session_id", sessionId);
        params.put("images", images);
        params.put("card_data", cardData);
        return postSync(HOST + "api/v1.8/face/verify", params);
    }

    /**
     * Adds the common tm, v, appkey, m and s fields to the caller's params; here s covers tm, v,
     * appkey and md5 in that order, so the caller's own fields are not signed.
     */
    private JSONObject postSync(String url, RequestParams params) {
        tm = (System.currentTimeMillis() / 1000) + "";
        params.put("tm", tm);
        params.put("v", v);
        params.put("appkey", appkey);
        params.put("m", getM(mContext));
        params.put("s", getS(tm + v + appkey + md5, mContext));
        // A one-element array lets the anonymous handler hand its result back, since it cannot
        // assign a local variable of this method.
        final JSONObject[] result = new JSONObject[1];
        // SyncHttpClient runs the handler on the calling thread before post returns, so result[0]
        // is already set, or left null, when it is read below.
        new SyncHttpClient().post(VDunRestClient.mapUrl(url), params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    // The body is decoded with the platform default charset; a body that is not
                    // JSON only prints a stack trace and leaves the result null.
                    result[0] = new JSONObject(new String(responseBody));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // A failure is only logged; the caller sees null.
                Logger.e(TAG, "request failed-->" + url);
            }
        });
        return result[0];
    }

    /**
     * 获取加密数据签名
     *
     * @param str_para
     * @return
     */
    public String getSign(String str_para, String accessToken) {
        // Plain MD5 of the string with the access token appended, the same form the bindapp
        // methods compute inline; unlike the private overload, it adds no rand.
        String sign = MD5.hexdigest(str_para + accessToken);
        return sign;
    }

}
