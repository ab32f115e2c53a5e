/*
 * Keeps the state of one native text field (text, placeholder, colors, font, keyboard type and
 * return key) and mirrors it onto an EditText overlay placed on a display's view host. init
 * creates the editor lazily inside a full-size RelativeLayout and holds it only weakly. show
 * positions it with margins inside that layout and raises the keyboard, hide and setDone take it
 * away, and reload reapplies the last rectangle on the main thread. Editor actions and the back
 * key flow back through mDone and Natives.key. The activity lifecycle hides the keyboard on pause
 * and restores it on resume if the editor was visible.
 */
package hr.zalritro.arthur.common;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;

import hr.zalritro.arthur.common.carlink.CarLinks;

import java.lang.ref.WeakReference;

public class TextInputCallback implements ActivityLifecycleListener
{
	private String mPlaceHolder = "";
	private boolean mDone;
	/**
	 * Pixels added to top, and taken twice from height, in show when the display's keyboard flag
	 * is set.
	 */
	private static final int bosch_offset = 10;

	/**
	 * The stored content; setText, show and _reload copy it into the EditText.
	 */
	String mText = "";
	private long mDisplayID;
	private float mTextSize;
	private int mTextColor = Color.BLACK;
	private int mHintColor = Color.LTGRAY;
	private String mFontName;
	private String mOldFontName;
	private int mKeyboardType;
	/**
	 * Context the current editor was created for; init compares it by identity to decide whether
	 * to rebuild.
	 */
	private WeakReference<Context> mSaveContext;
	private int mReturnType;
	/**
	 * Weak, so the view hierarchy owns the editor; it is read through editor(), which returns null
	 * once the editor is collected or cleaned.
	 */
	private WeakReference<CustomEditText> mEditorRef;
	/**
	 * Set to true by show and to false by hide; _reload uses it to choose visibility and whether
	 * to raise the keyboard.
	 */
	private boolean mFocused;
	
	private static final int return_key_default = 0;
	private static final int return_key_done = 1;
	private static final int return_key_next = 2;
	private static final int return_key_search = 3;
	/**
	 * Last rectangle from show, taken after the keyboard-flag offset, so _reload can reapply it
	 * without adjusting it again.
	 */
	private Rect mSavedRect;
	/**
	 * Captured in onPause and used once in onResume.
	 */
	private boolean mWasVisible;
	private TextWatcher mTextWatcher = new InputTextWatcher(this);
	
	public TextInputCallback(long displayID, float textSize) {
		super();
		mTextSize = textSize;
		mDisplayID = displayID;
		// Registered under the display id so the static showKeyboard can find this instance.
		Context context = ViewHostRegistry.getContext(mDisplayID);
		mSaveContext = new WeakReference<Context>(context);
		ViewHostRegistry.setTextInputCallback(mDisplayID, this);
		ViewHostRegistry.addLifecycleListener(this);
	}
	
	private void _reload() {
		// Runs on the main looper via reload. init may rebuild the editor for a new context, so
		// every property is set again here rather than compared first.
		if (!init())
			return;
		CustomEditText textEdit = editor();
		if (textEdit == null)
			return;
		updateVisuals(textEdit);
		textEdit.setText(mText);
		textEdit.setSelection(mText.length());
		textEdit.setHint(mPlaceHolder);
		// Same flag show() uses, cleared when the display's keyboard flag is set.
		int imeOption = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

		if(ViewHostRegistry.isKeyboardFlagSet(mDisplayID)){
			textEdit.setBackgroundColor(isColorDark(mTextColor) ? Color.WHITE : Color.TRANSPARENT); // bg hint
			imeOption = 0; //EditorInfo.IME_NULL;
		} else {
			textEdit.setOnTouchListener(null);
			textEdit.setOnFocusChangeListener(null);
			textEdit.setBackgroundColor(Color.TRANSPARENT);
		}
		textEdit.setImeOptions(imeOption | cvtReturnType(mReturnType));
		// mSavedRect is non-null here because reload posts this method only after show has saved a
		// rectangle.
		textEdit.setWidth(mSavedRect.width());
		textEdit.setHeight(mSavedRect.height());
		setKeyboardType(mKeyboardType);
		textEdit.setVisibility(mFocused ? View.VISIBLE : View.GONE);
		if (mFocused) {
			textEdit.requestFocus();
			showKeyboard(mDisplayID, mFocused);
		}
		RelativeLayout.LayoutParams parentLp = (RelativeLayout.LayoutParams) textEdit
				.getLayoutParams();

		parentLp.leftMargin = mSavedRect.left;
		parentLp.topMargin = mSavedRect.top;
		parentLp.height = mSavedRect.height();
		parentLp.width = mSavedRect.width();
		textEdit.setLayoutParams(parentLp);
	}

