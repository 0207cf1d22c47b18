/*
 * Holds an OTP token identified by its SN: secret data, a type code, a tokenTime offset and user
 * fields. The current token is saved as separate preference entries, encrypted by LocalSeedEncrypt
 * keyed on the device id. Every known token is also kept under "token_list" as an encrypted,
 * Base64-encoded, Java-serialized ArrayList. equals and hashCode use SN only, so lookup, removal
 * and deduplication in that list treat tokens with the same SN as one. Saving the current token
 * also adds it to the list and broadcasts ACTION_INIT_SUCCESS.
 */
package com.sina.vdun.bean;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Handler;

import com.sina.vdun.global.Constants;
import com.sina.vdun.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;
import com.sina.vdun.utils.encry.PasscodeGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONException;
import org.json.JSONObject;

public class TokenInfo implements Serializable {
    /**
     * These int codes are stored as is under "type". TYPE_WEIBO is also the fallback when no type
     * is stored.
     */
    public static int TYPE_WEIBO = 0;
    public static int TYPE_EMAIL = 1;
    public static int TYPE_WPAY = 2;
    public static int TYPE_NONE = 99;
    private static final long serialVersionUID = -6593241413369868202L;

    /**
     * sn and data are required, and a missing one throws JSONException. uid and name stay null and
     * tokenTime stays 0.
     */
    public static TokenInfo create(JSONObject o, int type) throws JSONException {
        TokenInfo doc = new TokenInfo();
        doc.SN = o.getString("sn");
        doc.data = o.getString("data");
        doc.type = type;
        return doc;
    }

    public static TokenInfo create(JSONObject o) throws JSONException {
        TokenInfo doc = new TokenInfo();
        doc.SN = o.getString("sn");
        doc.data = o.getString("data");
        doc.type = TYPE_WEIBO;
        return doc;
    }

    public int type = TYPE_WEIBO;
    public String SN;
    public String data = null;
    /**
     * Loaded from the "delta_time" preference by getTokenInfo and handed to PasscodeGenerator when
     * the code is generated.
     */
    public long tokenTime = 0;
    public String uid;
    public String name;

