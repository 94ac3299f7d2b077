// Stand-in for the relocated Protocol Buffers runtime's com.google.protobuf.Struct: a JSON object.
package aida.com.google.protobuf

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject

@Serializable(with = Struct.AsJson::class)
class Struct(val fields: Map<String, JsonElement> = emptyMap()) {
  fun json() = JsonObject(fields)

  class Builder internal constructor() {
    private val fields = linkedMapOf<String, JsonElement>()
    fun putFields(key: String, value: Value) = apply { fields[key] = value.json }
    /** Takes [Value]s, or values already in their JSON form (as the history's struct helper makes them). */
    fun putAllFields(values: Map<String, Any>) = apply {
      // Unlike protobuf, whose putAllFields takes only Values, this also stores a JsonElement as
      // given; any other value throws ClassCastException.
      values.forEach { (k, v) -> fields[k] = if (v is Value) v.json else v as JsonElement }
    }
    fun build() = Struct(LinkedHashMap(fields))
  }

  object AsJson : KSerializer<Struct> {
    override val descriptor: SerialDescriptor = JsonObject.serializer().descriptor
    override fun serialize(encoder: Encoder, value: Struct) = encoder.encodeSerializableValue(JsonObject.serializer(), value.json())
    override fun deserialize(decoder: Decoder) = Struct(decoder.decodeSerializableValue(JsonObject.serializer()))
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
