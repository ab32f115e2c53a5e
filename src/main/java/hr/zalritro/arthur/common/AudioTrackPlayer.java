/*
 * Plays PCM clips through one AudioTrack, or hands them to the plugin, depending on the route
 * chosen in start. start picks the route and, for the track route, requests transient focus and
 * starts playback. write feeds bytes while the track is playing and not blocked. flush waits for
 * the track to play out what was written and rolls the byte counts over, and stop halts the track,
 * gives up focus and resets the route to -1. The focus listener and write share the static
 * forceStopped flag, which a permanent focus loss sets so that the next write stops playback.
 */
package hr.zalritro.arthur.common;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.SystemClock;

import hr.zalritro.arthur.common.plugins.Plugins;
import hr.zalritro.arthur.common.utils.AudioHelper;

import java.util.Arrays;

/**
 * Plays PCM through an AudioTrack only while audio focus is held; audioRoute -1 means inactive,
 * and 2 routes writes to the plugin instead.
 */
public class AudioTrackPlayer implements AudioManager.OnAudioFocusChangeListener {
    /**
     * Fixed at construction from the plugin; the same stream is used both for the track and for
     * the focus request.
     */
    private final int streamType = Plugins.getInstance().getAudioStream();
    /**
     * Bytes written since the last flush, including silence padding; drainTrack uses this count to
     * find the end frame.
     */
    private int writtenBytes = 0;
    // Bytes of the clips drained since the track last stopped; its head position counts them too.
    private int drainedBytes = 0;
	private final AudioTrack track;
	private final AudioHelper audioHelper;
	private int audioRoute = -1;
	private int trackBufferSize;
	
	 public AudioTrackPlayer(AudioManager audioManager, int bitsPerSample, int sampleRate, int channelsCount) {
	        // Calculate minimum buffer length in order to have low audio latency.
		 audioHelper = AudioHelper.create(audioManager);
		 // Also the padding target in drainTrack, so short clips are filled out to a full buffer.
		 trackBufferSize = AudioHelper.getBufferSize(bitsPerSample, sampleRate, channelsCount);

        track = audioHelper.createTrackWithBuffer(streamType, bitsPerSample, sampleRate, channelsCount, trackBufferSize); 
     } 
	
	private int bytesPerSample(int format) {
		// Returns -1 for any encoding other than 8-bit or 16-bit PCM.
		int bytes = -1;
        switch(format) {
        case AudioFormat.ENCODING_PCM_16BIT:
        	bytes = 2;
            break;
        case AudioFormat.ENCODING_PCM_8BIT:
        	bytes = 1;
            break;
        }
        return bytes;
	}
    
