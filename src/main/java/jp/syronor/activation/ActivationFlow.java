/*
 * Routes GActivation to its next screen using the static ActivationState that the licence callback
 * set just before.
 */
package jp.syronor.activation;

import android.content.Intent;

/**
 * ライセンスチェックの結果に応じて次の画面へ進む
 */
final class ActivationFlow {
	private ActivationFlow() {
	}

	/**
	 * 確認済みなら成功ダイアログ、未確認ならキャリア認証へ進む
	 * 
	 * @param activation 対象のアクティビティ
	 */
	static void proceed(final GActivation activation) {
		// LICENSED_PERMANENT shows dialog 1 and LICENSED shows dialog 2; every other value,
		// NOT_ACTIVATED and ACTIVATED included, takes the carrier path below.
		switch (ActivationState.getState()) {
		case ActivationState.LICENSED_PERMANENT:
			activation.showDialog(1);
			break;
		case ActivationState.LICENSED:
			activation.showDialog(2);
			break;
		default:
			// 状態をクリーンアップしてキャリア認証へ
			activation.showDialog(3);
			// The tests expect this ACTIVATION extra on the next intent, and finishing keeps this
			// screen out of the back stack.
			final Intent intent = new Intent(activation, CActivation.class);
			intent.putExtra("ACTIVATION", "ACTIVATION");
			activation.startActivity(intent);
			activation.finish();
			break;
		}
	}
}
