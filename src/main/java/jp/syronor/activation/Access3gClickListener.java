/*
 * Handles OK on the 3G access dialog by asking the owning CActivation to show its failure dialog,
 * which then lists the 3G reason.
 */
package jp.syronor.activation;

import android.content.DialogInterface;

/**
 * 3GアクセスダイアログのOK: 認証失敗ダイアログを表示する
 */
final class Access3gClickListener implements DialogInterface.OnClickListener {
	/** 対象のアクティビティ */
	private final CActivation activity;

	Access3gClickListener(final CActivation activity) {
		this.activity = activity;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		activity.showFailureDialog();
	}
}
