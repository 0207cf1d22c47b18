/*
 * Application subclass that, when the process starts, replaces four static key strings with their
 * decrypted forms and records whether a suitable Weibo client is installed. It also keeps a list
 * of activities that register themselves, so exit can finish every one of them.
 */
package com.sina.vdun.global;

import android.app.Activity;
import android.app.Application;
import android.content.pm.PackageInfo;

import com.sina.vdun.utils.Utils;
import com.sina.vdun.utils.encry.LocalSeedEncrypt;

import java.util.ArrayList;
import java.util.List;

public class VDunApplication extends Application {

	/**
	 * These statics hold the stored hex form until onCreate runs, and the decrypted value after
	 * it; code that reads them before Application.onCreate gets the stored form.
	 */
	public static String APPKEY = "12CDBE13D6CB9BF543619B17439F777A1464CFF481A9BD9A1341E9B1F54891C68F3305827083301FDF71871BA7A93E0B";
	
	
	public static String VERIFY_BIND_SECRET_KEY = "792B8AB0F92CBCBCAE3DEA74F86C4F76D48A2FDD42C2418C";
	
	public static String SECRET_KEY4 = "BB01925B76FD66328C1D2121CA0722BA";
	
	public static String NET_DES_SECRET = "69C375DCE40CA04B13D5E2CCF0F4815E428D5244864F18E6";
	
	/**
	 * Activities join the list through addActivity and leave through removeActivity. exit finishes
	 * each listed activity but leaves the list itself unchanged.
	 */
	private ArrayList<Activity> activityList = new ArrayList<Activity>();  
	  
	public boolean hasWeiboApp = true;
	
	@Override  
    public void onCreate() {  
        super.onCreate();
		// The stored keys are decrypted with a seed derived from the device id
		LocalSeedEncrypt localSeedEncrypt = new LocalSeedEncrypt(Utils.getDeviceId(VDunApplication.this));
		
		// All four values are decrypted by one instance seeded from the device id, so each result
		// depends on that id.
		APPKEY = localSeedEncrypt.getDesString(APPKEY);
		VERIFY_BIND_SECRET_KEY = localSeedEncrypt.getDesString(VERIFY_BIND_SECRET_KEY);
		SECRET_KEY4 = localSeedEncrypt.getDesString(SECRET_KEY4);
		NET_DES_SECRET = localSeedEncrypt.getDesString(NET_DES_SECRET);
		
		hasWeiboApp = hasWeiboApp();
	}

	public void addActivity(Activity activity) {  
	    activityList.add(activity);  
	}  
	  
	public void removeActivity(Activity activity) {  
	    activityList.remove(activity);  
	}  
	  
	public void exit() {  
	    for (Activity activity : activityList) {  
	        activity.finish();  
	    }  
	}  
	
	private boolean hasWeiboApp(){
		List<PackageInfo> packs = getPackageManager().getInstalledPackages(0);
		for (PackageInfo p : packs) {
			if ("com.sina.weibo".equals(p.packageName)) {
				// The first package with this name decides: a versionCode of 190 or higher gives
				// true, and a lower one gives false. No match gives false.
				return (p.versionCode >= 190);
			}
		}
		return false;
	}
}
