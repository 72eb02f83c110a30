/*
 * Robolectric tests for the carrier activation screen. They give the device a fake IMEI and IMSI,
 * point the manifest's accessURL at a local HTTP server, and drive the screen by clicking dialog
 * buttons and then idling the main looper. The server replies with whatever answer holds and keeps
 * the last request URI so tests can check the query. Static ActivationState outlives each test in
 * the same process, so setUp resets it before every run.
 */
package jp.syronor.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;

import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import syronor.execreate.alphadia.R;
import syronor.execreate.alphadia.TitleActivity;

@RunWith(RobolectricTestRunner.class)
public class CActivationTest {
	private static final String IMEI = "359881030314356";
	private static final String IMSI = "440101234567890";
	/**
	 * A browser return URI whose query carries the user id and device fields that the screen must
	 * forward to the server.
	 */
	private static final String REPLY = "alphadia-activation://back?u_id=U1&device_name=SO-01B&os_version=2.1&carrier=docomo";

	private Context context;
	private SharedPreferences prefs;
	private HttpServer server;
	/** テスト用サーバーの応答 (拒否する値のみ) */
	private String answer;
	/**
	 * Written by the server's handler thread and read once activity setup has returned.
	 */
	private String lastRequest;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		prefs = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		// Static state survives between tests in one JVM, so clear the state and crc, forget
		// errors and reset the thanks flag first.
		ActivationState.clear();
		ActivationState.reset();
		ActivationState.thanksShown = false;
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId(IMEI);
		shadowOf(tm).setSubscriberId(IMSI);

