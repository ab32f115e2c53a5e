package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.RelativeLayout;

import com.android.internal.view.menu.ContextMenuBuilder;

import hr.zalritro.arthur.host.Start;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {

    private TextInputCallback input;
    private long wnd;

    /**
     * show takes right, bottom, left, top, so the field spans from 100,150 to 300,200.
     */
    private CustomEditText show(String text) {
        wnd = Overlays.start();
        input = (TextInputCallback) Callback.instance().createTextInput(wnd, 1f);
        // Colors are given as RGBA. 0xFF0000FF becomes opaque red 0xFFFF0000, and 0x00FF00FF
        // becomes opaque green 0xFF00FF00.
        input.setStyle(0xFF0000FF, 0x00FF00FF, "", 20f);
        input.setReturnKey(1);
        input.setText(text);
        input.show(300, 200, 100, 150);
        Start.runFrames(50);
        return Start.find(Overlays.decor(), CustomEditText.class);
    }

    @Test
    public void engineShowsStyledFieldAndReadsWhatIsTyped() {
        CustomEditText field = show("Zagreb");

        assertEquals(new Rect(100, 150, 300, 200),
                new Rect(field.getLeft(), field.getTop(), field.getRight(), field.getBottom()));
        assertEquals(0xFFFF0000, field.getCurrentTextColor());
        assertEquals(0xFF00FF00, field.getCurrentHintTextColor());
        assertEquals("Zagreb", field.getText().toString());
        field.onCreateInputConnection(new EditorInfo()).commitText(" centar", 1);
        assertEquals("Zagreb centar", input.getText());
        // Only IME_ACTION_DONE marks the input done. NEXT leaves it open.
        field.onEditorAction(EditorInfo.IME_ACTION_NEXT);
        assertFalse(input.isDone());
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        assertTrue(input.isDone());
        input.hide();
        assertEquals(View.GONE, field.getVisibility());

        // A field for a display that has no view host never appears.
        TextInputCallback lost = (TextInputCallback) Callback.instance().createTextInput(999, 1f);
        lost.setStyle(0, 0, "", 20f);
        lost.show(0, 0, 10, 10);
        assertFalse(lost.isVisible());
    }

    @Test
    public void menusCutCopyPasteAndSelectAllThroughTheClipboard() {
        CustomEditText field = show("Zagreb");
        ClipboardHelper clipboard = new ClipboardHelper(field.getContext());

        // The selection toolbar works before any context menu was built.
        field.setSelection(2, 4);
        // Copying from the floating toolbar leaves the cursor at the selection end, 4.
        ActionMode mode = field.startActionMode(field.getCustomSelectionActionModeCallback(), ActionMode.TYPE_FLOATING);
        mode.getMenu().performIdentifierAction(android.R.id.copy, 0);
        assertEquals("gr", clipboard.getText().toString());
        assertEquals(4, field.getSelectionStart());

        ContextMenu menu = new ContextMenuBuilder(field.getContext());
        // Items are select all 0, cut 1, copy 2 and paste 3. With no selection, cut and copy are
        // hidden while paste stays visible.
        field.onCreateContextMenu(menu);
        assertFalse(menu.getItem(1).isVisible());
        assertFalse(menu.getItem(2).isVisible());
        assertTrue(menu.getItem(3).isVisible());

        field.setSelection(0, 3);
        menu = new ContextMenuBuilder(field.getContext());
        field.onCreateContextMenu(menu);
        assertTrue(menu.getItem(1).isVisible());
        menu.performIdentifierAction(1, 0); // cut
        // The cut puts "Zag" on the clipboard and leaves the cursor at 0, so pasting restores
        // "Zagreb".
        assertEquals("reb", input.getText());
        menu.performIdentifierAction(3, 0); // paste at the cursor
        assertEquals("Zagreb", input.getText());
        menu.performIdentifierAction(0, 0); // select all
        menu.performIdentifierAction(2, 0); // copy
        assertEquals("Zagreb", clipboard.getText().toString());
    }

    @Test
    public void reloadRebuildsTheFieldForTheNewContext() {
        show("Rijeka");
        App next = Start.launch().get();
        // The display's view now lives in another activity, as a view attaching the same window does.
        ViewHostRegistry.attach(wnd, next, 31);
        Start.runFrames(50);

        CustomEditText field = Start.find(next.getWindow().getDecorView(), CustomEditText.class);
        // The rebuilt field keeps the earlier text, visibility and left margin of 100.
        assertEquals("Rijeka", field.getText().toString());
        assertEquals(View.VISIBLE, field.getVisibility());
        assertEquals(100, ((RelativeLayout.LayoutParams) field.getLayoutParams()).leftMargin);
    }
}
