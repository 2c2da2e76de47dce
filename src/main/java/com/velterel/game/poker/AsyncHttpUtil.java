/*
 * Holds one shared asynchronous HTTP client with a 6000 ms timeout for the app's requests.
 */
package com.velterel.game.poker;

import com.loopj.android.http.AsyncHttpClient;

//android异步网络请求框架
public class AsyncHttpUtil {
	public static AsyncHttpClient client = new AsyncHttpClient();
	static {
		client.setTimeout(6000);
	}
}
