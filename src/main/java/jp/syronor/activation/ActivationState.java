package jp.syronor.activation;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

/**
 * アクティベーションの状態を保持する
 */
public final class ActivationState {
	/** 未認証 */
	public static final int NOT_ACTIVATED = 0;
	/** ライセンス確認済み (30日間有効) */
	static final int LICENSED_PERMANENT = 1;
	/** ライセンス確認済み (24時間有効) */
	static final int LICENSED = 2;
	/** 認証済み (ゲームへ進んだ) */
	public static final int ACTIVATED = 3;

	/** 現在の状態 */
	static int state = NOT_ACTIVATED;

	/** サンクスダイアログを表示済みか */
	static boolean thanksShown = false;

	/** 認証サーバーから受け取ったCRC */
	static long crc = 0;

	/** 報告されたエラー */
	private static final List<ErrorRecord> errors = new ArrayList<ErrorRecord>();

	private ActivationState() {
	}

	/**
	 * デバッグ情報を扱うか (出荷版でも有効: 認証結果の保存とエラー報告はこれに従う)
	 * 
	 * @return true:有効
	 */
	static boolean isDebug() {
		return true;
	}

	/**
	 * エラーを報告する
	 * 
	 * @param error エラーの記録
	 */
	static synchronized void report(final ErrorRecord error) {
		errors.add(error);
	}

	/**
	 * 報告されたエラーを取得する
	 * 
	 * @return 報告順のエラー
	 */
	static synchronized List<ErrorRecord> getErrors() {
		return new ArrayList<ErrorRecord>(errors);
	}

	/** 報告されたエラーを忘れる */
	static synchronized void reset() {
		errors.clear();
	}

	/** 未認証の状態に戻す */
	static synchronized void clear() {
		state = NOT_ACTIVATED;
		crc = 0;
	}

	/**
	 * 現在の状態を取得する
	 * 
	 * @return 状態
	 */
	public static int getState() {
		return state;
	}

	/**
	 * 状態に応じたダイアログを生成する (認証済みなら表示しない)
	 * 
	 * @param state 状態
	 * @param activity ダイアログを表示するアクティビティ
	 * @return ダイアログ (認証済みならnull)
	 */
	public static Dialog createDialog(final int state, final Activity activity) {
		if (state == ACTIVATED) {
			return null;
		}
		return new AlertDialog.Builder(activity).setTitle("ライセンス認証")
				.setMessage("ご利用にはライセンスの認証が必要です。")
				.setPositiveButton("認証する", new DialogInterface.OnClickListener() {
					public void onClick(final DialogInterface dialog, final int which) {
						activity.startActivity(new Intent(activity, GActivation.class));
					}
				}).setCancelable(false).create();
	}
}
