/*
 * Forwards OK to CActivation.activate; the test shows this opens a cookie page in the browser with
 * the app code attached.
 */
package jp.syronor.activation;

import android.content.DialogInterface;

/**
 * サンクスダイアログのOK: 認証を実行する
 */
final class ThanksClickListener implements DialogInterface.OnClickListener {
	/** 対象のアクティビティ */
	private final CActivation activity;

	ThanksClickListener(final CActivation activity) {
		this.activity = activity;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		activity.activate();
	}
}
