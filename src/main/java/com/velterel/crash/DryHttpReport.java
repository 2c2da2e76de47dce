/*
 * Posts game lifecycle events (start, stop, pause, resume, bug, login) as JSON to a configured URL
 * on a background thread. The setters fill the device, network and player fields that every report
 * carries. setReportUrl must be called first, because httpPost sends nothing while the URL is
 * empty. Each report method passes a type code to reportLog, which merges it with getReportJson's
 * fields and hands the text to report. report's thread then calls httpPost and logs either the
 * reply or a failure.
 */
package com.velterel.crash;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.velterel.game.poker.PlatformManager;
import com.velterel.game.poker.lenovo.PokerGame;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class DryHttpReport {
	/**
	 * Empty means unset, and httpPost then returns null without connecting.
	 */
	private String reportUrl  = "";
	private String uid        = "";
	private String charId     = "";
	private int    level      = 0;
	private String zoneId     = "";
	private String deviceId   = "";
	private String mac        = "";
	private String line1Number = "";
	private String network    = "";
	
	public void setReportUrl(String url) {
		reportUrl = url;
	}
	
	public void setDeviceInfo(TelephonyManager phone_mgr) {
		if (phone_mgr != null) {
			deviceId = phone_mgr.getDeviceId();
			// When the telephony service yields no device id, the id held by PokerGame is sent
			// instead.
			if (null == deviceId) deviceId = PokerGame.deviceId;
			line1Number = phone_mgr.getLine1Number();
		}
	}
	
	public void setUserInfo(String uid, String charId,int level,String zoneId) {
		this.uid = uid;
		this.charId = charId;
		this.level = level;
		this.zoneId = zoneId;
	}
	
	public void setConnectionInfo(Activity	activity) {
		if (activity != null) {
			// "GSM" is the default whenever an activity is given; it becomes "WIFI" only when
			// Wi-Fi is enabled and the connection has a nonzero IP address. With a null activity,
			// network keeps its previous value, which is "" at first.
			network = "GSM";
			WifiManager wifiManager = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
			if (wifiManager != null) {
				WifiInfo 	wifiInfo = wifiManager.getConnectionInfo();
				// A missing WifiInfo is treated as IP 0, so it counts as not connected.
				int ipAddress = wifiInfo == null ? 0 : wifiInfo.getIpAddress();
				if (wifiManager.isWifiEnabled() && ipAddress != 0) network = "WIFI";
				if (wifiInfo != null) mac =wifiInfo.getMacAddress();
			}
		}
	}
	
	//启动游戏
	//参数：游戏ID1 
	public void reportStart() {
		reportLog("1");
	}
	
	//结束游戏
	//参数：游戏ID2 
	public void reportStop() {
		reportLog("2");
	}
	
	//暂停游戏
	//参数：游戏ID3 
	public void reportPause() {
		reportLog("3");
	}
	
	//恢复游戏 
	//参数：游戏ID4 
	public void reportResume() {
		reportLog("4");
	}
	
	//游戏BUG 
	//参数：游戏ID5 + BUG描述 
	public void reportBug(String bugInfo) {
		reportLog("5", bugInfo);
	}
	
//	登录成功
//	参数：游戏ID6 
	public void reportLoginSucceed() {
		reportLog("6");
	}
	
	private void reportLog(String report_type) {
		reportLog(report_type, "");
	}
	
	/**
	 * reportType carries the code ("1" for start through "6" for login success) and reportInfo
	 * carries the extra text, which is "" for every report except bug reports.
	 */
	private void reportLog(String report_type,String report_info) {
		JSONObject	jsonObj = getReportJson();
		if (null == jsonObj) {
			String json_content = "{\"reportType\":\"" + report_type + "\"}";
			report(json_content);
		}
		else {
			try {
				jsonObj.put("reportType", report_type);
				jsonObj.put("reportInfo", report_info);
			} catch (JSONException e) {
				e.printStackTrace();
			} finally {
				// Sending from finally means the report still goes out if a put throws, carrying
				// whatever fields were set before the exception.
				report(jsonObj.toString());
			}
		}
	}

	private JSONObject getReportJson() {
		JSONObject 	jsonObj = new JSONObject();
		try {
			jsonObj.put("appkey", "poker");
			jsonObj.put("uid", uid);
			jsonObj.put("charId", charId);
			// level is sent as a string, so 12 becomes "12".
			jsonObj.put("level", String.valueOf(level));
			jsonObj.put("zoneId", zoneId);
			jsonObj.put("deviceId", deviceId);
			jsonObj.put("line1Number", line1Number);
			jsonObj.put("network", network);
			jsonObj.put("mac", mac);
			jsonObj.put("deviceModel", Build.MODEL);
			jsonObj.put("systemVersion", Build.VERSION.RELEASE);
			jsonObj.put("channel", "android");
			jsonObj.put("version", PlatformManager.getVersion());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObj;
	}
	
	/**
	 * Each call starts its own thread so the blocking HTTP call stays off the caller's thread,
	 * which Android requires when the caller is the main thread. The result is only logged and is
	 * never returned to the caller.
	 */
	private void report(final String content) {
		new Thread() {
			public void run() {
				
				String result = httpPost(content);
				if (result != null) {
					Log.i("DryHttpReport", "report succeed : " + result);
				}
				else {
					Log.e("DryHttpReport", "report failed");
				}
			}
		}.start();
	}

	/**
	 * Returns the response body, or null when the URL is empty or malformed or when any step of
	 * the request throws.
	 */
	private String httpPost(String content) {
		String result = null;
		
		if (reportUrl.length() == 0) return result;
		HttpURLConnection urlConnection = null;
		InputStreamReader in = null;
		try {
			URL url = null;
			try {
				url = new URL(reportUrl);
			} catch (Exception e1) {
				e1.printStackTrace();
				return result;
			}
			try {
				urlConnection = (HttpURLConnection) url.openConnection();
				urlConnection.setDoInput(true);
				urlConnection.setDoOutput(true);
				urlConnection.setRequestMethod("POST");
				urlConnection.setRequestProperty("Content-Type","application/x-www-form-urlencoded");
				urlConnection.setRequestProperty("Charset", "utf-8");
				
				DataOutputStream dop = new DataOutputStream(urlConnection.getOutputStream());
				// The body is the report's JSON text as UTF-8 bytes.
				dop.write(content.getBytes("UTF-8"));
				dop.flush();
				dop.close();
				
				in = new InputStreamReader(urlConnection.getInputStream());
				BufferedReader buffer = new BufferedReader(in);
				StringBuffer strBuffer = new StringBuffer();
				String inputLine = null;
			
				// readLine drops line breaks, so a multi-line reply comes back joined into one
				// string.
				while ((inputLine = buffer.readLine()) != null) {
					strBuffer.append(inputLine);
				}
				result = strBuffer.toString();
			} catch (Exception e) {
				e.printStackTrace();
			} 
		} finally {
			// Runs on every exit after the URL is built, including the error paths, so the
			// connection and the reader are released.
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return result;
	}

}
