// Stand-in for the local agent harness protocol's message plumbing: each message of
// antigravity.localharness is a @Serializable class whose JSON form is protobuf's (camel-case field
// names, enums by name); its builder fills a copy and builds it.
package antigravity.localharness

import com.google.protobuf.Message
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

internal val harnessJson = Json { ignoreUnknownKeys = true; explicitNulls = false; encodeDefaults = false }

/** A harness message whose JSON form comes from [serializer]. */
abstract class HarnessMessage<M : HarnessMessage<M>> : Message {
  internal abstract val serializer: KSerializer<M>

  @Suppress("UNCHECKED_CAST")
  override fun toJson(): JsonElement = harnessJson.encodeToJsonElement(serializer, this as M)
}

/** A builder of a harness message: it changes its own copy, then [build] hands it over. */
abstract class HarnessBuilder<M : HarnessMessage<M>>(internal var message: M) : Message.Builder {
  override fun build(): M = message

  override fun toJson(): JsonElement = message.toJson()

  override fun mergeJson(json: JsonObject) {
    val merged = JsonObject((message.toJson() as JsonObject) + json)
    message = harnessJson.decodeFromJsonElement(message.serializer, merged)
  }
}
