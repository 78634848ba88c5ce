/*
 * Modal name-entry menu with a title, an input field, a confirm button and a back button. show()
 * waits while the parent's blocking flag is set, then pumps updates until onItemAction sets done.
 * On confirm, the input is checked for length, forbidden characters and emptiness; a failure shows
 * a message and keeps the dialog open. Any other activated item ends the dialog with null.
 */
package app.namedialog;

import ralrarex.android.h.ButtonItem;
import ralrarex.android.h.InputItem;
import ralrarex.android.h.MenuItem;
import ralrarex.android.h.MenuScreen;
import ralrarex.android.h.TitleItem;
import ralrarex.android.ui.GameScreen;
import ralrarex.android.ui.IApplication;
import ralrarex.android.ui.MessageDialog;
import ralrarex.android.util.LocaleStrings;
import ralrarex.android.util.StringUtil;

public final class NameEntryDialog extends MenuScreen {
	public String result;
	public String initialValue;
	/**
	 * Returned instead of the input when the user confirms the unchanged initial text.
	 */
	public String defaultValue;
	/**
	 * Compared with textWidth(input); it is 0 when the no-argument constructor is used.
	 */
	private int maxLength;
	/**
	 * Value 2 selects the full-width message; other values show the plain limit.
	 */
	private int lengthMode = 2;
	private boolean trimInput = false;
	/**
	 * When false, the "\b" appended to changed input is removed again.
	 */
	private boolean stripMarker = true;
	private String fieldLabel = "名前";
	private char[] forbiddenChars = new char[] { '/', '|', '<', '>' };
	private GameScreen parentScreen;
	private boolean done;
	private TitleItem titleItem;
	private InputItem inputItem;
	private ButtonItem okButton;
	private ButtonItem backButton;

	public NameEntryDialog() {
	}

	public NameEntryDialog(String msg, String defaultName, String label) {
		this.defaultValue = defaultName;
		this.maxLength = 12;
		this.lengthMode = 0;
		if (label != null) {
			this.fieldLabel = label;
		}
		this.stripMarker = false;
		this.trimInput = true;
		this.titleItem = new TitleItem(msg);
		this.inputItem = new InputItem(defaultName);
		this.inputItem.cursor = 0;
		this.inputItem.columns = 12;
		this.okButton = new ButtonItem("決定");
		this.backButton = new ButtonItem("戻る");
		// Read back from the input item, so the later comparison uses the field's own starting
		// text.
		this.initialValue = this.inputItem.text;
		super.addItem(this.titleItem);
		super.addItem(this.inputItem);
		super.addItem(this.okButton);
		super.addItem(this.backButton);
	}

	public final String show(GameScreen parent) {
		final int BLOCKING_FLAG = 1048576;
		// Polls every 100 ms while bit 1048576 of the parent's flags is set, and ignores
		// interrupts during the wait.
		while ((parent.getFlags() & BLOCKING_FLAG) != 0) {
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
			}
		}
		this.parentScreen = parent;
		this.done = false;
		while (!this.done) {
			super.update();
			IApplication.pumpEvents(1);
		}
		return this.result;
	}

	@Override
	public final void onItemAction(MenuItem item, int action) {
		// Only action code 1 is handled.
		if (action != 1) {
			return;
		}
		if (item == this.okButton) {
			String input = this.inputItem.text.replace('\n', ' ');
			if (this.trimInput) {
				input = input.trim();
			}
			// 0: valid, 1: too long, 2: forbidden character, 3: empty
			int error;
			// Later checks overwrite earlier ones, so empty beats forbidden, which beats too long;
			// an empty input reports 3.
			if (textWidth(input) > this.maxLength) {
				error = 1;
			} else {
				error = 0;
			}
			for (int i = 0; i < this.forbiddenChars.length; i++) {
				if (input.indexOf(this.forbiddenChars[i]) != -1) {
					error = 2;
					break;
				}
			}
			if (input.length() == 0) {
				error = 3;
			}
			// Unchanged text maps to defaultValue. Changed text gets "\b", which this
			// constructor's stripMarker false then removes, leaving the trimmed input.
			if (error == 0) {
				this.result = input;
				if (this.result.equals(this.initialValue)) {
					this.result = this.defaultValue;
				} else {
					this.result = this.result + "\b";
				}
				if (!this.stripMarker && this.result.endsWith("\b")) {
					this.result = this.result.substring(0, this.result.length() - 1);
				}
				GameScreen prev = this.parentScreen;
				this.done = true;
				return;
			}
			if (error == 1) {
				int effectiveMax = this.maxLength;
				// In a Japanese locale with lengthMode 2, the shown limit halves, for example 12
				// to 6.
				if (LocaleStrings.isJapanese()) {
					effectiveMax /= 2;
				}
				String msgFmt = "全角<0>文字以内にして下さい";
				if (this.lengthMode != 2) {
					msgFmt = "<0>文字以内にして下さい";
					effectiveMax = this.maxLength;
				}
				MessageDialog dlg = new MessageDialog(1, "\uff92\uff6f\uff7e\uff70\uff7c\uff9e");
				dlg.setMessage(StringUtil.fillPlaceholder(LocaleStrings.escapeText(msgFmt), String.valueOf(effectiveMax)));
				dlg.show();
				return;
			}
			if (error == 2) {
				MessageDialog dlg2 = new MessageDialog(1, "\uff92\uff6f\uff7e\uff70\uff7c\uff9e");
				String charList = "";
				// Builds a space-separated list, for example "/ | < >".
				for (int k = 0; k < this.forbiddenChars.length; k++) {
					if (charList.length() > 0) {
						charList = charList + " ";
					}
					charList = charList + this.forbiddenChars[k];
				}
				dlg2.setMessage(StringUtil.fillPlaceholder(LocaleStrings.escapeText("システムの都合上 <0> は使えません"), charList));
				dlg2.show();
				return;
			}
			if (error == 3) {
				MessageDialog dlg3 = new MessageDialog(1, "\uff92\uff6f\uff7e\uff70\uff7c\uff9e");
				dlg3.setMessage(StringUtil.fillPlaceholder(LocaleStrings.escapeText("<0>を入力して下さい"), this.fieldLabel));
				dlg3.show();
			}
		} else {
			// Any activated item other than the confirm button ends the dialog with a null result.
			this.result = null;
			GameScreen prev2 = this.parentScreen;
			this.done = true;
		}
	}
}
