/*
 * Plays a video under the MediaRenderer contract and tracks progress in state. The listeners set
 * state to 3 once prepared, when playback also starts automatically, to 2 on completion, and to 4
 * on error. setSource sets 1 before loading the path, pause sets 2 and reset sets 0. The view
 * starts invisible with its surface placed above the window, and back-key events go to
 * ViewHostRegistry.
 */
package hr.zalritro.arthur.common;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.VideoView;

@SuppressLint("ViewConstructor")
class VideoMediaView extends VideoView implements MediaRenderer
{
    public int state = 0;

    private long nativeHandle;
    
    public VideoMediaView(Context context, long nativeHandle) {
        super(context);
        setVisibility(View.INVISIBLE);
        setZOrderOnTop(true);
        this.nativeHandle = nativeHandle;
        this.setOnCompletionListener(mp -> {
            Logger.debug(this, "video has ended");
            state = 2;
        });
        // Returning true marks the error as handled, so VideoView does not also call the
        // completion listener and state stays 4.
        this.setOnErrorListener((mp, what, extra) -> {
            Logger.error(this, "onError: " + what + " " + extra);
            state = 4;
            return true;
        });
        this.setOnPreparedListener(mp -> {
            Logger.debug(this, "ready to play");
            start();
            state = 3;
        });
    }
  
    @Override
    public void show() {
        setVisibility(View.VISIBLE);
    }
    
    @Override
    public void setSource(String path) {
        if (isPlaying()) {
            stopPlayback();
        }

        state = 1;
        setVideoPath(path);
    }
    
    @Override
    public void hide() {
        if (isPlaying()) {
            stopPlayback();
        }
        setVisibility(View.INVISIBLE);
    }

    @Override
    public void play() {
        // State becomes 3 even when playback is already running.
        state = 3;
        if (isPlaying()) {
            return;
        }
        start();
    }

    @Override
    public void pause() {
        if (isPlaying() && canPause()) {
            state = 2;
            super.pause();
        }
    }
    
    @Override
    public void reset() {
        state = 0;
        if (isPlaying()) {
            stopPlayback();
        }
    }
    
    
    @Override
    public void rewind() {
        // Rewinding leaves playback paused at the start; state becomes 2 only if the video was
        // playing and could pause.
        pause();
        if (canSeekBackward()) {
            seekTo(0);
        }
    }

    public int getState() {
        return state;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Unlike onKeyUp, the back key-down is reported as handled whatever sendKeyDown returns.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ViewHostRegistry.sendKeyDown(nativeHandle, keyCode, event);
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return ViewHostRegistry.sendKeyUp(nativeHandle, keyCode, event);
        } else {
            return super.onKeyUp(keyCode, event);
        }
    }
}
