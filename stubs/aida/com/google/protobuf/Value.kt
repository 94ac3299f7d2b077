// Stand-in for the relocated Protocol Buffers runtime's com.google.protobuf.Value: one JSON value.
package aida.com.google.protobuf

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonPrimitive

@Serializable(with = Value.AsJson::class)
class Value(val json: JsonElement = JsonNull) {
  /**
   * Gives any primitive's text, e.g. "42", and "null" for the default; protobuf's getStringValue
   * gives "" unless a string is held.
   */
  val stringValue: String get() = (json as? JsonPrimitive)?.content ?: ""

  class Builder internal constructor(private var json: JsonElement = JsonNull) {
    fun setStringValue(value: String) = apply { json = JsonPrimitive(value) }
    fun setStructValue(value: Struct) = apply { json = value.json() }
    fun build() = Value(json)
  }

  object AsJson : KSerializer<Value> {
    override val descriptor: SerialDescriptor = JsonElement.serializer().descriptor
    override fun serialize(encoder: Encoder, value: Value) = encoder.encodeSerializableValue(JsonElement.serializer(), value.json)
    override fun deserialize(decoder: Decoder) = Value(decoder.decodeSerializableValue(JsonElement.serializer()))
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
