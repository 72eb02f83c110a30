/*
 * Holds one failure found during activation; each setter returns this so a record can be built in
 * one chain and handed to ActivationState.report.
 */
package jp.syronor.activation;

/**
 * 認証中に起きたエラーの記録
 */
final class ErrorRecord {
	/** エラーコード */
	int code;
	/** タイトル */
	String title;
	/** メッセージ */
	String message;
	/** 失敗ダイアログに詳細を表示するか */
	boolean showsDetail;

	ErrorRecord setCode(final int code) {
		this.code = code;
		return this;
	}

	ErrorRecord setTitle(final String title) {
		this.title = title;
		return this;
	}

	ErrorRecord setMessage(final String message) {
		this.message = message;
		return this;
	}

	ErrorRecord setDetailed(final boolean showsDetail) {
		this.showsDetail = showsDetail;
		return this;
	}
}
