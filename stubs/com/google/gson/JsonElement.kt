// Stand-in for Gson's com.google.gson.JsonElement tree, over kotlinx-serialization's JSON tree.
package com.google.gson

import kotlinx.serialization.json.JsonArray as KArray
import kotlinx.serialization.json.JsonElement as KElement
import kotlinx.serialization.json.JsonObject as KObject
import kotlinx.serialization.json.JsonPrimitive as KPrimitive

/**
 * Wraps a kotlinx JSON tree; unlike Gson, primitives and JSON null wrap as plain JsonElement, and
 * asString and asJsonPrimitive accept JSON null instead of throwing.
 */
open class JsonElement internal constructor(internal val element: KElement) {
  val asJsonObject: JsonObject
    get() = JsonObject(element as? KObject ?: throw IllegalStateException("Not a JSON Object: $element"))

  val asJsonArray: JsonArray
    get() = JsonArray(element as? KArray ?: throw IllegalStateException("Not a JSON Array: $element"))

  val asJsonPrimitive: JsonPrimitive
    get() = JsonPrimitive(element as? KPrimitive ?: throw IllegalStateException("Not a JSON Primitive: $element"))

  val asString: String
    get() = (element as? KPrimitive)?.content ?: throw UnsupportedOperationException("Not a JSON primitive: $element")

  val isJsonObject: Boolean
    get() = element is KObject

  override fun toString(): String = element.toString()

  companion object {
    internal fun of(element: KElement): JsonElement =
      when (element) {
        is KObject -> JsonObject(element)
        is KArray -> JsonArray(element)
        else -> JsonElement(element)
      }
  }
}
