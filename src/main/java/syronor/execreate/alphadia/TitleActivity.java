/*
 * Shows a splash image, and on each resume shows dialog 0, which ActivationState builds from its
 * current activation state.
 */
package syronor.execreate.alphadia;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.ImageView;

import jp.syronor.activation.ActivationState;

public class TitleActivity extends Activity {

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		boolean ret = false;

		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
			// ダイアログなどを閉じるための処理を定義
			if (event.getAction() == KeyEvent.ACTION_DOWN) {
				// Back key-down closes this screen, and the matching key-up is consumed.
				finish();
				ret = false;
			} else {
				// 何もしない
				ret = true;
			}
		} else {
			ret = super.dispatchKeyEvent(event);
		}
		return ret;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.splash);
	}

	/**
	 * ダイアログの生成 (現在のアクティベーション状態に応じて生成する)
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// The id is ignored. Managed dialogs are cached per id, so this runs only on the first
		// showDialog(0), and the state at that moment picks the dialog.
		return ActivationState.createDialog(ActivationState.getState(), this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Imageビューを取得
		ImageView splashView = this.findViewById(R.id.imageView1);
		// 読み込んだ画像の設定
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Lets the decoded splash bitmap's pixel memory be reclaimed under memory pressure.
		options.inPurgeable = true;
		splashView.setImageBitmap(BitmapFactory.decodeResource(this
				.getResources(), R.drawable.icon_iphone4, options));
		// Runs on every resume, so the dialog comes back each time the user returns to this
		// screen.
		showDialog(0);
	}
}
