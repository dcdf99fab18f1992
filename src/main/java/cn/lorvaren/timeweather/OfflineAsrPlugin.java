/*
 * Offers offline Vosk speech recognition to the Capacitor web layer. Loose language tags are
 * resolved against a fixed table of model packs. Each pack is downloaded (mirror first, then its
 * remote URL), unzipped into the app's files directory and loaded on demand into a cached Model.
 * Downloads and deletions run in order on one worker thread, while start, stop and the recognition
 * callbacks run on the main looper and share speechService, pendingStop, lastPartial and
 * listening. A stop call waits as pendingStop until a final result, an error, a 2-second timer or
 * a newer start or stop settles it.
 */
package cn.lorvaren.timeweather;

import android.os.Handler;
import android.os.Looper;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.vosk.Model;
import org.vosk.Recognizer;
import org.vosk.android.RecognitionListener;
import org.vosk.android.SpeechService;

/**
 * 离线听写（Vosk）：按语种下载、解压模型包并识别。
 */
@CapacitorPlugin(name = "OfflineAsr")
public class OfflineAsrPlugin extends Plugin {
    /**
     * Default mirror base. The zip name is appended directly, so this value, and any override from
     * the system property, must end with a path separator.
     */
    private static final String BASE_URL = "https://cdn.example/downloads/offline-asr/";

    /** The system property offlineAsr.baseUrl points the CDN elsewhere, e.g. at this machine. */
    private static String cdnUrl(Pack pack) {
        // Plain concatenation, for example base plus "vosk-model-small-cn-0.22.zip" gives the
        // mirror address of the Chinese pack.
        return System.getProperty("offlineAsr.baseUrl", BASE_URL) + pack.zipName;
    }

    /** 离线模型包；remoteUrl 为官方地址，CDN 下载失败时回落 */
    private static final class Pack {
        /**
         * Short key that findPack resolves tags to, the cache key in models, and the lang value
         * returned to JS.
         */
        final String id;
        /**
         * Appended to the mirror base, used as the downloaded file name inside modelsRoot, and
         * skipped when normalizeExtractedModel scans the root.
         */
        final String zipName;
        /**
         * Final directory under modelsRoot where a ready model must sit; normalizeExtractedModel
         * also uses it to avoid claiming another pack's installed model.
         */
        final String dirName;
        final String label;
        final String remoteUrl;

        Pack(String id, String zipName, String dirName, String label, String remoteUrl) {
            this.id = id;
            this.zipName = zipName;
            this.dirName = dirName;
            this.label = label;
            this.remoteUrl = remoteUrl;
        }
    }

