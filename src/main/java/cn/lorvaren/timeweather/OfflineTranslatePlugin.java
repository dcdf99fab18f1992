/*
 * Exposes ML Kit on-device translation to the web layer: callers list supported and downloaded
 * languages, download or delete per-language models, and translate text with optional language
 * detection. Language arguments go through normalizeLang, which keeps only the primary subtag and
 * folds aliases; downloadModel and translate also check the result against the fixed SUPPORTED
 * list. Model management and translation run on one background executor that blocks on ML Kit
 * tasks with Tasks.await, so requests run one at a time in arrival order. Results return through
 * resolveOnUi or rejectOnUi. The translator cache and the lazily created language identifier are
 * used from that executor until handleOnDestroy closes them and shuts it down.
 */
package cn.lorvaren.timeweather;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;
import com.google.mlkit.nl.languageid.LanguageIdentification;
import com.google.mlkit.nl.languageid.LanguageIdentifier;
import com.google.mlkit.nl.translate.TranslateLanguage;
import com.google.mlkit.nl.translate.TranslateRemoteModel;
import com.google.mlkit.nl.translate.Translation;
import com.google.mlkit.nl.translate.Translator;
import com.google.mlkit.nl.translate.TranslatorOptions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Offline neural machine translation using Google ML Kit Translation.
 * Models are downloaded once (per language) and then run fully offline.
 */
@CapacitorPlugin(name = "OfflineTranslate")
public class OfflineTranslatePlugin extends Plugin {

    /**
     * A single thread serializes every blocking Tasks.await, so a long model download delays any
     * translate call queued after it.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Keyed "source->target", for example "en->zh"; each Translator is reused across calls and
     * closed in handleOnDestroy.
     */
    private final Map<String, Translator> translators = new HashMap<>();
    private LanguageIdentifier languageIdentifier;

    // ML Kit Translate supported language codes (see com.google.mlkit.nl.translate.TranslateLanguage)
    private static final String[] SUPPORTED = new String[]{
            "zh", "en", "ja", "ko", "fr", "de", "es", "ru", "ar", "th", "vi", "id",
            "pt", "it", "tr", "hi", "pl", "nl", "sv", "uk", "cs", "ro", "hu", "fi",
            "da", "no", "sk", "hr", "bg", "el", "he", "ms", "bn", "ta", "te", "mr",
            "gu", "kn", "ca", "af"
    };

    /**
     * Creates the identifier on first use only; handleOnDestroy closes it and resets the field so
     * it is never reused after close.
     */
    private LanguageIdentifier langId() {
        if (languageIdentifier == null) {
            languageIdentifier = LanguageIdentification.getClient();
        }
        return languageIdentifier;
    }

    /**
     * Returns an ML Kit language code, or null meaning "no language given", which translate treats
     * as auto-detect and the other methods reject. Examples: "zh-Hant-TW" gives "zh", "pt_BR"
     * gives "pt", "nb-NO" gives "no", "sr-Latn" gives "hr".
     */
    private String normalizeLang(String input) {
        if (input == null) return null;
        String code = input.trim().toLowerCase(Locale.US);
        if (code.isEmpty() || "auto".equals(code) || "und".equals(code)) return null;
        // Only the first segment survives, split on '-' before '_', so "en-US_x" reduces to "en".
        if (code.contains("-")) code = code.split("-")[0];
        if (code.contains("_")) code = code.split("_")[0];
        if ("zh".equals(code) || "cn".equals(code)) return "zh";
        if ("nb".equals(code) || "nn".equals(code)) return "no"; // Norwegian variants
        if ("iw".equals(code)) return "he"; // legacy Hebrew
        if ("sr".equals(code)) return "hr"; // Serbian approximated with Croatian
        // TranslateLanguage.fromLanguageTag can return null for unsupported tags.
        return TranslateLanguage.fromLanguageTag(code);
    }

    /** True for Serbian in any form (sr, sr-RS/BA/ME/XK, Latin/Cyrillic region tags). */
    private boolean isSerbianAlias(String input) {
        if (input == null) return false;
        String code = input.trim().toLowerCase(Locale.US);
        if (code.isEmpty()) return false;
        if (code.contains("-")) code = code.split("-")[0];
        if (code.contains("_")) code = code.split("_")[0];
        return "sr".equals(code);
    }

    /**
     * Linear scan over the 40 codes; null input counts as unsupported.
     */
    private boolean isSupported(String code) {
        if (code == null) return false;
        for (String item : SUPPORTED) if (item.equals(code)) return true;
        return false;
    }

    /**
     * Each ordered pair is cached separately, so "en->zh" and "zh->en" are two translators. Called
     * only from executor tasks.
     */
    private Translator getTranslator(String source, String target) {
        String key = source + "->" + target;
        Translator translator = translators.get(key);
        if (translator == null) {
            TranslatorOptions options = new TranslatorOptions.Builder()
                    .setSourceLanguage(source)
                    .setTargetLanguage(target)
                    .build();
            translator = Translation.getClient(options);
            translators.put(key, translator);
        }
        return translator;
    }

