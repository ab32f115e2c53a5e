package hr.zalritro.arthur.common;

import android.os.Bundle;
import android.speech.RecognitionListener;

/**
 * Routes the platform recognizer callbacks to the few hooks a listener needs. While pending is
 * true a recognition session is waiting for its final result; errors reported after that result
 * (some recognizers send a late ERROR_NO_MATCH or ERROR_CLIENT) are dropped.
 */
abstract class RecognitionCallbacks implements RecognitionListener
{
	/** Set when a session starts or the recognizer gets ready, cleared once a result arrives. */
	volatile boolean pending;
	
	/** Called for an error of the session that is still waiting for its result. */
	public abstract void onRecognitionError(int code);
	
	/** Called when the user starts speaking. */
	public abstract void onSpeechBeginning();
	
	/** Called when the user stops speaking and the recognizer works on the result. */
	public abstract void onEndOfRecognition();
	
	@Override
	public void onReadyForSpeech(Bundle params)
	{
		// Also set when the recognizer is ready, so this session's errors are reported.
		pending = true;
	}
	
	@Override
	public void onBeginningOfSpeech()
	{
		onSpeechBeginning();
	}
	
	@Override
	public void onEndOfSpeech()
	{
		onEndOfRecognition();
	}
	
	@Override
	public void onError(int error)
	{
		// Only the first error of a session is reported. Reporting clears pending, so later errors
		// are ignored.
		if (!pending) {
			Logger.debug(this, "error " + error + " after the result, ignored");
			return;
		}
		pending = false;
		onRecognitionError(error);
	}
	
	@Override
	public void onRmsChanged(float rmsdB) {}
	
	@Override
	public void onBufferReceived(byte[] buffer) {}
	
	@Override
	public void onEvent(int eventType, Bundle params) {}
}
