/*
 * Turns speech recognizer callbacks into state on the shared ArthurSpeechRecognition object. The
 * status moves to IDLE when the recognizer is ready, RECORDING at speech start and PROCESSING at
 * speech end, and finally to DONE or ERROR. mResult holds the latest partial or final top
 * hypothesis.
 */
package hr.zalritro.arthur.common;

import android.os.Bundle;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

class SpeechListener extends RecognitionCallbacks
{
	final ArthurSpeechRecognition recognition;
	
	SpeechListener(ArthurSpeechRecognition recognition)
	{
		this.recognition = recognition;
	}
	
	@Override
	public void onRecognitionError(int code)
	{
		Logger.error(recognition, "onError " + ArthurSpeechRecognition.diagnoseErrorCode(code));
		// Cancels the running recognition before the error status is published.
		recognition.mSpeechRecognizer.cancel();
		recognition.mStatus = ArthurSpeechRecognition.VoiceRecognitionTaskStatus.ERROR;
	}
	
	@Override
	public void  onResults(Bundle results)
	{
		Logger.info(recognition, "onResults");
		ArrayList<String> data = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		if(data != null && data.size() != 0) {
			recognition.mResult = data.get(0);
			// pending comes from RecognitionCallbacks; it is cleared only when a final result
			// actually arrived.
			pending = false;
		}
		// DONE is set even with no results, leaving mResult at its last partial value or at what
		// it held before.
		recognition.mStatus = ArthurSpeechRecognition.VoiceRecognitionTaskStatus.DONE;
	}
	
	@Override
	public void onReadyForSpeech(Bundle params)
	{
		super.onReadyForSpeech(params);
		Logger.info(recognition, "onReadyForSpeech");
		recognition.mStatus = ArthurSpeechRecognition.VoiceRecognitionTaskStatus.IDLE;
	}
	
	@Override
	public void onSpeechBeginning()
	{
		Logger.info(recognition, "onBeginningOfSpeech");
		recognition.mStatus = ArthurSpeechRecognition.VoiceRecognitionTaskStatus.RECORDING;
		// Clears the previous utterance's text so partial results for this one start fresh.
		recognition.mResult = "";
	}
	
	@Override
	public void onEndOfRecognition()
	{
		Logger.info(recognition, "onEndOfRecognition");
		recognition.mStatus = ArthurSpeechRecognition.VoiceRecognitionTaskStatus.PROCESSING;
	}
	
	@Override
	public void onPartialResults(Bundle partialResults)
	{
		Logger.info(recognition, "onPartialResults");
		ArrayList<String> data = partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
		
		if(data == null || data.size() == 0)
			return;
		
		// Only the top hypothesis is kept; each partial result replaces the one before.
		recognition.mResult = data.get(0);
		Logger.info(recognition, "partial result: " + recognition.mResult);
	}
}
