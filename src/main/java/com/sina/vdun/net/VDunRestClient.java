package com.sina.vdun.net;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import org.apache.http.Header;

import java.util.LinkedList;

/**
 * One AsyncHttpClient for every request. When the system property vdun.server is set (for example
 * http://127.0.0.1:8080), the servers the app calls are reached there instead, under a path that
 * starts with their host name; without it URLs stay as written.
 */
public class VDunRestClient {
	private static final String[] HOSTS = { "https://vdun.weibo.com/", "http://vdun.appsina.com/",
			"https://api.weibo.com/", "https://api.youtu.qq.com/" };

	private static AsyncHttpClient client = new AsyncHttpClient();

	/**
	 * The library's main-thread handler holds a response handler only weakly, so an answer could be
	 * dropped if the handler were collected before it arrives: the latest handlers stay reachable here.
	 */
	private static final LinkedList<AsyncHttpResponseHandler> sInFlight = new LinkedList<AsyncHttpResponseHandler>();

	private static synchronized void keep(AsyncHttpResponseHandler handler) {
		sInFlight.addLast(handler);
		if (sInFlight.size() > 64) {
			sInFlight.removeFirst();
		}
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		get(url, null, params, handler);
	}

	public static void get(String url, Header[] headers, RequestParams params, AsyncHttpResponseHandler handler) {
		keep(handler);
		client.get(null, mapUrl(url), headers, params, handler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler handler) {
		keep(handler);
		client.post(mapUrl(url), params, handler);
	}

	public static AsyncHttpClient getHttpClient() {
		return client;
	}

	public static String mapUrl(String url) {
		String server = System.getProperty("vdun.server");
		if (server != null) {
			for (String host : HOSTS) {
				if (url.startsWith(host)) {
					return server + "/" + url.substring(url.indexOf("://") + 3);
				}
			}
		}
		return url;
	}
}
