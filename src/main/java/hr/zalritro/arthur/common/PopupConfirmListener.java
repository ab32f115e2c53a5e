package hr.zalritro.arthur.common;

import android.view.View;

class PopupConfirmListener implements View.OnClickListener {
    final NativePopup popup;

    /**
     * Sets mSelected to 1 before dismissing, so dismissal handlers can read the choice.
     */
    PopupConfirmListener(NativePopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        popup.mSelected = 1;
        popup.mDialog.dismiss();
    }
}
