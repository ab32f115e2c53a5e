package hr.zalritro.arthur.common;

import android.content.ClipboardManager;
import android.content.Context;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Replaces the selection toolbar's items with the field's own select all, cut, copy and paste,
 * run through CustomEditText.runMenuAction like the context menu items.
 */
class SelectionActionModeCallback implements ActionMode.Callback {

    final CustomEditText editText;

    /** Same labels and order as the context menu: select all, cut, copy, paste. */
    private static final int[] LABELS = {
            android.R.string.selectAll, android.R.string.cut, android.R.string.copy, android.R.string.paste
    };
    /**
     * Must stay parallel to LABELS: entry i of both arrays makes the i-th menu item.
     */
    private static final int[] IDS = {
            android.R.id.selectAll, android.R.id.cut, android.R.id.copy, android.R.id.paste
    };

    SelectionActionModeCallback(CustomEditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onCreateActionMode(ActionMode mode, Menu menu) {
        // Removes the platform's own items so only these four are shown.
        menu.clear();
        for (int i = 0; i < LABELS.length; i++)
            menu.add(Menu.NONE, IDS[i], i, editText.getResources().getString(LABELS[i]));
        return true;
    }

    /**
     * Cut and copy are shown only with a selection, paste only when the clipboard has something.
     */
    @Override
    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
        boolean selection = editText.hasSelection();
        setVisible(menu, android.R.id.cut, selection);
        setVisible(menu, android.R.id.copy, selection);
        ClipboardManager clipboard = (ClipboardManager) editText.getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // Paste is also hidden when there is no clipboard service.
        setVisible(menu, android.R.id.paste, clipboard != null && clipboard.hasPrimaryClip());
        return true;
    }

    private static void setVisible(Menu menu, int id, boolean visible) {
        MenuItem item = menu.findItem(id);
        // An id missing from the menu gives null and is skipped.
        if (item != null)
            item.setVisible(visible);
    }

    @Override
    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
        // The action is chosen by the item's title, so the titles must stay the android.R.string
        // labels used by the context menu.
        boolean handled = editText.runMenuAction(item.getTitle());
        // Select all keeps the toolbar open for the new selection; the other actions end it.
        if (handled && item.getItemId() != android.R.id.selectAll)
            mode.finish();
        // An action that is not handled leaves the toolbar open.
        return handled;
    }

    @Override
    public void onDestroyActionMode(ActionMode mode) {}
}