    /**
     * Table of 29 packs; its order sets listPacks output order, and findPack returns the first
     * pack whose id matches. Ids can differ from the names in the file names (kk uses a kz
     * archive, vi a vn archive), so findPack maps those aliases.
     */
    private static final Pack[] PACKS = new Pack[] {
            new Pack("cn", "vosk-model-small-cn-0.22.zip", "vosk-model-small-cn-0.22", "中文", "https://alphacephei.com/vosk/models/vosk-model-small-cn-0.22.zip"),
            new Pack("en", "vosk-model-small-en-us-0.15.zip", "vosk-model-small-en-us-0.15", "英语", "https://alphacephei.com/vosk/models/vosk-model-small-en-us-0.15.zip"),
            new Pack("ja", "vosk-model-small-ja-0.22.zip", "vosk-model-small-ja-0.22", "日语", "https://alphacephei.com/vosk/models/vosk-model-small-ja-0.22.zip"),
            new Pack("ko", "vosk-model-small-ko-0.22.zip", "vosk-model-small-ko-0.22", "韩语", "https://alphacephei.com/vosk/models/vosk-model-small-ko-0.22.zip"),
            new Pack("fr", "vosk-model-small-fr-0.22.zip", "vosk-model-small-fr-0.22", "法语", "https://alphacephei.com/vosk/models/vosk-model-small-fr-0.22.zip"),
            new Pack("de", "vosk-model-small-de-0.15.zip", "vosk-model-small-de-0.15", "德语", "https://alphacephei.com/vosk/models/vosk-model-small-de-0.15.zip"),
            new Pack("es", "vosk-model-small-es-0.42.zip", "vosk-model-small-es-0.42", "西班牙语", "https://alphacephei.com/vosk/models/vosk-model-small-es-0.42.zip"),
            new Pack("ru", "vosk-model-small-ru-0.22.zip", "vosk-model-small-ru-0.22", "俄语", "https://alphacephei.com/vosk/models/vosk-model-small-ru-0.22.zip"),
            new Pack("ar", "vosk-model-small-ar-0.3.zip", "vosk-model-small-ar-0.3", "阿拉伯语", "https://alphacephei.com/vosk/models/vosk-model-small-ar-0.3.zip"),
            new Pack("it", "vosk-model-small-it-0.22.zip", "vosk-model-small-it-0.22", "意大利语", "https://alphacephei.com/vosk/models/vosk-model-small-it-0.22.zip"),
            new Pack("pt", "vosk-model-small-pt-0.3.zip", "vosk-model-small-pt-0.3", "葡萄牙语", "https://alphacephei.com/vosk/models/vosk-model-small-pt-0.3.zip"),
            new Pack("nl", "vosk-model-small-nl-0.22.zip", "vosk-model-small-nl-0.22", "荷兰语", "https://alphacephei.com/vosk/models/vosk-model-small-nl-0.22.zip"),
            new Pack("pl", "vosk-model-small-pl-0.22.zip", "vosk-model-small-pl-0.22", "波兰语", "https://alphacephei.com/vosk/models/vosk-model-small-pl-0.22.zip"),
            new Pack("tr", "vosk-model-small-tr-0.3.zip", "vosk-model-small-tr-0.3", "土耳其语", "https://alphacephei.com/vosk/models/vosk-model-small-tr-0.3.zip"),
            new Pack("uk", "vosk-model-small-uk-v3-small.zip", "vosk-model-small-uk-v3-small", "乌克兰语", "https://alphacephei.com/vosk/models/vosk-model-small-uk-v3-small.zip"),
            new Pack("vi", "vosk-model-small-vn-0.4.zip", "vosk-model-small-vn-0.4", "越南语", "https://alphacephei.com/vosk/models/vosk-model-small-vn-0.4.zip"),
            new Pack("hi", "vosk-model-small-hi-0.22.zip", "vosk-model-small-hi-0.22", "印地语", "https://alphacephei.com/vosk/models/vosk-model-small-hi-0.22.zip"),
            new Pack("fa", "vosk-model-small-fa-0.42.zip", "vosk-model-small-fa-0.42", "波斯语", "https://alphacephei.com/vosk/models/vosk-model-small-fa-0.42.zip"),
            new Pack("ca", "vosk-model-small-ca-0.4.zip", "vosk-model-small-ca-0.4", "加泰罗尼亚语", "https://alphacephei.com/vosk/models/vosk-model-small-ca-0.4.zip"),
            new Pack("cs", "vosk-model-small-cs-0.4-rhasspy.zip", "vosk-model-small-cs-0.4-rhasspy", "捷克语", "https://alphacephei.com/vosk/models/vosk-model-small-cs-0.4-rhasspy.zip"),
            new Pack("sv", "vosk-model-small-sv-rhasspy-0.15.zip", "vosk-model-small-sv-rhasspy-0.15", "瑞典语", "https://alphacephei.com/vosk/models/vosk-model-small-sv-rhasspy-0.15.zip"),
            new Pack("uz", "vosk-model-small-uz-0.22.zip", "vosk-model-small-uz-0.22", "乌兹别克语", "https://alphacephei.com/vosk/models/vosk-model-small-uz-0.22.zip"),
            new Pack("tg", "vosk-model-small-tg-0.22.zip", "vosk-model-small-tg-0.22", "塔吉克语", "https://alphacephei.com/vosk/models/vosk-model-small-tg-0.22.zip"),
            new Pack("te", "vosk-model-small-te-0.42.zip", "vosk-model-small-te-0.42", "泰卢固语", "https://alphacephei.com/vosk/models/vosk-model-small-te-0.42.zip"),
            new Pack("gu", "vosk-model-small-gu-0.42.zip", "vosk-model-small-gu-0.42", "古吉拉特语", "https://alphacephei.com/vosk/models/vosk-model-small-gu-0.42.zip"),
            new Pack("ka", "vosk-model-small-ka-0.42.zip", "vosk-model-small-ka-0.42", "格鲁吉亚语", "https://alphacephei.com/vosk/models/vosk-model-small-ka-0.42.zip"),
            new Pack("ky", "vosk-model-small-ky-0.42.zip", "vosk-model-small-ky-0.42", "吉尔吉斯语", "https://alphacephei.com/vosk/models/vosk-model-small-ky-0.42.zip"),
            new Pack("kk", "vosk-model-small-kz-0.42.zip", "vosk-model-small-kz-0.42", "哈萨克语", "https://alphacephei.com/vosk/models/vosk-model-small-kz-0.42.zip"),
            new Pack("eo", "vosk-model-small-eo-0.42.zip", "vosk-model-small-eo-0.42", "世界语", "https://alphacephei.com/vosk/models/vosk-model-small-eo-0.42.zip"),
    };

