/*
 * Runs a license check behind a spinner the user cannot cancel, and records the result in the
 * private "syronorPref" preferences, passing every value through DeviceInfo.encrypt. onCreate
 * shows the spinner and starts a background check task. Static helpers let other classes build the
 * checker and its callback, start a login task, post UI updates through the shared Handler, and
 * hand off to ActivationFlow. saveLicense writes the device IDs, an expiry time and a reference
 * time, and isActivated later reads them back to decide whether activation still holds. Both treat
 * a clock more than ten minutes behind the saved time as rolled back, and pausing tears everything
 * down and finishes the activity.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.KeyEvent;
import android.view.Window;

import java.util.Map;

import syronor.execreate.alphadia.R;

/**
 * Activation screen. It shows a spinner, runs the license check in a background task, and keeps
 * the result in "syronorPref", with values written through DeviceInfo.encrypt.
 */
public final class GActivation extends Activity {
	/** LOG TAG */
	private static final String TAG = "GActivation";

	/** プログレスダイアログ */
	public static ProgressDialog progressDialog = null;

	/** コールバック用Handler */
	static Handler handler;

	/** パブリックキー */
	protected static final String PUBLICKEY = "YOUR_BASE64_ENCODED_PUBLIC_KEY";

	/** ライセンスチェック用オブジェクト */
	com.android.vending.licensing.j licenseChecker;
	/** ライセンスチェックコールバック用オブジェクト */
	com.android.vending.licensing.g licenseCallback;

	/** ログインタスク */
	AsyncTask loginTask;

	/** ライセンスチェックタスク */
	private AsyncTask checkTask;

	/** 本アクティビティー */
	private GActivation instance;

