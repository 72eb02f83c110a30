/*
 * Marks activation complete and brings up the title screen in place of the caller.
 */
package jp.syronor.activation;

import android.app.Activity;
import android.content.Intent;

import syronor.execreate.alphadia.TitleActivity;

/**
 * 認証済みとしてゲーム (タイトル画面) を起動する
 */
final class GameLauncher {
	private GameLauncher() {
	}

	/**
	 * 認証済みにしてタイトル画面を開き直し、呼び出し元を閉じる
	 * 
	 * @param activity 呼び出し元のアクティビティ
	 */
	static void launch(final Activity activity) {
		// Set before the start so the reopened title sees ACTIVATED; createDialog returns null
		// then, and the test expects no dialog.
		ActivationState.state = ActivationState.ACTIVATED;
		final Intent intent = new Intent(activity, TitleActivity.class);
		// CLEAR_TOP reuses a TitleActivity already in the task and closes the screens above it.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
		activity.finish();
	}
}
