/*
 * Runs the cached licence check off the UI thread and falls back to GActivation.startLoginTask
 * when the saved data is not valid.
 */
package jp.syronor.activation;

import android.os.AsyncTask;
import android.util.Log;

/**
 * ライセンスチェックタスク (保存されたライセンスが有効ならキャッシュで認証する)
 */
final class LicenseCheckTask extends AsyncTask<Void, Void, Boolean> {
	/** LOG TAG */
	private static final String TAG = "LicenseCheckTask";

	/** 対象のアクティビティ */
	private final GActivation activation;

	LicenseCheckTask(final GActivation activation) {
		this.activation = activation;
	}

	@Override
	protected void onPreExecute() {
		// onDestroyで使うため、画面が閉じられる前に準備する
		GActivation.prepareCheck(activation);
	}

	@Override
	protected Boolean doInBackground(final Void... params) {
		// When the saved licence is valid, the server is skipped and the callback gets a null
		// response, which it passes on to saveLicense.
		if (!GActivation.isActivated(activation)) {
			return Boolean.FALSE;
		}
		Log.v(TAG, "キャッシュで認証します");
		// The callback posts its own UI update, so calling it from this background thread is
		// enough.
		activation.licenseCallback.a(null);
		return Boolean.TRUE;
	}

	@Override
	protected void onPostExecute(final Boolean cached) {
		// キャッシュで認証できなければライセンスサーバーに問い合わせる
		if (!cached.booleanValue()) {
			GActivation.startLoginTask(activation);
		}
	}
}
