package hr.zalritro.arthur.common;

import android.view.animation.Animation;

/**
 * Refreshes the web view once its animation ends.
 */
class WebViewAnimationListener implements Animation.AnimationListener {

	WebViewAnimationListener(ArthurWebView arthurWebView) {
		this.webView = arthurWebView;
	}

	final ArthurWebView webView;
	@Override
	public void onAnimationEnd(Animation animation) {
		webView.mWebView.finishAnimation();
		webView.mWebView.refresh(0L);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
}
