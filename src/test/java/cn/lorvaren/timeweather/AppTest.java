package cn.lorvaren.timeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.speech.SpeechRecognizer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSpeechRecognizer;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private final WebPage page = new WebPage();

    @Before
    public void startApp() {
        page.start();
    }

    @Test
    public void startsWithFourPluginsReachableByName() throws Exception {
        assertEquals("reject need path", page.call("ApkInstaller.install", "{}"));
        assertTrue(page.resolved("OfflineTranslate.isAvailable", "{}").getBoolean("available"));
        assertTrue(page.resolved("OnDeviceSpeech.isAvailable", "{}").getBoolean("speechAvailable"));
        assertEquals("cn", page.resolved("OfflineAsr.isReady", "{}").getString("lang"));
        assertEquals("reject plugin not found: Weather", page.call("Weather.get", "{}"));
        assertEquals("reject method not found: OfflineAsr.handleOnDestroy", page.call("OfflineAsr.handleOnDestroy", "{}"));
    }

    @Test
    public void destroyTearsPluginsDown() throws Exception {
        page.resolved("OnDeviceSpeech.start", "{}");
        SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
        page.app.pause().stop().destroy();
        assertTrue(shadowOf(recognizer).isDestroyed());
        // Their worker threads are shut down.
        assertTrue(page.call("OfflineTranslate.getDownloadedModels", "{}").startsWith("reject"));
        assertTrue(page.call("OfflineAsr.deletePack", "{\"lang\":\"en\"}").startsWith("reject"));
    }
}
