/*
 * Delegates OK to CActivation.launchGame, which the test shows opening TitleActivity;
 * AuthenticatedOkListener reuses it unchanged.
 */
package jp.syronor.activation;

import android.content.DialogInterface;

/**
 * 認証成功ダイアログのOK: ゲームへ進む
 */
class SuccessClickListener implements DialogInterface.OnClickListener {
	/** 対象のアクティビティ */
	private final CActivation activity;

	SuccessClickListener(final CActivation activity) {
		this.activity = activity;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		CActivation.launchGame(activity);
	}
}
