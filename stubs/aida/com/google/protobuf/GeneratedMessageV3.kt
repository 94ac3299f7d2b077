// Stand-in for the relocated Protocol Buffers runtime's com.google.protobuf.GeneratedMessageV3: the base of the
// first-party server protocol's messages, each of which has a JSON form (kotlinx-serialization).
package aida.com.google.protobuf

import kotlinx.serialization.json.Json

abstract class GeneratedMessageV3 {
  /** The message in its JSON form. */
  abstract fun toJson(): String

  override fun toString(): String = toJson()

  companion object {
    @JvmField val JSON = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false }
  }
}