    /** 塞尔维亚、克罗地亚、波斯尼亚语无离线听写包，返回 null */
    private static Pack findPack(String lang) {
        // A missing tag is treated the same as an unsupported one.
        if (lang == null) return null;
        // Normalizes before matching, for example " zh_CN " becomes "zh-cn", which hits the zh
        // prefix and resolves to "cn".
        String l = lang.trim().toLowerCase().replace('_', '-');
        String key;
        // Prefix checks run before the generic split so region forms such as "en-gb" or "pt-br"
        // map directly, and word aliases like "chinese" or "persian" are accepted.
        if (l.startsWith("zh") || "cn".equals(l) || "chinese".equals(l)) key = "cn";
        else if (l.startsWith("en") || "english".equals(l)) key = "en";
        else if (l.startsWith("ja")) key = "ja";
        else if (l.startsWith("ko")) key = "ko";
        else if (l.startsWith("fr")) key = "fr";
        else if (l.startsWith("de")) key = "de";
        else if (l.startsWith("es")) key = "es";
        else if (l.startsWith("ru")) key = "ru";
        else if (l.startsWith("ar")) key = "ar";
        else if (l.startsWith("it")) key = "it";
        else if (l.startsWith("pt")) key = "pt";
        else if (l.startsWith("nl")) key = "nl";
        else if (l.startsWith("pl")) key = "pl";
        else if (l.startsWith("tr")) key = "tr";
        else if (l.startsWith("uk") || "ua".equals(l)) key = "uk";
        else if (l.startsWith("vi") || "vn".equals(l)) key = "vi";
        else if (l.startsWith("hi")) key = "hi";
        else if (l.startsWith("fa") || "persian".equals(l)) key = "fa";
        else if (l.startsWith("kk") || "kz".equals(l)) key = "kk";
        else if (l.startsWith("sr") || l.startsWith("hr") || l.startsWith("bs")) return null;
        else if (l.contains("-")) key = l.split("-")[0];
        else key = l;
        // Linear scan by id; a key without a pack, such as "xx", yields null.
        for (Pack p : PACKS) if (p.id.equals(key)) return p;
        return null;
    }

    /**
     * One worker thread runs every download and deletion in submission order, so a delete queued
     * after a download runs only once that download has finished.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Main-looper handler: start, stop, the 2-second stop timer and download progress callbacks
     * are all posted here, so the session fields below change on that one thread.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Loaded models are cached by pack id and closed only by deletePack or handleOnDestroy; start
     * reads the cache on the main thread while deletePack changes it on the worker.
     */
    private final Map<String, Model> models = new ConcurrentHashMap<>();
    /**
     * Current recognition session, replaced by each start and nulled by stopInternal;
     * onFinalResult compares against it to ignore superseded sessions.
     */
    private SpeechService speechService;
    /**
     * A stop call kept alive until its text is known; start and stop both settle any earlier one
     * first, so at most one is held.
     */
    private PluginCall pendingStop;
    /**
     * Latest non-empty recognized text from any callback; every stop result is built from it.
     */
    private String lastPartial = "";
    /**
     * True from start until a final result, error, timeout or stopInternal; stop uses it to decide
     * whether to wait for a final result.
     */
    private boolean listening = false;

    private File modelsRoot() {
        // Zips, .part files and extracted model directories all live under offline-asr in the
        // app's internal files directory.
        return new File(getContext().getFilesDir(), "offline-asr");
    }

    private File modelDir(Pack pack) {
        return new File(modelsRoot(), pack.dirName);
    }

    /** Vosk 模型根目录常见标志：am/ conf/ graph/ ivector/ 或 final.mdl 等 */
    private boolean looksLikeVoskModel(File dir) {
        // Layout heuristic that returns on the first rule that matches.
        if (dir == null || !dir.isDirectory()) return false;
        int markers = 0;
        for (String sub : new String[] { "am", "conf", "graph", "ivector" }) {
            if (new File(dir, sub).exists()) markers++;
        }
        // Any two of the four usual subdirectories suffice, for example a directory holding only
        // am and conf passes.
        if (markers >= 2) return true;
        // Fallback layouts that keep final.mdl at the top level (with ivector), under model/, or
        // under am/.
        if (new File(dir, "final.mdl").isFile() && new File(dir, "ivector").exists()) return true;
        if (new File(dir, "model" + File.separator + "final.mdl").isFile()) return true;
        if (new File(dir, "am" + File.separator + "final.mdl").isFile()) return true;
        return false;
    }