    private void writeSilence(AudioTrack track, int bytes) {
    	byte[] buf = new byte[bytes];
    	Arrays.fill(buf, (byte)0);
    	track.write(buf, 0, buf.length);
    }
	private static boolean forceStopped;
    private static synchronized boolean isForceStopped() {
		return forceStopped;
	}
	/**
	 * Pads with silence up to the buffer size so playback starts even for short clips, then waits
	 * for the head to reach the last written frame (a frame holds a sample of each channel).
	 */
	private void drainTrack() {
        if(trackBufferSize > writtenBytes) {
        	int remain = trackBufferSize - writtenBytes;
        	writeSilence(track, remain);
        	writtenBytes = trackBufferSize;
        }
        int bps = bytesPerSample(track.getAudioFormat());
        // Counted in frames, not bytes: for 16-bit stereo with 4096 bytes written and none
        // drained, endFr = 4096 / (2 * 2) = 1024. With bps at -1, endFr goes negative and the wait
        // loop is skipped.
        int endFr = (drainedBytes + writtenBytes)/(bps * track.getChannelCount());
        int lastFrames = -1;
        int frames;
        long timeout = 0;
        long playTime;
        // The loop also ends as soon as the track is no longer in the playing state.
        for(;(frames = track.getPlaybackHeadPosition()) < endFr && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING ;) {
        	// Sleeps for the time the remaining frames need: 1024 frames at 44100 Hz give 1024 *
        	// 1000 / 44100 = 23 ms, and anything shorter is raised to 20 ms.
        	int remain = endFr - frames;
        	//assume at least 50fps == 20ms
        	playTime = remain*1000/track.getSampleRate();
        	playTime = Math.max(20, playTime);
        	// give up when the playback position stops advancing
        	if(frames == lastFrames) {
        		// Each pass without head movement adds its sleep time, so a stalled track is
        		// abandoned after just over 2000 ms without progress; any movement resets the
        		// count to 0.
        		timeout += playTime;
        		if(timeout > 2000) {
        			Logger.debug("Waited too long for audio to play");
        			break;
        		}
        	} else {
        		timeout = 0;
        	}
        	SystemClock.sleep(playTime);
        	lastFrames = frames;
        }
	}
	private boolean isBlocked() {
		// Car mode or an active call blocks playback, and write stops the player when either
		// appears mid-stream.
		return Plugins.getInstance().isInCarMode() || audioHelper.getAudioMode() == AudioManager.MODE_IN_CALL;
	}
	public void start() {
		// Clears a focus loss left over from the previous session before a new route is chosen.
		forceStopped = false;
		audioRoute = -1;
		if(isBlocked())
			return;
		audioRoute = Plugins.getInstance().getAudioRoute();
		// AUDIOFOCUS_GAIN equals 1, the track route that flush and stop test for. Any other route,
		// such as 2 for the plugin, is kept without requesting focus or starting the track.
		if(audioRoute != AudioManager.AUDIOFOCUS_GAIN) {
			return;
		}
		int result = audioHelper.requestFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK); 
    	if(result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
    		try {
				track.play();
			} catch(IllegalStateException e) {
				Logger.debug(this, "Ilegal play state");
				audioHelper.abandonFocus(this);
				audioRoute = -1;
			}
    	} else {
    		audioRoute = -1;
    	}
	}
	public void write(byte[] buffer) {
		if(audioRoute == -1)
			return;
		if(audioRoute == 2) {
			Plugins.getInstance().write(buffer, 0, buffer.length);
			return;
		}
		// Set by onAudioFocusChange on a permanent loss; the write that sees it stops the player
		// instead of writing.
		if(isForceStopped()) {
			Logger.debug(this, "Audio force stopped in write()");
			stop();
			return;
		}
		if(track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING)
			return;
		if(isBlocked()) {
			stop();
			return;
		}
		try {
			// Counts toward the end frame that drainTrack waits for.
			writtenBytes += buffer.length;
			track.write(buffer, 0, buffer.length);
		} catch(IllegalStateException e) {
			return;
		}
	}
    public void flush() {
    	if(audioRoute == -1)
			return;
    	// Only the track route waits for playback; the plugin is flushed on every active route.
    	if(audioRoute == 1 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
    		try {
    			drainTrack();
    			// The head position keeps counting across flushes until stop, so the drained bytes
    			// carry forward into the next end-frame target.
    			drainedBytes += writtenBytes;
    			writtenBytes = 0;
    		} catch(IllegalStateException e) {}
    	}
    	Plugins.getInstance().flush();
	}
    public void stop() {
    	if(audioRoute == -1)
			return;
    	if(audioRoute == 1 && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
    		try {
    			// Stopping restarts the head position, so drainedBytes returns to 0 with it.
    			track.stop();
    			drainedBytes = 0;
    		} catch(IllegalStateException e) {}
    		audioHelper.abandonFocus(this); 
    	}
    	// The plugin is released on every active route, not only on route 2.
    	Plugins.getInstance().release();
    	audioRoute = -1;
	}
    public void release() {
		// The track field is final and never recreated, so this ends the player's use of it.
		track.release();
	}
    @Override
	public void onAudioFocusChange(int focusChange) {
		String msg = "";
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			msg = "AUDIOFOCUS_GAIN";
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			msg = "AUDIOFOCUS_LOSS" + " - stopping the play";
			// Only a permanent loss has any effect; the other cases just log.
			forceStopped = true;
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			msg = "AUDIOFOCUS_LOSS_TRANSIENT";
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			msg = "AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			msg = "AUDIOFOCUS_GAIN_TRANSIENT";
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			msg = "AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK";
			break;
		default:
			return;
		}
		Logger.debug(this, msg);
	}

}