	private boolean createEditText() {
		// Returns false when there is no context, and then init, show and _reload do nothing.
		final Context context = ViewHostRegistry.getContext(mDisplayID);
		if (context == null)
			return false;
		//create layout for wrapping EditText
        RelativeLayout layout = new RelativeLayout(context);
        //create EditText
		final CustomEditText textEdit = new CustomEditText(context);          
		mEditorRef = new WeakReference<CustomEditText>(textEdit);
        // Starts hidden until show makes it visible.
        textEdit.setVisibility(View.GONE);
        textEdit.setFocusable(true);
        textEdit.setFocusableInTouchMode(true);
        
        //add it to layout
    	layout.addView(textEdit);
    	//add the layout to the display's view host
	    ViewHostRegistry.addView(mDisplayID, layout, new ViewGroup.LayoutParams(
	    		ViewGroup.LayoutParams.MATCH_PARENT,
	    		ViewGroup.LayoutParams.MATCH_PARENT)); 
	    
	    textEdit.addTextChangedListener(mTextWatcher);
	    
		//TextEdit listeners from App
	    textEdit.setOnEditorActionListener((v, actionId, event) -> {
			showKeyboard(mDisplayID, false);
			// Any editor action hides the keyboard, but mDone is set only for IME_NULL or for the
			// action that matches the configured return key. Returning true consumes the action
			// either way.
			mDone = actionId == EditorInfo.IME_NULL || actionId == cvtReturnType(mReturnType);
			return true;
		});

	    // back key is forwarded to the native side instead of the default handling
	    textEdit.setOnKeyListener((v, keyCode, event) -> {
			if(keyCode == KeyEvent.KEYCODE_BACK) {
				// ignored while a car link is active and the text flag isn't set
				if(CarLinks.isBoschActive() && !ViewHostRegistry.isTextFlagSet(mDisplayID)) {
					return true;
				}
				// Both press and release are forwarded, and the down flag tells them apart.
				Natives.key(mDisplayID, KeyEvent.KEYCODE_BACK, event.getMetaState(), event.getAction() == KeyEvent.ACTION_DOWN);
				return true;
			}
			return false;
		});

		return true;
	}

	private static int cvtReturnType(int returnKey) {
		// Values outside 0 to 3 fall through to IME_ACTION_UNSPECIFIED, the same as the default
		// key.
		int ret = EditorInfo.IME_ACTION_UNSPECIFIED;
		switch (returnKey) {
		case return_key_default:
			ret = EditorInfo.IME_ACTION_UNSPECIFIED;
			break;
		case return_key_done:
			ret = EditorInfo.IME_ACTION_DONE;
			break;
		case return_key_next:
			ret = EditorInfo.IME_ACTION_NEXT;
			break;
		case return_key_search:
			ret = EditorInfo.IME_ACTION_SEARCH;
		}
		return ret;
	}

	private CustomEditText editor() {
		if (mEditorRef == null) 
			return null;
		return mEditorRef.get();
	}

	private static void immShowKeyboard(EditText text, boolean show) {
		InputMethodManager imm = (InputMethodManager) text.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
		if (imm == null)
			return;
		if (show) {
            // If the IME is already bound to this field, input is restarted so that changed IME
            // options take effect, then the keyboard is forced open. Otherwise the field takes
            // focus first, and the keyboard is toggled only when no field is active.
            if (imm.isActive(text)) {
                imm.restartInput(text);
				imm.showSoftInput(text, InputMethodManager.SHOW_FORCED);
            } else {
            	text.requestFocus();
				if (!imm.isActive()) {
					imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
				}
            }
		} else {
	        if (imm.isActive(text)) {   // verify if the soft keyboard is open      
	            imm.hideSoftInputFromWindow(text.getWindowToken(), 0);
	        }
		}
	}

	private boolean init() {
		Context context = ViewHostRegistry.getContext(mDisplayID);
		
        // A missing editor or a changed context, compared by reference, leads to a fresh EditText.
        if (editor() == null || 
        	mSaveContext.get() != context) {
        	
        	if (!createEditText())
        		return false;
		    mSaveContext = new WeakReference<Context>(context);
        }
		updateVisuals(editor());
		return true;
	}

