package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.media.AudioManager;
import android.os.SystemClock;

import hr.zalritro.arthur.common.utils.AudioThread;
import hr.zalritro.arthur.host.Start;

import java.io.ByteArrayOutputStream;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class VoiceAudioTest {
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    /**
     * Collects every byte any AudioTrack writes, so the PCM that was played can be compared.
     */
    private final ShadowAudioTrack.OnAudioDataWrittenListener listener = (track, data, format) -> pcm.write(data, 0, data.length);

    @Before
    public void setUp() {
        Callback.destroy();
        ShadowAudioTrack.addAudioDataListener(listener);
    }

    @After
    public void tearDown() {
        ShadowAudioTrack.removeAudioDataListener(listener);
        Callback.destroy();
    }

    private static AudioManager am() {
        return (AudioManager) AppClass.getInstance().getSystemService(Context.AUDIO_SERVICE);
    }

    /**
     * Bytes run 1..100 and repeat, never 0, so written data can be told apart from the silence
     * used as padding.
     */
    private static byte[] ramp(int n) {
        byte[] b = new byte[n];
        for (int i = 0; i < n; i++)
            b[i] = (byte) (i % 100 + 1);
        return b;
    }

    @Test
    public void engineSetsVolumeAndPlaysVoice() {
        ShadowAudioTrack.setMinBufferSize(1000);
        Start.launch();
        Callback cb = Callback.instance();
        shadowOf(am()).setStreamMaxVolume(20);
        // Volume is a percent of the stream maximum, so 50 of 20 steps is 10.
        cb.setVolume(50);
        assertEquals(10, am().getStreamVolume(AudioManager.STREAM_MUSIC));
        assertEquals(50, cb.getVolume());
        am().setBluetoothA2dpOn(true);
        assertTrue(cb.isOnBluetooth());

        Object track = cb.audioCreate(16, 16000, 1);
        cb.audioWrite(track, ramp(10));
        cb.audioPlay(track);
        assertNotNull(shadowOf(am()).getLastAudioFocusRequest());
        cb.audioWrite(track, ramp(320));
        cb.audioWrite(track, ramp(320));
        cb.audioFlush(track);
        cb.audioStop(track);
        cb.audioRelease(track);

        byte[] out = pcm.toByteArray();
        // The flush pads with silence up to the buffer size, four times the minimum of 1000, so
        // 4000 bytes reach the track.
        assertEquals(4000, out.length);
        assertArrayEquals(ramp(320), Arrays.copyOfRange(out, 320, 640));
        assertArrayEquals(new byte[4000 - 640], Arrays.copyOfRange(out, 640, 4000));
        assertNotNull(shadowOf(am()).getLastAbandonedAudioFocusRequest());

        // a stereo clip is drained once its frames have played, with no wait for the time-out
        Object stereo = cb.audioCreate(16, 16000, 2);
        cb.audioPlay(stereo);
        cb.audioWrite(stereo, ramp(640));
        long start = SystemClock.uptimeMillis();
        cb.audioFlush(stereo);
        assertTrue(SystemClock.uptimeMillis() - start < 2000);
    }

    @Test
    public void pcmIsWrittenOnlyWhileFocusIsHeld() {
        Callback.create();
        Callback cb = Callback.instance();
        // With focus refused, playing writes nothing.
        shadowOf(am()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        Object refused = cb.audioCreate(16, 16000, 1);
        cb.audioPlay(refused);
        cb.audioWrite(refused, ramp(100));
        assertEquals(0, pcm.size());

        // a call stops the track
        shadowOf(am()).setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_GRANTED);
        Object track = cb.audioCreate(16, 16000, 1);
        cb.audioPlay(track);
        cb.audioWrite(track, ramp(100));
        // A call stops the track, and writes stay dropped after the call ends until play is called
        // again, so only 100 bytes arrive.
        am().setMode(AudioManager.MODE_IN_CALL);
        cb.audioWrite(track, ramp(100));
        am().setMode(AudioManager.MODE_NORMAL);
        cb.audioWrite(track, ramp(100));
        assertEquals(100, pcm.size());

        // losing the focus to another app stops it too
        cb.audioPlay(track);
        cb.audioWrite(track, ramp(100));
        ((AudioManager.OnAudioFocusChangeListener) track).onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        cb.audioWrite(track, ramp(100));
        assertEquals(200, pcm.size());
    }

    @Test
    public void bufferIsFourTimesTheMinimumAndTonesFallBack() {
        Callback.create();
        Callback cb = Callback.instance();
        ShadowAudioTrack.setMinBufferSize(3528);
        // Four times the minimum: 3528 × 4 = 14112.
        assertEquals(14112, cb.audioGetBufferSize(16, 44100, 2));
        // A rate of 100 Hz yields 4096 instead of four times the minimum.
        assertEquals(4096, cb.audioGetBufferSize(16, 100, 1));

        cb.tonePlay("beep", ramp(200));
        // Tones play on AudioThread's looper, which must be idled. Focus is given up afterwards.
        shadowOf(AudioThread.getInstance().getLooper()).idle();
        assertArrayEquals(ramp(200), pcm.toByteArray());
        assertNotNull(shadowOf(am()).getLastAbandonedAudioFocusRequest());
    }
}
