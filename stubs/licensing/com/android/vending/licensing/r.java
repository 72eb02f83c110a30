// Stand-in for the licence verification library compiled into the app: the licence policy.
package com.android.vending.licensing;

/**
 * ライセンスポリシー
 */
public class r {
}
