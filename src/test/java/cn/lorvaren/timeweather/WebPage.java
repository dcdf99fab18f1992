package cn.lorvaren.timeweather;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.speech.RecognitionService;
import android.speech.SpeechRecognizer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The web page's part, and the start command: launches MainActivity on a device with a speech
 * recognition service and a microphone, sends each line of the file named by -Dcalls through the
 * bridge and prints what comes back.
 * <pre>mvn -q test -Dtest=WebPage -Dcalls=example/calls.txt</pre>
 * A line is {@code Plugin.method {options}}, {@code wait <ms>} or {@code say <text>}.
 */
@RunWith(RobolectricTestRunner.class)
public class WebPage {
    static final ComponentName SPEECH_SERVICE = new ComponentName("com.example.speech", "com.example.speech.Service");

    /** What the page heard, in order: "resolve {..}", "reject ..", "event Plugin.name {..}", "activity ..". */
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    private final Queue<Short> microphone = new ConcurrentLinkedQueue<>();
    ActivityController<MainActivity> app;

    @Test
    public void run() throws Exception {
        start();
        int printed = 0;
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            System.out.println("> " + line);
            try {
                perform(line);
            } catch (Exception e) {
                heard.add("error: cannot read this line: " + e);
            }
            for (Intent intent; (intent = shadowOf(app.get()).getNextStartedActivity()) != null; ) {
                heard.add("activity " + intent.getAction() + " " + intent.getData() + " " + intent.getType());
            }
            while (printed < heard.size()) System.out.println(heard.get(printed++));
        }
        app.pause().stop().destroy();
    }

    private void perform(String line) throws Exception {
        String[] parts = line.split(" ", 2);
        String rest = parts.length > 1 ? parts[1] : "";
        if (parts[0].equals("wait")) pass(Long.parseLong(rest.trim()));
        else if (parts[0].equals("say")) say(rest);
        else call(parts[0], rest.isEmpty() ? "{}" : rest);
    }

    WebPage start() {
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addServiceIfNotPresent(SPEECH_SERVICE);
        packages.addIntentFilterForService(SPEECH_SERVICE, new IntentFilter(RecognitionService.SERVICE_INTERFACE));
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true);
        // The microphone hears what is said: each sample one UTF-16 code unit, then silence.
        ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) {
                    Short sample = microphone.poll();
                    buffer[offset + i] = sample == null ? 0 : sample;
                }
                return size;
            }
        });
        app = Robolectric.buildActivity(MainActivity.class).setup();
        app.get().setPageListener((event, data) -> heard.add("event " + event + " " + data));
        return this;
    }

    /** {@code Plugin.method} with JSON options; the main looper runs until the call settles, 5 s at most. */
    String call(String pluginMethod, String options) throws Exception {
        String[] name = pluginMethod.split("\\.");
        AtomicReference<String> settled = new AtomicReference<>();
        app.get().callPlugin(name[0], name[1], new JSONObject(options),
                data -> settled.compareAndSet(null, "resolve " + data),
                message -> settled.compareAndSet(null, "reject " + message));
        for (int i = 0; i < 500 && settled.get() == null; i++) pass(10);
        String answer = settled.get() == null ? "no answer in 5 s" : settled.get();
        heard.add(answer);
        return answer;
    }

    /** A call that the page does not wait for; its answer comes into heard. */
    void send(String pluginMethod, String options) throws Exception {
        String[] name = pluginMethod.split("\\.");
        app.get().callPlugin(name[0], name[1], new JSONObject(options),
                data -> heard.add("resolve " + data), message -> heard.add("reject " + message));
    }

    /** The data of a call that must resolve. */
    JSONObject resolved(String pluginMethod, String options) throws Exception {
        String answer = call(pluginMethod, options);
        assertTrue(answer, answer.startsWith("resolve "));
        return new JSONObject(answer.substring("resolve ".length()));
    }

    /** Lets time pass, on the app's clock and for its own threads. */
    void pass(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(10);
        }
    }

    /** The user speaks: to the system recognizer while it listens, else into the microphone. */
    void say(String text) {
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        if (recognizer != null && !shadowOf(recognizer).isDestroyed()) {
            Bundle results = new Bundle();
            results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of(text)));
            shadowOf(recognizer).triggerOnPartialResults(results);
            shadowOf(recognizer).triggerOnResults(results);
        } else {
            for (char c : text.toCharArray()) microphone.add((short) c);
        }
    }
}
