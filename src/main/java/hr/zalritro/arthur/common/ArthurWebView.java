package hr.zalritro.arthur.common;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

/**
 * A web page overlay on one display, driven by the native side. All view work happens on the
 * main thread; calls from other threads are posted there in order.
 */
public class ArthurWebView {

    private static final long FADE_IN_MS = 200;

    /**
     * Null until the display has a context, and replaced when that context changes.
     */
    public WebOverlay mWebView;
    private RelativeLayout mFrame;
    /**
     * Weak so the overlay does not keep a display's context alive. A cleared reference never
     * equals the current context, so the overlay is rebuilt.
     */
    private WeakReference<Context> mContextRef = new WeakReference<>(null);
    private final long mDisplayId;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mNativeHandle;

    public ArthurWebView(long displayId) {
        mDisplayId = displayId;
        // Links are checked with the engine for this display (Natives.webViewCheckUrl) unless the
        // engine sets another handle.
        mNativeHandle = displayId;
        // Calls posted later run after this one, so they find the overlay built if a context was
        // available.
        runOnMain(this::init);
    }

    private void runOnMain(Runnable task) {
        if (Looper.myLooper() == Looper.getMainLooper())
            task.run();
        else
            mHandler.post(task);
    }

    /**
     * The overlay is rebuilt only when the display's context has changed; it sits in a full-size
     * RelativeLayout because WebOverlay.setBounds places it by RelativeLayout margins.
     */
    private boolean init() {
        // Returns whether there is an overlay to work on. Without a context, any old overlay is
        // kept.
        Context ctx = ViewHostRegistry.getContext(mDisplayId);
        if (ctx == null)
            return mWebView != null;
        if (mWebView != null && mContextRef.get() == ctx)
            return true;

        // The old frame leaves its parent before the new one is added, so a display never holds
        // two overlays.
        if (mFrame != null && mFrame.getParent() instanceof ViewGroup)
            ((ViewGroup) mFrame.getParent()).removeView(mFrame);

        mContextRef = new WeakReference<>(ctx);
        mWebView = new WebOverlay(ctx, mDisplayId);
        mWebView.setNativeHandle(mNativeHandle);
        // Hidden and sized 0x0 until show() places it.
        mWebView.setVisibility(View.GONE);
        mFrame = new RelativeLayout(ctx);
        mFrame.addView(mWebView, new RelativeLayout.LayoutParams(0, 0));
        ViewHostRegistry.addView(mDisplayId, mFrame, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
        return true;
    }

    /**
     * With a non-zero handle every navigation away from the loaded URL is checked with the native
     * side (Natives.webViewCheckUrl); with 0, other URLs are opened outside the overlay.
     */
    public void setNativeHandle(long nativeHandle) {
        // Kept for overlays that init() builds later, and passed to the current one.
        mNativeHandle = nativeHandle;
        runOnMain(() -> {
            if (mWebView != null)
                mWebView.setNativeHandle(nativeHandle);
        });
    }

    public void load(final String url) {
        runOnMain(() -> {
            if (!init())
                return;
            mWebView.setExpectedUrl(url);
            // Loading until the page client reports the page finished (0) or failed (1).
            mWebView.loadState = 2;
            mWebView.loadUrl(url);
        });
    }

    /**
     * The corners may come in any order. An overlay that was hidden fades in; one already shown
     * only moves.
     */
    public void show(final int x1, final int y1, final int x2, final int y2) {
        runOnMain(() -> {
            if (!init())
                return;
            // Checked before moving it so only an overlay that was hidden fades in.
            boolean appearing = mWebView.getVisibility() != View.VISIBLE;
            // For example, corners (300,400) and (100,50) give left 100, top 50, right 300, bottom
            // 400.
            mWebView.setBounds(Math.min(x1, x2), Math.min(y1, y2), Math.max(x1, x2), Math.max(y1, y2));
            mWebView.requestFocus();
            if (appearing) {
                Animation fadeIn = new AlphaAnimation(0f, 1f);
                fadeIn.setDuration(FADE_IN_MS);
                fadeIn.setAnimationListener(new WebViewAnimationListener(this));
                mWebView.startAnimation(fadeIn);
            }
        });
    }

    public void hide() {
        runOnMain(() -> {
            if (mWebView == null)
                return;
            // Ends a fade-in that is still running before hiding.
            mWebView.clearAnimation();
            mWebView.hide();
        });
    }

    /** 0 when the page has loaded (or nothing was loaded), 1 after a load error, 2 while loading. */
    public int state() {
        // Read without going to the main thread. Before any overlay exists the state is 0.
        WebOverlay view = mWebView;
        return view != null ? view.loadState : 0;
    }
}
