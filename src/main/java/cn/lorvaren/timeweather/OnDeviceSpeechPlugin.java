/*
 * Wraps Android SpeechRecognizer for start/stop dictation, preferring the on-device recognizer on
 * API 31 and later when asked and available. start and stop post their work to the main looper,
 * and Android delivers recognizer callbacks there too, so recognizer, pendingStop, lastPartial and
 * listening are used from one thread. Partial hypotheses stream to JS as partialResults events and
 * are remembered in lastPartial; listeningState events report "started" and "stopped". A stop call
 * is held in pendingStop until a final result, an error, a 2.5-second timeout or a newer start or
 * stop answers it, with lastPartial as the fallback text. start always tears down any earlier
 * recognizer first.
 */
package cn.lorvaren.timeweather;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.ArrayList;
import java.util.Locale;

/**
 * On-device speech recognition using Android SpeechRecognizer.
 */
@CapacitorPlugin(name = "OnDeviceSpeech")
public class OnDeviceSpeechPlugin extends Plugin {
    /**
     * Null between sessions; replaced by each start and cleared by destroyRecognizer.
     */
    private SpeechRecognizer recognizer;
    /**
     * Set by stop(); whichever comes first of final result, error, timeout, a newer stop or start
     * resolves it, then clears it so it is resolved only once.
     */
    private PluginCall pendingStop;
    /**
     * Main-looper handler: SpeechRecognizer must be driven from the main thread, and it also runs
     * the stop timeout.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Top hypothesis of the latest partial or final result; reset to "" at each start and returned
     * by stop when no final result arrives.
     */
    private String lastPartial = "";

