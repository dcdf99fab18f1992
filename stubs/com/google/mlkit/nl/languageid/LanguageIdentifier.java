// Stand-in for ML Kit Language ID (not served on Maven Central): hands on to the served
// optimaize language-detector and answers as ML Kit does, a language tag or "und".
package com.google.mlkit.nl.languageid;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.optimaize.langdetect.DetectedLanguage;
import com.optimaize.langdetect.LanguageDetector;
import com.optimaize.langdetect.LanguageDetectorBuilder;
import com.optimaize.langdetect.ngram.NgramExtractors;
import com.optimaize.langdetect.profiles.LanguageProfileReader;
import com.optimaize.langdetect.text.CommonTextObjectFactories;

import java.io.IOException;
import java.util.List;

public class LanguageIdentifier {
    private static LanguageDetector detector;

    LanguageIdentifier() {
    }

    private static synchronized LanguageDetector detector() throws IOException {
        if (detector == null) {
            detector = LanguageDetectorBuilder.create(NgramExtractors.standard())
                    .withProfiles(new LanguageProfileReader().readAllBuiltIn())
                    .build();
        }
        return detector;
    }

    public Task<String> identifyLanguage(String text) {
        try {
            List<DetectedLanguage> languages = detector().getProbabilities(
                    CommonTextObjectFactories.forDetectingShortCleanText().forText(text));
            if (languages.isEmpty() || languages.get(0).getProbability() < 0.5) return Tasks.forResult("und");
            return Tasks.forResult(languages.get(0).getLocale().toString());
        } catch (IOException e) {
            return Tasks.forException(e);
        }
    }

    /**
     * Does nothing here, unlike ML Kit, where close releases the identifier's resources; the
     * shared detector stays loaded.
     */
    public void close() {
    }
}
