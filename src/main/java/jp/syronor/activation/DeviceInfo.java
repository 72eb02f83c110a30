/*
 * Reads device identifiers and network state from Android system services and turns values into
 * two stored forms: a one-way SHA-256 hex hash for comparison and reversible AES text for
 * settings. The identifier getters catch runtime failures and return null, and hash passes a null
 * straight through as null. encrypt and decrypt share one fixed key and build a fresh Cipher on
 * each call, so equal inputs always give equal Base64 output, and decrypt turns anything it cannot
 * read into an empty string.
 */
package jp.syronor.activation;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 端末情報の取得と、保存する値の暗号化
 */
final class DeviceInfo {
	/** LOG TAG */
	private static final String TAG = "DeviceInfo";

	/** 保存値の暗号化に使う鍵 (AES-128) */
	private static final SecretKeySpec KEY = new SecretKeySpec(
			"syronorPref:keys".getBytes(StandardCharsets.UTF_8), "AES");

	private DeviceInfo() {
	}

	/**
	 * IMEIを取得する
	 * 
	 * @param context コンテキスト
	 * @return IMEI (取得できなければnull)
	 */
	static String getImei(final Context context) {
		try {
			return telephony(context).getDeviceId();
		} catch (RuntimeException e) {
			// A missing phone-state permission raises SecurityException, a RuntimeException, so it
			// lands here and the caller gets null instead of a crash.
			Log.e(TAG, "IMEIが取得できません" + e.toString());
			return null;
		}
	}

	/**
	 * IMSIを取得する
	 * 
	 * @param context コンテキスト
	 * @return IMSI (取得できなければnull)
	 */
	static String getImsi(final Context context) {
		try {
			return telephony(context).getSubscriberId();
		} catch (RuntimeException e) {
			Log.e(TAG, "IMSIが取得できません" + e.toString());
			return null;
		}
	}

	private static TelephonyManager telephony(final Context context) {
		return (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	/**
	 * モバイル回線 (3G) で接続しているか
	 * 
	 * @param context コンテキスト
	 * @return true:接続している
	 */
	static boolean hasMobileNetwork(final Context context) {
		final NetworkInfo info = ((ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// True only when an active network exists, is of mobile type and is connected; Wi-Fi or no
		// network at all gives false.
		return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE
				&& info.isConnected();
	}

	/**
	 * 一方向のハッシュ値 (SHA-256の16進表記) を求める
	 * 
	 * @param text 元の文字列
	 * @return ハッシュ値 (textがnullならnull)
	 */
	static String hash(final String text) {
		if (text == null) {
			return null;
		}
		try {
			final byte[] digest = MessageDigest.getInstance("SHA-256").digest(
					text.getBytes(StandardCharsets.UTF_8));
			// Signum 1 reads the 32-byte digest as a positive number and %064x pads it with
			// leading zeros, so the result is always 64 lowercase hex characters.
			return String.format("%064x", new BigInteger(1, digest));
		} catch (Exception e) {
			// Every Java platform must provide SHA-256, so this path is not expected to run.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 保存する値を暗号化する (同じ値は常に同じ暗号文になる)
	 * 
	 * @param text 元の文字列 (nullは空文字として扱う)
	 * @return 暗号文
	 */
	static String encrypt(final String text) {
		try {
			// NO_WRAP leaves out line breaks, so the result is one plain line that fits a single
			// preference string.
			return Base64.encodeToString(cipher(Cipher.ENCRYPT_MODE).doFinal((text == null ? "" : text)
					.getBytes(StandardCharsets.UTF_8)), Base64.NO_WRAP);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * encryptで暗号化した値を元に戻す
	 * 
	 * @param text 暗号文
	 * @return 元の文字列 (encryptで作られた値でなければ空文字)
	 */
	static String decrypt(final String text) {
		try {
			return new String(cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decode(text, Base64.NO_WRAP)),
					StandardCharsets.UTF_8);
		} catch (Exception e) {
			// Bad Base64, a wrong block length or bad padding all end here, so unreadable saved
			// values read as an empty string.
			return "";
		}
	}

	private static Cipher cipher(final int mode) throws GeneralSecurityException {
		// ECB needs no IV, which is why the same plaintext always maps to the same ciphertext.
		final Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(mode, KEY);
		return cipher;
	}
}
