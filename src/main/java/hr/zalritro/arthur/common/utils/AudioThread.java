package hr.zalritro.arthur.common.utils;

import android.os.HandlerThread;
import android.os.Looper;

/**
 * This singleton provides a thread to handle the audio data.
 * <p/>
 * The thread needs to be stopped explicitly.
 */
public class AudioThread {
    /**
     * Created lazily. release() sets it to null, so a later getInstance() starts a new thread.
     */
    private static AudioThread instance;
    private final HandlerThread thread;

    private AudioThread() {
        this.thread = new HandlerThread("audio");
        this.thread.start();
    }

    public static synchronized AudioThread getInstance() {
        if (instance == null) {
            instance = new AudioThread();
        }
        return instance;
    }

    /**
     * quit() drops pending messages. A looper obtained before release() stops working.
     */
    public static synchronized void release() {
        if (instance != null) {
            instance.thread.getLooper().quit();
            instance = null;
        }
    }

    public Looper getLooper() {
        return thread.getLooper();
    }
}
