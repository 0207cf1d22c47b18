/*
 * Async HTTP handler tied to a Context. Success is passed to the library's default handling.
 * Failure logs any response body and shows a network-error toast.
 */
package com.sina.vdun.net;

import android.content.Context;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.sina.vdun.utils.Logger;
import com.sina.vdun.utils.ToastUtils;

import org.apache.http.Header;

public class ResponseHandler extends AsyncHttpResponseHandler {
	private Context mContext;
	public ResponseHandler(Context ctx){
		mContext = ctx;
	}
	
	@Override
	public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
		super.onSuccess(statusCode, headers, responseBody);
	}

	@Override
	public void onFailure(int statusCode, Header[] headers,
			byte[] responseBody, Throwable error) {
		// The body is null-checked before decoding, and new String uses the platform default
		// charset.
		if(responseBody != null){
			String result = new String(responseBody);
			Logger.d("ResponseHandler", "result failed-->"+result);
		}
		// The toast is shown for every failure, whatever the status code.
		ToastUtils.show(mContext, "网络异常, 请稍候再试!");
	}

}
