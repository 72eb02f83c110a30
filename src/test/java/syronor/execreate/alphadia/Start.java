/*
 * Launches TitleActivity on a Robolectric device with a fake IMEI and IMSI, then prints the newest
 * dialog's title, message and visible buttons instead of asserting anything. It is run on its own
 * as a test, so the output shows what a user would see at startup.
 */
package syronor.execreate.alphadia;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.telephony.TelephonyManager;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * 起動用: Robolectric上の端末 (IMEI, IMSI, モバイル回線あり) でタイトル画面を起動し、表示内容を出力する。
 * mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	@Test
	public void start() {
		TelephonyManager tm = (TelephonyManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.TELEPHONY_SERVICE);
		shadowOf(tm).setDeviceId("359881030314356");
		shadowOf(tm).setSubscriberId("440101234567890");
		// setupActivity runs the whole startup lifecycle, so any dialog the title shows already
		// exists.
		Robolectric.setupActivity(TitleActivity.class);

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// With no dialog, only a marker line is printed and the run ends.
		if (dialog == null) {
			System.out.println("(ダイアログなし)");
			return;
		}
		System.out.println("タイトル: " + shadowOf(dialog).getTitle());
		System.out.println("メッセージ: " + shadowOf(dialog).getMessage());
		for (int which : new int[] { DialogInterface.BUTTON_POSITIVE,
				DialogInterface.BUTTON_NEUTRAL, DialogInterface.BUTTON_NEGATIVE }) {
			Button button = dialog.getButton(which);
			// Buttons that were never given text are hidden, so only the visible ones are printed;
			// the null check covers buttons that do not exist at all.
			if (button != null && button.getVisibility() == Button.VISIBLE) {
				System.out.println("ボタン: [" + button.getText() + "]");
			}
		}
	}
}
