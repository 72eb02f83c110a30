// Stand-in for the licence verification library compiled into the app: the licence checker. No
// licence server can be reached from here, so every check is refused.
package com.android.vending.licensing;

import android.content.Context;

/**
 * ライセンスチェッカー
 */
public class j {
	/**
	 * @param context コンテキスト
	 * @param policy ライセンスポリシー
	 * @param publicKey パブリックキー
	 */
	public j(Context context, r policy, String publicKey) {
	}

	/**
	 * ライセンスを確認する (常に拒否する)
	 * 
	 * @param callback 結果を受け取るコールバック
	 */
	public synchronized void a(g callback) {
		callback.b();
	}

	/** 後片付け (アクティビティ破棄時に呼ばれる) */
	public synchronized void a() {
	}
}
