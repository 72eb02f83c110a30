/*
 * Adds nothing to SuccessClickListener, so OK likewise calls CActivation.launchGame.
 */
package jp.syronor.activation;

/**
 * 「認証済みです」ダイアログのOK: ゲームへ進む
 */
final class AuthenticatedOkListener extends SuccessClickListener {
	AuthenticatedOkListener(final CActivation activity) {
		super(activity);
	}
}
