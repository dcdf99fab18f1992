// Stand-in for vosk-android's SpeechService (not served on Maven Central): records from the
// microphone (android.media.AudioRecord) on its own thread, paced as a real microphone delivers,
// feeds the recognizer, and posts what it hears to the listener on the main thread.
package org.vosk.android;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import org.vosk.Recognizer;

import java.io.IOException;

public class SpeechService {
    private final Recognizer recognizer;
    private final int sampleRate;
    private final AudioRecord recorder;
    private final Handler main = new Handler(Looper.getMainLooper());
    private RecognitionListener listener;
    private Thread thread;
    private volatile boolean recording;

    public SpeechService(Recognizer recognizer, float sampleRate) throws IOException {
        this.recognizer = recognizer;
        this.sampleRate = (int) sampleRate;
        recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_RECOGNITION, this.sampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT, this.sampleRate / 5);
        if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
            recorder.release();
            throw new IOException("microphone unavailable");
        }
    }

    /**
     * No timeout can be set here, unlike vosk-android's startListening(listener, timeout), so the
     * listener's onTimeout is never called.
     */
    public boolean startListening(RecognitionListener listener) {
        if (thread != null) return false;
        this.listener = listener;
        recording = true;
        thread = new Thread(this::record, "vosk-recorder");
        thread.start();
        return true;
    }

    private void record() {
        // 0.1 s of audio a read
        short[] buffer = new short[sampleRate / 10];
        recorder.startRecording();
        try {
            while (recording) {
                int read = recorder.read(buffer, 0, buffer.length);
                if (read < 0) throw new IOException("microphone read failed: " + read);
                if (recognizer.acceptWaveForm(buffer, read)) {
                    String result = recognizer.getResult();
                    main.post(() -> listener.onResult(result));
                } else {
                    String partial = recognizer.getPartialResult();
                    main.post(() -> listener.onPartialResult(partial));
                }
                // This sleep is the stub's own pacing; vosk-android sleeps nowhere in its loop and
                // relies on the blocking read alone.
                Thread.sleep(read * 1000L / sampleRate);
            }
        } catch (Exception e) {
            main.post(() -> listener.onError(e));
        }
        recorder.stop();
    }

    /** Ends recording; what was heard last comes as the final result. */
    public boolean stop() {
        if (!endRecording()) return false;
        String result = recognizer.getFinalResult();
        main.post(() -> listener.onFinalResult(result));
        return true;
    }

    public void shutdown() {
        endRecording();
        recorder.release();
    }

    private boolean endRecording() {
        if (thread == null) return false;
        recording = false;
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        thread = null;
        return true;
    }
}
