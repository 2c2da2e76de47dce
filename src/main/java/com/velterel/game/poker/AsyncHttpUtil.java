package com.velterel.game.poker;

import com.loopj.android.http.AsyncHttpClient;

//android异步网络请求框架
public class AsyncHttpUtil {
	public static AsyncHttpClient cilent = new AsyncHttpClient();
	static {
		// This 6000 ms timeout applies to every request made through the shared client.
		cilent.setTimeout(6000);
	}
}