	private boolean isColorDark(int color) {
		// Perceived brightness uses the weights 0.299, 0.587 and 0.114. Black gives 1 - 0 = 1,
		// which counts as dark, while LTGRAY at 204 per channel gives 1 - 204/255 = 0.2, which
		// counts as light.
		return (1 - (0.299 * Color.red(color) + 0.587
				* Color.green(color) + 0.114 * Color.blue(color)) / 255) > 0.5;

	}

	public static void showKeyboard(long displayID, boolean show) {
		TextInputCallback inputCallback = ViewHostRegistry.getTextInputCallback(displayID);
		if(inputCallback == null)
			return;
		CustomEditText editor = inputCallback.editor();
		if (editor == null)
			return;
		
		// With the keyboard flag set, showing only makes the view visible through CarLinks and
		// leaves the system IME alone; hiding always goes through the IME as well.
		if (show && ViewHostRegistry.isKeyboardFlagSet(displayID)) {
			CarLinks.getInstance().setViewVisible(true, editor);
		} else {
			immShowKeyboard(editor, show);
			CarLinks.getInstance().setViewVisible(show, editor);
		}
	}

	private void updateVisuals(CustomEditText textEdit) {
		// Each property is written only when it differs; the font is compared against the last
		// name applied.
		if (!mFontName.equals(mOldFontName)) {
			mOldFontName = mFontName;
			textEdit.setFontByName(mFontName);
		}
		if (textEdit.getTextSize() != mTextSize) {
			textEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, mTextSize);
		}
		if (textEdit.getCurrentTextColor() != mTextColor) {
			textEdit.setTextColor(mTextColor);
			CustomEditText.setCursorColor(textEdit, mTextColor);
		}
		if (textEdit.getCurrentHintTextColor() != mHintColor) {
			textEdit.setHintTextColor(mHintColor);
		}
	}

	public void clean() {
		CustomEditText editor = editor();
		if (editor == null)
			return;
		ViewGroup parent = (ViewGroup)editor.getParent();
		// The parent is the wrapping RelativeLayout from createEditText, so both it and the editor
		// leave the view host.
		parent.removeView(editor);
		// also remove the wrapping layout from its parent
		if (parent.getParent() instanceof ViewGroup) {
			((ViewGroup)parent.getParent()).removeView(parent);
		}
		// Clearing the reference makes the next init build a new editor.
		mEditorRef = null;
	}
	public int getKeyboardType() {
		return mKeyboardType;
	}

	public String getPlaceholder() {
		return mPlaceHolder;
	}

	public int getReturnKey() {
		return mReturnType;
	}

	public String getText() {
		return mText;
	}

	public void hide() {
		mFocused = false;
		showKeyboard(mDisplayID, false);
		CustomEditText editor = editor();
		if (editor == null)
			return;
		editor.setVisibility(View.GONE);
	}

	public boolean isDone() {
		return mDone;
	}

	public boolean isVisible() {
		CustomEditText editor = editor();
		return editor != null && editor.getVisibility() == View.VISIBLE;
	}

	// lifecycle methods for text input
	@Override
	public void onCreate(Activity activity) {}
	@Override
	public void onDestroy(Activity activity) {}
	
	@Override
	public void onPause(Activity activity) {
		// Recorded before the keyboard is hidden, so onResume can tell whether to bring it back.
		mWasVisible = isVisible();
		showKeyboard(mDisplayID, false);
	}
	
	@Override
	public void onResume(Activity activity) {
		final CustomEditText editor = editor();
		if (mWasVisible && editor != null) {
			editor.postDelayed(() -> showKeyboard(mDisplayID, true), 100);
		}
		// Cleared every time, so a resume after a pause with no visible editor does nothing.
		mWasVisible = false;
	}
	
	
	public void reload() {
		// There is nothing to restore until show has saved a rectangle.
		if (mSavedRect == null)
			return;
		// Posted to the main looper, so reload can be called from any thread.
		new Handler(Looper.getMainLooper()).post(this::_reload);
	}

	public void setDone(boolean done) {
		mDone = done;
		// Only true hides the field; false just clears the flag.
		if (done) {
			hide();
		}
	}

	public void setKeyboardType(int type) {
		mKeyboardType = type;

		CustomEditText editor = editor();
		if (editor == null)
			return;

		// Type 0 selects text with sentence capitalization; any other value gives a numeric
		// keyboard.
		editor.setInputType( type == 0 ? 
			InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES :
			InputType.TYPE_CLASS_NUMBER
		);
	}

	public void setPlaceholder(String placeHolder) {
		mPlaceHolder = placeHolder;
	}

	public void setReturnKey(int returnKey) {
		mReturnType = returnKey;
	}

	public void setStyle(int textColor, int hintColor, String fontName, float fontSize) {
		CustomEditText textEdit = editor();
		mTextSize = fontSize;
		mTextColor = Callback.from_rgba_int(textColor);
		mHintColor = Callback.from_rgba_int(hintColor);
		mFontName = fontName;
		// A hidden editor keeps the stored values until show or _reload applies them.
		if (textEdit != null && textEdit.isShown())
			updateVisuals(textEdit);
	}

	public void setText(String string) {
		mText = string;
		CustomEditText textEdit = editor();
		// Likewise, a hidden editor receives mText on the next show.
		if (textEdit != null && textEdit.isShown()) {
			textEdit.setText(mText);
			textEdit.setSelection(mText.length());
		}
	}

	public void show(int left, int top, int right, int bottom) {
		int width;
		int height;
		
		if (!init())
			return;
		// Done is reset only when the field becomes visible again, so repeated show calls on a
		// visible field keep a finished state.
		if (!isVisible())
			mDone = false;
		
	    // Corners may come in either order: left 30 and right 10 give width 20 and left 10.
	    width = Math.abs(right - left);
	    left = Math.min(left, right);
	    height = Math.abs(bottom - top);
		top = Math.min(top, bottom);
		
		CustomEditText textEdit = editor();
		if (textEdit == null)
			return;
		updateVisuals(textEdit);
		if (!mText.equals(textEdit.getText().toString())) {
			textEdit.setText(mText);
			textEdit.setSelection(mText.length());
		}
		if (!mPlaceHolder.equals(textEdit.getHint())) {
			textEdit.setHint(mPlaceHolder);
		}
		int imeOptions = EditorInfo.IME_FLAG_NO_EXTRACT_UI;

		// With the keyboard flag set, the box shrinks vertically: top 100 and height 60 become top
		// 110 and height 40. The IME options also lose the no-extract flag.
		if(ViewHostRegistry.isKeyboardFlagSet(mDisplayID)){
			// apply y and height corrections
			top += bosch_offset;
			height -= 2*bosch_offset;

			textEdit.setBackgroundColor(isColorDark(mTextColor) ? Color.WHITE : Color.TRANSPARENT); // bg hint
			imeOptions = 0;
		} else {
			textEdit.setOnTouchListener(null);
			textEdit.setOnFocusChangeListener(null);
			textEdit.setBackgroundColor(Color.TRANSPARENT);
		}
		imeOptions |= cvtReturnType(mReturnType);
		boolean imeOptionsChanged = false;
		if (textEdit.getImeOptions() != imeOptions) {
			imeOptionsChanged = true;
			textEdit.setImeOptions(imeOptions);
		}
		if (textEdit.getWidth() != width) {
			textEdit.setWidth(width);
		}
		if (textEdit.getHeight() != height) {
			textEdit.setHeight(height);
		}
		if (textEdit.getVisibility() != View.VISIBLE) {
			textEdit.setVisibility(View.VISIBLE);
		}
		// Focus and the keyboard are requested only when the field lacks focus or its IME options
		// changed, so repeated show calls with the same setup leave the keyboard alone.
		boolean focusChanged = !textEdit.hasFocus();
		if (focusChanged || imeOptionsChanged) {
			mFocused = true;
			textEdit.requestFocus();
			showKeyboard(mDisplayID, true);
		}
		Rect rect = mSavedRect = new Rect(left, top, left + width, top + height);
		
		RelativeLayout.LayoutParams parentLp = (RelativeLayout.LayoutParams) textEdit
				.getLayoutParams();
		// Layout params are reassigned only when they change, since setLayoutParams triggers a new
		// layout pass.
		if (parentLp.leftMargin != rect.left
				|| parentLp.topMargin != rect.top
				|| parentLp.height != rect.height()
				|| parentLp.width != rect.width()) {
			parentLp.leftMargin = rect.left;
			parentLp.topMargin = rect.top;
			parentLp.height = rect.height();
			parentLp.width = rect.width();
			textEdit.setLayoutParams(parentLp);
		}
	}
}
