/*
 * Shows an image or a video inside a rectangle on one display. A RelativeLayout frame, added
 * through ViewHostRegistry, holds a FrameLayout with one ImageMediaView and one VideoMediaView.
 * load picks the renderer by file extension, and the playback calls go to whichever renderer is
 * active. init rebuilds the views whenever the display's context has changed.
 */
package hr.zalritro.arthur.common;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import java.lang.ref.WeakReference;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class ArthurMediaView {

    RelativeLayout mFrame;
    private FrameLayout mChild;
    final FrameLayout.LayoutParams CENTER_IN_VIEW = new FrameLayout.LayoutParams(MATCH_PARENT,
            MATCH_PARENT, Gravity.CENTER);
    private ImageMediaView mImageView;
    private VideoMediaView mVideoView;
    private MediaRenderer mActiveView;
    private WeakReference<Context> mContextRef;
    private final long mDisplayId;

    public ArthurMediaView(long displayId) {
        mDisplayId = displayId;
        mContextRef = new WeakReference<>(ViewHostRegistry.getContext(mDisplayId));
        ViewHostRegistry.addLifecycleListener(new MediaLifecycleListener(this));
        init();
    }

    private void init() {
        Context ctx = ViewHostRegistry.getContext(mDisplayId);
        // Contexts are compared by identity; a different context from ViewHostRegistry gets a
        // fresh set of views and another frame added for it.
        if (mVideoView != null && mImageView != null && mContextRef.get() == ctx)
            return;

        mContextRef = new WeakReference<>(ctx);
        mImageView = new ImageMediaView(ctx, mDisplayId);
        mImageView.setVisibility(View.INVISIBLE);
        mVideoView = new VideoMediaView(ctx, mDisplayId);
        mVideoView.setVisibility(View.INVISIBLE);
        mVideoView.setFocusableInTouchMode(true);
        mFrame = new RelativeLayout(mContextRef.get());
        mChild = new FrameLayout(mContextRef.get());
        mChild.setBackgroundColor(Color.TRANSPARENT);
        // The child starts at 0×0 and gets a size only in show.
        mFrame.addView(mChild, new RelativeLayout.LayoutParams(0, 0));
        mChild.addView(mImageView, CENTER_IN_VIEW);
        mChild.addView(mVideoView, CENTER_IN_VIEW);
        mActiveView = mVideoView;
        ViewHostRegistry.addView(mDisplayId, mFrame, new ViewGroup.LayoutParams(MATCH_PARENT, MATCH_PARENT));
    }

    private boolean isImage(String mediaFile) {
        // The extension check ignores case: "MAP.PNG" is an image, while "clip.mp4" is not and
        // goes to the video view.
        return mediaFile.matches("(?i).*\\.(jpg|jpeg|png|bmp|gif)$");
    }

    /**
     * Hides the previous renderer and re-adds the new one as the last child, which draws it above
     * the other.
     */
    private <T extends View & MediaRenderer> void setActiveView(T view) {
        if (mActiveView == view) return;
        if (mActiveView != null) mActiveView.hide();
        mActiveView = view;
        mChild.removeView(view);
        mChild.addView(view, CENTER_IN_VIEW);
    }

    public void hide() {
        if (mActiveView != null) {
            mFrame.setVisibility(View.INVISIBLE);
            mActiveView.hide();
        }
    }

    public void load(String mediaFile) {
        init();
        if (isImage(mediaFile))
            setActiveView(mImageView);
        else if (mVideoView != null)
            setActiveView(mVideoView);
        mActiveView.setSource(mediaFile);
    }

    public void pause() {
        mActiveView.pause();
    }

    public void play() {
        mActiveView.play();
    }

    public void rewind() {
        mActiveView.rewind();
    }

    public void setBackground(int rgba) {
        mChild.setBackgroundColor(Callback.from_rgba_int(rgba));
    }

    public void show(int x1, int y1, int x2, int y2) {
        init();
        mFrame.setVisibility(View.VISIBLE);
        RelativeLayout.LayoutParams rlp = (RelativeLayout.LayoutParams) mChild.getLayoutParams();
        // The corners may come in any order: (300, 200, 100, 50) gives left 100, top 50, width 200
        // and height 150.
        rlp.leftMargin = Math.min(x1, x2);
        rlp.topMargin = Math.min(y1, y2);
        rlp.width = Math.abs(x2 - x1);
        rlp.height = Math.abs(y2 - y1);
        mChild.setLayoutParams(rlp);
        if (mActiveView == null)
            setActiveView(mVideoView);
        mActiveView.show();
    }

    public int status() {
        return mActiveView.getState();
    }

    public void stop() {
        mActiveView.reset();
    }

}
