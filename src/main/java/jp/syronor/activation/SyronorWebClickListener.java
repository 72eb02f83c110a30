/*
 * Opens the vendor web page in a browser by firing ACTION_VIEW on a fixed URL.
 */
package jp.syronor.activation;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * 認証失敗ダイアログの販売元サイトボタン: 販売元のサイトをブラウザで開く
 */
final class SyronorWebClickListener implements DialogInterface.OnClickListener {
	/** 対象のアクティビティ */
	private final CActivation activity;

	SyronorWebClickListener(final CActivation activity) {
		this.activity = activity;
	}

	public void onClick(final DialogInterface dialog, final int which) {
		// The URL is a constant rather than read from the manifest, and the failure dialog test
		// expects exactly this string from the negative button.
		activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://android.vendor.example/")));
	}
}
