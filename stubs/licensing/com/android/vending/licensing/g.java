// Stand-in for the licence verification library compiled into the app: the check's callback.
package com.android.vending.licensing;

/**
 * ライセンスチェックの結果を受け取るコールバック
 */
public interface g {
	/**
	 * ライセンスが確認された
	 * 
	 * @param response ライセンスサーバーの応答 (キャッシュで認証された場合はnull)
	 */
	void a(m response);

	/** ライセンスが確認されなかった */
	void b();
}
