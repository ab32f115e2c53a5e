/*
 * Forwards a clicked context-menu item to the edit text by its title and returns whether
 * runMenuAction handled it.
 */
package hr.zalritro.arthur.common;

import android.view.MenuItem;

class ContextMenuItemClickListener implements MenuItem.OnMenuItemClickListener
{
    final CustomEditText editText;

    ContextMenuItemClickListener(CustomEditText editText) {
        this.editText = editText;
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        return editText.runMenuAction(item.getTitle());
    }
}
