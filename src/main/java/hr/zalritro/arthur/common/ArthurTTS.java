package hr.zalritro.arthur.common;

import android.content.Context;
import android.media.AudioAttributes;
import android.speech.tts.TextToSpeech;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Text-to-speech player for the native side, wrapping the platform TextToSpeech engine. Text
 * passed to speak() before the engine has finished initializing is spoken once it is ready.
 * Needs API 21.
 */
public class ArthurTTS {

    /**
     * Values of mInitState. PENDING also follows a shutdown until a new engine reports.
     */
    private static final int INIT_PENDING = 0;
    private static final int INIT_OK = 1;
    private static final int INIT_FAILED = 2;

    /** Every player with a live engine, so killEngine can shut them all down. */
    private static final List<ArthurTTS> sPlayers = new ArrayList<>();

    private final Context mContext;
    private TextToSpeech mTts;
    private int mInitState = INIT_PENDING;
    private String mPendingText;
    private String mPendingLanguage;
    private int mUtteranceCount;
    /** Counts engines created, so a late init reply from a shut down engine is recognized. */
    private int mGeneration;

    public ArthurTTS(Context context) {
        mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        ensureEngine();
    }

    /**
     * Stops and shuts down the engines of all players. A player used again afterwards starts a
     * new engine.
     */
    public static void killEngine(Context context) {
        List<ArthurTTS> players;
        synchronized (sPlayers) {
            // Copies the list and clears it under the lock, then shuts players down outside it.
            // ensureEngine takes a player's lock before sPlayers, and this keeps that order so the
            // two cannot deadlock.
            players = new ArrayList<>(sPlayers);
            sPlayers.clear();
        }
        for (ArthurTTS player : players)
            player.shutdown();
    }

    private synchronized void ensureEngine() {
        if (mTts != null)
            return;
        mInitState = INIT_PENDING;
        // Each engine gets a new generation. The init callback carries it so replies from earlier
        // engines can be told apart.
        final int generation = ++mGeneration;
        // The engine may report a failed init from inside its constructor, before mTts is set.
        mTts = new TextToSpeech(mContext, status -> onEngineInit(generation, status));
        // Marks the output as navigation guidance speech for the system's audio handling.
        mTts.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_ASSISTANCE_NAVIGATION_GUIDANCE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        // Added only once so killEngine reaches this player. After killEngine clears the list, the
        // next engine adds it again.
        synchronized (sPlayers) {
            if (!sPlayers.contains(this))
                sPlayers.add(this);
        }
        // An init reply given inside the constructor found mTts still null and could not speak.
        // This call speaks the pending text if the state is already OK.
        speakPending();
    }

    private synchronized void onEngineInit(int generation, int status) {
        // A reply from an engine that was already shut down is ignored.
        if (generation != mGeneration)
            return;
        if (status != TextToSpeech.SUCCESS) {
            Logger.error(this, "engine init failed, status " + status);
            mInitState = INIT_FAILED;
            // FAILED lasts until killEngine shuts this engine down, because ensureEngine keeps the
            // existing engine. Until then speak() drops its text.
            mPendingText = null;
            return;
        }
        mInitState = INIT_OK;
        speakPending();
    }

    /**
     * Callers always hold this object's lock. Only the latest pending text and language are kept.
     */
    private void speakPending() {
        if (mTts == null || mInitState != INIT_OK || mPendingText == null)
            return;
        String text = mPendingText;
        mPendingText = null;
        say(text, mPendingLanguage);
    }

    private synchronized void shutdown() {
        mPendingText = null;
        if (mTts == null)
            return;
        mTts.stop();
        mTts.shutdown();
        mTts = null;
        // Raised so an init reply still coming from the closed engine is ignored.
        mGeneration++;
        mInitState = INIT_PENDING;
    }

    private void say(String text, String language) {
        if (!TextUtils.isEmpty(language)) {
            // Underscores become hyphens, so "en_US" and "en-US" give the same locale.
            Locale locale = Locale.forLanguageTag(language.replace('_', '-'));
            int result = mTts.setLanguage(locale);
            // LANG_AVAILABLE and higher mean success, and negative results mean missing data or no
            // support. Speech then goes on in the engine's current language.
            if (result < TextToSpeech.LANG_AVAILABLE)
                Logger.warn(this, "language " + language + " not available (" + result + ")");
        }
        // QUEUE_FLUSH drops anything queued. Each utterance gets a new id: "arthur-1", "arthur-2"
        // and so on.
        int result = mTts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "arthur-" + (++mUtteranceCount));
        if (result != TextToSpeech.SUCCESS)
            Logger.error(this, "speak failed");
    }

    /**
     * Speaks the text, replacing anything still being spoken. The language is a tag such as
     * "en-US" or "en_US"; null or empty keeps the engine's current language.
     */
    public synchronized void speak(String text, String language) {
        // Null or empty text is ignored and does not start an engine.
        if (TextUtils.isEmpty(text))
            return;
        // Starts a new engine if killEngine shut down the last one.
        ensureEngine();
        if (mInitState == INIT_FAILED) {
            Logger.warn(this, "engine not available, text dropped");
            return;
        }
        if (mInitState == INIT_PENDING) {
            // Only the last text waits. A newer call before init replaces it, as QUEUE_FLUSH
            // would.
            mPendingText = text;
            mPendingLanguage = language;
            return;
        }
        say(text, language);
    }

    /** Stops speaking and drops text still waiting for the engine. */
    public synchronized void stop() {
        mPendingText = null;
        if (mTts != null && mInitState == INIT_OK)
            mTts.stop();
    }

    /** True while text is being spoken or waiting for the engine to start. */
    public synchronized boolean isSpeaking() {
        if (mPendingText != null)
            return true;
        return mTts != null && mInitState == INIT_OK && mTts.isSpeaking();
    }
}
