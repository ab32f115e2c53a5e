package hr.zalritro.arthur.common;

import android.content.Context;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;

import hr.zalritro.arthur.common.carlink.CarLinks;
import hr.zalritro.arthur.common.utils.AudioHelper;
import hr.zalritro.arthur.common.utils.AudioThread;

/**
 * Plays byte buffers one at a time on the shared audio thread, holding audio focus only for each
 * buffer.
 */
public class AudioPlayer implements AudioManager.OnAudioFocusChangeListener {
    private final AudioHelper focusHelper;
    private final AudioTrack audioTrack;
    private final Handler handler;

    public AudioPlayer(Context context) {
        focusHelper = AudioHelper.create((AudioManager) context.getSystemService(
                Context.AUDIO_SERVICE
        ));

        audioTrack = focusHelper.createTrack(
                AudioManager.STREAM_MUSIC,
                16,
                44100,
                1
        );

        handler = new Handler(AudioThread.getInstance().getLooper());
    }

    /**
     * Focus changes are ignored; focus is taken and given up around each buffer instead.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    /**
     * Muted while the current car link is ready or a call is in progress.
     */
    private boolean shouldMute() {
        return CarLinks.getInstance().isCurrentReady() || focusHelper.getAudioMode() == AudioManager.MODE_IN_CALL;
    }

    private void playBuffer(byte[] bufferData) {
        if (shouldMute()) {
            return;
        }

        if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
            return;
        }

        focusHelper.requestTransientFocus(this, audioTrack.getStreamType(), AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK);

        // An IllegalStateException is swallowed so focus is still abandoned below.
        try {
            audioTrack.play();
            audioTrack.write(bufferData, 0, bufferData.length);
            audioTrack.stop();
        } catch (IllegalStateException ignored) {
        }

        focusHelper.abandonFocus(this);
    }

    public void release() {
        audioTrack.release();
    }

    /**
     * Null and empty data are dropped. Buffers queue on the audio thread's handler and play in
     * order.
     */
    public void play(byte[] data) {
        if (handler == null || data == null) {
            return;
        }

        if (data.length == 0) {
            return;
        }

        handler.post(() -> playBuffer(data));
    }
}
