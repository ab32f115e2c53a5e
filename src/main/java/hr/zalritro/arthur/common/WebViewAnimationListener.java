/*
 * When an animation on the owning view ends, finishes the inner web view's animation and then
 * calls refresh with 0; start and repeat events are ignored.
 */
package hr.zalritro.arthur.common;

import android.view.animation.Animation;

class WebViewAnimationListener implements Animation.AnimationListener {

	WebViewAnimationListener(ArthurWebView arthurWebView) {
		// Held strongly for as long as the listener lives.
		this.owner = arthurWebView;
	}

	final ArthurWebView owner;
	@Override
	public void onAnimationEnd(Animation animation) {
		owner.mWebView.finishAnimation();
		owner.mWebView.refresh(0L);
	}
	@Override
	public void onAnimationRepeat(Animation animation) {}
	@Override
	public void onAnimationStart(Animation animation) {}
}
