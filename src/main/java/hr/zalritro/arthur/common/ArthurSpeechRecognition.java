package hr.zalritro.arthur.common;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.TextUtils;

import java.util.ArrayList;

/**
 * Speech recognition session driven by the native side: start(language) begins listening,
 * status() and result() are polled, stop() ends the recording. The recognizer is created and
 * used on the main thread only; calls from other threads are posted there.
 */
public class ArthurSpeechRecognition
{
	/**
	 * status() returns these ordinals to the native side, so the constants must keep this order.
	 */
	enum VoiceRecognitionTaskStatus { IDLE, RECORDING, PROCESSING, DONE, ERROR }
	
	/** PENDING until the language query is answered, then GRANTED. */
	enum VoiceRecognitionInitStatus { PENDING, GRANTED }
	
	SpeechRecognizer mSpeechRecognizer;
	/**
	 * Volatile because the listener writes these on the main thread while status(), result() and
	 * languages() read them on the caller's thread.
	 */
	volatile VoiceRecognitionTaskStatus mStatus = VoiceRecognitionTaskStatus.IDLE;
	volatile String mResult = "";
	/**
	 * Null until the language reply arrives; languages() treats null as an empty list.
	 */
	volatile ArrayList<String> mLocales;
	volatile VoiceRecognitionInitStatus mInitStatus = VoiceRecognitionInitStatus.PENDING;
	
	private final Context mContext;
	private final SpeechListener mListener;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	
	public ArthurSpeechRecognition(Context context)
	{
		// Holds the application context so a session does not keep an activity alive, and uses the
		// given context if there is none.
		mContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
		mListener = new SpeechListener(this);
		requestLanguages();
	}
	
	public static boolean isSpeechAvailable(Context context)
	{
		return SpeechRecognizer.isRecognitionAvailable(context);
	}
	
	/**
	 * Text for logs. Any other code gives "Unknown error" and the number, for example "Unknown
	 * error 42".
	 */
	public static String diagnoseErrorCode(int code)
	{
		switch (code) {
		case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
			return "Network timeout";
		case SpeechRecognizer.ERROR_NETWORK:
			return "Network error";
		case SpeechRecognizer.ERROR_AUDIO:
			return "Audio recording error";
		case SpeechRecognizer.ERROR_SERVER:
			return "Error from server";
		case SpeechRecognizer.ERROR_CLIENT:
			return "Client side error";
		case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
			return "No speech input";
		case SpeechRecognizer.ERROR_NO_MATCH:
			return "No recognition result matched";
		case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:
			return "Recognition service busy";
		case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
			return "Insufficient permissions";
		case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:
			return "Too many requests";
		case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:
			return "Server disconnected";
		case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:
			return "Language not supported";
		case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:
			return "Language unavailable";
		case SpeechRecognizer.ERROR_CANNOT_CHECK_SUPPORT:
			return "Cannot check language support";
		case SpeechRecognizer.ERROR_CANNOT_LISTEN_TO_DOWNLOAD_EVENTS:
			return "Cannot listen to download events";
		default:
			return "Unknown error " + code;
		}
	}
	
	/**
	 * Asks the recognizer's details receiver for its supported languages; LanguageReceiver fills
	 * mLocales and sets GRANTED when the reply arrives. With no details receiver installed there
	 * is nothing to wait for, so the list stays empty and the status is GRANTED at once.
	 */
	private void requestLanguages()
	{
		LanguageReceiver receiver = new LanguageReceiver(this);
		Intent details = RecognizerIntent.getVoiceDetailsIntent(mContext);
		if (details == null) {
			Logger.debug(this, "no voice details receiver, language list stays empty");
			mInitStatus = VoiceRecognitionInitStatus.GRANTED;
			return;
		}
		// LanguageReceiver is the final receiver of the ordered broadcast, so it runs after every
		// other receiver. initStatus() stays 0 until then.
		mContext.sendOrderedBroadcast(details, null, receiver, null, Activity.RESULT_OK, null, null);
	}
	
	private void runOnMain(Runnable task)
	{
		// On the main thread the task runs at once. From any other thread it is posted, so the
		// caller returns before it takes effect.
		if (Looper.myLooper() == Looper.getMainLooper())
			task.run();
		else
			mHandler.post(task);
	}
	
	/**
	 * Starts listening in the given language (for example "en-US"; empty or null uses the
	 * device default). Status goes back to IDLE and the result to empty right away.
	 */
	public void start(final String language)
	{
		// Reset before posting so a poll right after start() never sees the previous session's
		// status or text.
		mStatus = VoiceRecognitionTaskStatus.IDLE;
		mResult = "";
		// Set before listening begins so an error from this session is reported and not dropped as
		// late.
		mListener.pending = true;
		runOnMain(() -> {
			if (mSpeechRecognizer == null) {
				// Made on the main thread the first time it is needed, then reused until
				// destroy().
				mSpeechRecognizer = SpeechRecognizer.createSpeechRecognizer(mContext);
				mSpeechRecognizer.setRecognitionListener(mListener);
			}
			Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
			intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
			// Partial results let result() return text while the user is still speaking.
			intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
			intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, mContext.getPackageName());
			// Without EXTRA_LANGUAGE the recognizer uses the device default.
			if (!TextUtils.isEmpty(language))
				intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
			Logger.debug(this, "start listening, language " + language);
			mSpeechRecognizer.startListening(intent);
		});
	}
	
	/** Stops recording; the speech heard so far is still recognized and reported. */
	public void stop()
	{
		runOnMain(() -> {
			if (mSpeechRecognizer != null)
				mSpeechRecognizer.stopListening();
		});
	}
	
	/** Cancels any session and releases the recognizer; a later start creates a new one. */
	public void destroy()
	{
		// Cleared first so errors from the session being canceled are ignored.
		mListener.pending = false;
		runOnMain(() -> {
			if (mSpeechRecognizer != null) {
				mSpeechRecognizer.destroy();
				mSpeechRecognizer = null;
			}
		});
	}
	
	/** 0 IDLE, 1 RECORDING, 2 PROCESSING, 3 DONE, 4 ERROR. */
	public int status()
	{
		return mStatus.ordinal();
	}
	
	/** The final result once DONE, before that the latest partial result, "" if none. */
	public String result()
	{
		// Read once so the null check and the return use the same value.
		String result = mResult;
		return result != null ? result : "";
	}
	
	/** 0 while the language list is being asked for, 1 once it is known. */
	public int initStatus()
	{
		return mInitStatus.ordinal();
	}
	
	/** The supported language tags, empty until initStatus() is 1 or when none were reported. */
	public String[] languages()
	{
		ArrayList<String> locales = mLocales;
		if (locales == null)
			return new String[0];
		return locales.toArray(new String[0]);
	}
}
