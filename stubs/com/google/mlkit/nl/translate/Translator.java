// Stand-in for ML Kit Translation (not served on Maven Central). It needs both languages' models
// from the model server, as ML Kit does; no neural translation model can be had here, so its
// result is the text itself, marked with the target language, e.g. "[zh] Hello".
package com.google.mlkit.nl.translate;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.mlkit.common.model.DownloadConditions;
import com.google.mlkit.common.model.RemoteModelManager;

import java.util.Set;

public class Translator {
    private final TranslateRemoteModel source;
    private final TranslateRemoteModel target;

    Translator(TranslatorOptions options) {
        source = new TranslateRemoteModel.Builder(options.sourceLanguage).build();
        target = new TranslateRemoteModel.Builder(options.targetLanguage).build();
    }

    public Task<Void> downloadModelIfNeeded(DownloadConditions conditions) {
        RemoteModelManager manager = RemoteModelManager.getInstance();
        return Tasks.whenAll(manager.download(source, conditions), manager.download(target, conditions));
    }

    public Task<String> translate(String text) {
        Set<TranslateRemoteModel> downloaded =
                RemoteModelManager.getInstance().getDownloadedModels(TranslateRemoteModel.class).getResult();
        for (TranslateRemoteModel model : new TranslateRemoteModel[] { source, target }) {
            if (!downloaded.contains(model)) {
                return Tasks.forException(new IllegalStateException("translation model not downloaded: " + model.getLanguage()));
            }
        }
        return Tasks.forResult("[" + target.getLanguage() + "] " + text);
    }

    public void close() {
    }
}
