/*
 * Robolectric tests that launch PokerGame against a local StandInServer and check what the app
 * sends and logs. Each test gets a fresh server on a temporary folder and an activity built
 * through setup, and the server is stopped afterwards. Reports are read back from the server's
 * file and log lines through ShadowLog; waitFor idles the main looper between polls because HTTP
 * replies and Handler messages arrive asynchronously.
 */
package com.velterel.game.poker.lenovo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Looper;

import com.lenovo.paysdk.PaySDKApi;
import com.velterel.game.poker.PaySdk;
import com.velterel.game.poker.PhotoUpload;

import java.io.File;
import java.net.InetAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import standin.StandInServer;

/** The app as PokerGame joins it, against the stand-in server in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class PokerGameTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();
	private StandInServer server;
	private ActivityController<PokerGame> controller;
	private PokerGame game;

	@Before
	public void launch() throws Exception {
		// Started before the activity is built, because onCreate already sends the start report.
		server = new StandInServer(folder.getRoot());
		server.start();
		controller = Robolectric.buildActivity(PokerGame.class).setup();
		game = controller.get();
	}

	@After
	public void stopServer() {
		// Frees port 8888 so the next test's server can bind it.
		server.stop();
	}

	@Test
	public void startCreatesThePartsAndReportsTheLifecycle() throws Exception {
		assertSame(game, PokerGame.pokerGame);
		assertNotNull(game.photoUpload);
		assertNotNull(game.httpReport);
		assertTrue(logged("PaySDKApi", "init com.velterel.game.poker.lenovo"));
		// Report type "1" is the one that onCreate sends through reportStart.
		assertEquals("1.0", awaitReports("1", 1).getString("version"));

		// Destroying runs onDestroy, whose PaySdk shutdown is expected to log exit and whose
		// reportStop is expected to send a type "2" report.
		controller.pause().stop().destroy();
		assertTrue(logged("PaySDKApi", "exit"));
		awaitReports("2", 1);
	}

	@Test
	public void paymentPicksTheBackgroundAndToastsTheResult() throws Exception {
		PaySdk pay = game.paySdk;
		pay.chargePoint = "cp30";
		pay.userId = "u7";
		pay.price = 30;
		// With price 30 the request should carry assets:/pay_img/price3.png and both buttons, and
		// the asset is opened below to prove it exists; PaySDKApi answers unpaid by default.
		pay.pay();
		assertEquals("支付失败，错误代码：" + PaySDKApi.NOT_PAID, ShadowToast.getTextOfLatestToast());
		assertTrue(logged("PaySDKApi",
				"pay {ChargePoint=cp30, CallbackData=u7} background assets:/pay_img/price3.png with buttons"));
		game.getAssets().open("pay_img/price3.png").close();

		PaySDKApi.setNextPayPaid();
		pay.pay();
		assertEquals("支付成功", ShadowToast.getTextOfLatestToast());

		// Price 31 has no matching image, so the exact log line shows a null background and no
		// buttons.
		pay.price = 31;
		pay.pay();
		assertTrue(logged("PaySDKApi", "pay {ChargePoint=cp30, CallbackData=u7} background null"));
		assertEquals("支付失败，错误代码：" + PaySDKApi.NOT_PAID, ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void reportsCarryTheUserAndTheLifecycle() throws Exception {
		// The arguments are uid, charId, level and zoneId; the int level 12 arrives as the string
		// "12".
		game.httpReport.setUserInfo("u7", "c9", 12, "z3");
		game.httpReport.reportBug("card lost");
		JSONObject bug = awaitReports("5", 1);
		assertEquals("card lost", bug.getString("reportInfo"));
		assertEquals("u7", bug.getString("uid"));
		assertEquals("c9", bug.getString("charId"));
		assertEquals("12", bug.getString("level"));
		assertEquals("z3", bug.getString("zoneId"));
		assertEquals("1.0", bug.getString("version"));

		controller.pause();
		awaitReports("3", 1);
		controller.resume();
		// Setup already resumed the activity once, so the resume after this pause is the second
		// type "4" report.
		awaitReports("4", 2);
	}

	@Test
	public void networkIsWifiWhenWifiIsOnWithAnAddress() throws Exception {
		WifiManager wifi = (WifiManager) game.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = ShadowWifiInfo.newInstance();
		shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
		shadowOf(wifi).setConnectionInfo(info);
		wifi.setWifiEnabled(true);
		// Called again so the connection info comes from this WiFi state, which has an address,
		// rather than from the state seen in onCreate.
		game.httpReport.setConnectionInfo(game);
		game.httpReport.reportLoginSucceed();
		assertEquals("WIFI", awaitReports("6", 1).getString("network"));
	}

	@Test
	public void avatarIsCroppedSavedAndUploaded() throws Exception {
		PhotoUpload upload = game.photoUpload;
		assertTrue(upload.uploadPhoto("42", "login-token"));
		// The choose-photo dialog appears only after the token request succeeds, hence the wait;
		// its negative button leads to a gallery pick.
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		ShadowActivity activity = shadowOf(game);
		Intent pick = activity.getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		activity.receiveResult(pick, Activity.RESULT_OK,
				new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Advances the main looper 300 ms so the crop request that follows the pick result has
		// been started.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		Intent crop = activity.getNextStartedActivityForResult().intent;
		assertEquals("com.android.camera.action.CROP", crop.getAction());
		assertEquals(150, crop.getIntExtra("outputX", 0));

		Bitmap cropped = Bitmap.createBitmap(150, 150, Bitmap.Config.ARGB_8888);
		cropped.eraseColor(Color.RED);
		activity.receiveResult(crop, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
		// Three Handler messages follow the crop result: saved, upload begun, upload done.
		waitFor(() -> uploadMessages().size() == 3);
		assertEquals(Arrays.asList(PhotoUpload.MSG_SAVE_COMPLETE, PhotoUpload.MSG_UPLOAD_BEGIN,
				PhotoUpload.MSG_UPLOAD_COMPLETE), uploadMessages());
		byte[] jpeg = Files.readAllBytes(new File(upload.getSavePhotoPath()).toPath());
		// 0xFF 0xD8 is the JPEG start-of-image marker.
		assertEquals((byte) 0xFF, jpeg[0]);
		assertEquals((byte) 0xD8, jpeg[1]);
		// The server stores the upload under its key, here "42_photo.jpg", with the same bytes as
		// the local file.
		assertArrayEquals(jpeg, Files.readAllBytes(new File(folder.getRoot(), "42_photo.jpg").toPath()));

		// With no app name the photo is saved in the storage root itself.
		upload.setAppName("");
		assertEquals(Environment.getExternalStorageDirectory(), new File(upload.getSavePhotoPath()).getParentFile());
	}

	@Test
	public void uploadStopsWithoutIdTokenOrServer() throws Exception {
		PhotoUpload upload = game.photoUpload;
		assertFalse(upload.uploadPhoto("", "login-token"));
		assertFalse(upload.uploadPhoto("42", null));
		// The stand-in refuses an empty userId, and this one comes before the one the app adds.
		upload.setRequestUrl("http://localhost:8888/photo/token?userId=");
		assertTrue(upload.uploadPhoto("42", "login-token"));
		waitFor(() -> logCount("PhotoUpload", "onFinish") == 1);
		// Only the refused token request reached the server, so the two calls that returned false
		// sent nothing.
		assertEquals(1, server.requests.stream().filter(r -> r.startsWith("GET")).count());
		// Nothing listens here: loopj gives up after its retries and answers no JSON.
		upload.setRequestUrl("http://localhost:8889/photo/token");
		assertTrue(upload.uploadPhoto("42", "login-token"));
		waitFor(() -> logCount("PhotoUpload", "onFinish") == 2);
		// Neither a refused token nor an unreachable server leads to the photo dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
	}

	private List<Integer> uploadMessages() {
		List<Integer> messages = new ArrayList<Integer>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PokerGame")) {
			// Takes the number after the last space, so "photo upload message : 3" gives 3, the
			// msg.what that the Handler logged.
			messages.add(Integer.valueOf(item.msg.substring(item.msg.lastIndexOf(' ') + 1)));
		}
		return messages;
	}

	private static boolean logged(String tag, String msg) {
		return logCount(tag, msg) > 0;
	}

	private static long logCount(String tag, String msg) {
		return ShadowLog.getLogsForTag(tag).stream().filter(item -> msg.equals(item.msg)).count();
	}

	/** Waits for count reports of this type at the stand-in and returns the last. */
	private JSONObject awaitReports(String type, int count) throws Exception {
		List<JSONObject> found = new ArrayList<JSONObject>();
		waitFor(() -> {
			found.clear();
			if (server.reports().exists()) {
				for (String line : Files.readAllLines(server.reports().toPath())) {
					try {
						JSONObject report = new JSONObject(line);
						if (type.equals(report.getString("reportType"))) found.add(report);
					} catch (JSONException partlyWritten) {
						// A line that does not parse, such as one still being written, fails this
						// poll, and the next poll rereads the whole file.
						return false;
					}
				}
			}
			return found.size() >= count;
		});
		// awaitReports("4", 2) waits for two resume reports and returns the second.
		return found.get(found.size() - 1);
	}

	private static void waitFor(Callable<Boolean> condition) throws Exception {
		long end = System.currentTimeMillis() + 30000;
		while (!condition.call()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Runs queued main-looper work; the sleep gives the server and HTTP threads time to
			// progress.
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(20);
		}
	}
}