    /**
     * Answers on the UI thread when an activity is attached, otherwise directly on the calling
     * executor thread.
     */
    private void resolveOnUi(PluginCall call, JSObject data) {
        if (getActivity() == null) {
            call.resolve(data);
            return;
        }
        getActivity().runOnUiThread(() -> call.resolve(data));
    }

    private void rejectOnUi(PluginCall call, String msg) {
        if (getActivity() == null) {
            call.reject(msg);
            return;
        }
        getActivity().runOnUiThread(() -> call.reject(msg));
    }

    /**
     * Answers true with engine "mlkit" without checking models or downloads.
     */
    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("available", true);
        ret.put("engine", "mlkit");
        call.resolve(ret);
    }

    @PluginMethod
    public void getSupportedLanguages(PluginCall call) {
        JSArray arr = new JSArray();
        for (String l : SUPPORTED) arr.put(l);
        JSObject ret = new JSObject();
        ret.put("languages", arr);
        call.resolve(ret);
    }

    /**
     * Resolves with the codes of translation models already on the device, for example
     * ["en","zh"].
     */
    @PluginMethod
    public void getDownloadedModels(PluginCall call) {
        executor.execute(() -> {
            try {
                Set<TranslateRemoteModel> models = Tasks.await(
                        RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class));
                JSArray arr = new JSArray();
                for (TranslateRemoteModel m : models) {
                    arr.put(m.getLanguage());
                }
                JSObject ret = new JSObject();
                ret.put("languages", arr);
                resolveOnUi(call, ret);
            } catch (Exception e) {
                rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "list models failed");
            }
        });
    }

    @PluginMethod
    public void downloadModel(PluginCall call) {
        // Validation happens before queueing, so "auto", empty or unlisted codes are rejected at
        // once.
        String lang = normalizeLang(call.getString("lang"));
        if (lang == null || !isSupported(lang)) {
            call.reject("unsupported lang");
            return;
        }
        // Boolean.TRUE.equals turns a null or missing flag into false.
        boolean wifiOnly = Boolean.TRUE.equals(call.getBoolean("wifiOnly", false));
        executor.execute(() -> {
            try {
                TranslateRemoteModel model = new TranslateRemoteModel.Builder(lang).build();
                DownloadConditions.Builder cb = new DownloadConditions.Builder();
                if (wifiOnly) cb.requireWifi();
                Tasks.await(RemoteModelManager.getInstance().download(model, cb.build()));
                JSObject ret = new JSObject();
                ret.put("lang", lang);
                ret.put("ok", true);
                resolveOnUi(call, ret);
            } catch (Exception e) {
                rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "download failed");
            }
        });
    }

    /**
     * Unlike downloadModel there is no SUPPORTED check here, and the equality test runs after
     * normalizing, so "sr" and "hr" are rejected as the same language.
     */
    @PluginMethod
    public void downloadPair(PluginCall call) {
        String source = normalizeLang(call.getString("sourceLang"));
        String target = normalizeLang(call.getString("targetLang"));
        if (source == null || target == null) {
            call.reject("need sourceLang and targetLang");
            return;
        }
        if (source.equals(target)) {
            call.reject("source equals target");
            return;
        }
        boolean wifiOnly = Boolean.TRUE.equals(call.getBoolean("wifiOnly", false));
        executor.execute(() -> {
            try {
                DownloadConditions.Builder cb = new DownloadConditions.Builder();
                if (wifiOnly) cb.requireWifi();
                DownloadConditions conditions = cb.build();
                RemoteModelManager mgr = RemoteModelManager.getInstance();
                // Pre-download both language models, then the translator pair
                Tasks.await(mgr.download(new TranslateRemoteModel.Builder(source).build(), conditions));
                Tasks.await(mgr.download(new TranslateRemoteModel.Builder(target).build(), conditions));
                // This also puts the translator into the cache, so a later translate for the same
                // pair reuses it.
                Tasks.await(getTranslator(source, target).downloadModelIfNeeded(conditions));
                JSObject ret = new JSObject();
                ret.put("sourceLang", source);
                ret.put("targetLang", target);
                ret.put("ok", true);
                resolveOnUi(call, ret);
            } catch (Exception e) {
                rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "download pair failed");
            }
        });
    }

    @PluginMethod
    public void deleteModel(PluginCall call) {
        // Only a null code is rejected here; there is no SUPPORTED check.
        String lang = normalizeLang(call.getString("lang"));
        if (lang == null) {
            call.reject("need lang");
            return;
        }
        executor.execute(() -> {
            try {
                TranslateRemoteModel model = new TranslateRemoteModel.Builder(lang).build();
                Tasks.await(RemoteModelManager.getInstance().deleteDownloadedModel(model));
                JSObject ret = new JSObject();
                ret.put("lang", lang);
                ret.put("ok", true);
                resolveOnUi(call, ret);
            } catch (Exception e) {
                rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "delete failed");
            }
        });
    }

    /**
     * Validates input, resolves the source (detecting it when absent), short-circuits equal
     * languages, checks which models are present, optionally downloads, then translates. Every
     * result carries provider, approximate and approxNote fields marking Serbian requests.
     */
    @PluginMethod
    public void translate(PluginCall call) {
        String text = call.getString("text", "");
        // The empty default plus the trim check rejects missing and whitespace-only text before
        // any work is queued.
        if (text == null || text.trim().isEmpty()) {
            call.reject("empty text");
            return;
        }
        String sourceRaw = call.getString("sourceLang", "auto");
        String targetRaw = call.getString("targetLang", "en");
        boolean autoDownload = Boolean.TRUE.equals(call.getBoolean("downloadIfNeeded", false));
        // Computed from the raw tags because normalizeLang rewrites "sr" to "hr", after which
        // Serbian could no longer be recognised.
        boolean serbianApprox = isSerbianAlias(sourceRaw) || isSerbianAlias(targetRaw);

        executor.execute(() -> {
            // Mutable copy, since the captured flag must be effectively final and detection below
            // may set it.
            boolean approxSerbian = serbianApprox;
            try {
                // The target is checked first, so an unsupported target fails before any detection
                // work.
                String target = normalizeLang(targetRaw);
                if (target == null || !isSupported(target)) {
                    throw new IllegalArgumentException("unsupported target: " + targetRaw);
                }
                String source = normalizeLang(sourceRaw);
                if (source == null) {
                    // The identifier answers "und" when it cannot decide, which is rejected below.
                    String detected = Tasks.await(langId().identifyLanguage(text));
                    if (detected == null || "und".equals(detected)) {
                        throw new IllegalArgumentException("cannot detect language");
                    }
                    // Any detected tag beginning with "sr" marks the result approximate, because
                    // normalizeLang maps it to Croatian.
                    if ("sr".equalsIgnoreCase(detected) || detected.toLowerCase(Locale.US).startsWith("sr")) {
                        approxSerbian = true;
                    }
                    source = normalizeLang(detected);
                    if (source == null || !isSupported(source)) {
                        throw new IllegalArgumentException("unsupported detected lang: " + detected);
                    }
                }
                // For example source "sr" with target "hr" normalizes to "hr" on both sides, so
                // the input text is returned unchanged without touching any model.
                if (source.equals(target)) {
                    JSObject ret = new JSObject();
                    ret.put("text", text);
                    ret.put("sourceLang", source);
                    ret.put("targetLang", target);
                    ret.put("provider", approxSerbian ? "offline-mlkit·塞≈克(近似)" : "offline-mlkit");
                    ret.put("approximate", approxSerbian);
                    ret.put("approxNote", approxSerbian ? "塞尔维亚语离线用克罗地亚语包近似，非完美" : "");
                    ret.put("chars", text.length());
                    resolveOnUi(call, ret);
                    return;
                }

                // Check which models are downloaded
                Set<String> downloaded = new HashSet<>();
                // If listing fails the set stays empty, so the pair counts as not ready and the
                // call then needs downloadIfNeeded.
                try {
                    for (TranslateRemoteModel m : Tasks.await(
                            RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class))) {
                        downloaded.add(m.getLanguage());
                    }
                } catch (Exception ignore) {}
                boolean haveSrc = downloaded.contains(source);
                boolean haveDst = downloaded.contains(target);
                boolean pairReady = haveSrc && haveDst;

                if (!pairReady && !autoDownload) {
                    throw new IllegalStateException("models not downloaded");
                }

                Translator translator = getTranslator(source, target);
                // Default conditions impose no Wi-Fi requirement here, unlike the wifiOnly option
                // of the download methods.
                DownloadConditions conditions = new DownloadConditions.Builder().build();
                // Runs whenever downloadIfNeeded is true, even with both models present; reaching
                // this line with the pair incomplete implies downloadIfNeeded was true.
                if (autoDownload || !pairReady) {
                    Tasks.await(translator.downloadModelIfNeeded(conditions));
                }
                String result = Tasks.await(translator.translate(text));

                JSObject ret = new JSObject();
                // A null translation becomes an empty string.
                ret.put("text", result == null ? "" : result);
                ret.put("sourceLang", source);
                ret.put("targetLang", target);
                ret.put("provider", approxSerbian ? "offline-mlkit·塞≈克(近似)" : "offline-mlkit");
                ret.put("approximate", approxSerbian);
                ret.put("approxNote", approxSerbian ? "塞尔维亚语离线用克罗地亚语包近似，非完美" : "");
                // chars counts the UTF-16 code units of the input text, not of the translation.
                ret.put("chars", text.length());
                resolveOnUi(call, ret);
            } catch (Exception e) {
                rejectOnUi(call, e.getMessage() != null ? e.getMessage() : "offline translate failed");
            }
        });
    }

    @Override
    protected void handleOnDestroy() {
        // Close errors are ignored so every translator and the identifier are still released.
        for (Translator t : translators.values()) {
            try { t.close(); } catch (Exception ignore) {}
        }
        translators.clear();
        if (languageIdentifier != null) {
            try { languageIdentifier.close(); } catch (Exception ignore) {}
            languageIdentifier = null;
        }
        // shutdownNow interrupts the running task and drops queued ones without running them.
        executor.shutdownNow();
        super.handleOnDestroy();
    }
}