		// Port 0 lets the OS pick a free loopback port, and backlog 0 asks for the system default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			lastRequest = exchange.getRequestURI().toString();
			// answer is read on every request, so each reply call can change what the server
			// returns.
			byte[] body = answer.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		server.start();
		// accessURL ends with app_code=, and replyAsksServer checks that the request then goes on
		// with alphadia and the device fields.
		shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName())
				.applicationInfo.metaData.putString("accessURL", "http://127.0.0.1:"
						+ server.getAddress().getPort() + "/activation?app_code=");
	}

	@After
	public void tearDown() {
		// A delay of 0 stops the server at once so the port is freed for the next test.
		server.stop(0);
	}

	/**
	 * Writes a carrier activation the way isActivated checks it: an OK flag, hashed IMEI and IMSI,
	 * and a crc; crc 0 makes it invalid.
	 */
	private void saveCarrierActivation(long crc) {
		prefs.edit().putBoolean("SYRONOR_ACTIVATION_IS_OK", true)
				.putString("SYRONOR_IMEI", DeviceInfo.hash(IMEI))
				.putString("SYRONOR_IMSI", DeviceInfo.hash(IMSI))
				.putLong("SYRONOR_CRC", crc).commit();
	}

	/**
	 * setup runs create, start and resume, so the first dialog is already showing when this
	 * returns.
	 */
	private static CActivation start() {
		return Robolectric.buildActivity(CActivation.class,
				new Intent().putExtra("ACTIVATION", "ACTIVATION")).setup().get();
	}

	/**
	 * The button click is delivered through the main looper; idling it runs that work so the next
	 * dialog or started activity can be seen.
	 */
	private static void click(AlertDialog dialog, int which) {
		dialog.getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * getNextStartedActivity removes the intent it returns, so each call sees the next start.
	 */
	private static String startedClass(CActivation activity) {
		return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
	}

	/** 認証失敗ダイアログの本文 */
	private static String failureMessage() {
		// Takes the newest dialog of any kind and casts it, so this must run right after the
		// failure dialog appears.
		Dialog dialog = ShadowDialog.getLatestDialog();
		return shadowOf((AlertDialog) dialog).getMessage().toString();
	}

	/**
	 * Replays a browser return: sets the server answer, forgets earlier errors so getErrors starts
	 * fresh, starts CActivation on an ACTION_VIEW intent, and returns the failure dialog text.
	 */
	private String reply(String data, String answer) {
		this.answer = answer;
		ActivationState.reset();
		Robolectric.buildActivity(CActivation.class, new Intent(Intent.ACTION_VIEW, Uri.parse(data))).setup();
		return failureMessage();
	}

	/**
	 * With no active network, hasMobileNetwork returns false.
	 */
	private void setNoMobileNetwork() {
		shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE))
				.setActiveNetworkInfo(null);
	}

	/** サンクスのOKでアプリコード付きのクッキーページをブラウザで開く */
	@Test
	public void activationOpensCookiePage() {
		CActivation activity = start();
		// The first dialog after start is the thanks dialog.
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		Intent browser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals("http://android.vendor.example/link/cookieget.php?app_code=alphadia",
				browser.getDataString());
	}

	/** 認証済みなら「認証済みです」、OKでゲームへ進む */
	@Test
	public void authenticatedOkGoesToGame() {
		// Crc 42 with matching hashes makes isActivated hold, so the flow goes to the
		// authenticated dialog.
		saveCarrierActivation(42);
		CActivation activity = start();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("認証済みです", shadowOf(dialog).getTitle().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertEquals(TitleActivity.class.getName(), startedClass(activity));
		// The saved crc 42 ends up in ActivationState.crc.
		assertEquals(42, ActivationState.crc);
	}

	/** モバイル回線がなければ3Gダイアログ、OKで305を挙げた認証失敗ダイアログ */
	@Test
	public void noMobileNetworkEndsInFailureListing3g() {
		// Without a mobile network, the 3G dialog comes before the failure dialog.
		setNoMobileNetwork();
		start();
		click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.ka_access_3g), shadowOf(dialog).getMessage().toString());
		click(dialog, DialogInterface.BUTTON_POSITIVE);
		assertTrue(failureMessage().contains("「3Gアクセス」"));
	}

	/** ブラウザからの戻りでサーバーに問い合わせ、未購入なら認証失敗ダイアログ */
	@Test
	public void replyAsksServerAndListsNotPurchased() {
		// Answer 0 is listed as not purchased.
		String message = reply(REPLY, "0");
		// The query order is fixed: app_code, u_id, si with the IMSI, ei with the IMEI, then the
		// device fields from the return URI.
		assertTrue(lastRequest.contains("app_code=alphadia&u_id=U1&si=" + IMSI + "&ei=" + IMEI
				+ "&device_name=SO-01B&os_version=2.1&carrier=docomo"));
		assertTrue(message.contains("「" + context.getString(R.string.ka_not_purchased) + "」"));
		assertTrue(message.contains("「未購入」"));
	}

	/** 拒否する各応答、読めない応答、サーバーなし、形式違いはそれぞれ報告される */
	@Test
	public void refusingRepliesAreReported() {
		// Each reply resets errors first, so every failure message reflects one answer only.
		assertTrue(reply(REPLY, "2:1f").contains("「違う端末」"));
		assertTrue(reply(REPLY, "3").contains("「非対応」"));
		assertTrue(reply(REPLY, "999").contains("「不明なエラー」"));
		// Answer 7 records two errors in order: code 7 first, then 303.
		reply(REPLY, "7");
		assertEquals(7, ActivationState.getErrors().get(0).code);
		assertEquals(303, ActivationState.getErrors().get(1).code);
		assertTrue(reply(REPLY, "OK").contains("「不正な返り値」"));
		// A return URI with no query gives the format error.
		assertTrue(reply("alphadia-activation://back", "0").contains("「フォーマットエラー」"));

		// With a carrier activation saved, answer 500 wipes every preference.
		saveCarrierActivation(42);
		reply(REPLY, "500");
		assertTrue(prefs.getAll().isEmpty());

		// Once the server is stopped, the request fails and the server failure message is listed.
		server.stop(0);
		assertTrue(reply(REPLY, "0").contains("「" + context.getString(R.string.ka_server_failure) + "」"));
	}

	/** 認証失敗ダイアログの終了・購入・販売元サイト */
	@Test
	public void failureDialogButtons() {
		// Setting thanksShown skips the thanks dialog, so the failure dialog comes first; positive
		// quits, neutral buys and negative opens the vendor site.
		ActivationState.thanksShown = true;
		CActivation activity = start();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_POSITIVE);
		assertTrue(activity.isFinishing());

		ActivationState.thanksShown = true;
		activity = start();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEUTRAL);
		assertEquals("market://details?id=syronor.execreate.alphadia",
				shadowOf(activity).getNextStartedActivity().getDataString());

		ActivationState.thanksShown = true;
		activity = start();
		click((AlertDialog) ShadowDialog.getLatestDialog(), DialogInterface.BUTTON_NEGATIVE);
		assertEquals("http://android.vendor.example/", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	/** キャリア認証の確認: IMEIとIMSIのハッシュ、回線がなければIMEIのみ、crcが0なら無効 */
	@Test
	public void isActivatedRules() {
		saveCarrierActivation(42);
		assertTrue(CActivation.isActivated(context));
		// Another IMSI's hash no longer matches, so the saved activation fails.
		prefs.edit().putString("SYRONOR_IMSI", DeviceInfo.hash("440109999999999")).commit();
		assertFalse(CActivation.isActivated(context));
		// Without a mobile network only the IMEI is compared, so the mismatched IMSI no longer
		// counts.
		setNoMobileNetwork();
		assertTrue(CActivation.isActivated(context));
		// Crc 0 makes the activation invalid even with matching hashes.
		saveCarrierActivation(0);
		assertFalse(CActivation.isActivated(context));
		// clearPreferences removes every key in the file.
		CActivation.clearPreferences(context);
		assertTrue(prefs.getAll().isEmpty());
	}

	/** 戻るキー: タイトルは閉じ、認証画面はタスクを背面に回して閉じない */
	@Test
	public void backKeyOnEachScreen() {
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		TitleActivity title = Robolectric.buildActivity(TitleActivity.class).get();
		title.dispatchKeyEvent(back);
		assertTrue(title.isFinishing());
		// Both activation screens must return false from dispatchKeyEvent for back and stay open.
		for (Class<? extends Activity> screen : List.of(GActivation.class, CActivation.class)) {
			Activity activity = Robolectric.buildActivity(screen).get();
			assertFalse(activity.dispatchKeyEvent(back));
			assertFalse(activity.isFinishing());
		}
	}

	/** ゲームへ進むと認証済みになり、開き直したタイトルにはダイアログが出ない */
	@Test
	public void gameLauncherOpensTitleWithoutDialog() {
		CActivation activity = Robolectric.buildActivity(CActivation.class).get();
		// launch runs on an activity that was built but never set up.
		GameLauncher.launch(activity);
		assertTrue(activity.isFinishing());
		Intent title = shadowOf(activity).getNextStartedActivity();
		assertEquals(TitleActivity.class.getName(), title.getComponent().getClassName());
		// The title is started from the exact intent launch sent, with ActivationState already
		// ACTIVATED.
		Robolectric.buildActivity(TitleActivity.class, title).setup();
		assertNull(ShadowDialog.getLatestDialog());
	}
}
