/*
 * Checks the title screen on a fresh run: the splash image has a drawable, and a licence dialog
 * titled the way ActivationState.createDialog builds it is showing. Pressing its positive button
 * must start GActivation, the screen that listener opens. State is not reset here, so the test
 * relies on a new process starting NOT_ACTIVATED.
 */
package syronor.execreate.alphadia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import jp.syronor.activation.GActivation;

@RunWith(RobolectricTestRunner.class)
public class TitleActivityTest {

	/** 起動するとスプラッシュと認証ダイアログが表示され、ボタンでライセンス確認へ進む */
	@Test
	public void startShowsSplashAndActivationDialog() {
		TitleActivity title = Robolectric.setupActivity(TitleActivity.class);
		// A null drawable would mean the splash image never loaded.
		assertNotNull(((ImageView) title.findViewById(R.id.imageView1)).getDrawable());

		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals("ライセンス認証", shadowOf(dialog).getTitle().toString());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The click is delivered through the main looper, so idling runs the listener before the
		// started activity is read.
		ShadowLooper.idleMainLooper();
		assertEquals(GActivation.class.getName(),
				shadowOf(title).getNextStartedActivity().getComponent().getClassName());
	}

}
