// Host stand-in for VideoView: a VideoView is a SurfaceView, so its shadow must extend
// ShadowHostSurfaceView (Robolectric's own ShadowVideoView extends the stock SurfaceView shadow
// and cannot be built next to ours). There is no media decoder: the view keeps its path, listeners,
// play state and position, and prepared(), completed() and failed(what, extra) fire the listeners
// as the media player would.
package hr.zalritro.arthur.host;

import android.media.MediaPlayer;
import android.widget.VideoView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VideoView.class)
public class ShadowHostVideoView extends ShadowHostSurfaceView {

    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnCompletionListener completionListener;
    private MediaPlayer.OnErrorListener errorListener;
    private String path;
    private boolean playing;
    private int position;

    @Implementation
    protected void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    @Implementation
    protected void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
        completionListener = listener;
    }

    @Implementation
    protected void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
        errorListener = listener;
    }

    @Implementation
    protected void setVideoPath(String path) {
        this.path = path;
        playing = false;
        position = 0;
    }

    @Implementation
    protected void start() {
        playing = true;
    }

    @Implementation
    protected void pause() {
        playing = false;
    }

    @Implementation
    protected void stopPlayback() {
        playing = false;
    }

    @Implementation
    protected boolean isPlaying() {
        return playing;
    }

    /**
     * Always true. VideoView answers what the media reports once prepared.
     */
    @Implementation
    protected boolean canPause() {
        return true;
    }

    @Implementation
    protected boolean canSeekBackward() {
        return true;
    }

    @Implementation
    protected void seekTo(int msec) {
        position = msec;
    }

    @Implementation
    protected int getCurrentPosition() {
        return position;
    }

    public String getVideoPath() {
        return path;
    }

    public void prepared() {
        if (preparedListener != null)
            preparedListener.onPrepared(null);
    }

    public void completed() {
        playing = false;
        if (completionListener != null)
            completionListener.onCompletion(null);
    }

    public boolean failed(int what, int extra) {
        playing = false;
        return errorListener != null && errorListener.onError(null, what, extra);
    }
}
