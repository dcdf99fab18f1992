// Stand-in for ML Kit (translate and language-id are not served on Maven Central): a model the
// model server can hand out.
package com.google.mlkit.common.model;

public abstract class RemoteModel {
}
