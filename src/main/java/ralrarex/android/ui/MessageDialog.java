package ralrarex.android.ui;

import android.app.AlertDialog;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

import ralrarex.android.util.LocaleStrings;

/**
 * Modal native dialog. show() puts an AlertDialog up on the UI thread and blocks the calling
 * thread (the game loop or a worker, never the UI thread itself) until a button is pressed.
 */
public final class MessageDialog {
	/** Information: an OK button. */
	public static final int DIALOG_INFO = 0;
	/** Warning: an OK button. */
	public static final int DIALOG_WARNING = 1;
	/** Error: an OK button. */
	public static final int DIALOG_ERROR = 2;
	/** Question: YES and NO buttons. */
	public static final int DIALOG_YESNO = 3;

	public static final int BUTTON_OK = 1;
	public static final int BUTTON_CANCEL = 2;
	public static final int BUTTON_YES = 4;
	public static final int BUTTON_NO = 8;

	private final int type;
	private final String title;
	private String message = "";

	public MessageDialog(int type, String title) {
		this.type = type;
		this.title = title;
	}

	public void setMessage(String message) {
		this.message = message == null ? "" : message;
	}

	/**
	 * Returns the button pressed: BUTTON_YES or BUTTON_NO for DIALOG_YESNO, BUTTON_OK otherwise.
	 * An interrupt does not end the wait.
	 */
	public int show() {
		final IApplication app = IApplication.getInstance();
		final CountDownLatch answered = new CountDownLatch(1);
		final int[] button = { 0 };
		app.getHandler().post(new Runnable() {
			public void run() {
				AlertDialog.Builder builder = new AlertDialog.Builder(app);
				builder.setTitle(title);
				builder.setMessage(message);
				builder.setCancelable(false);
				boolean ja = LocaleStrings.isJapanese();
				if (type == DIALOG_YESNO) {
					builder.setPositiveButton(ja ? "はい" : "Yes", answer(button, BUTTON_YES, answered));
					builder.setNegativeButton(ja ? "いいえ" : "No", answer(button, BUTTON_NO, answered));
				} else {
					builder.setPositiveButton("OK", answer(button, BUTTON_OK, answered));
				}
				builder.show();
			}
		});
		while (answered.getCount() > 0) {
			try {
				answered.await();
			} catch (InterruptedException e) {
			}
		}
		return button[0];
	}

	private static DialogInterface.OnClickListener answer(final int[] button, final int id,
			final CountDownLatch answered) {
		return new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				button[0] = id;
				answered.countDown();
			}
		};
	}
}
