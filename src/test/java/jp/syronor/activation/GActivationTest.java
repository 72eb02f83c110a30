/*
 * Robolectric tests for the licence check screen. AsyncTasks run inline on the calling thread and
 * the main looper is idled, so posted UI updates run before the asserts. The tests cover a refused
 * device moving on to carrier activation, a cached licence moving on to the game, how saveLicense
 * picks one day or 30 days, and when isActivated rejects saved data.
 */
package jp.syronor.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import syronor.execreate.alphadia.R;
import syronor.execreate.alphadia.TitleActivity;

@RunWith(RobolectricTestRunner.class)
public class GActivationTest {
	/**
	 * One day in milliseconds: 1000 × 60 × 60 × 24 = 86,400,000.
	 */
	private static final long DAY = 1000L * 60 * 60 * 24;

	private Context context;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		// Static activation state outlives each test, so it is cleared before each one.
		ActivationState.clear();
		ActivationState.reset();
		ActivationState.thanksShown = false;
		setImei("359881030314356");
		// AsyncTaskを呼び出し元のスレッドで実行する
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	private void setImei(String imei) {
		shadowOf((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE))
				.setDeviceId(imei);
	}

	private GActivation runCheck() {
		// After setup, idling the main looper runs whatever the screen posted, such as
		// UiUpdateRunnable.
		GActivation activation = Robolectric.setupActivity(GActivation.class);
		ShadowLooper.idleMainLooper();
		return activation;
	}

	/** 新しい端末はライセンスを拒否され、キャリア認証のサンクスダイアログへ進む */
	@Test
	public void refusedDeviceGoesToCarrierActivation() {
		GActivation activation = runCheck();
		// The progress dialog is shared static state and must be closed by the time the UI update
		// has run.
		assertFalse(GActivation.progressDialog.isShowing());
		assertTrue(activation.isFinishing());
		Intent next = shadowOf(activation).getNextStartedActivity();
		assertEquals(CActivation.class.getName(), next.getComponent().getClassName());
		assertEquals("ACTIVATION", next.getStringExtra("ACTIVATION"));

		// Starting CActivation from that exact intent shows the thanks dialog.
		Robolectric.buildActivity(CActivation.class, next).setup();
		assertEquals(context.getString(R.string.ka_thanks_title),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
	}

	/** 保存されたライセンスがあればキャッシュで認証され、OKでゲームへ進む */
	@Test
	public void savedLicenseShowsSuccessAndOkGoesToGame() {
		// Saving with a null response on a built instance writes a first-time licence, so the
		// check then takes the cached path.
		Robolectric.buildActivity(GActivation.class).get().saveLicense(context, null);
		GActivation activation = runCheck();

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(context.getString(R.string.ka_success), shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(TitleActivity.class.getName(),
				shadowOf(activation).getNextStartedActivity().getComponent().getClassName());
		// Pressing OK goes through GameLauncher, which sets ACTIVATED.
		assertEquals(ActivationState.ACTIVATED, ActivationState.getState());
	}

	/** 保存の規則: 初回24時間、時間が正しい2回目は30日間、時間が戻れば24時間 */
	@Test
	public void saveLicenseRules() {
		GActivation activation = Robolectric.buildActivity(GActivation.class).get();
		SharedPreferences prefs = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		// A first save returns exactly DAY and stores FALSE, so LicenseCallback picks LICENSED.
		assertEquals(DAY, activation.saveLicense(context, null));
		assertEquals("FALSE", DeviceInfo.decrypt(prefs.getString("GOOGLE_ACTIVATION_IS_PERMANENT", "")));

		com.android.vending.licensing.m response = new com.android.vending.licensing.m();
		response.f = System.currentTimeMillis();
		// A second save with f set to now returns 30 days and stores TRUE.
		assertEquals(30 * DAY, activation.saveLicense(context, response));
		assertEquals("TRUE", DeviceInfo.decrypt(prefs.getString("GOOGLE_ACTIVATION_IS_PERMANENT", "")));
		long expires = Long.parseLong(DeviceInfo.decrypt(prefs.getString("GOOGLE_EXPIRES", "")));
		// The stored expiry lies more than 29 days ahead.
		assertTrue(expires > System.currentTimeMillis() + 29 * DAY);

		// 前回の時間より11分戻った時計
		prefs.edit().putString("GOOGLE_CURRENT_TIME", DeviceInfo.encrypt(String.valueOf(
				System.currentTimeMillis() + 11 * 60 * 1000))).commit();
		// The saved time is now ahead of the clock, so the period falls back to DAY.
		assertEquals(DAY, activation.saveLicense(context, null));
	}

	/** 認証の確認: 有効期限切れ、時間の巻き戻し、別のIMEIでは無効。clearPrefsで消える */
	@Test
	public void isActivatedRules() {
		SharedPreferences prefs = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
		Robolectric.buildActivity(GActivation.class).get().saveLicense(context, null);
		assertTrue(GActivation.isActivated(context));

		// The saved time is kept so the check can be restored after the rollback case.
		String saved = prefs.getString("GOOGLE_CURRENT_TIME", "");
		prefs.edit().putString("GOOGLE_CURRENT_TIME", DeviceInfo.encrypt(String.valueOf(
				System.currentTimeMillis() + 11 * 60 * 1000))).commit();
		assertFalse(GActivation.isActivated(context));
		prefs.edit().putString("GOOGLE_CURRENT_TIME", saved).commit();

		// A different IMEI makes the saved licence fail, and restoring the IMEI makes it pass
		// again.
		setImei("359881030314357");
		assertFalse(GActivation.isActivated(context));
		setImei("359881030314356");
		assertTrue(GActivation.isActivated(context));

		// An expiry one millisecond in the past is already invalid.
		prefs.edit().putString("GOOGLE_EXPIRES",
				DeviceInfo.encrypt(String.valueOf(System.currentTimeMillis() - 1))).commit();
		assertFalse(GActivation.isActivated(context));

		// clearPrefs removes every key in the file.
		GActivation.clearPrefs(context);
		assertTrue(prefs.getAll().isEmpty());
	}

}
