// Stand-in for Protocol Buffers' com.google.protobuf.Value (a JSON value) and its Kotlin DSL
// builder `value { }`; its JSON form is the value itself.
package com.google.protobuf

import kotlinx.serialization.KSerializer
import kotlinx.serialization.Serializable
import kotlinx.serialization.encoding.Decoder
import kotlinx.serialization.encoding.Encoder
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonDecoder
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonEncoder
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull

@Serializable(with = Value.Serializer::class)
class Value private constructor(private var json: JsonElement) {
  constructor() : this(JsonNull)

  var stringValue: String
    get() = (json as? JsonPrimitive)?.takeIf { it.isString }?.content ?: ""
    set(v) { json = JsonPrimitive(v) }

  var numberValue: Double
    get() = (json as? JsonPrimitive)?.takeIf { !it.isString }?.doubleOrNull ?: 0.0
    set(v) { json = JsonPrimitive(if (v % 1.0 == 0.0 && kotlin.math.abs(v) < 1e15) v.toLong() else v) }

  var boolValue: Boolean
    get() = (json as? JsonPrimitive)?.takeIf { !it.isString }?.booleanOrNull ?: false
    set(v) { json = JsonPrimitive(v) }

  var structValue: Struct
    get() = (json as? JsonObject)?.let { Struct.fromJson(it) } ?: Struct()
    set(v) { json = v.toJson() }

  var listValue: List<Value>
    get() = (json as? JsonArray)?.map { Value(it) } ?: emptyList()
    set(v) { json = JsonArray(v.map { it.json }) }

  fun hasStructValue(): Boolean = json is JsonObject

  /** This value as JSON. */
  fun toJson(): JsonElement = json

  override fun equals(other: Any?): Boolean = other is Value && json == other.json

  override fun hashCode(): Int = json.hashCode()

  /**
   * Prints the JSON value, whereas protobuf's Value.toString prints the message in protobuf's text
   * format.
   */
  override fun toString(): String = json.toString()

  object Serializer : KSerializer<Value> {
    override val descriptor = JsonElement.serializer().descriptor

    override fun serialize(encoder: Encoder, value: Value) = (encoder as JsonEncoder).encodeJsonElement(value.json)

    override fun deserialize(decoder: Decoder): Value = Value((decoder as JsonDecoder).decodeJsonElement())
  }

  companion object {
    /** The value of [element]. */
    fun fromJson(element: JsonElement): Value = Value(element)
  }
}

fun value(block: Value.() -> Unit): Value = Value().apply(block)