    /**
     * Readiness is only a file-layout check of the expected directory; nothing is opened with Vosk
     * here.
     */
    private boolean isModelReady(Pack pack) {
        return looksLikeVoskModel(modelDir(pack));
    }

    /**
     * 解压后若模型在子目录里，移到 modelDir(pack)。
     */
    private void normalizeExtractedModel(Pack pack, File root) {
        File target = modelDir(pack);
        // Archives whose top-level folder already equals dirName end here with nothing to move.
        if (looksLikeVoskModel(target)) return;
        File[] children = root.listFiles();
        // listFiles gives null when the root cannot be listed; then nothing is moved.
        if (children == null) return;
        File found = null;
        // Labeled so the inner PACKS scan can skip straight to the next child.
        search:
        for (File c : children) {
            if (!c.isDirectory()) continue;
            // Another language's installed model is never taken for this pack.
            for (Pack p : PACKS) if (p != pack && p.dirName.equals(c.getName())) continue search;
            // Download artifacts are excluded by name, even if a directory happened to carry such
            // a name.
            if (c.getName().equals(pack.zipName)) continue;
            if (c.getName().endsWith(".zip") || c.getName().endsWith(".part")) continue;
            // Search depth is two levels: the child itself, then its direct subdirectories, for
            // example root/wrapper/model-dir.
            if (looksLikeVoskModel(c)) {
                found = c;
                break;
            }
            File[] sub = c.listFiles();
            if (sub != null) {
                for (File s : sub) {
                    if (s.isDirectory() && looksLikeVoskModel(s)) {
                        found = s;
                        break;
                    }
                }
            }
            // Stops at the first candidate found, so listFiles order decides when several exist.
            if (found != null) break;
        }
        if (found == null || found.equals(target)) return;
        // A leftover target is removed so the move has a free destination.
        if (target.exists()) deleteRecursive(target);
        // Rename is a cheap move; when it fails the tree is copied and the source removed instead.
        if (!found.renameTo(target)) {
            copyRecursive(found, target);
            deleteRecursive(found);
        }
    }

    /**
     * Recreates the tree file by file in 8 KB chunks; an error on one file is swallowed and the
     * walk goes on, and downloadPack checks readiness afterwards.
     */
    private void copyRecursive(File src, File dst) {
        if (src.isDirectory()) {
            dst.mkdirs();
            File[] kids = src.listFiles();
            if (kids == null) return;
            for (File k : kids) copyRecursive(k, new File(dst, k.getName()));
        } else {
            try (FileInputStream in = new FileInputStream(src); FileOutputStream out = new FileOutputStream(dst)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            } catch (Exception ignored) {
            }
        }
    }

    @PluginMethod
    public void listPacks(PluginCall call) {
        // Reports every pack with its label, on-disk readiness and both download addresses.
        JSArray packs = new JSArray();
        for (Pack p : PACKS) {
            JSObject o = new JSObject();
            o.put("id", p.id);
            o.put("label", p.label);
            // Readiness is read from disk per pack, so this scans up to 29 directories on the
            // calling thread.
            o.put("ready", isModelReady(p));
            o.put("url", p.remoteUrl);
            o.put("cdnUrl", cdnUrl(p));
            packs.put(o);
        }
        JSObject result = new JSObject();
        result.put("packs", packs);
        // Serbian support is reported as false with a fixed note, matching findPack's null for sr
        // tags.
        result.put("serbianSupported", false);
        result.put("serbianNote", "塞尔维亚语暂无离线听写模型，断网请打字；翻译可用克语近似包");
        call.resolve(result);
    }

    @PluginMethod
    public void isReady(PluginCall call) {
        // Defaults to "cn"; an unsupported tag is echoed back unchanged, a supported one as its
        // pack id, for example "zh-TW" returns lang "cn".
        String lang = call.getString("lang", "cn");
        Pack pack = findPack(lang);
        JSObject result = new JSObject();
        if (pack == null) {
            result.put("ready", false);
            result.put("supported", false);
            result.put("lang", lang);
            call.resolve(result);
            return;
        }
        result.put("ready", isModelReady(pack));
        result.put("supported", true);
        result.put("lang", pack.id);
        call.resolve(result);
    }

