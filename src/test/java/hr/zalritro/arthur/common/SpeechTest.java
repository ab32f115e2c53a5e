package hr.zalritro.arthur.common;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.os.Bundle;
import android.speech.RecognitionService;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import hr.zalritro.arthur.host.Start;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class SpeechTest {

    /**
     * Runs before and after each test, so no Callback, recognizer or TTS engine carries over
     * between tests.
     */
    @Before
    @After
    public void clean() {
        Callback.destroy();
    }

    /** Registers a speech recognition service, as an installed recognizer app does. */
    static void installRecognizer() {
        ResolveInfo ri = new ResolveInfo();
        ri.serviceInfo = new ServiceInfo();
        ri.serviceInfo.packageName = "com.example.voice";
        ri.serviceInfo.name = "Recognizer";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(new Intent(RecognitionService.SERVICE_INTERFACE), ri);
    }

    /**
     * The recognizer is created on the main looper, so the looper is idled before the newest one's
     * shadow is taken.
     */
    private static ShadowSpeechRecognizer recognizer() {
        shadowOf(Looper.getMainLooper()).idle();
        return Shadow.extract(ShadowSpeechRecognizer.getLatestSpeechRecognizer());
    }

    private static Bundle heard(String text) {
        Bundle b = new Bundle();
        b.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
        return b;
    }

    @Test
    public void engineHearsWhatIsSaid() {
        Start.launch();
        installRecognizer();
        assertTrue(Callback.instance().featureAvailable("speech_recognition"));
        ArthurSpeechRecognition rec = (ArthurSpeechRecognition) Callback.instance().createSpeechRecognition();
        rec.start("hr-HR");
        ShadowSpeechRecognizer sr = recognizer();
        assertEquals("hr-HR", sr.getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));

        // Status goes 0 when ready, 2 at end of speech and 3 with the result. Partial results
        // already update result() before the end.
        sr.triggerOnReadyForSpeech(new Bundle());
        assertEquals(0, rec.status());
        sr.triggerOnPartialResults(heard("vozi"));
        assertEquals("vozi", rec.result());
        sr.triggerOnEndOfSpeech();
        assertEquals(2, rec.status());
        sr.triggerOnResults(heard("vozi kući"));
        assertEquals(3, rec.status());
        assertEquals("vozi kući", rec.result());
        // a late error after the result is dropped
        sr.triggerOnError(SpeechRecognizer.ERROR_CLIENT);
        assertEquals(3, rec.status());
    }

    @Test
    public void errorsAreDescribedAndLanguagesListed() {
        Callback.create();
        // With no recognizer installed, no recognition object is made.
        assertNull(Callback.instance().createSpeechRecognition());
        installRecognizer();
        Context app = RuntimeEnvironment.getApplication();
        ResolveInfo search = new ResolveInfo();
        search.activityInfo = new ActivityInfo();
        search.activityInfo.packageName = "com.example.voice";
        search.activityInfo.metaData = new Bundle();
        search.activityInfo.metaData.putString(RecognizerIntent.DETAILS_META_DATA, "com.example.voice.Details");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(RecognizerIntent.ACTION_WEB_SEARCH), search);
        // Answers the language-details broadcast as a recognizer app does, returning its supported
        // languages.
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Bundle extras = new Bundle();
                extras.putStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES, new ArrayList<>(List.of("en-US", "hr-HR")));
                setResultExtras(extras);
            }
        }, new IntentFilter(RecognizerIntent.ACTION_GET_LANGUAGE_DETAILS));

        ArthurSpeechRecognition rec = (ArthurSpeechRecognition) Callback.instance().createSpeechRecognition();
        // Language details arrive through the broadcast, so the looper must run before initStatus
        // and languages are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, rec.initStatus());
        assertArrayEquals(new String[]{"en-US", "hr-HR"}, rec.languages());

        rec.start(null);
        ShadowSpeechRecognizer sr = recognizer();
        sr.triggerOnReadyForSpeech(new Bundle());
        // An error after ready moves the status to 4.
        sr.triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
        assertEquals(4, rec.status());
        assertEquals("No recognition result matched", ArthurSpeechRecognition.diagnoseErrorCode(SpeechRecognizer.ERROR_NO_MATCH));
        assertEquals("Network timeout", ArthurSpeechRecognition.diagnoseErrorCode(SpeechRecognizer.ERROR_NETWORK_TIMEOUT));
        // Codes that are not listed are described with their number.
        assertEquals("Unknown error 99", ArthurSpeechRecognition.diagnoseErrorCode(99));
    }

    @Test
    public void engineSpeaksTextAndTheEngineShutsDownWithCallback() {
        Start.launch();
        ArthurTTS tts = (ArthurTTS) Callback.instance().createTTSPlayer();
        tts.speak("Turn left", "en_US");
        ShadowTextToSpeech engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance());
        // Until the engine reports init, text waits in a queue, yet isSpeaking is already true.
        assertNull(engine.getLastSpokenText());
        assertTrue(tts.isSpeaking());

        // A successful init speaks the queued text, with en_US set as Locale.US.
        engine.getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("Turn left", engine.getLastSpokenText());
        assertEquals(Locale.US, engine.getCurrentLanguage());
        // Empty text is never spoken, and each text flushes whatever is queued.
        tts.speak("", null);
        tts.speak("Keep right", null);
        assertEquals(List.of("Turn left", "Keep right"), engine.getSpokenTextList());
        assertEquals(TextToSpeech.QUEUE_FLUSH, engine.getQueueMode());

        // Destroying Callback also shuts the speech engine down.
        Callback.destroy();
        assertTrue(engine.isShutdown());
    }
}
