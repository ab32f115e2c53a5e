/*
 * Single-line, transparent text field that starts hidden and supplies its own select-all, cut,
 * copy and paste through a ClipboardHelper. runMenuAction picks an action by matching an item
 * title against four labels built lazily in initMenuLabels. The order of that label array fixes
 * each context-menu item's id, position and meaning, and the getItem indexes in
 * onCreateContextMenu depend on it. Static helpers tint the cursor through reflection, and
 * setFontByName picks a font by name from the assets or the system.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;

@SuppressWarnings("WeakerAccess")
class CustomEditText extends AppCompatEditText {

    /**
     * Used for every copy, cut and paste, and to decide whether Paste is shown.
     */
    private ClipboardHelper clipboard;
    /**
     * Select all, cut, copy and paste at indexes 0 to 3; null until initMenuLabels first runs.
     */
    private String[] menuLabels;

    //region API (after initialization)
    /*----------------------------------------------------------------------------------------------------------------*/
    public CustomEditText(Context context) {
        super(context);
        clipboard = new ClipboardHelper(context);
        setCustomSelectionActionModeCallback(new SelectionActionModeCallback(this));
        configureDefaults();
    }
    /*----------------------------------------------------------------------------------------------------------------*/
    //endregion

    //region Private methods
    /*----------------------------------------------------------------------------------------------------------------*/
    @SuppressWarnings("deprecation")
    private static Drawable resolveDrawable(Context context, int id){
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP)
            return context.getResources().getDrawable(id);
        else
            return context.getDrawable(id);
    }

    /**
     * The field starts GONE, so a caller must make it visible before it can be used; the 2-pixel
     * bottom padding is the only padding.
     */
    private void configureDefaults(){
        setFocusableInTouchMode(true);
        setFocusable(true);
        setSingleLine();
        setBackgroundColor(Color.TRANSPARENT);
        setTextColor(Color.BLACK);
        setHintTextColor(Color.LTGRAY);
        setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        setVisibility(View.GONE);
        setPadding(0,0,0,2);
    }

    /**
     * Reads the cursor drawable id from TextView's private field, tints it, and writes a
     * two-element array holding that same drawable into the editor's private mCursorDrawable;
     * below API 16 the TextView itself holds that field. Any missing field or access error is
     * swallowed and the cursor keeps its colour.
     */
    public static void setCursorColor(AppCompatEditText view, int color) {
        try {
            // Get the cursor resource id
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            int drawableResId = field.getInt(view);

            // Get the drawable and set a color filter
            Drawable drawable = resolveDrawable(view.getContext(), drawableResId);
            if (drawable == null)
                return;

            drawable.setColorFilter(color, PorterDuff.Mode.SRC_IN);
            Drawable[] drawables = {drawable, drawable};

            // Get the editor
            Object editor;
            Class<?> clazz;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                clazz = TextView.class;
                editor = view;
            } else {
                field = TextView.class.getDeclaredField("mEditor");
                field.setAccessible(true);
                editor = field.get(view);
                clazz = editor.getClass();
            }

            // Set the drawables
            field = clazz.getDeclaredField("mCursorDrawable");
            field.setAccessible(true);
            field.set(editor, drawables);
        } catch (Exception ignored) {
            // Nothing to do
        }
    }

    //endregion

    //region Supported ContextMenu actions
    /*----------------------------------------------------------------------------------------------------------------*/
    private void copySelection(){
        // Start is after end when the selection was made backwards, hence the swap; start 7 with
        // end 3 copies characters 3 to 6 and puts the cursor at 7, ending the selection.
        if (!hasSelection())
            return;
        Editable editable = getText();

        int min = getSelectionStart();
        int max = getSelectionEnd();

        if (min > max) {
            int tmp = min;
            min = max;
            max = tmp;
        }

        clipboard.setText(editable.subSequence(min, max));
        setSelection(max);
    }

    private boolean hasText(CharSequence s){
        return s != null && s.length() > 0;
    }

    private void cutSelection(){
        // Same ordering as copySelection; with start 7 and end 3 the characters 3 to 6 are removed
        // and the cursor is left at 3, where they were.
        if (!hasSelection())
            return;
        Editable editable = getText();

        int min = getSelectionStart();
        int max = getSelectionEnd();

        if (min > max) {
            int tmp = min;
            min = max;
            max = tmp;
        }

        clipboard.setText(editable.subSequence(min, max));
        getText().delete(min, max);
        setSelection(min);
    }

    private void pasteFromClipboard() {
        // Inserts at the selection end without replacing any selected text; a null or empty
        // clipboard changes nothing.
        CharSequence paste = clipboard.getText();
        if (hasText(paste))
            getText().insert(getSelectionEnd(), paste);
    }

    /*----------------------------------------------------------------------------------------------------------------*/
    //endregion

    //region Overrides and callbacks
    /*----------------------------------------------------------------------------------------------------------------*/
    public void setFontByName(String qualifiedFontName) {
        // An empty name restores the default typeface, and a null name throws here. Otherwise the
        // asset <name>.ttf is tried first, and only an asset font also sets bottom gravity; if
        // that load throws, the name is passed to Typeface.create as a family name.
        if (qualifiedFontName.isEmpty()) {
            setTypeface(Typeface.DEFAULT, Typeface.NORMAL); // default font
            return;
        }

        try {
            Typeface fontTypeface = Typeface.createFromAsset(getContext().getAssets(), qualifiedFontName + ".ttf");
            if (fontTypeface != null) {
                setTypeface(fontTypeface, Typeface.NORMAL);
                setGravity(Gravity.BOTTOM);
                return;
            }
        }  catch (Exception e) {
            Logger.warn(this, e.getMessage());
        }

        Typeface fontTypeface = Typeface.create(qualifiedFontName, Typeface.NORMAL);
        if (fontTypeface != null)
            setTypeface(fontTypeface, Typeface.NORMAL);
    }

    public boolean runMenuAction(CharSequence title){
        // The selection toolbar (SelectionActionModeCallback) can run an action before any context
        // menu was built.
        initMenuLabels();
        // Returns false for any title that matches none of the four labels, and true once an
        // action has run.
        if (TextUtils.equals(title, menuLabels[1]))
            cutSelection();
        else if (TextUtils.equals(title, menuLabels[2]))
            copySelection();
        else if (TextUtils.equals(title, menuLabels[3]))
            pasteFromClipboard();
        else if (TextUtils.equals(title, menuLabels[0]))
            selectAll();
        else
            return false;
        return true;
    }

    @Override
    public boolean performClick(){
        return super.performClick();
    }

    //endregion

    //region Listeners - onCreateContextMenu
    /*----------------------------------------------------------------------------------------------------------------*/
    @Override
    public void onCreateContextMenu(ContextMenu menu){
        ContextMenuItemClickListener clickListener = new ContextMenuItemClickListener(this);

        // Each item's id and order equal its label index, which the getItem calls below rely on.
        initMenuLabels();

        // Add items to the context menu
        for (int i = 0; i < menuLabels.length; i++)
            menu.add(Menu.NONE, i, i, menuLabels[i]).setOnMenuItemClickListener(clickListener);

        // Cut and copy are hidden without a selection and paste when the clipboard is empty;
        // Select all is always shown.
        if (!hasSelection()) {
            menu.getItem(1).setVisible(false); // cut
            menu.getItem(2).setVisible(false); // copy
        }

        if (!hasText(clipboard.getText()))
            menu.getItem(3).setVisible(false); // paste
    }

    private void initMenuLabels(){
        // The strings come from the platform resources in the locale current at first use and are
        // reused after that.
        if (menuLabels == null){
            Resources res = getResources();
            menuLabels = new String[4];
            menuLabels[0] = res.getString(android.R.string.selectAll);
            menuLabels[1] = res.getString(android.R.string.cut);
            menuLabels[2] = res.getString(android.R.string.copy);
            menuLabels[3] = res.getString(android.R.string.paste);
        }
    }

    /*----------------------------------------------------------------------------------------------------------------*/
    //endregion

}
