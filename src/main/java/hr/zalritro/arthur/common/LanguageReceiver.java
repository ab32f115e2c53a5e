/*
 * Receives the result of a supported-languages broadcast for speech recognition. It logs the
 * preferred language, stores the list of supported languages on the shared ArthurSpeechRecognition
 * object and marks its initialization as granted.
 */
package hr.zalritro.arthur.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognizerIntent;

import java.util.ArrayList;

class LanguageReceiver extends BroadcastReceiver
{
	final ArthurSpeechRecognition recognition;
	public LanguageReceiver(ArthurSpeechRecognition recognition)
	{
		this.recognition = recognition;
		// Starts with an empty list, so mLocales stays non-null when the result carries no
		// language list.
		recognition.mLocales = new ArrayList<String>();
	}
		
	@Override
	public void onReceive(Context context, Intent intent)
	{
		// The argument true creates the extras if the result has none, so extras is never null.
		Bundle extras = getResultExtras(true);
		
		if (extras.containsKey(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE)) {
			final String languagePref = extras.getString(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE);
			Logger.info(recognition, "language preference: " + languagePref);
		}
		
		if (extras.containsKey(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES)) {
			// getStringArrayList may return null here, which is why the log line checks for null.
			recognition.mLocales = extras.getStringArrayList(RecognizerIntent.EXTRA_SUPPORTED_LANGUAGES);
			Logger.info(recognition, "number of languages: " + (recognition.mLocales != null ? recognition.mLocales.size() : 0));
		}
		
		// Set whether or not a language list arrived.
		recognition.mInitStatus = ArthurSpeechRecognition.VoiceRecognitionInitStatus.GRANTED;
	}
}