    /**
     * The bytes of data, in the platform default charset, become the HMAC-SHA1 key.
     * PasscodeGenerator then derives the code from tokenTime. Any failure, including null data, is
     * printed and null is returned.
     */
    public String getOtp() {
        String otp = null;
        try {
            Mac mac = Mac.getInstance("HMACSHA1");
            mac.init(new SecretKeySpec(data.getBytes(), ""));

            PasscodeGenerator pcg = new PasscodeGenerator(mac, 6, Constants.REFRESH_INTERVAL_SEC);

            otp = pcg.generateTimeoutCode(tokenTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return otp;
    }

    /**
     * Works like getOtp() but also passes isCreated and the Handler on to PasscodeGenerator. On
     * failure it likewise returns null.
     */
    public String getOtp(boolean isCreated, Handler handler) {
        String otp = null;
        try {
            Mac mac = Mac.getInstance("HMACSHA1");
            mac.init(new SecretKeySpec(data.getBytes(), ""));

            PasscodeGenerator pcg = new PasscodeGenerator(mac, 6, Constants.REFRESH_INTERVAL_SEC, handler);

            otp = pcg.generateTimeoutCode(isCreated, tokenTime);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return otp;
    }

    /**
     * SN, data, uid and name are stored encrypted and type is stored as is, while "delta_time"
     * keeps its earlier value. Adding to the list has no effect when the SN is already listed, so
     * that entry's uid and name are not refreshed. When the SN is new, keepTokenInfoList
     * broadcasts ACTION_INIT_SUCCESS as well, so listeners receive it twice.
     */
    public static void keepTokenInfo(TokenInfo info, Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(ctx));
        SharedPreferences.Editor editor = pref.edit();

        editor.putString("sn", des.getEncString(info.SN));
        editor.putString("data", des.getEncString(info.data));
        editor.putInt("type", info.type);
        editor.putString("uid", des.getEncString(info.uid));
        editor.putString("name", des.getEncString(info.name));
        editor.commit();

        addTokenInfo(info, ctx);

        ctx.sendBroadcast(new Intent(Constants.ACTION_INIT_SUCCESS));
    }

    /**
     * Stored unencrypted, and getTokenInfo later copies it into tokenTime.
     */
    public static void updateTokenTime(long delta_time, Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        pref.edit().putLong("delta_time", delta_time).commit();
    }

    /**
     * Returns null unless both sn and data are stored. type and delta_time are read as plain
     * values, and the other fields are decrypted.
     */
    public static TokenInfo getTokenInfo(Context ctx) {
        TokenInfo info = null;
        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        String sn = pref.getString("sn", null);
        String data = pref.getString("data", null);
        int type = pref.getInt("type", TYPE_WEIBO);
        long delta_time = pref.getLong("delta_time", 0);
        String uid = pref.getString("uid", null);
        String name = pref.getString("name", null);

        if (sn != null && data != null) {
            LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(ctx));
            info = new TokenInfo();
            info.SN = des.getDesString(sn);
            info.data = des.getDesString(data);
            info.type = type;
            info.tokenTime = delta_time;
            info.uid = des.getDesString(uid);
            info.name = des.getDesString(name);
        }
        return info;
    }

    /**
     * "type" and "token_list" stay in place. getTokenInfo returns null afterwards because sn and
     * data are gone.
     */
    public static void clearTokenInfo(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove("sn");
        editor.remove("data");
        editor.remove("delta_time");
        editor.remove("uid");
        editor.remove("name");
        editor.commit();
    }

    /**
     * Reverses keepTokenInfoList: the value is decrypted, Base64-decoded and deserialized. A
     * missing key or an IO or class-lookup failure yields an empty list.
     */
    public static ArrayList<TokenInfo> getTokenInfoList(Context ctx) {
        ArrayList<TokenInfo> infoList = new ArrayList<TokenInfo>();
        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        String infoListBase64 = pref.getString("token_list", "");
        if (infoListBase64 != "") {
            LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(ctx));
            String infoListString = des.getDesString(infoListBase64);
            byte[] base64 = Base64.decodeBase64(infoListString.getBytes());
            ByteArrayInputStream bais = new ByteArrayInputStream(base64);
            try {
                ObjectInputStream bis = new ObjectInputStream(bais);
                try {
                    ArrayList<TokenInfo> list = (ArrayList<TokenInfo>) bis.readObject();

                    // Drops later entries with a repeated SN and keeps the first-seen order. For
                    // example, [A sn1, B sn2, C sn1] becomes [A, B].
                    LinkedHashSet<TokenInfo> set = new LinkedHashSet<TokenInfo>(list);

                    infoList = new ArrayList<TokenInfo>(set);

                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                }
            } catch (StreamCorruptedException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return infoList;
    }

    public static void printTokenInfoList(Context ctx) {
        ArrayList<TokenInfo> infoList = getTokenInfoList(ctx);
        System.out.println("printTokenInfoList--->start");
        for (TokenInfo info : infoList) {
            // toString leaves out data and tokenTime, so they are not printed.
            System.out.println(info);
        }
        System.out.println("printTokenInfoList--->end");
    }

    /**
     * Rewrites the whole list each time, replacing any stored list.
     */
    public static void keepTokenInfoList(ArrayList<TokenInfo> infoList, Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        LocalSeedEncrypt des = new LocalSeedEncrypt(Utils.getDeviceId(ctx));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try {
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(infoList);

            // Base64 turns the serialized bytes into text so they fit in a string preference
            // before encryption.
            String infoListBase64 = new String(Base64.encodeBase64(baos.toByteArray()));

            SharedPreferences.Editor editor = pref.edit();

            editor.putString("token_list", des.getEncString(infoListBase64));
            editor.commit();

        } catch (IOException e) {
            e.printStackTrace();
        }

        // Sent even when serialization failed and nothing was saved.
        ctx.sendBroadcast(new Intent(Constants.ACTION_INIT_SUCCESS));
    }

    public static void clearTokenInfoList(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        editor.remove("token_list");
        editor.commit();
    }

    public static boolean hasTokenInfo(TokenInfo ti, Context ctx) {
        ArrayList<TokenInfo> infoList = getTokenInfoList(ctx);
        // Matches by SN only, so a token with the same SN but other fields still counts as
        // present.
        return infoList.contains(ti);
    }

    /**
     * The stored list is read twice, here and in hasTokenInfo. It is saved only when the SN is
     * new, and an existing entry is left unchanged.
     */
    public static void addTokenInfo(TokenInfo ti, Context ctx) {
        ArrayList<TokenInfo> infoList = getTokenInfoList(ctx);
        if (hasTokenInfo(ti, ctx) == false) {
            infoList.add(ti);
            keepTokenInfoList(infoList, ctx);
        }
    }

    /**
     * Removes the first entry with the same SN. The list is saved and broadcast even when nothing
     * matched.
     */
    public static void removeTokenInfo(TokenInfo ti, Context ctx) {
        ArrayList<TokenInfo> infoList = getTokenInfoList(ctx);
        infoList.remove(ti);
        keepTokenInfoList(infoList, ctx);
    }

    /**
     * An entry goes when its SN is one of the comma-separated SNs in vsns. For example, vsns
     * "123,456" removes SNs "123" and "456" but keeps "12".
     */
    public static void removeTokenInfos(String vsns, Context ctx) {
        ArrayList<TokenInfo> infoList = getTokenInfoList(ctx);
        // A null vsns throws NullPointerException here.
        List<String> snList = Arrays.asList(vsns.split(","));
        for (int i = 0; i < infoList.size(); i++) {
            if (snList.contains(infoList.get(i).SN)) {
                // Stepping i back rechecks the element that shifted into index i. For example, in
                // [123, 456, 12], removing index 0 moves 456 to index 0, and it is still checked
                // and removed.
                infoList.remove(i);
                i--;
            }
        }

        keepTokenInfoList(infoList, ctx);
    }

    /**
     * getTokenInfoList already drops repeated SNs when reading, so this writes that deduplicated
     * list back to preferences.
     */
    public static void removeDuplicate(Context ctx) {
        ArrayList<TokenInfo> infoList = getTokenInfoList(ctx);
        LinkedHashSet<TokenInfo> set = new LinkedHashSet<TokenInfo>(infoList);

        keepTokenInfoList(new ArrayList<TokenInfo>(set), ctx);
    }

    /**
     * For each SN in vsns, appid and username from joData[sn] go into every listed entry with that
     * SN. If that lookup throws, those entries get null uid and name instead. After that,
     * TYPE_EMAIL and TYPE_WPAY entries whose name is null are removed, including ones whose SN was
     * not in vsns.
     */
    public static void updateTokenUserInfo(String vsns, JSONObject joData, Context ctx) {
        ArrayList<TokenInfo> infoList = getTokenInfoList(ctx);
        String[] snList = vsns.split(",");

        for (String sn : snList) {
            try {
                // getJSONObject and getString throw when the SN or key is missing, which sends
                // control to the catch block that clears uid and name.
                String uid = joData.getJSONObject(sn).getString("appid");
                String name = joData.getJSONObject(sn).getString("username");

                for (int i = 0; i < infoList.size(); i++) {
                    if (sn.equals(infoList.get(i).SN)) {
                        infoList.get(i).uid = uid;
                        infoList.get(i).name = name;
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
                for (int i = 0; i < infoList.size(); i++) {
                    if (sn.equals(infoList.get(i).SN)) {
                        infoList.get(i).uid = null;
                        infoList.get(i).name = null;
                    }
                }
            }
        }

        // Example: vsns "1,2" with joData holding only "1". Entry 2 gets a null name; it is
        // removed if its type is TYPE_EMAIL or TYPE_WPAY and kept with null uid and name if it is
        // TYPE_WEIBO.
        for (int i = 0; i < infoList.size(); i++) {
            if (infoList.get(i).type == TokenInfo.TYPE_EMAIL && infoList.get(i).name == null) {
                infoList.remove(i);
                i--;
            } else if (infoList.get(i).type == TokenInfo.TYPE_WPAY && infoList.get(i).name == null) {
                infoList.remove(i);
                i--;
            }
        }

        keepTokenInfoList(infoList, ctx);
    }

    /**
     * Sets uid and userInfo.name on the listed entry with tokenInfo's SN, then saves the whole
     * list. With no match, the list is saved unchanged.
     */
    public static void updateTokenUserInfo(TokenInfo tokenInfo, UserInfo userInfo, String uid, Context ctx) {
        ArrayList<TokenInfo> infoList = getTokenInfoList(ctx);

        for (TokenInfo info : infoList) {
            if (info.equals(tokenInfo)) {
                info.uid = uid;
                info.name = userInfo.name;
            }
            System.out.println("updateTokenUserInfo:" + info);
        }

        keepTokenInfoList(infoList, ctx);
    }

    /**
     * Uses only SN, matching equals. The result is 31 + SN.hashCode(), or 31 when SN is null.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((SN == null) ? 0 : SN.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        TokenInfo other = (TokenInfo) obj;
        if (SN == null) {
            if (other.SN != null)
                return false;
        } else if (!SN.equals(other.SN))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "TokenInfo [type=" + type + ", SN=" + SN + ", uid=" + uid + ", name=" + name + "]";
    }
}
