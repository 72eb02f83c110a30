/*
 * Runs on the UI thread after a licence check: closes the shared progress dialog if one exists,
 * then lets GActivation pick the next screen.
 */
package jp.syronor.activation;

/**
 * ライセンスチェック後のUI更新 (UIスレッドで実行する)
 */
final class UiUpdateRunnable implements Runnable {
	/** 対象のアクティビティ */
	private final GActivation activation;

	UiUpdateRunnable(final GActivation activation) {
		this.activation = activation;
	}

	public void run() {
		if (GActivation.progressDialog != null) {
			GActivation.progressDialog.dismiss();
		}
		GActivation.proceed(activation);
	}
}
