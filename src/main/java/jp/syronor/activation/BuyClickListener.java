/*
 * Opens the store listing for this app by firing an ACTION_VIEW intent on a market URI.
 */
package jp.syronor.activation;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * 認証失敗ダイアログの購入ボタン: このアプリの購入ページをブラウザで開く
 */
final class BuyClickListener implements DialogInterface.OnClickListener {
	/** 対象のアクティビティ */
	private final CActivation activity;

	BuyClickListener(final CActivation activity) {
		this.activity = activity;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="
				+ activity.getPackageName())));
	}
}
