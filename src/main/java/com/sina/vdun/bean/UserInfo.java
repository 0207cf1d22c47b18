/*
 * Models one account (uid, name, avatar url, security level, last login time, sn) and stores it in
 * the private "vdun_prefs" SharedPreferences in two places. The current user goes under single
 * keys, each value encrypted with a LocalSeedEncrypt seeded by the device id. A list of users is
 * Java-serialized, Base64-encoded, then encrypted under "user_list". keepUserInfo writes both
 * stores, and getUserInfo reads the list first, matching the current TokenInfo's SN, before
 * falling back to the single keys. Equality is by uid alone, which drives de-duplication, contains
 * and remove on the list.
 */
package com.sina.vdun.bean;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.sina.vdun.global.Constants;
import com.sina.vdun.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.LinkedHashSet;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONObject;

/**
 * User information model
 * 
 */
public class UserInfo implements Serializable 
{
    /**
     * The list is stored as serialized objects, so changing this value makes stored lists fail to
     * deserialize; the IOException is caught and an empty list comes back.
     */
    private static final long serialVersionUID = -21570679713595922L;

    /**
     * User id
     */
    public String uid;

    /**
     * User name
     */
    public String name;

    /**
     * User header image url
     */
    public String url;

    /**
     * User safe level.
     */
    public int securityLevel = -1;

    /**
     * User lastly login time.
     */
    public long lastLoginTime = -1;

    /**
     * Stamped from the current TokenInfo in addUserInfo; getByToken matches list entries on it.
     */
    public String sn;

    
    /**
     * Leaves the strings null and both numeric fields at -1.
     */
    public UserInfo(){
    	
    }
    
    /**构造一个uer对象
     * @param uid
     */
    public UserInfo(String uid){
    	// Sets only uid, which is all that equals needs to find or remove list entries.
    	this.uid = uid;
    }
    
    /**
     * 创建 <tt>UserInfo</tt>对象
     * 
     * @param jsonObject 包含对象属性的 {@link org.json.JSONObject JSONObject}
     *            数据，
     * @return <tt>UserInfo</tt>对象
     */
    public static UserInfo create(JSONObject jsonObject){
    	// uid is left null, so the result equals any other user whose uid is null; missing name or
    	// "iconurl" becomes "".
    	UserInfo user = new UserInfo();
    	user.name=jsonObject.optString("name","");
    	user.url=jsonObject.optString("iconurl","");
    	return user;
    }
    
    /**
     * 从 JSON 数据中设置安全等级和最后登录时间
     * 
     * @param object 包含对象属性的 {@link org.json.JSONObject JSONObject}
     *            数据，
     */
    public void updateAccountInfo(JSONObject object) {
        // Absent keys reset these fields to -1 rather than keeping earlier values.
        securityLevel = object.optInt("security_level",-1);
        lastLoginTime = object.optLong("lastlogintime", -1);
    }
    
    /**保存用户信息
     * @param info
     * @param context
     */
    public static void keepUserInfo(UserInfo info, Context context) {
    	System.out.println("keepUserInfo:" + info);
        if (context == null || info == null) {
            return;
        }
        // Runs first, so info.sn is set and the list is updated before the single keys are
        // written.
        addUserInfo(info, context);
        SharedPreferences pref = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
	    LocalSeedEncrypt des =  new LocalSeedEncrypt(Utils.getDeviceId(context));
        Editor editor = pref.edit();
        // Empty fields are skipped, so a value stored for an earlier user stays under that key.
        if(!TextUtils.isEmpty(info.uid)){
        	editor.putString("weibo_uid", des.getEncString(info.uid));
        }
        if(!TextUtils.isEmpty(info.name)){
        	editor.putString("weibo_name", des.getEncString(info.name));
        }
        if(!TextUtils.isEmpty(info.url)){
        	editor.putString("weibo_profile_url", des.getEncString(info.url));
        	// Expiry is now plus 86,400,000 ms (24 hours) and is refreshed only when a url is
        	// written.
        	editor.putLong("weibo_user_info_expires", System.currentTimeMillis() + 1000 * 60 * 60 * 24);
        }
        
        editor.commit();
    }
    
    
	/**
	 * 判断当前用户是否已经绑定
	 * @return 
	 */
	public static boolean isUserBinded(Context context){
		// True when the list has an entry for the current token's SN, or a uid is stored under the
		// single key.
		UserInfo info = getUserInfo(context);
		return info !=null;
	}
    
