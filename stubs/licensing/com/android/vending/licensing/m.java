// Stand-in for the licence verification library compiled into the app: the server's answer.
package com.android.vending.licensing;

/**
 * ライセンスサーバーの応答
 */
public class m {
	/** サーバー時間 (ミリ秒) */
	public long f;
}
