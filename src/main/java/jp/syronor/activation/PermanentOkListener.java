/*
 * Adds nothing to OkListener, so OK behaves exactly the same.
 */
package jp.syronor.activation;

import android.app.Activity;

/**
 * 認証成功ダイアログ (30日間有効) のOK: ゲームへ進む
 */
final class PermanentOkListener extends OkListener {
	PermanentOkListener(final Activity activity) {
		super(activity);
	}
}
