/*
 * Closes the CActivation screen when the quit button is pressed; the test checks that the activity
 * is finishing.
 */
package jp.syronor.activation;

import android.content.DialogInterface;

/**
 * 認証失敗ダイアログの終了ボタン
 */
final class QuitClickListener implements DialogInterface.OnClickListener {
	/** 対象のアクティビティ */
	private final CActivation activity;

	QuitClickListener(final CActivation activity) {
		this.activity = activity;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		activity.finish();
	}
}