	/**获取用户信息
	 * @param context
	 */
	public static UserInfo getUserInfo(Context context){
		// A null token makes getByToken use TokenInfo.getTokenInfo.
		UserInfo user = getByToken(null, context);
		if(user==null){
			SharedPreferences pref = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
			String encUid = pref.getString("weibo_uid", null); 
			if (!TextUtils.isEmpty(encUid)) {
				user = new UserInfo();
				LocalSeedEncrypt des =  new LocalSeedEncrypt(Utils.getDeviceId(context));
	            // uid is always restored, but name and url only while the expiry is in the future;
	            // a missing expiry reads as 0 and counts as passed.
	            user.uid = des.getDesString(encUid);
				long expire = pref.getLong("weibo_user_info_expires", 0);
				if(expire > System.currentTimeMillis()){
					String encUrl = pref.getString("weibo_profile_url", null); 
					if(encUrl != null){
						user.url = des.getDesString(encUrl);
					}
					String encName = pref.getString("weibo_name", null);
					if(encName != null){
						user.name = des.getDesString(encName);
					}
				}
			}else{
				return null;
			}
		}
		
		return user;
		
	}
	
	/**清除userinfo
	 * @param context
	 */
	public static void clearUserInfo(Context context){
		// Removes the single-user keys and the lock keys but not "user_list", so getUserInfo can
		// still find a list entry by SN afterwards.
		SharedPreferences pref = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
        Editor editor = pref.edit();
        editor.remove("weibo_uid");
        editor.remove("weibo_profile_url");
        editor.remove("weibo_name");
        editor.remove("weibo_user_info_expires");
        editor.remove("account_lock_time");
        editor.remove("account_lock_count");
        editor.commit();
        WeiboTokenInfo.clear(context);
        
        // A CookieSyncManager instance is created before CookieManager is used, then every WebView
        // cookie of the app is removed.
        CookieSyncManager.createInstance(context.getApplicationContext());
        CookieManager.getInstance().removeAllCookie();
	}
	
