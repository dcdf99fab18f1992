// Stand-in for Vosk's recognizer (vosk-android is not served on Maven Central; no acoustic model
// can be had here). It hears text carried in 16-bit mono audio: each non-zero sample is one
// UTF-16 code unit, a zero sample is silence, and 0.3 s of silence after speech ends an utterance.
// Results come in Vosk's JSON form.
package org.vosk;

import org.json.JSONObject;

public class Recognizer {
    private final int silenceThatEnds;
    private final StringBuilder heard = new StringBuilder();
    private int silence;
    private String utterance = "";

    public Recognizer(Model model, float sampleRate) {
        silenceThatEnds = Math.round(sampleRate * 0.3f);
    }

    /** True when an utterance ended in this audio: getResult() then gives it. */
    public synchronized boolean acceptWaveForm(short[] data, int length) {
        boolean ended = false;
        for (int i = 0; i < length; i++) {
            if (data[i] != 0) {
                heard.append((char) data[i]);
                silence = 0;
            } else if (heard.length() > 0 && ++silence >= silenceThatEnds) {
                utterance = take();
                ended = true;
            }
        }
        return ended;
    }

    public synchronized String getPartialResult() {
        return "{\"partial\": " + JSONObject.quote(heard.toString()) + "}";
    }

    public synchronized String getResult() {
        return "{\"text\": " + JSONObject.quote(utterance) + "}";
    }

    /** Ends what is being heard, as at the end of the audio. */
    public synchronized String getFinalResult() {
        return "{\"text\": " + JSONObject.quote(take()) + "}";
    }

    private String take() {
        String text = heard.toString();
        heard.setLength(0);
        silence = 0;
        return text;
    }

    public void close() {
    }
}
