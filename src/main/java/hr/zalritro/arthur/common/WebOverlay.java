package hr.zalritro.arthur.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.RelativeLayout;

/**
 * loadState is set by WebOverlayClient: 0 when idle or finished, 2 while loading, 1 after an
 * error.
 */
@SuppressLint({"SetJavaScriptEnabled", "ViewConstructor"})
class WebOverlay extends WebView {
    public int loadState = 0;
    long nativeHandle;
    String expectedUrl;
    private long displayId;

    public WebOverlay(Context context, long displayId) {
        super(context);

        this.displayId = displayId;

        WebSettings webSettings = getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);

        setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        setWebViewClient(new WebOverlayClient(this));
    }

    public void hide() {
        this.setVisibility(GONE);
    }

    // Needs RelativeLayout.LayoutParams already set on the view. Arguments are edges, so l 10 and
    // r 110 give width 100. The view is also made visible.
    public void setBounds(int l, int t, int r, int b) {
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) getLayoutParams();
        lp.leftMargin = l;
        lp.topMargin = t;
        lp.height = b - t;
        lp.width = r - l;
        this.setLayoutParams(lp);
        this.setVisibility(VISIBLE);
    }

    /**
     * Ends the show animation so the overlay is drawn in its final state.
     */
    public void finishAnimation() {
        clearAnimation();
    }

    /**
     * Redraws the overlay after the given delay in milliseconds (0 or less: as soon as possible).
     */
    public void refresh(long delayMillis) {
        postInvalidateDelayed(Math.max(0L, delayMillis));
    }

    public void setNativeHandle(long nativeHandle) {
        this.nativeHandle = nativeHandle;
    }

    public void setExpectedUrl(String expectedUrl) {
        this.expectedUrl = expectedUrl;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back goes to the handle given at construction and is always consumed on key-down.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ViewHostRegistry.sendKeyDown(displayId, keyCode, event);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // On key-up the native result decides whether Back is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return ViewHostRegistry.sendKeyUp(displayId, keyCode, event);
        }
        return super.onKeyUp(keyCode, event);
    }
}