    @PluginMethod
    public void downloadPack(PluginCall call) {
        // "lang" wins over "id", then "cn", so ids from listPacks can be passed back as id.
        String lang = call.getString("lang", call.getString("id", "cn"));
        Pack pack = findPack(lang);
        if (pack == null) {
            call.reject("unsupported lang（塞语暂无听写包，请打字）");
            return;
        }
        // An installed pack returns at once with already set and no network access.
        if (isModelReady(pack)) {
            JSObject result = new JSObject();
            result.put("ok", true);
            result.put("lang", pack.id);
            result.put("already", true);
            call.resolve(result);
            return;
        }
        // Keeps the call alive after this method returns, since the worker settles it later.
        call.setKeepAlive(true);
        executor.execute(() -> {
            File root = modelsRoot();
            // A models directory that cannot be created rejects before any network access.
            if (!root.exists() && !root.mkdirs()) {
                rejectOnUi(call, "无法创建模型目录");
                return;
            }
            File zipFile = new File(root, pack.zipName);
            File target = modelDir(pack);
            try {
                // Mirror first, then the pack's remoteUrl; both write the same zipFile, and the
                // first success ends the loop.
                String[] urls = new String[] { cdnUrl(pack), pack.remoteUrl };
                Exception lastErr = null;
                for (String u : urls) {
                    try {
                        downloadFile(u, zipFile, pct -> {
                            JSObject ev = new JSObject();
                            ev.put("lang", pack.id);
                            ev.put("percent", pct);
                            notifyListeners("downloadProgress", ev);
                        });
                        // Cleared on success so an earlier mirror failure does not fail the whole
                        // call.
                        lastErr = null;
                        break;
                    } catch (Exception e) {
                        lastErr = e;
                    }
                }
                // Reached only when both sources failed; the remoteUrl error is rethrown and its
                // message becomes the rejection.
                if (lastErr != null) throw lastErr;
                // Old files at the target are cleared before extracting so two versions cannot
                // mix.
                if (target.exists()) deleteRecursive(target);
                // Extracts into the root, not the target, because the archive's top folder may
                // have another name; normalization then moves it into place.
                unzip(zipFile, root);
                normalizeExtractedModel(pack, root);
                // Final check after the move; on failure the zip is left on disk, since it is
                // deleted only after this check passes.
                if (!isModelReady(pack)) {
                    throw new IllegalStateException("解压后模型不完整（" + pack.id + "）");
                }
                //noinspection ResultOfMethodCallIgnored
                zipFile.delete();
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("lang", pack.id);
                resolveOnUi(call, result);
            } catch (Exception e) {
                // A null exception message falls back to a generic text.
                rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "download failed");
            }
        });
    }

    @PluginMethod
    public void deletePack(PluginCall call) {
        // Defaults to "cn"; unsupported tags reject right away without touching the worker.
        String lang = call.getString("lang", "cn");
        Pack pack = findPack(lang);
        if (pack == null) {
            call.reject("unsupported");
            return;
        }
        // Runs on the download worker, so a delete queued after a download takes effect once that
        // download is done.
        executor.execute(() -> {
            try {
                // Removed from the cache before closing, so a later start cannot fetch the closed
                // Model and must load from disk again.
                Model removed = models.remove(pack.id);
                if (removed != null) {
                    try {
                        removed.close();
                    } catch (Exception ignored) {
                    }
                }
                File dir = modelDir(pack);
                // Deleting the directory makes isModelReady false for this pack from now on.
                if (dir.exists()) deleteRecursive(dir);
                JSObject result = new JSObject();
                result.put("ok", true);
                result.put("lang", pack.id);
                resolveOnUi(call, result);
            } catch (Exception e) {
                rejectOnUi(call, e.getMessage());
            }
        });
    }

    /**
     * Returns the cached Model per pack id; the first use opens it from modelDir, and a pack not
     * on disk throws, which start turns into a rejection.
     */
    private Model loadModel(Pack pack) throws Exception {
        Model m = models.get(pack.id);
        if (m != null) return m;
        if (!isModelReady(pack)) throw new IllegalStateException("model not downloaded: " + pack.id);
        m = new Model(modelDir(pack).getAbsolutePath());
        models.put(pack.id, m);
        return m;
    }

    @PluginMethod
    public void start(PluginCall call) {
        // "language" wins over "lang"; the default "zh" resolves to the Chinese pack.
        String lang = call.getString("language", call.getString("lang", "zh"));
        Pack pack = findPack(lang);
        if (pack == null) {
            // String.valueOf keeps a null tag from failing here; "sr-latn" gets the Serbian
            // message, while "hr" or "xx" get the generic one.
            String l = String.valueOf(lang).toLowerCase();
            if (l.startsWith("sr")) {
                call.reject("塞尔维亚语暂无离线听写，请打字（翻译可用克语近似包）");
                return;
            }
            call.reject("该语种暂无自带离线听写包（优先中英）");
            return;
        }
        // Session setup runs on the main looper, so the call is settled after this method returns.
        main.post(() -> {
            try {
                // Order matters: an older stop is answered with the current lastPartial before the
                // old session is torn down and lastPartial cleared; reversing it would hand that
                // stop an empty result.
                resolvePendingStop();
                stopInternal();
                lastPartial = "";
                // Set before loading the model; if loading throws, the catch below resets it.
                listening = true;
                Model model = loadModel(pack);
                // Recognizer and SpeechService are both built for 16000 Hz audio and must agree.
                Recognizer recognizer = new Recognizer(model, 16000.0f);
                speechService = new SpeechService(recognizer, 16000.0f);
                // Captured so onFinalResult can tell whether its session is still the current one.
                final SpeechService service = speechService;
                call.setKeepAlive(true);
                speechService.startListening(new RecognitionListener() {
                    @Override
                    public void onPartialResult(String hypothesis) {
                        // Partials read the "partial" field; empty ones are dropped so lastPartial
                        // keeps the last non-empty text.
                        String text = extractText(hypothesis, false);
                        if (text.isEmpty()) return;
                        lastPartial = text;
                        JSObject payload = new JSObject();
                        JSArray matches = new JSArray();
                        matches.put(text);
                        payload.put("matches", matches);
                        // Each non-empty partial goes out as a one-element matches array.
                        notifyListeners("partialResults", payload);
                    }

                    @Override
                    public void onResult(String hypothesis) {
                        // Intermediate results only refresh lastPartial and emit no event.
                        String text = extractText(hypothesis, true);
                        if (!text.isEmpty()) lastPartial = text;
                    }

                    @Override
                    public void onFinalResult(String hypothesis) {
                        // A session that a newer start has replaced leaves the new one alone.
                        if (speechService != service) return;
                        // For example, final text "hello" gives matches ["hello"] and partial
                        // "hello"; an empty final keeps the earlier partial instead.
                        String text = extractText(hypothesis, true);
                        if (!text.isEmpty()) lastPartial = text;
                        listening = false;
                        if (pendingStop != null) {
                            JSObject res = new JSObject();
                            JSArray matches = new JSArray();
                            if (!lastPartial.isEmpty()) matches.put(lastPartial);
                            res.put("matches", matches);
                            res.put("partial", lastPartial);
                            pendingStop.resolve(res);
                            pendingStop = null;
                        }
                        JSObject ev = new JSObject();
                        ev.put("status", "stopped");
                        notifyListeners("listeningState", ev);
                        // Teardown after the events, so listeners learn about the stop before the
                        // service is released.
                        stopInternal();
                    }

                    @Override
                    public void onError(Exception e) {
                        // An error rejects any waiting stop instead of resolving it, then tears
                        // the session down.
                        listening = false;
                        if (pendingStop != null) {
                            pendingStop.reject(e.getMessage() != null ? e.getMessage() : "asr error");
                            pendingStop = null;
                        }
                        JSObject ev = new JSObject();
                        ev.put("status", "stopped");
                        notifyListeners("listeningState", ev);
                        stopInternal();
                    }

                    @Override
                    public void onTimeout() {
                        // A timeout only marks the session as stopped and notifies; speechService
                        // and any pendingStop are left for stop or its 2-second timer.
                        listening = false;
                        JSObject ev = new JSObject();
                        ev.put("status", "stopped");
                        notifyListeners("listeningState", ev);
                    }
                });
                // The started event and the resolve come only after startListening returned, so a
                // failure there goes to the catch and rejects.
                JSObject ev = new JSObject();
                ev.put("status", "started");
                notifyListeners("listeningState", ev);
                JSObject ok = new JSObject();
                ok.put("ok", true);
                ok.put("engine", "vosk");
                ok.put("lang", pack.id);
                call.resolve(ok);
            } catch (Exception e) {
                // Leaves no half-built session behind before rejecting.
                listening = false;
                stopInternal();
                call.reject(e.getMessage() != null ? e.getMessage() : "start failed");
            }
        });
    }

    @PluginMethod
    public void stop(PluginCall call) {
        main.post(() -> {
            // Any earlier waiting stop is answered first, so this call becomes the only pending
            // one.
            resolvePendingStop();
            pendingStop = call;
            call.setKeepAlive(true);
            // A final result is awaited only while a session is live; otherwise the call is
            // resolved at once below.
            if (listening && speechService != null) {
                try {
                    // After stop, onFinalResult is expected to answer pendingStop with the final
                    // text.
                    speechService.stop();
                } catch (Exception e) {
                    // If stopping throws, the call resolves at once with lastPartial and the
                    // session is torn down.
                    JSObject result = new JSObject();
                    JSArray matches = new JSArray();
                    if (!lastPartial.isEmpty()) matches.put(lastPartial);
                    result.put("matches", matches);
                    result.put("partial", lastPartial);
                    call.resolve(result);
                    pendingStop = null;
                    stopInternal();
                    return;
                }
                // 若 final 未及时回调，2s 后用最后 partial 结束
                main.postDelayed(() -> {
                    // The identity check makes this timer a no-op once onFinalResult, a newer stop or
                    // start has resolved the call.
                    if (pendingStop == call) {
                        // Reached only if no final result settled the call within 2000 ms; it
                        // answers with whatever partial text was last seen.
                        JSObject res = new JSObject();
                        JSArray matches = new JSArray();
                        if (!lastPartial.isEmpty()) matches.put(lastPartial);
                        res.put("matches", matches);
                        res.put("partial", lastPartial);
                        pendingStop.resolve(res);
                        pendingStop = null;
                        stopInternal();
                    }
                }, 2000);
                // Skips the immediate reply below, since the final result or the timer will
                // answer.
                return;
            }
            JSObject result = new JSObject();
            JSArray matches = new JSArray();
            if (!lastPartial.isEmpty()) matches.put(lastPartial);
            result.put("matches", matches);
            result.put("partial", lastPartial);
            // No live session: reply at once with lastPartial, for example an empty matches array
            // and partial "" if nothing was heard.
            call.resolve(result);
            pendingStop = null;
        });
    }

    /** A stop still waiting for its final text resolves with the last partial. */
    private void resolvePendingStop() {
        // Called by start and stop so a superseded stop is never left unanswered.
        if (pendingStop == null) return;
        JSObject res = new JSObject();
        JSArray matches = new JSArray();
        if (!lastPartial.isEmpty()) matches.put(lastPartial);
        res.put("matches", matches);
        res.put("partial", lastPartial);
        pendingStop.resolve(res);
        pendingStop = null;
    }

    /**
     * Vosk hypotheses are JSON strings: finals prefer "text", partials prefer "partial" and then
     * "text". For example {"partial":"ni hao"} gives "ni hao", and a final {"text":""} gives "",
     * so callers keep the older text.
     */
    private String extractText(String hypothesis, boolean isFinal) {
        if (hypothesis == null || hypothesis.isEmpty()) return "";
        try {
            JSONObject json = new JSONObject(hypothesis);
            if (isFinal && json.has("text")) {
                return json.optString("text", "").trim();
            }
            if (json.has("partial")) {
                return json.optString("partial", "").trim();
            }
            if (json.has("text")) {
                return json.optString("text", "").trim();
            }
        } catch (Exception ignored) {
        }
        // Reached for input that is not JSON or has neither key; the raw string itself is returned
        // trimmed.
        return hypothesis.trim();
    }

    /**
     * Can be repeated: stop and shutdown are guarded separately so a failing stop still shuts
     * down, and nulling the field turns later calls into no-ops.
     */
    private void stopInternal() {
        listening = false;
        if (speechService != null) {
            try {
                speechService.stop();
            } catch (Exception ignored) {
            }
            try {
                speechService.shutdown();
            } catch (Exception ignored) {
            }
            speechService = null;
        }
    }

    interface ProgressCb {
        /**
         * Percent runs 0 to 100 and is delivered on the main looper.
         */
        void onProgress(int percent);
    }

    private void downloadFile(String urlStr, File out, ProgressCb cb) throws Exception {
        HttpURLConnection conn = (HttpURLConnection) new URL(urlStr).openConnection();
        // 30 s to connect and 120 s for each read before the attempt throws.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(120000);
        conn.connect();
        int code = conn.getResponseCode();
        // Any non-2xx status becomes an "http <code>" exception, so downloadPack moves on to the
        // next address.
        if (code < 200 || code >= 300) {
            conn.disconnect();
            throw new IllegalStateException("http " + code);
        }
        // -1 when the server gives no length; then no percent events appear until the final 100.
        long total = conn.getContentLengthLong();
        // Bytes go to a .part sibling, so the zip name only appears after a complete transfer and
        // the rename below.
        File tmp = new File(out.getAbsolutePath() + ".part");
        try (InputStream in = new BufferedInputStream(conn.getInputStream());
             FileOutputStream fos = new FileOutputStream(tmp)) {
            byte[] buf = new byte[8192];
            int n;
            long read = 0;
            int lastPct = -1;
            while ((n = in.read(buf)) >= 0) {
                fos.write(buf, 0, n);
                read += n;
                if (total > 0 && cb != null) {
                    // Capped at 99 so 100 comes only after the rename; for example 5,000,000 of
                    // 40,000,000 bytes gives 12.
                    int pct = (int) Math.min(99, (read * 100) / total);
                    // Posts only when the whole-number percent changes, at most 100 times per
                    // download.
                    if (pct != lastPct) {
                        lastPct = pct;
                        main.post(() -> cb.onProgress(pct));
                    }
                }
            }
        }
        conn.disconnect();
        if (out.exists()) {
            // An old zip from an earlier attempt is removed so the rename has a free name.
            out.delete();
        }
        if (!tmp.renameTo(out)) throw new IllegalStateException("rename failed");
        if (cb != null) main.post(() -> cb.onProgress(100));
    }

    /**
     * Streams entries in archive order, writing each relative to intoDir in 8 KB chunks.
     */
    private void unzip(File zipFile, File intoDir) throws Exception {
        byte[] buf = new byte[8192];
        try (ZipInputStream zis = new ZipInputStream(new BufferedInputStream(new FileInputStream(zipFile)))) {
            ZipEntry entry;
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(intoDir, entry.getName());
                // Canonical paths expose "..", so an entry such as "../x" resolves outside intoDir
                // and aborts the whole extraction with "zip slip".
                String canonicalRoot = intoDir.getCanonicalPath();
                String canonicalOut = out.getCanonicalPath();
                if (!canonicalOut.startsWith(canonicalRoot + File.separator)
                        && !canonicalOut.equals(canonicalRoot)) throw new IllegalStateException("zip slip");
                if (entry.isDirectory()) {
                    //noinspection ResultOfMethodCallIgnored
                    out.mkdirs();
                } else {
                    // Parents are created because archives may list files without their directory
                    // entries.
                    File parent = out.getParentFile();
                    if (parent != null) {
                        parent.mkdirs();
                    }
                    try (FileOutputStream fos = new FileOutputStream(out)) {
                        int n;
                        while ((n = zis.read(buf)) > 0) fos.write(buf, 0, n);
                    }
                }
                // Closing each entry moves the stream to the next entry.
                zis.closeEntry();
            }
        }
    }

    /**
     * Depth first: children go before their directory, since a non-empty directory cannot be
     * removed; failed deletions are ignored.
     */
    private void deleteRecursive(File f) {
        if (f == null || !f.exists()) return;
        if (f.isDirectory()) {
            File[] kids = f.listFiles();
            if (kids != null) for (File k : kids) deleteRecursive(k);
        }
        f.delete();
    }

    /**
     * Worker results are handed to the UI thread when an activity exists, otherwise settled
     * directly on the calling thread.
     */
    private void resolveOnUi(PluginCall call, JSObject result) {
        if (getActivity() == null) {
            call.resolve(result);
            return;
        }
        getActivity().runOnUiThread(() -> call.resolve(result));
    }

    /**
     * Same thread handoff as resolveOnUi, for rejections.
     */
    private void rejectOnUi(PluginCall call, String msg) {
        if (getActivity() == null) {
            call.reject(msg);
            return;
        }
        getActivity().runOnUiThread(() -> call.reject(msg));
    }

    @Override
    protected void handleOnDestroy() {
        // Ends any session first, then closes every cached model, then interrupts the worker,
        // which also stops an ongoing download.
        stopInternal();
        for (Model m : models.values()) {
            try {
                m.close();
            } catch (Exception ignored) {
            }
        }
        models.clear();
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
