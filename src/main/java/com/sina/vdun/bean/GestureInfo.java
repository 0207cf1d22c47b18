/*
 * Stores a gesture code and its retry counters in the private "vdun_prefs" preferences. Each value
 * is written as a string encrypted by LocalSeedEncrypt, keyed by the device id, and read back by
 * decrypting with a new LocalSeedEncrypt built from the same id. Clearing the gesture also clears
 * the retry state, and the getters return null when nothing is stored.
 */
package com.sina.vdun.bean;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.vdun.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;

public class GestureInfo {
    public GestureInfo(String code) {
        this.code = code;
    }

    public String code;

    /**
     * A null code is ignored, so any code stored earlier stays in place.
     */
    public static void keepGestureInfo(String code, Context ctx) {
        if (code != null) {
            SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
            LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(ctx));
            SharedPreferences.Editor editor = pref.edit();

            editor.putString("gesture_code", des.getEncString(code));
            editor.commit();
        }
    }

    public static GestureInfo getGestureInfo(Context ctx) {
        GestureInfo info = null;
        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        String code = pref.getString("gesture_code", null);

        if (code != null) {
            LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(ctx));
            info = new GestureInfo(des.getDesString(code));
        }
        return info;
    }

    /**
     * Both fields are persisted as encrypted decimal strings, "gesture_count" and
     * "gesture_retry_time".
     */
    public static class RetryState {
        public int count;
        public long retryTime;
    }

    public static void keepRetryState(RetryState rs, Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(ctx));
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("gesture_count", des.getEncString(String.valueOf(rs.count)));
        // A retryTime of 0 or less is not written, so whatever time was stored before is kept.
        if (rs.retryTime > 0) {
            editor.putString("gesture_retry_time", des.getEncString(String.valueOf(rs.retryTime)));
        }
        editor.commit();
    }

    /**
     * Returns null when no count is stored, even if a retry time exists. retryTime stays 0 when
     * none is stored.
     */
    public static RetryState getRetryState(Context ctx) {

        RetryState rs = null;

        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        String str = pref.getString("gesture_count", null);

        if (str != null) {
            LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(ctx));
            String retryTime = pref.getString("gesture_retry_time", null);

            rs = new RetryState();
            // A decrypted value that is not a number throws NumberFormatException, and nothing
            // here catches it.
            rs.count = Integer.parseInt(des.getDesString(str));

            if (retryTime != null) {
                rs.retryTime = Long.parseLong(des.getDesString(retryTime));
            }
        }

        return rs;
    }

    public static void clearGestureInfo(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove("gesture_code");
        editor.commit();

        clearRetryState(ctx);
    }

    /**
     * With "gesture_count" removed, getRetryState returns null afterwards.
     */
    public static void clearRetryState(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove("gesture_retry_count");
        editor.remove("gesture_retry_time");
        editor.remove("gesture_count");
        editor.commit();
    }
}