	/**
	 * アクティベーション履歴を保存する
	 * 
	 * @param context コンテキスト
	 * @param response ライセンスサーバーの応答 (キャッシュで認証された場合はnull)
	 * @return 有効期間(ミリ秒)
	 */
	final synchronized long saveLicense(Context context,
			com.android.vending.licensing.m response) {
		// All reads below go to prefs, not editor, so they see the previous save.
		// GOOGLE_ACTIVATION_IS_OK is only written TRUE near the end, so the first save takes the
		// 24-hour branch, and a later save with a valid clock takes the 30-day branch.
		SharedPreferences prefs = context.getSharedPreferences("syronorPref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// 前回の時間が取得でき、時間が戻っていないか
		boolean timeIsValid = true;
		// 現在のIMEIを取得しておく
		String imei = DeviceInfo.getImei(context);
		// 現在のIMSIを取得しておく
		String imsi = DeviceInfo.getImsi(context);
		// Stays 0 when response is null, and every server-time check below is skipped in that
		// case.
		long serverTime = 0; // サーバータイム
		long radTime; // 前回保存した時間

		if (response != null) {
			serverTime = response.f;
		} else {
			Log.v(TAG, "キャッシュで認証されました。24時間有効にします。");
		}
		try {
			radTime = Long.decode(DeviceInfo.decrypt(prefs.getString(
					"GOOGLE_CURRENT_TIME", "0")));
		} catch (Exception e) {
			// If reading or decoding the saved time throws, the clock counts as unverified, which
			// rules out the 30-day branch.
			radTime = 0;
			timeIsValid = false;
			Log.v(TAG, "前回の時間が保存されていません。24時間有効にします。");
		}

		// 現在時刻の修正があったら暗号化されている前回の時間より時間が戻っているか
		if (System.currentTimeMillis() < radTime - (60 * 10 * 1000)) {
			// The tolerance is 600,000 ms. With a saved time of 12:00, a clock at 11:55 passes
			// because it is not below 11:50, while 11:45 fails.
			timeIsValid = false;
			Log.v(TAG, "時間が戻っています。24時間有効にします。");
		}
		// 現在時刻の修正があったら暗号化されているサーバ時間より時間が戻っているか
		if (response != null) {
			if (System.currentTimeMillis() < serverTime - (60 * 10 * 1000)) {
				timeIsValid = false;
				Log.v(TAG, "時間が戻っています。24時間有効にします。");
			}
		}
		// The IMEI is stored so that isActivated can reject saved data whose IMEI does not match
		// the current device.
		editor.putString("GOOGLE_IMEI",
				DeviceInfo.encrypt(imei));
		editor.putString("GOOGLE_IMSI",
				DeviceInfo.encrypt(imsi));

		// Googleで認証-> 一ヶ月有効
		if (DeviceInfo.decrypt(
				prefs.getString("GOOGLE_ACTIVATION_IS_OK",
						"FALSE")).equals("TRUE") && timeIsValid) {
			// Now plus 2,592,000,000 ms, that is 30 days. This needs an earlier successful save
			// and a valid clock, and it also sets the permanent flag.
			editor.putString("GOOGLE_EXPIRES",
					DeviceInfo.encrypt(String
							.valueOf(System.currentTimeMillis()
									+ (1000L * 60 * 60 * 24 * 30))));
			// 断定アクティベーションとして記録する
			editor.putString("GOOGLE_ACTIVATION_IS_PERMANENT",
					DeviceInfo.encrypt("TRUE"));
			// 断定アクティベーション済みなら
		} else if (DeviceInfo.decrypt(
				prefs.getString(
						"GOOGLE_ACTIVATION_IS_PERMANENT",
						"FALSE")).equals("TRUE")) {
			// Once the permanent flag is set, the 30-day renewal happens even when the clock check
			// failed.
			editor.putString("GOOGLE_EXPIRES",
					DeviceInfo.encrypt(String
							.valueOf(System.currentTimeMillis()
									+ (1000L * 60 * 60 * 24 * 30))));
		} else {
			// Now plus 86,400,000 ms, that is 24 hours. The permanent flag is reset, so a
			// rolled-back clock loses permanent status.
			editor.putString("GOOGLE_EXPIRES",
					DeviceInfo.encrypt(String.valueOf(System
							.currentTimeMillis()
							+ (1000L * 60 * 60 * 24))));
			// 初回か時間が戻っている時
			editor.putString("GOOGLE_ACTIVATION_IS_PERMANENT",
					DeviceInfo.encrypt("FALSE"));
			if (!timeIsValid) {
				Log.v(TAG, "初回認証です。24時間有効です。");
			}
		}

		// サーバー時間があり、前回の時間からもサーバー時間からも時間が戻っていない場合
		if (response != null
				&& System.currentTimeMillis() >= radTime - (60 * 10 * 1000)) {
			if (response == null
					|| System.currentTimeMillis() >= serverTime - (60 * 10 * 1000)) {
				// The server time becomes the saved reference unless the device clock is more than
				// ten minutes behind it, in which case the device time is used.
				editor.putString("GOOGLE_CURRENT_TIME",
						DeviceInfo.encrypt(String.valueOf(serverTime)));
				Log.d(TAG, "サーバーの時間で認証情報を保存します");
			} else {
				editor.putString("GOOGLE_CURRENT_TIME",
						DeviceInfo.encrypt(String.valueOf(System
								.currentTimeMillis())));
				Log.d(TAG, "端末の時間で認証情報を保存します");
			}
		} else {
			editor.putString("GOOGLE_CURRENT_TIME",
					DeviceInfo.encrypt(String.valueOf(System
							.currentTimeMillis())));
			Log.d(TAG, "端末の時間で認証情報を保存します");
		}
		// Written after the expiry is chosen, so only the next save sees this call's success.
		editor.putString("GOOGLE_ACTIVATION_IS_OK",
				DeviceInfo.encrypt("TRUE"));
		editor.commit();
		if (timeIsValid) {
			return (1000L * 60 * 60 * 24 * 30);
		} else {
			return (1000L * 60 * 60 * 24);
		}
	}

	/**
	 * 保存された情報を全て抹消する
	 * 
	 * @param context コンテキスト
	 */
	public synchronized static void clearPrefs(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("syronorPref",
				Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();

		// Every key is removed through one editor and committed once, and nothing is committed
		// when the store is already empty.
		Map<String, ?> map = prefs.getAll();
		if (map.size() > 0) {
			for (String key : map.keySet()) {
				editor.remove(key);
			}
			editor.commit();
		}
	}

	/**
	 * UI更新処理をHandler経由で実行する
	 * 
	 * @param activation 対象のアクティビティ
	 */
	static void postUiUpdate(GActivation activation) {
		// Uses the Handler made in the most recent onCreate, so it works only after onCreate has
		// run, and the runnable executes on the thread that created it.
		handler.post(new UiUpdateRunnable(activation));
	}

	/**
	 * ライセンスチェック用オブジェクトを準備する
	 * 
	 * @param activation 対象のアクティビティ
	 */
	static void prepareCheck(GActivation activation) {
		// A failure here is only logged, so the checker and callback fields can stay unset.
		try {
			activation.licenseCallback = new LicenseCallback(activation);
			activation.licenseChecker = new com.android.vending.licensing.j(
					activation, new com.android.vending.licensing.r(),
					PUBLICKEY);
		} catch (Exception e) {
			Log.e(TAG, "PrepareCheck" + e.toString());
		}
	}

	/**
	 * アクティベーションがされているかを確認する。
	 * 
	 * @param context コンテキスト
	 * @return true:完了 false:未
	 */
	public synchronized static boolean isActivated(final Context context) {
		SharedPreferences prefs = context.getSharedPreferences("syronorPref",
				Context.MODE_PRIVATE);

		// Stays false when the stored IMEI does not match the encrypted current IMEI.
		boolean result = false; // メソッドの戻値
		// 現在のIMEIを取得する
		String imei = DeviceInfo.getImei(context);
		// IMEIが一致するか
		if (DeviceInfo.encrypt(imei).equals(
				prefs.getString("GOOGLE_IMEI", ""))) {
			// IMEIが変更されていないので前回保存したキーを取得する
			String isOk = DeviceInfo.decrypt(prefs.getString(
					"GOOGLE_ACTIVATION_IS_OK", "FALSE"));
			// 有効期限
			long expires = 0;
			// 前回の時間
			long radTime = 0;
			// If decoding throws, radTime becomes 0 and the rollback check passes. expires keeps
			// whatever was decoded before the throw, and is 0 if the first decode failed, which
			// fails the expiry test.
			try {
				// 有効期限と
				// 前回の時間を取得
				expires = Long.decode(DeviceInfo.decrypt(prefs.getString(
						"GOOGLE_EXPIRES", "0")));
				radTime = Long.decode(DeviceInfo.decrypt(prefs.getString(
						"GOOGLE_CURRENT_TIME", "0")));
			} catch (Exception e) {
				e.printStackTrace();
				radTime = 0;
			}
			// 現在時刻の修正があったら暗号化されている前回の時間より時間が戻っているか
			if (System.currentTimeMillis() < radTime - (60 * 10 * 1000)) {
				// Uses the same ten-minute tolerance as saveLicense.
				Log.d("checkpref", "時間が巻き戻っています");
				result = false;
			} else {
				// 前回保存したキーの検証と有効期限の確認
				result = isOk.equals("TRUE")
						&& expires > System.currentTimeMillis();
			}
		}
		return result;
	}

	/**
	 * ログインタスクを開始する
	 * 
	 * @param activation 対象のアクティビティ
	 */
	static void startLoginTask(GActivation activation) {
		// Stored so that onPause can cancel it.
		activation.loginTask = new LoginTask(activation);
		activation.loginTask.execute(new Void[] { null });
	}

	/**
	 * アクティベーションの次の処理へ進む
	 * 
	 * @param activation 対象のアクティビティ
	 */
	static void proceed(GActivation activation) {
		ActivationFlow.proceed(activation);
	}

	@Override
	public final boolean dispatchKeyEvent(final KeyEvent event) {
		boolean ret = false;
		// Back key-down sends the whole task to the background instead of finishing, and the
		// matching key-up is consumed.
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// ダイアログなどを閉じるための処理を定義
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				moveTaskToBack(true);
				ret = false;
			} else {
				// 何もしない
				ret = true;
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	/** アクティビティ生成時に呼ばれる */
	@Override
	public final void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		// The Handler is static and replaced on each onCreate, so postUiUpdate always targets the
		// latest instance's thread.
		handler = new Handler();

		// プログレスダイアログの初期化と表示
		progressDialog = new ProgressDialog(this);
		progressDialog.setTitle("License Check");
		progressDialog.setMessage(getString(R.string.ka_licensing));
		progressDialog.setIndeterminate(false);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.show();
		// Kept in a field so that onPause can cancel it.
		checkTask = new LicenseCheckTask(this);
		checkTask.execute(new Void[] { null });
	}

	/**
	 * ダイアログ生成時に呼ばれる
	 * 
	 * @param id ダイアログID
	 * @return 生成したダイアログ
	 */
	// CHECKSTYLE:OFF
	@Override
	protected final Dialog onCreateDialog(final int id) {
		// CHECKSTYLE:ON
		Dialog result = null;

		// IDs 0 and 1 both show the permanent-success dialog. ID 3 resets ActivationState and
		// returns null.
		switch (id) {
		// アクティベーション成功ダイアログ
		case 0:
		case 1:
			result = new AlertDialog.Builder(GActivation.this)
					.setTitle(R.string.ka_success)
					.setMessage(R.string.ka_license_ok_permanent)
					.setPositiveButton("OK",
							new PermanentOkListener(GActivation.this)).show();
			break;
		case 2:
			result = new AlertDialog.Builder(GActivation.this)
					.setTitle(R.string.ka_success).setMessage(R.string.ka_license_ok)
					.setPositiveButton("OK", new OkListener(GActivation.this))
					.show();
			break;

		case 3:
			// 状態保持クラスをクリーンアップする
			ActivationState.reset();
			ActivationState.clear();
			break;

		default:
			break;
		}
		return result;
	}

	@Override
	protected final void onDestroy() {
		licenseChecker.a();
		super.onDestroy();
	}

	@Override
	protected final void onPause() {
		// Asyncタスクの制御
		if (loginTask != null) {
			// Interrupts running work only when the activity is finishing. The field is cleared
			// either way.
			loginTask.cancel(this.isFinishing());
		}
		loginTask = null;

		if (checkTask != null) {
			checkTask.cancel(this.isFinishing());
		}
		checkTask = null;
		// プログレスダイアログが生きていたら消す
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		// Finishes on every pause, so this screen never resumes and always starts with a fresh
		// check.
		this.finish();
		super.onPause();
	}

}
