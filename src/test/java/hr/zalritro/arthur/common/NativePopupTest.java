package hr.zalritro.arthur.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class NativePopupTest {

    /**
     * Collects buttons depth-first, in child order.
     */
    private static List<Button> buttons(View view, List<Button> found) {
        if (view instanceof Button)
            found.add((Button) view);
        else if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                buttons(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private static List<Button> shown(NativePopup popup, String... labels) {
        // Always passes three labels; a null one shows no button.
        popup.show("Route", "Avoid tolls?", labels[0], labels[1], labels[2]);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return buttons(dialog.getWindow().getDecorView(), new ArrayList<>());
    }

    @Test
    public void engineGetsTheTappedButton() {
        long wnd = Overlays.start();
        NativePopup popup = (NativePopup) Callback.instance().createNativePopup(wnd);
        List<Button> buttons = shown(popup, "No", "Yes", null);

        assertEquals("Yes", buttons.get(1).getText().toString());
        // done() is 0 until a button is tapped, then that button's 1-based number.
        assertEquals(0, popup.done());
        buttons.get(1).performClick();
        assertEquals(2, popup.done());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        popup.hide();
        // Hiding resets done() to 0.
        assertEquals(0, popup.done());
    }

    @Test
    public void oneToThreeButtonsEachAnswerTheirNumber() {
        long wnd = Overlays.start();
        // An empty second label ends the list: "Three" gets no button, so the first case shows
        // one.
        String[][] cases = {{"OK", "", "Three"}, {"A", "B", "C"}, {"One", null, null}};
        int[] counts = {1, 3, 1};
        for (int i = 0; i < cases.length; i++) {
            NativePopup popup = (NativePopup) Callback.instance().createNativePopup(wnd);
            List<Button> buttons = shown(popup, cases[i]);
            assertEquals(counts[i], buttons.size());
            // Tapping from last to first shows each button answers its own number, whatever was
            // tapped before.
            for (int b = buttons.size() - 1; b >= 0; b--) {
                buttons.get(b).performClick();
                assertEquals(b + 1, popup.done());
            }
            popup.hide();
            assertEquals(0, popup.done());
        }
    }
}
