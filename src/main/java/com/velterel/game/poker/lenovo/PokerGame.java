/*
 * An Activity whose onCreate publishes itself and the device's ANDROID_ID as statics, then builds
 * the pay, upload and report objects. Lifecycle callbacks map to report calls: start in onCreate,
 * then resume, pause, and stop in onDestroy, which also shuts PaySdk down before the superclass
 * call. PhotoUpload receives this activity, a main-looper Handler whose messages are only logged,
 * and every activity result.
 */
package com.velterel.game.poker.lenovo;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.widget.Toast;

import com.velterel.crash.DryHttpReport;
import com.velterel.game.poker.PaySdk;
import com.velterel.game.poker.PhotoUpload;

/**
 * The launcher. It creates the pay wrapper, the avatar upload and the event reports, hands them
 * their settings from strings.xml, and reports its lifecycle.
 */
public class PokerGame extends Activity {
	private static final String TAG = "PokerGame";
	/**
	 * Set in onCreate and never cleared in this class, so after onDestroy it still holds the last
	 * created instance.
	 */
	public static PokerGame pokerGame = null;
	public static String deviceId = "";
	public PaySdk paySdk = null;
	public PhotoUpload photoUpload = null;
	public DryHttpReport httpReport = null;

	//头像上传进度(PhotoUpload.MSG_*)
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			Log.i(TAG, "photo upload message : " + msg.what);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Assigned before the objects below are built, so any code that reaches this instance
		// through PokerGame.pokerGame during setup, such as PlatformManager.getVersion, finds it.
		pokerGame = this;
		deviceId = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
		paySdk = new PaySdk(this);
		photoUpload = new PhotoUpload(this, this, handler);
		photoUpload.setAppName(getString(R.string.app_name));
		photoUpload.setRequestUrl(getString(R.string.photo_token_url));
		httpReport = new DryHttpReport();
		httpReport.setReportUrl(getString(R.string.report_url));
		httpReport.setDeviceInfo((TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE));
		httpReport.setConnectionInfo(this);
		httpReport.reportStart();
	}

	@Override
	protected void onResume() {
		super.onResume();
		httpReport.reportResume();
	}

	@Override
	protected void onPause() {
		super.onPause();
		httpReport.reportPause();
	}

	@Override
	protected void onDestroy() {
		httpReport.reportStop();
		paySdk.onDestroy();
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		photoUpload.processActivityResult(requestCode, resultCode, data);
	}

	public void toastCallbackInfo(final String info) {
		// Going through runOnUiThread lets callbacks on other threads call this; on the UI thread
		// it runs at once.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(PokerGame.this, info, Toast.LENGTH_SHORT).show();
			}
		});
	}
}
