/*
 * Wraps an AudioManager for audio focus handling and builds streaming PCM AudioTrack instances.
 * Focus requests and tracks come in two flavors: navigation-guidance speech (requestFocus,
 * createTrackWithBuffer) and sonification (requestTransientFocus, createTrack). Each method
 * branches on the SDK level. Focus uses AudioFocusRequest from Android O and legacy stream-type
 * calls below it. Tracks use AudioAttributes from Lollipop and the stream-type constructor below
 * it. Instances come only from create(), while the static getBufferSize needs no instance.
 */
package hr.zalritro.arthur.common.utils;

import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;

public class AudioHelper {

    /**
     * Sizes a stream buffer at four times the platform minimum for the format. Any bit depth other
     * than 16 maps to 8-bit PCM, and any channel count other than 1 maps to stereo. Example: a
     * minimum of 3528 bytes gives 14112.
     */
    public static int getBufferSize(int bitsPerSample, int sampleRate, int channelsCount) {
        int channelConfig = channelsCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = bitsPerSample == 16 ? AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        int bufferSize = 4 * AudioTrack.getMinBufferSize(sampleRate, channelConfig, encoding);
        // getMinBufferSize reports failure as a negative error code, which stays negative after
        // multiplying by 4, so this check still catches it.
        if (bufferSize < 0) {
            // if device returns and error use default value
            bufferSize = 4096;
        }
        return bufferSize;
    }

    public static AudioHelper create(AudioManager audioManager) {
        return new AudioHelper(audioManager);
    }

    private AudioManager audioManager;

    private AudioHelper(AudioManager audioManager) {
        this.audioManager = audioManager;
    }

    public int getAudioMode() {
        return audioManager.getMode();
    }

    /**
     * Requests focus tagged as navigation-guidance speech and returns the AudioManager result
     * code. The focus argument is the gain type, passed to the builder on O and above or to the
     * legacy call below.
     */
    public int requestFocus(AudioManager.OnAudioFocusChangeListener focusChangeListener, int streamType, int focus) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(focus)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(streamType)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                    .build())
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();
            return audioManager.requestAudioFocus(focusRequest);
        } else {
            return audioManager.requestAudioFocus(focusChangeListener, streamType, focus);
        }
    }


    /**
     * Same flow as requestFocus, but the request is tagged as sonification content and usage
     * instead of speech.
     */
    public int requestTransientFocus(AudioManager.OnAudioFocusChangeListener focusChangeListener, int streamType, int focus) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(focus)
                .setAudioAttributes(new AudioAttributes.Builder()
                    .setLegacyStreamType(streamType)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
                    .build())
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();
            return audioManager.requestAudioFocus(focusRequest);
        } else {
            return audioManager.requestAudioFocus(focusChangeListener, streamType, focus);
        }
    }

    /**
     * Creates streaming track
     */
    public AudioTrack createTrack(int streamType, int bitsPerSample, int sampleRate, int channelsCount) {
        int buffer = AudioHelper.getBufferSize(bitsPerSample, sampleRate, channelsCount);
        if (buffer < 0) {
            buffer = 4096;
        }

        // AudioAttributes needs Lollipop, so older devices get a track built from the stream type
        // alone.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return createLegacyTrack(streamType, bitsPerSample, sampleRate, channelsCount, buffer);
        } else {
            return buildModernTrack(
                streamType,
                AudioAttributes.CONTENT_TYPE_SONIFICATION,
                AudioAttributes.USAGE_ASSISTANCE_SONIFICATION,
                bitsPerSample,
                sampleRate,
                channelsCount,
                buffer);
        }
    }

    /**
     * The caller's bufferSize is passed through unchecked. The track is tagged as
     * navigation-guidance speech rather than sonification.
     */
    public AudioTrack createTrackWithBuffer(int streamType, int bitsPerSample, int sampleRate, int channelsCount, int bufferSize) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            return createLegacyTrack(streamType, bitsPerSample, sampleRate, channelsCount, bufferSize);
        } else {
            return buildModernTrack(
                streamType,
                AudioAttributes.CONTENT_TYPE_SPEECH,
                AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE,
                bitsPerSample,
                sampleRate,
                channelsCount,
                bufferSize
            );
        }
    }

    /**
     * On O and above a new AudioFocusRequest carrying the same listener, with AUDIOFOCUS_GAIN as
     * its gain type, is handed to abandonAudioFocusRequest.
     */
    public void abandonFocus(AudioManager.OnAudioFocusChangeListener focusChangeListener) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            AudioFocusRequest focusRequest = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN)
                .setOnAudioFocusChangeListener(focusChangeListener)
                .build();
            audioManager.abandonAudioFocusRequest(focusRequest);
        } else {
            audioManager.abandonAudioFocus(focusChangeListener);
        }
    }

    /**
     * Same channel and encoding mapping as getBufferSize. MODE_STREAM means PCM data is written to
     * the track after creation.
     */
    private AudioTrack createLegacyTrack(int streamType, int bitsPerSample, int sampleRate, int channelsCount, int bufferSize) {
        int channelConfig = channelsCount == 1 ?
            AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
        int encoding = bitsPerSample == 16 ?
            AudioFormat.ENCODING_PCM_16BIT : AudioFormat.ENCODING_PCM_8BIT;
        return new AudioTrack(
            streamType,
            sampleRate,
            channelConfig,
            encoding,
            bufferSize,
            AudioTrack.MODE_STREAM
        );
    }

    /**
     * Combines the legacy stream type with the given content type and usage in one
     * AudioAttributes.
     */
    private AudioTrack buildModernTrack(int streamType, int audioAttributesContentType, int audioAttributesUsage, int bitsPerSample, int sampleRate, int channelsCount, int bufferSize) {
        AudioAttributes attributes = new AudioAttributes.Builder()
            .setLegacyStreamType(streamType)
            .setContentType(audioAttributesContentType)
            .setUsage(audioAttributesUsage)
            .build();

        int channelMask = channelsCount == 1 ?
            AudioFormat.CHANNEL_OUT_MONO :
            AudioFormat.CHANNEL_OUT_STEREO;

        int audioFormat = bitsPerSample == 16 ?
            AudioFormat.ENCODING_PCM_16BIT :
            AudioFormat.ENCODING_PCM_8BIT;

        AudioFormat format = new AudioFormat.Builder()
            .setSampleRate(sampleRate)
            .setChannelMask(channelMask)
            .setEncoding(audioFormat)
            .build();

        // AUDIO_SESSION_ID_GENERATE gives each created track a new audio session.
        return new AudioTrack(attributes, format, bufferSize, AudioTrack.MODE_STREAM, AudioManager.AUDIO_SESSION_ID_GENERATE);
    }
}