	/**获取用户信息列表
	 * @param context
	 */
	public static ArrayList<UserInfo> getUserInfoList(Context context) {
		ArrayList<UserInfo> infoList = new ArrayList<UserInfo>();
		SharedPreferences pref = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
		String infoListBase64=pref.getString("user_list", "");
		if(infoListBase64!=""){
			LocalSeedEncrypt des =  new LocalSeedEncrypt(Utils.getDeviceId(context));
			// Reverses keepUserInfoList: decrypt, then Base64-decode, then deserialize.
			String des_infoListBase64 = des.getDesString(infoListBase64);
			//Base64 解密
			byte[] infoListByte = Base64.decodeBase64(des_infoListBase64.getBytes());
			ByteArrayInputStream bais = new ByteArrayInputStream(infoListByte);
			try {
				ObjectInputStream bis = new ObjectInputStream(bais);
				try {
					ArrayList<UserInfo> list = (ArrayList<UserInfo>) bis.readObject();
					// LinkedHashSet drops later entries with a uid already seen and keeps the
					// first-seen order.
					infoList=new ArrayList<UserInfo>(new LinkedHashSet<UserInfo>(list));
				} catch (ClassNotFoundException e) {
					// On any failure the empty list is returned, so a following keepUserInfoList
					// overwrites the stored list.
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
	
	/**保留用户信息列表
	 * @param infoList
	 * @param context
	 */
	public static void keepUserInfoList(ArrayList<UserInfo> infoList, Context context) {
		SharedPreferences pref = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
	    LocalSeedEncrypt des =  new LocalSeedEncrypt(Utils.getDeviceId(context));
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
		try {
			oos = new ObjectOutputStream(baos);
			// The whole ArrayList is serialized in one object, then Base64-encoded and encrypted
			// before storing.
			oos.writeObject(infoList);
			String infoListBase64 = new String(Base64.encodeBase64(baos.toByteArray()));
			Editor editor = pref.edit();
			editor.putString("user_list", des.getEncString(infoListBase64));//传递信息列表的编码base64字符串
			editor.commit();
		} catch (IOException e) {
			e.printStackTrace();
		}
        
        //数据初始化成功，广播action
        Intent sendIntent = new Intent(Constants.ACTION_INIT_SUCCESS);
		// Sent after the try, so it also fires when the write failed.
		context.sendBroadcast(sendIntent);
	}
	
	/**清除用户信息列表
	 * @param context
	 */
	public static void clearUserInfoList(Context context){
		SharedPreferences pref = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
		Editor editor = pref.edit();
        // Only the list is removed; the single-user keys remain.
        editor.remove("user_list");
        editor.commit();
	}
	
	/**判断是否包含用户信息
	 * @param info
	 * @param context
	 */
	public static boolean hasUserInfo(UserInfo info, Context context){
		ArrayList<UserInfo> infoList = getUserInfoList(context);
		// contains compares by uid only.
		return infoList.contains(info);
	}
	
	/**保存用户信息
	 * @param ti
	 * @param context
	 */
	public static void addUserInfo(UserInfo ti, Context context) {
		// Tags the entry with the current token's SN so getByToken can find it later.
		ti.sn=TokenInfo.getTokenInfo(context).SN;
		ArrayList<UserInfo> infoList = getUserInfoList(context);
		//如果列表不包含，把该用户加在末尾；如果包含，移到末尾
		if (!hasUserInfo(ti, context)) {
			infoList.add(ti);
		} else {
			// remove drops the first entry with the same uid, so the new object replaces it at the
			// end: [A, B] plus B' with B's uid gives [A, B'].
			infoList.remove(ti);
			infoList.add(ti);
		}
		keepUserInfoList(infoList, context);
	}
	
	public static void removeUserInfo(UserInfo info, Context context){
		ArrayList<UserInfo> infoList = getUserInfoList(context);
		// The list is rewritten and the broadcast sent even when no entry matched.
		infoList.remove(info);
		keepUserInfoList(infoList, context);
	}
	public static void removeDuplicate(Context context){
		ArrayList<UserInfo> infoList = getUserInfoList(context);
		// getUserInfoList already de-duplicates, so this stores the list back in that form.
		ArrayList<UserInfo> uniqueList = new ArrayList<UserInfo>(new LinkedHashSet<UserInfo>(infoList));
		keepUserInfoList(uniqueList, context);
	}
	
	/**
	 * Returns the first list entry whose sn equals token.SN; entries with a null sn never match,
	 * and no match gives null.
	 */
	public static UserInfo getByToken(TokenInfo token, Context context) {
		UserInfo info=null;
		ArrayList<UserInfo> infoList = getUserInfoList(context);
		if (token == null) {
			token = TokenInfo.getTokenInfo(context);
		}
		if (token != null) {
			for (UserInfo userInfo : infoList) {
				if (userInfo.sn != null && userInfo.sn.equals(token.SN)) {
					info= userInfo;
					break;
				}
			}
		}
		return info;
	}

	
	
	@Override
	public int hashCode() {
		// Hashes uid only, in step with equals.
		final int prime = 31;
		int result = 1;
		result = prime * result + ((uid == null) ? 0 : uid.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		// Equal when the classes are identical and the uids are equal, with two null uids counting
		// as equal.
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UserInfo other = (UserInfo) obj;
		if (uid == null) {
			if (other.uid != null)
				return false;
		} else if (!uid.equals(other.uid))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// sn is left out.
		return "UserInfo [uid=" + uid + ", name=" + name + ", url="
				+ url + ", securityLevel=" + securityLevel
				+ ", lastLoginTime=" + lastLoginTime + "]";
	}
}
