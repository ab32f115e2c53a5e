/*
 * Shows a native-requested message dialog with up to three buttons on the display given at
 * construction. show builds the dialog in the context that ViewHostRegistry returns for that
 * display and gives each button a listener holding this popup. done reports the selection offset
 * by one, and hide resets the selection and dismisses the dialog.
 */
package hr.zalritro.arthur.common;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import hr.zalritro.arthur.common.carlink.CarLinks;

public class NativePopup {
    Dialog mDialog;
    private long mDisplayId;
    /**
     * -1 means nothing selected; done adds one, so that reads as 0.
     */
    int mSelected = -1;

    public NativePopup(long displayId) {
        mDisplayId = displayId;
    }

    public int done() {
        return mSelected + 1;
    }

    public void hide() {
        mSelected = -1;

        // Failures while dismissing are ignored, and the dialog reference is cleared either way.
        if (mDialog != null)
            try {
                mDialog.dismiss();
            }
            catch (Exception exc) {}

        mDialog = null;
    }

    public void show(String title, String message, String btn1, String btn2, String btn3) {
        Context context = ViewHostRegistry.getContext(mDisplayId);
        mDialog = new Dialog(context);
        mDialog.setTitle(title);

        LinearLayout vlayout = new LinearLayout(context);
        vlayout.setOrientation(LinearLayout.VERTICAL);
        vlayout.setPadding(5, 5, 5, 5);

        TextView tv = new TextView(context);
        tv.setText(message);
        tv.setPadding(10, 0, 10, 20);
        vlayout.addView(tv);

        // Buttons are nested: btn2 shows only if btn1 does, and btn3 only if btn2 does, so ("OK",
        // null, "More") shows only OK.
        if (btn1 != null && btn1.length() > 0) {
            Button popup0Btn = new Button(context);
            popup0Btn.setText(btn1);
            popup0Btn.setOnClickListener(new PopupCancelListener(this));
            vlayout.addView(popup0Btn);

            if (btn2 != null && btn2.length() > 0) {
                Button popup1Btn = new Button(context);
                popup1Btn.setText(btn2);
                popup1Btn.setOnClickListener(new PopupConfirmListener(this));
                vlayout.addView(popup1Btn);

                if (btn3 != null && btn3.length() > 0) {
                    Button popup2Btn = new Button(context);
                    popup2Btn.setText(btn3);
                    popup2Btn.setOnClickListener(new PopupOtherListener(this));
                    vlayout.addView(popup2Btn);
                }
            }
        }

        mDialog.setContentView(vlayout);

        // The dialog is passed to the shared CarLinks instance before it is shown.
        CarLinks.getInstance().attachDialog(mDialog);

        mDialog.show();
    }
}
