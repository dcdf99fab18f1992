package cn.lorvaren.timeweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Packs come from a CDN on this machine, a folder served on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class OfflineAsrPluginTest {
    private static final String EN_PACK = "vosk-model-small-en-us-0.15";

    @Rule
    public TemporaryFolder cdn = new TemporaryFolder();
    private HttpServer server;
    private final WebPage page = new WebPage();
    private File models;

    @Before
    public void startCdnAndApp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            File file = new File(cdn.getRoot(), exchange.getRequestURI().getPath());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        System.setProperty("offlineAsr.baseUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        models = new File(RuntimeEnvironment.getApplication().getFilesDir(), "offline-asr");
        page.start();
    }

    @After
    public void stopCdn() {
        server.stop(0);
        System.clearProperty("offlineAsr.baseUrl");
    }

    /** Puts the English pack on the CDN, holding these files. */
    private void serveEnglishPack(String... files) throws Exception {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(cdn.getRoot(), EN_PACK + ".zip")))) {
            for (String file : files) {
                zip.putNextEntry(new ZipEntry(file));
                zip.write('x');
                zip.closeEntry();
            }
        }
    }

    private void downloadEnglish() throws Exception {
        serveEnglishPack(EN_PACK + "/am/final.mdl", EN_PACK + "/conf/model.conf");
        page.resolved("OfflineAsr.downloadPack", "{\"lang\":\"en\"}");
    }

    @Test
    public void listsPacksAndTellsReadiness() throws Exception {
        JSONObject list = page.resolved("OfflineAsr.listPacks", "{}");
        assertEquals(29, list.getJSONArray("packs").length());
        JSONObject english = list.getJSONArray("packs").getJSONObject(1);
        assertEquals("en", english.getString("id"));
        assertFalse(english.getBoolean("ready"));
        assertEquals("https://alphacephei.com/vosk/models/" + EN_PACK + ".zip", english.getString("url"));
        assertEquals(System.getProperty("offlineAsr.baseUrl") + EN_PACK + ".zip", english.getString("cdnUrl"));
        assertEquals("{\"ready\":false,\"supported\":true,\"lang\":\"cn\"}", page.resolved("OfflineAsr.isReady", "{\"lang\":\"zh_CN\"}").toString());
        assertEquals("cs", page.resolved("OfflineAsr.isReady", "{\"lang\":\"cs-CZ\"}").getString("lang"));
        assertEquals("{\"ready\":false,\"supported\":false,\"lang\":\"sr-RS\"}", page.resolved("OfflineAsr.isReady", "{\"lang\":\"sr-RS\"}").toString());
    }

    @Test
    public void downloadPutsThePackInPlaceAndDeleteRemovesIt() throws Exception {
        downloadEnglish();
        assertTrue(page.heard.toString(), page.heard.contains("event OfflineAsr.downloadProgress {\"lang\":\"en\",\"percent\":100}"));
        assertTrue(new File(models, EN_PACK + "/am/final.mdl").isFile());
        assertFalse(new File(models, EN_PACK + ".zip").exists());
        assertTrue(page.resolved("OfflineAsr.isReady", "{\"lang\":\"en-US\"}").getBoolean("ready"));
        assertTrue(page.resolved("OfflineAsr.downloadPack", "{\"id\":\"en\"}").getBoolean("already"));
        page.resolved("OfflineAsr.deletePack", "{\"lang\":\"en\"}");
        assertFalse(new File(models, EN_PACK).exists());
        assertFalse(page.resolved("OfflineAsr.isReady", "{\"lang\":\"en\"}").getBoolean("ready"));
    }

    @Test
    public void modelOneFolderDeeperIsMovedInPlace() throws Exception {
        serveEnglishPack("pack/model/am/final.mdl", "pack/model/conf/model.conf");
        page.resolved("OfflineAsr.downloadPack", "{\"lang\":\"en\"}");
        assertTrue(new File(models, EN_PACK + "/conf/model.conf").isFile());
    }

    @Test
    public void anotherLanguagesModelIsNeverTakenForThePack() throws Exception {
        File chinese = new File(models, "vosk-model-small-cn-0.22");
        assertTrue(new File(chinese, "am").mkdirs() && new File(chinese, "conf").mkdirs());
        serveEnglishPack("vosk-model-en/README");
        assertEquals("reject 解压后模型不完整（en）", page.call("OfflineAsr.downloadPack", "{\"lang\":\"en\"}"));
        assertTrue(page.resolved("OfflineAsr.isReady", "{\"lang\":\"zh\"}").getBoolean("ready"));
    }

    @Test
    public void zipLeavingTheModelsFolderIsRefused() throws Exception {
        serveEnglishPack("../escaped.txt", EN_PACK + "/am/final.mdl");
        assertEquals("reject zip slip", page.call("OfflineAsr.downloadPack", "{\"lang\":\"en\"}"));
        assertFalse(new File(models.getParentFile(), "escaped.txt").exists());
    }

    @Test
    public void dictationGivesWhatWasSaid() throws Exception {
        downloadEnglish();
        assertEquals("vosk", page.resolved("OfflineAsr.start", "{\"lang\":\"en\"}").getString("engine"));
        page.say("hello world");
        page.pass(600);
        assertTrue(page.heard.toString(), page.heard.contains("event OfflineAsr.partialResults {\"matches\":[\"hello world\"]}"));
        page.say("good night");
        page.pass(200);
        assertEquals("resolve {\"matches\":[\"good night\"],\"partial\":\"good night\"}", page.call("OfflineAsr.stop", "{}"));
    }

    @Test
    public void everyStopIsAnsweredAndAStartRightAfterOneKeepsListening() throws Exception {
        downloadEnglish();
        page.resolved("OfflineAsr.start", "{\"lang\":\"en\"}");
        page.say("hello");
        page.pass(600);
        page.send("OfflineAsr.stop", "{}");
        page.send("OfflineAsr.stop", "{}");
        page.resolved("OfflineAsr.start", "{\"lang\":\"en\"}");
        String stopped = "resolve {\"matches\":[\"hello\"],\"partial\":\"hello\"}";
        assertEquals(2, page.heard.stream().filter(stopped::equals).count());
        page.say("world");
        page.pass(2600);
        assertEquals("resolve {\"matches\":[\"world\"],\"partial\":\"world\"}", page.call("OfflineAsr.stop", "{}"));
    }

    @Test
    public void dictationWithoutItsPackIsRefused() throws Exception {
        assertEquals("reject model not downloaded: en", page.call("OfflineAsr.start", "{\"lang\":\"en\"}"));
        assertEquals("reject 塞尔维亚语暂无离线听写，请打字（翻译可用克语近似包）", page.call("OfflineAsr.start", "{\"language\":\"sr\"}"));
        assertEquals("reject 该语种暂无自带离线听写包（优先中英）", page.call("OfflineAsr.start", "{\"lang\":\"xx\"}"));
    }
}
