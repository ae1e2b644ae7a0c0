/*
 * Ties a counter view to the compose box: the watcher recalculates after every edit, including
 * setText calls, and the constructor runs it once for text already present.
 */
package cn.elvalia.weiboc.ui.module;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Wraps the compose box and keeps a counter showing how many of the 140 characters are left. It
 * counts as the send check does: newlines removed, text trimmed. Over the limit it goes negative.
 */
public class TweetEdit {

	private static final int MAX_LENGTH = 140;

	private EditText mEditText;
	private TextView mCounter;

	public TweetEdit(EditText editText, TextView counter) {
		mEditText = editText;
		mCounter = counter;
		mEditText.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable s) {
				updateCounter();
			}

			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
		});
		updateCounter();
	}

	private void updateCounter() {
		// Example: "ab\ncd  " loses the newline, trims to "abcd" and shows 136; text that still
		// counts 145 characters shows -5.
		int length = mEditText.getText().toString().replace("\n", "").trim().length();
		mCounter.setText(String.valueOf(MAX_LENGTH - length));
	}

	public void setText(String text) {
		mEditText.setText(text);
	}

	public Editable getText() {
		return mEditText.getText();
	}

	public EditText getEditText() {
		return mEditText;
	}

	public void setEnabled(boolean enabled) {
		mEditText.setEnabled(enabled);
	}
}
