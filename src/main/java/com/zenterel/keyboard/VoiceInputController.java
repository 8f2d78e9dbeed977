/*
 * Wraps the platform speech recognizer for dictation and forwards partial text, final text, errors
 * and listening-state changes to a Callback. The recognizer is created on the first start and then
 * reused, always with the same listener. toggle starts a session or asks a running one to finish,
 * cancel drops it, and destroy releases the recognizer so the next start builds a new one. The
 * listening flag mirrors the session, and setListening reports only real changes.
 */
package com.zenterel.keyboard;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import java.util.ArrayList;

final class VoiceInputController {
    /**
     * onError can get null for outcomes treated as silent: client error, no match or speech
     * timeout.
     */
    interface Callback {
        void onPartial(String text);
        void onResult(String text);
        void onError(String message);
        void onListeningChanged(boolean listening);
    }

    private final Context context;
    private final Callback callback;
    private SpeechRecognizer recognizer;
    /**
     * Changed only through setListening, so the callback fires once per transition; destroy is the
     * one place that clears it without a callback.
     */
    private boolean listening = false;
    /**
     * Updated on each start and read only by the error log in the default branch.
     */
    private String lastLanguageTag = "en-US";

    private final RecognitionListener listener = new RecognitionListener() {
        @Override public void onReadyForSpeech(Bundle params) {}
        @Override public void onBeginningOfSpeech() {}
        @Override public void onRmsChanged(float rmsdB) {}
        @Override public void onBufferReceived(byte[] buffer) {}
        @Override public void onEndOfSpeech() {}

        // Listening is cleared first, so the callback sees the stopped state before the error.
        // Network and timeout codes share one message; any code not listed is logged with the
        // language and shown as a generic failure.
        @Override public void onError(int error) {
            setListening(false);
            switch (error) {
                case SpeechRecognizer.ERROR_NETWORK:
                case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:
                    callback.onError("No internet connection for voice typing");
                    break;
                case SpeechRecognizer.ERROR_CLIENT:
                case SpeechRecognizer.ERROR_NO_MATCH:
                case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:
                    callback.onError(null);
                    break;
                case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:
                    callback.onError("Microphone permission is needed");
                    break;
                default:
                    AppLogger.log("VoiceInputController", "onError() code=" + error
                            + " lang=" + lastLanguageTag, null);
                    callback.onError("Voice typing failed");
                    break;
            }
        }

        // Empty or missing results raise no onResult, but the session still ends.
        @Override public void onResults(Bundle results) {
            String text = firstResult(results);
            if (text != null && !text.isEmpty()) {
                callback.onResult(text);
            }
            setListening(false);
        }

        // Partials leave the listening flag alone, so a session can emit many of them before
        // onResults.
        @Override public void onPartialResults(Bundle partialResults) {
            String text = firstResult(partialResults);
            if (text != null && !text.isEmpty()) {
                callback.onPartial(text);
            }
        }

        @Override public void onEvent(int eventType, Bundle params) {}
    };

    VoiceInputController(Context context, Callback callback) {
        // The application context is kept instead of the caller's, because it is stored for the
        // recognizer's whole life.
        this.context = context.getApplicationContext();
        this.callback = callback;
    }

    static boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED;
    }

    static boolean isAvailable(Context context) {
        return SpeechRecognizer.isRecognitionAvailable(context);
    }

    /**
     * When listening, stopListening only asks the recognizer to finish, and the flag stays true
     * until onResults or onError clears it. When idle, a new session starts in the given language.
     */
    void toggle(String languageTag) {
        if (listening) {
            if (recognizer != null) {
                recognizer.stopListening();
            }
        } else {
            start(languageTag);
        }
    }

    /**
     * Cancel clears the flag at once, so onListeningChanged(false) fires if a session was running.
     */
    void cancel() {
        if (recognizer != null) {
            recognizer.cancel();
        }
        setListening(false);
    }

    /**
     * After this, start sees a null recognizer and creates a fresh one.
     */
    void destroy() {
        if (recognizer != null) {
            recognizer.destroy();
            recognizer = null;
        }
        listening = false;
    }

    boolean isListening() {
        return listening;
    }

    private void start(String languageTag) {
        lastLanguageTag = languageTag;
        // Created lazily and reused across sessions, keeping the one shared listener.
        if (recognizer == null) {
            recognizer = SpeechRecognizer.createSpeechRecognizer(context);
            recognizer.setRecognitionListener(listener);
        }
        startListening(languageTag);
    }

    private void startListening(String languageTag) {
        Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,
                RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageTag);
        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
        // One result is requested, which matches firstResult reading only index 0.
        intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1);
        intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
        // The flag is set before the session starts, so the onResults or onError that ends it
        // reports the change back to false.
        setListening(true);
        recognizer.startListening(intent);
    }

    private void setListening(boolean listening) {
        // Repeated values are ignored, e.g. cancel when idle or onResults after cancel raise no
        // second callback.
        if (this.listening == listening) {
            return;
        }
        this.listening = listening;
        callback.onListeningChanged(listening);
    }

    /**
     * Returns the top candidate, or null when the bundle or its list is null or empty.
     */
    private static String firstResult(Bundle bundle) {
        if (bundle == null) {
            return null;
        }
        ArrayList<String> candidates =
                bundle.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        if (candidates == null || candidates.isEmpty()) {
            return null;
        }
        return candidates.get(0);
    }
}
