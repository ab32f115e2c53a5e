package hr.zalritro.arthur.common;

import android.view.View;

class PopupCancelListener implements View.OnClickListener {
    final NativePopup popup;

    /**
     * Sets mSelected to 0 before dismissing, so dismissal handlers can read the choice.
     */
    PopupCancelListener(NativePopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        popup.mSelected = 0;
        popup.mDialog.dismiss();
    }
}
