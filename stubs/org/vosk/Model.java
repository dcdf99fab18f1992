// Stand-in for Vosk (vosk-android is not served on Maven Central, and no Vosk model can be had
// here): a model is the folder it is loaded from.
package org.vosk;

import java.io.File;
import java.io.IOException;

public class Model {
    public Model(String path) throws IOException {
        if (!new File(path).isDirectory()) throw new IOException("no model folder at " + path);
    }

    public void close() {
    }
}