    /**
     * True from start until a result, an error or teardown; stop only calls stopListening while it
     * is set.
     */
    private boolean listening = false;

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        boolean basic = SpeechRecognizer.isRecognitionAvailable(getContext());
        // On-device support is only queried on API 31 and later; an exception there counts as
        // false.
        boolean onDevice = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            try { onDevice = SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext()); } catch (Exception ignore) {}
        }
        ret.put("speechAvailable", basic);
        ret.put("onDeviceAvailable", onDevice);
        ret.put("apiLevel", Build.VERSION.SDK_INT);
        call.resolve(ret);
    }

    /**
     * Tries the voice input settings screen, falls back to the general settings screen, and
     * rejects only when both fail to start.
     */
    @PluginMethod
    public void openOfflineSettings(PluginCall call) {
        try {
            Intent intent = new Intent(android.provider.Settings.ACTION_VOICE_INPUT_SETTINGS);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            call.resolve();
        } catch (Exception e) {
            try {
                Intent fallback = new Intent(android.provider.Settings.ACTION_SETTINGS);
                fallback.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                getContext().startActivity(fallback);
                call.resolve();
            } catch (Exception fallbackError) {
                call.reject(fallbackError.getMessage());
            }
        }
    }

    @PluginMethod
    public void start(final PluginCall call) {
        main.post(() -> {
            try {
                // An unanswered stop is answered with the current text before lastPartial is
                // reset, so it never receives the new session's words.
                if (pendingStop != null) resolveStopWithPartial(pendingStop, false);
                destroyRecognizer();
                lastPartial = "";
                listening = true;

                // A missing or null onDevice counts as true; only an explicit false disables the
                // on-device preference.
                final boolean onDevice = !Boolean.FALSE.equals(call.getBoolean("onDevice", true));
                // Defaults to the device locale as a BCP 47 tag, for example "en-US".
                final String language = call.getString("language", Locale.getDefault().toLanguageTag());

                // Create recognizer with on-device preference when on-device model is available
                if (onDevice && Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                        && SpeechRecognizer.isOnDeviceRecognitionAvailable(getContext())) {
                    recognizer = SpeechRecognizer.createOnDeviceSpeechRecognizer(getContext());
                } else {
                    // Reached when on-device was not requested or is unavailable; if no recognizer
                    // service exists at all, the call is rejected and listening reset.
                    if (!SpeechRecognizer.isRecognitionAvailable(getContext())) {
                        listening = false;
                        call.reject("speech recognition unavailable");
                        return;
                    }
                    recognizer = SpeechRecognizer.createSpeechRecognizer(getContext());
                }

                Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
                intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, language);
                intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
                // Asks for up to three hypotheses, which become the matches arrays.
                intent.putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 3);
                if (onDevice) {
                    intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE, true);
                }

                // The call is resolved right after startListening below; results arrive later as
                // events or through stop.
                call.setKeepAlive(true);

                recognizer.setRecognitionListener(new RecognitionListener() {
                    @Override public void onReadyForSpeech(Bundle params) { notifyListening("started"); }
                    @Override public void onBeginningOfSpeech() {}
                    @Override public void onRmsChanged(float rmsdB) {}
                    @Override public void onBufferReceived(byte[] buffer) {}
                    @Override public void onEndOfSpeech() { notifyListening("stopped"); }

                    // With a stop pending, it is answered with empty matches, the last partial
                    // text and a short error name, for example ERROR_NO_MATCH becomes "no_match";
                    // without one the error is only reported as a "stopped" state.
                    @Override public void onError(int error) {
                        listening = false;
                        if (pendingStop != null) {
                            JSObject errRet = new JSObject();
                            errRet.put("matches", new JSArray());
                            errRet.put("partial", lastPartial);
                            errRet.put("error", errorCode(error));
                            pendingStop.resolve(errRet);
                            pendingStop = null;
                        }
                        notifyListening("stopped");
                        destroyRecognizer();
                    }

                    // The top final match replaces lastPartial; the full list goes to a pending
                    // stop if there is one, otherwise it is emitted as a partialResults event.
                    @Override public void onResults(Bundle results) {
                        listening = false;
                        ArrayList<String> matches = results != null
                                ? results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                                : null;
                        JSArray arr = new JSArray();
                        if (matches != null) {
                            for (String m : matches) arr.put(m);
                            if (!matches.isEmpty()) lastPartial = matches.get(0);
                        }
                        if (pendingStop != null) {
                            JSObject ret = new JSObject();
                            ret.put("matches", arr);
                            ret.put("partial", lastPartial);
                            pendingStop.resolve(ret);
                            pendingStop = null;
                        } else {
                            JSObject notify = new JSObject();
                            notify.put("matches", arr);
                            notifyListeners("partialResults", notify);
                        }
                        notifyListening("stopped");
                        destroyRecognizer();
                    }

                    @Override public void onPartialResults(Bundle partialResults) {
                        ArrayList<String> matches = partialResults != null
                                ? partialResults.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)
                                : null;
                        // Empty partials are skipped so lastPartial keeps the last non-empty text.
                        if (matches == null || matches.isEmpty()) return;
                        lastPartial = matches.get(0);
                        JSObject ret = new JSObject();
                        JSArray arr = new JSArray();
                        for (String m : matches) arr.put(m);
                        ret.put("matches", arr);
                        notifyListeners("partialResults", ret);
                    }

                    @Override public void onEvent(int eventType, Bundle params) {}
                });

                // The listener is attached before listening starts, so no callback is missed.
                recognizer.startListening(intent);
                JSObject out = new JSObject();
                out.put("ok", true);
                out.put("onDevice", onDevice);
                call.resolve(out);
            } catch (Exception e) {
                // Any failure resets state and destroys a partly built recognizer before
                // rejecting.
                listening = false;
                destroyRecognizer();
                call.reject(e.getMessage() != null ? e.getMessage() : "start failed");
            }
        });
    }

    @PluginMethod
    public void stop(final PluginCall call) {
        main.post(() -> {
            // A previous unanswered stop is answered with the partial text so that only one stop
            // is ever pending.
            if (pendingStop != null) resolveStopWithPartial(pendingStop, false);
            pendingStop = call;
            // Keeps the call usable until it is answered later from a callback or the timer.
            call.setKeepAlive(true);
            if (listening && recognizer != null) {
                try {
                    recognizer.stopListening();
                } catch (Exception ignore) {
                    // If stopListening throws, the call is answered at once and the recognizer
                    // torn down.
                    resolveStopWithPartial(call, true);
                    return;
                }
                // Fall back to the last partial result if no final result arrives in time
                main.postDelayed(() -> {
                    if (pendingStop == call) {
                        resolveStopWithPartial(call, true);
                    }
                }, 2500);
            } else {
                // Not listening: answered immediately with whatever text remains, leaving the
                // recognizer as it is.
                resolveStopWithPartial(call, false);
            }
        });
    }

    /**
     * matches holds at most one entry, lastPartial, and is empty when nothing was heard;
     * pendingStop is always cleared.
     */
    private void resolveStopWithPartial(PluginCall call, boolean destroy) {
        JSObject ret = new JSObject();
        JSArray arr = new JSArray();
        if (lastPartial != null && !lastPartial.isEmpty()) arr.put(lastPartial);
        ret.put("matches", arr);
        ret.put("partial", lastPartial);
        call.resolve(ret);
        pendingStop = null;
        if (destroy) {
            destroyRecognizer();
        }
    }

    /**
     * onEndOfSpeech and the result or error callbacks can each send "stopped", so listeners may
     * see it twice per session.
     */
    private void notifyListening(String status) {
        JSObject ret = new JSObject();
        ret.put("status", status);
        notifyListeners("listeningState", ret);
    }

    private String errorCode(int error) {
        switch (error) {
            case SpeechRecognizer.ERROR_AUDIO: return "audio";
            case SpeechRecognizer.ERROR_CLIENT: return "client";
            case SpeechRecognizer.ERROR_NETWORK: return "network";
            case SpeechRecognizer.ERROR_NETWORK_TIMEOUT: return "network_timeout";
            case SpeechRecognizer.ERROR_NO_MATCH: return "no_match";
            case SpeechRecognizer.ERROR_RECOGNIZER_BUSY: return "busy";
            case SpeechRecognizer.ERROR_SERVER: return "server";
            case SpeechRecognizer.ERROR_SPEECH_TIMEOUT: return "speech_timeout";
            case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS: return "permission";
            // Unknown codes become "error_" followed by the numeric code.
            default: return "error_" + error;
        }
    }

    /**
     * cancel runs before destroy, with errors from each ignored so teardown always completes and
     * the field ends null.
     */
    private void destroyRecognizer() {
        listening = false;
        if (recognizer != null) {
            try {
                recognizer.cancel();
            } catch (Exception ignore) {}
            try {
                recognizer.destroy();
            } catch (Exception ignore) {}
            recognizer = null;
        }
    }

    @Override
    protected void handleOnDestroy() {
        destroyRecognizer();
        super.handleOnDestroy();
    }
}
