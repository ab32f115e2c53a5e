package hr.zalritro.arthur.common;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

class WebOverlayClient extends WebViewClient {
    final WebOverlay owner;

    WebOverlayClient(WebOverlay owner) {
        this.owner = owner;
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        owner.loadState = 0;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        owner.loadState = 2;
    }

    public void onReceivedError(WebView view, int errorCode,
                                String description, String failingUrl) {
        owner.loadState = 1;
        Logger.debug(description);
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        // The expected URL itself always loads in this view.
        if (owner.expectedUrl != null && owner.expectedUrl.equals(url)) {
            return false;
        }
        // With a native handle set, native code decides, and true from it lets the view load.
        if (owner.nativeHandle != 0) {
            return !Natives.webViewCheckUrl(url, owner.nativeHandle);
        }
        // Without a handle, URLs outside the expected prefix open externally. URLs under the
        // prefix, other than the exact one, are blocked.
        if (owner.expectedUrl != null && !url.startsWith(owner.expectedUrl)) {
            Callback.instance().openUrl(url, "");
        }
        return true;
    }
}
