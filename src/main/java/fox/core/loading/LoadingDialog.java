/*
 * Shows one shared spinner dialog that cannot be cancelled by the user, counting nested open/close
 * pairs so it appears once and is dismissed only when the last caller closes. open() first
 * resolves a spinner style index. Both open() and close() then post work to the UI thread, which
 * changes a shared counter while holding a static lock. Only the first open creates and shows the
 * dialog, and only the close that brings the count back to zero dismisses it.
 */
package fox.core.loading;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.github.ybq.android.spinkit.SpinKitView;
import com.github.ybq.android.spinkit.SpriteFactory;
import com.github.ybq.android.spinkit.Style;
import com.github.ybq.android.spinkit.sprite.Sprite;

import fox.core.R;
import fox.ninetales.FXPlatform;
import fox.ninetales.FXThreadExecutor;

import java.util.Random;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoadingDialog extends Dialog {

	private static LoadingDialog instance;

	private static Logger logger = LoggerFactory.getLogger(LoadingDialog.class);

	/**
	 * Number of open() calls not yet matched by close(). It is read and written only inside the
	 * UI-thread runnables while holding lock.
	 */
	private static long count = 0l;

	private static Lock lock = new ReentrantLock();

	/**
	 * Index into Style.values() that picks which spinner animation onCreate builds. open()
	 * replaces -1 with a configured or random index before constructing.
	 */
	private int position;

	public LoadingDialog(Context context, int position) {
		super(context, R.style.Fox_Loading);
		this.position = position;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setCanceledOnTouchOutside(false);
		setContentView(R.layout.fox_loading_dialog);
		
		SpinKitView view = (SpinKitView) findViewById(R.id.spin_kit);
		Sprite drawable = SpriteFactory.create(Style.values()[position]);
		view.setIndeterminateDrawable(drawable);

		getWindow().setWindowAnimations(R.style.Fox_Loading_Anim);
	}
	
	/**
	 * 更改背景透明度
	 * 
	 * @param bgAlpha
	 */
	private void backgroundAlpha(float bgAlpha) {
		WindowManager.LayoutParams lp = getWindow().getAttributes();
		lp.alpha = bgAlpha;
		getWindow().setAttributes(lp);
	}

	public static void open() {
		// Uses the platform's main activity and -1, so the style comes from resources or is chosen
		// at random.
		open(FXPlatform.getInstance().getMainActivity(), -1);
	}

	public static void open(Context context, int position) {
		// -1 means no style was chosen. The code first falls back to the fox_core_loading_style
		// resource, and if that is also -1 it picks among all Style values, e.g. with N styles
		// nextInt(N) yields 0..N-1.
		if (position == -1)  {
			position = context.getResources().getInteger(R.integer.fox_core_loading_style);
		}
		
		if (position == -1) {
			position = new Random(System.currentTimeMillis()).nextInt(Style.values().length);
		}
		
		final int style = position;
		final Context contextHandler = context;
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				lock.lock();
				try {
					count++;
					// Only the first open of a nesting creates a dialog; after two opens count is
					// 2 and one dialog is showing.
					if (count > 1) {
						return;
					}
					
					instance = new LoadingDialog(contextHandler, style);
					instance.show();
				} finally {
					lock.unlock();
				}
			}
		};
		FXThreadExecutor.getInstance().runOnUIThread(runnable);
	}

	public static void close() {
		Runnable runnable = new Runnable() {

			@Override
			public void run() {
				lock.lock();
				try {
					// Each close undoes one open: with count 2 the first close drops it to 1 and
					// returns, and the second reaches 0 and dismisses.
					count--;
					if (count > 0) {
						return;
					}
					
					// An unmatched close would push the count below zero; it is clamped back to 0
					// so the next open still shows a dialog.
					if (count < 0) {
						count = 0;
						return;
					}
					
					instance.dismiss();
				} finally {
					lock.unlock();
				}
			}
		};
		FXThreadExecutor.getInstance().runOnUIThread(runnable);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the first back-key press instead of passing it to Dialog's default handling, so
		// together with setCanceledOnTouchOutside(false) the dialog is removed through close().
		if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

}
