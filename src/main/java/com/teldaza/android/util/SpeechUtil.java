/*
 * Helpers around an Android TextToSpeech engine: speakText stops any current speech and queues the
 * text, in chunks when it is too long, and checkTtsInstalled starts the voice data install screen
 * unless the check result passed.
 */
package com.teldaza.android.util;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.util.Log;

import java.util.HashMap;

public class SpeechUtil {

	public static int speakText(String text, TextToSpeech textSpeech,
			HashMap<String, String> myHashAlarm) {
		int res = TextToSpeech.ERROR;
		if (textSpeech.isSpeaking())
			textSpeech.stop();
		// getMaxSpeechInputLength needs API 18, so older versions send the text whole.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			int mlen = TextToSpeech.getMaxSpeechInputLength();
			Log.d("IVTAG", "Max len " + mlen);
			if (text.length() > mlen) {
				// Number of chunks needed to cover the whole text
				int split = (text.length() + mlen - 1) / mlen;
				Log.d("IVTAG", "Split no " + split);
				res = -999;
				for (int i = 0; i < split; i++) {
					// Example: a 9000-character text with a 4000 limit gives 3 chunks, [0,4000),
					// [4000,8000) and [8000,9000), cut at fixed positions even mid-word; res ends
					// as the last chunk's result.
					String toSpeak = text.substring(i * mlen, Math.min((i + 1) * mlen, text.length()));
					Log.d("IVTAG", "TO SPEAK " + i + " " + toSpeak);
					res = textSpeech.speak(toSpeak, TextToSpeech.QUEUE_ADD,
							myHashAlarm);
				}
			} else
				res = textSpeech.speak(text,
							TextToSpeech.QUEUE_ADD, myHashAlarm);
		} else
			res = textSpeech.speak(text,
					TextToSpeech.QUEUE_ADD, myHashAlarm);
		return res;
	}

	public static void checkTtsInstalled(int status, Context context) {
		if (status != TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
			Intent installIntent = new Intent();
			installIntent
					.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
			context.startActivity(installIntent);
			Log.d("IVTAG", "Install TTS...");
		} else {
			Log.d("IVTAG", "Tts installed!");
		}
	}

}
