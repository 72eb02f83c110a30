/*
 * Handles OK by calling GameLauncher.launch, which sets ACTIVATED, opens the title screen and
 * finishes the given activity.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.content.DialogInterface;

/**
 * 認証成功ダイアログ (24時間有効) のOK: ゲームへ進む
 */
class OkListener implements DialogInterface.OnClickListener {
	/** 対象のアクティビティ */
	private final Activity activity;

	OkListener(final Activity activity) {
		this.activity = activity;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		GameLauncher.launch(activity);
	}
}
