// Stand-in for the local agent harness protocol's antigravity.localharness.ModelType enum: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
enum class ModelType {
  MODEL_TYPE_UNSPECIFIED,
  MODEL_TYPE_TEXT,
  MODEL_TYPE_IMAGE,
}
