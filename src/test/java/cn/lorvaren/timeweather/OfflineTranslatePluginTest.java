package cn.lorvaren.timeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The model server's record lasts the whole run, so each test uses languages of its own. */
@RunWith(RobolectricTestRunner.class)
public class OfflineTranslatePluginTest {
    private final WebPage page = new WebPage();

    @Before
    public void startApp() {
        page.start();
    }

    private String downloaded() throws Exception {
        return page.resolved("OfflineTranslate.getDownloadedModels", "{}").getJSONArray("languages").toString();
    }

    @Test
    public void availabilityAndLanguages() throws Exception {
        assertEquals("mlkit", page.resolved("OfflineTranslate.isAvailable", "{}").getString("engine"));
        String languages = page.resolved("OfflineTranslate.getSupportedLanguages", "{}").getJSONArray("languages").toString();
        assertTrue(languages, languages.startsWith("[\"zh\",\"en\",") && languages.endsWith(",\"ca\",\"af\"]"));
    }

    @Test
    public void downloadListAndDeleteModel() throws Exception {
        assertEquals("ja", page.resolved("OfflineTranslate.downloadModel", "{\"lang\":\"ja-JP\",\"wifiOnly\":true}").getString("lang"));
        assertTrue(downloaded().contains("\"ja\""));
        page.resolved("OfflineTranslate.deleteModel", "{\"lang\":\"ja\"}");
        assertFalse(downloaded().contains("\"ja\""));
        assertEquals("reject unsupported lang", page.call("OfflineTranslate.downloadModel", "{\"lang\":\"eo\"}"));
    }

    @Test
    public void downloadPair() throws Exception {
        page.resolved("OfflineTranslate.downloadPair", "{\"sourceLang\":\"ko\",\"targetLang\":\"fr\"}");
        assertTrue(downloaded().contains("\"ko\"") && downloaded().contains("\"fr\""));
        assertEquals("reject source equals target", page.call("OfflineTranslate.downloadPair", "{\"sourceLang\":\"zh-CN\",\"targetLang\":\"cn\"}"));
        assertEquals("reject need sourceLang and targetLang", page.call("OfflineTranslate.downloadPair", "{\"sourceLang\":\"ko\"}"));
    }

    @Test
    public void translateNeedsModelsUnlessDownloadIfNeeded() throws Exception {
        String germanToItalian = "{\"text\":\"Guten Morgen\",\"sourceLang\":\"de\",\"targetLang\":\"it\"";
        assertEquals("reject models not downloaded", page.call("OfflineTranslate.translate", germanToItalian + "}"));
        JSONObject done = page.resolved("OfflineTranslate.translate", germanToItalian + ",\"downloadIfNeeded\":true}");
        assertEquals("[it] Guten Morgen", done.getString("text"));
        assertFalse(done.getBoolean("approximate"));
    }

    @Test
    public void translateDetectsTheSourceLanguage() throws Exception {
        JSONObject done = page.resolved("OfflineTranslate.translate",
                "{\"text\":\"Das Wetter ist heute sehr schön und wir gehen in den Park.\",\"targetLang\":\"nl\",\"downloadIfNeeded\":true}");
        assertEquals("de", done.getString("sourceLang"));
        assertEquals("nl", done.getString("targetLang"));
    }

    @Test
    public void serbianIsApproximatedWithCroatianAndSameLanguageEchoed() throws Exception {
        JSONObject serbian = page.resolved("OfflineTranslate.translate",
                "{\"text\":\"Dobar dan\",\"sourceLang\":\"sr-Latn\",\"targetLang\":\"sv\",\"downloadIfNeeded\":true}");
        assertEquals("[sv] Dobar dan", serbian.getString("text"));
        assertEquals("hr", serbian.getString("sourceLang"));
        assertTrue(serbian.getBoolean("approximate"));
        JSONObject echoed = page.resolved("OfflineTranslate.translate", "{\"text\":\"Dobar dan\",\"sourceLang\":\"sr\",\"targetLang\":\"hr\"}");
        assertEquals("Dobar dan", echoed.getString("text"));
        assertTrue(echoed.getBoolean("approximate"));
    }

    @Test
    public void unusableRequestsAreRefused() throws Exception {
        assertEquals("reject empty text", page.call("OfflineTranslate.translate", "{\"text\":\"  \"}"));
        assertEquals("reject unsupported target: xx", page.call("OfflineTranslate.translate", "{\"text\":\"Hello\",\"targetLang\":\"xx\"}"));
        assertEquals("reject cannot detect language", page.call("OfflineTranslate.translate", "{\"text\":\"12345\"}"));
    }
}
