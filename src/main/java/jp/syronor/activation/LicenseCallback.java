/*
 * Turns licence check results into ActivationState and hands control back to the UI thread through
 * GActivation.postUiUpdate.
 */
package jp.syronor.activation;

/**
 * ライセンスチェックの結果を受け取り、UIスレッドへ渡す
 */
final class LicenseCallback implements com.android.vending.licensing.g {
	/** 対象のアクティビティ */
	private final GActivation activation;

	LicenseCallback(final GActivation activation) {
		this.activation = activation;
	}

	/** ライセンスが確認された: アクティベーション履歴を保存する */
	public void a(final com.android.vending.licensing.m response) {
		final long period = activation.saveLicense(activation, response);
		// Only periods strictly over one day count as permanent: a first save returns exactly one
		// day, which gives LICENSED; 30 days gives LICENSED_PERMANENT.
		ActivationState.state = period > (1000L * 60 * 60 * 24) ? ActivationState.LICENSED_PERMANENT
				: ActivationState.LICENSED;
		GActivation.postUiUpdate(activation);
	}

	/** ライセンスが確認されなかった: 何も保存しない */
	public void b() {
		ActivationState.state = ActivationState.NOT_ACTIVATED;
		GActivation.postUiUpdate(activation);
	}
}
