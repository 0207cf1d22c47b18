/*
 * Builds an ErrorInfo from a JSON error object. request and error default to empty strings and
 * error_code to -1; if any exception occurs, create returns null.
 */
package com.sina.vdun.bean;

import org.json.JSONObject;

public class ErrorInfo {
	public String request;
	public int errorCode;
	public String error;
	
	public static ErrorInfo create(JSONObject o){
		ErrorInfo doc=null;
		try{
			doc = new ErrorInfo();
			doc.request = o.optString("request", "");
			doc.errorCode = o.optInt("error_code", -1);
			doc.error = o.optString("error", "");
		}catch(Exception e){
			e.printStackTrace();
			doc = null;
		}
		return doc;
	}
	
}
