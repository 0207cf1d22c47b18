/*
 * Stores two separate text drafts, a post draft and a share draft, in the private preference file
 * "vdun_prefs", with a save, a read and a delete method for each. Every method opens the file from
 * the given Context and does nothing, or returns null, when that Context is null. Saves and
 * deletes use commit(), so the write is finished before they return.
 */
package com.sina.vdun.dao;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsUtils {

	public static void keepWeiboDraft(String weiboDraft,Context context){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			// Storing a null draft clears the key, so getWeiboDraft then returns null.
			edit.putString("weibo_draft", weiboDraft);
			edit.commit();
		}
	}

	public static String getWeiboDraft(Context context){
		String weiboDraft = null;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
			// The null default means a draft that was never saved reads as null rather than as an
			// empty string.
			weiboDraft = prefs.getString("weibo_draft", null);
		}

		return weiboDraft;
	}

	public static void removeWeiboDraft(Context context){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
			prefs.edit().remove("weibo_draft").commit();
		}
	}

	public static void keepShareDraft(String weiboDraft,Context context){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("weibo_share_draft", weiboDraft);
			edit.commit();
		}
	}

	public static String getShareDraft(Context context){
		String weiboDraft = null;
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
			weiboDraft = prefs.getString("weibo_share_draft", null);
		}

		return weiboDraft;
	}

	public static void removeShareDraft(Context context){
		if(context != null){
			SharedPreferences prefs = context.getSharedPreferences("vdun_prefs", Context.MODE_PRIVATE);
			prefs.edit().remove("weibo_share_draft").commit();
		}
	}
}
