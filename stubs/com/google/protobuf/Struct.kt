// Stand-in for Protocol Buffers' com.google.protobuf.Struct (a JSON object) and its Kotlin DSL
// builder `struct { }`; its JSON form is the object itself.
package com.google.protobuf

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject

@Serializable(with = Struct.Serializer::class)
class Struct {
  val fields: MutableMap<String, Value> = linkedMapOf()

  val fieldsMap: Map<String, Value>
    get() = fields

  fun toJson(): JsonObject = JsonObject(fields.mapValues { it.value.toJson() })

  override fun equals(other: Any?): Boolean = other is Struct && toJson() == other.toJson()

  override fun hashCode(): Int = toJson().hashCode()

  /**
   * Prints the JSON object, whereas protobuf's Struct.toString prints the message in protobuf's
   * text format.
   */
  override fun toString(): String = toJson().toString()

  object Serializer : KSerializer<Struct> {
    override val descriptor = JsonObject.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Struct) = (encoder as JsonEncoder).encodeJsonElement(value.toJson())

    override fun deserialize(decoder: Decoder): Struct = fromJson(((decoder as JsonDecoder).decodeJsonElement()).jsonObject)
  }

  companion object {
    fun fromJson(json: JsonObject): Struct = Struct().also { s -> json.forEach { (k, v) -> s.fields[k] = Value.fromJson(v) } }
  }
}

fun struct(block: Struct.() -> Unit): Struct = Struct().apply(block)
