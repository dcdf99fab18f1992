package cn.lorvaren.timeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OnDeviceSpeechPluginTest {
    private final WebPage page = new WebPage();

    @Before
    public void startApp() {
        page.start();
    }

    /** The recognizer's next callback, once stop has been called. */
    private void afterStop(Runnable callback) {
        new Handler(Looper.getMainLooper()).postDelayed(callback, 100);
    }

    @Test
    public void isAvailable() throws Exception {
        assertEquals("{\"speechAvailable\":true,\"onDeviceAvailable\":true,\"apiLevel\":35}",
                page.resolved("OnDeviceSpeech.isAvailable", "{}").toString());
    }

    @Test
    public void openOfflineSettingsShowsVoiceInputSettings() throws Exception {
        page.resolved("OnDeviceSpeech.openOfflineSettings", "{}");
        Intent intent = shadowOf(page.app.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_VOICE_INPUT_SETTINGS, intent.getAction());
    }

    @Test
    public void dictationSendsPartialsAndStopGivesTheMatches() throws Exception {
        assertEquals("resolve {\"ok\":true,\"onDevice\":true}", page.call("OnDeviceSpeech.start", "{\"language\":\"de-DE\"}"));
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        assertEquals("de-DE", shadowOf(recognizer).getLastRecognizerIntent().getStringExtra(RecognizerIntent.EXTRA_LANGUAGE));
        Bundle partial = new Bundle();
        partial.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("guten")));
        shadowOf(recognizer).triggerOnPartialResults(partial);
        assertTrue(page.heard.contains("event OnDeviceSpeech.partialResults {\"matches\":[\"guten\"]}"));
        Bundle results = new Bundle();
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(List.of("guten Tag", "gute Tage")));
        afterStop(() -> shadowOf(recognizer).triggerOnResults(results));
        assertEquals("resolve {\"matches\":[\"guten Tag\",\"gute Tage\"],\"partial\":\"guten Tag\"}", page.call("OnDeviceSpeech.stop", "{}"));
    }

    @Test
    public void everyStopIsAnsweredAndAStartRightAfterOneKeepsListening() throws Exception {
        page.resolved("OnDeviceSpeech.start", "{}");
        page.send("OnDeviceSpeech.stop", "{}");
        page.call("OnDeviceSpeech.stop", "{}");
        String stopped = "resolve {\"matches\":[],\"partial\":\"\"}";
        assertEquals(List.of(stopped, stopped), page.heard.subList(1, page.heard.size()));
        page.resolved("OnDeviceSpeech.start", "{}");
        page.send("OnDeviceSpeech.stop", "{}");
        page.resolved("OnDeviceSpeech.start", "{}");
        page.pass(3000);
        assertFalse(shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).isDestroyed());
    }

    @Test
    public void errorDuringStopResolvesWithItsName() throws Exception {
        page.resolved("OnDeviceSpeech.start", "{}");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        afterStop(() -> shadowOf(recognizer).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH));
        assertEquals("resolve {\"matches\":[],\"partial\":\"\",\"error\":\"no_match\"}", page.call("OnDeviceSpeech.stop", "{}"));
    }

    @Test
    public void withoutRecognitionServiceStartIsRefused() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).removeService(WebPage.SPEECH_SERVICE);
        ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false);
        assertEquals("reject speech recognition unavailable", page.call("OnDeviceSpeech.start", "{}"));
    }
}
