/*
 * Finishes setting up the HighlightsActivity speech engine. On success it marks the activity ready
 * and attaches a progress listener that shows toasts on start, done and error, and clears
 * speakingId when an utterance ends. It relies on its activity field and activity.tts both being
 * set before the engine calls onInit.
 */
package com.teldaza.android.materialnews;

import android.os.Build;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;
import android.widget.Toast;

import com.teldaza.android.util.ToastUtil;

// Init listener for the TextToSpeech engine
class HighlightsTtsInitListener implements TextToSpeech.OnInitListener {
    HighlightsActivity activity;

    @Override
    public void onInit(int status) {
        // Readiness also requires API 21 or higher. On older versions ttsReady stays false, so no
        // speech entry is ever offered.
        if (status != TextToSpeech.ERROR && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            activity.ttsReady = true;
            activity.tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
                @Override
                public void onStart(final String utteranceId) {
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.makeToast(activity, R.string.tts_play, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onDone(String utteranceId) {
                    // Clearing speakingId makes the next menu show Play again. The toast is posted
                    // to the UI thread because these callbacks are not guaranteed to run on it.
                    activity.speakingId = null;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.makeToast(activity, R.string.tts_stop, Toast.LENGTH_SHORT).show();
                        }
                    });
                }

                @Override
                public void onError(String utteranceId) {
                    activity.speakingId = null;

                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ToastUtil.makeToast(activity, R.string.tts_error, Toast.LENGTH_LONG).show();
                        }
                    });
                }
            });
        }
    }
}
