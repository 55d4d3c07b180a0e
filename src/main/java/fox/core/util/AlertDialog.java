package fox.core.util;

import android.app.Activity;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

/**
 * A question with up to three buttons, asked from a worker thread (the boot's): shows the dialog on
 * the UI thread and blocks the caller until a button is chosen.
 */
public class AlertDialog {

	/**
	 * Returns the value of the chosen button; labels and values are index-aligned. The last label
	 * is the positive button, the one before it the negative and the one before that the neutral.
	 * -1 when the waiting thread is interrupted.
	 */
	public static int show(final Activity activity, final String title, final String message, final String[] labels, final int[] values) {
		final int[] choice = new int[] { -1 };
		final CountDownLatch chosen = new CountDownLatch(1);
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(activity);
				builder.setTitle(title).setMessage(message).setCancelable(false);
				for (int i = 0; i < labels.length; i++) {
					final int value = values[i];
					DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							choice[0] = value;
							chosen.countDown();
						}
					};
					int fromLast = labels.length - 1 - i;
					if (fromLast == 0) {
						builder.setPositiveButton(labels[i], listener);
					} else if (fromLast == 1) {
						builder.setNegativeButton(labels[i], listener);
					} else {
						builder.setNeutralButton(labels[i], listener);
					}
				}
				builder.show();
			}
		});
		try {
			chosen.await();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return choice[0];
	}
}
