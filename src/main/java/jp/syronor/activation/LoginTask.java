/*
 * Runs licenseChecker.a with the activity's licenseCallback on a background thread; this task
 * returns nothing and has no post-execute step.
 */
package jp.syronor.activation;

import android.os.AsyncTask;

/**
 * ログインタスク (ライセンスサーバーに問い合わせる)
 */
final class LoginTask extends AsyncTask<Void, Void, Void> {
	/** 対象のアクティビティ */
	private final GActivation activation;

	LoginTask(final GActivation activation) {
		this.activation = activation;
	}

	@Override
	protected Void doInBackground(final Void... params) {
		activation.licenseChecker.a(activation.licenseCallback);
		return null;
	}
}
