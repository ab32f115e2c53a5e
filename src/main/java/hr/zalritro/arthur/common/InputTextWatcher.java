package hr.zalritro.arthur.common;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Copies every edit of the field into the callback's text, so the native side reads what the
 * user typed.
 */
class InputTextWatcher implements TextWatcher
{
	final TextInputCallback callback;
	
	InputTextWatcher(TextInputCallback callback) {
		this.callback = callback;
	}
	
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
	
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {}
	
	@Override
	public void afterTextChanged(Editable s) {
		// Runs after every change, including text set in code, so mText always holds the field's
		// current text.
		callback.mText = s.toString();
	}
}
