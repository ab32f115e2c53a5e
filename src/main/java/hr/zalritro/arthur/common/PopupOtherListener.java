package hr.zalritro.arthur.common;

import android.view.View;

class PopupOtherListener implements View.OnClickListener {
    final NativePopup popup;

    /**
     * Sets mSelected to 2 before dismissing, so dismissal handlers can read the choice.
     */
    PopupOtherListener(NativePopup popup) {
        this.popup = popup;
    }

    @Override
    public void onClick(View v) {
        popup.mSelected = 2;
        popup.mDialog.dismiss();
    }
}
