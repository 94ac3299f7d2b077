/*
 * Maps Kotlin values to kotlinx.serialization JsonElements and back. from is not an exact inverse
 * of toValue: enums and other objects come back as strings, and sets and arrays come back as
 * lists. Whole numbers come back as Int or Long, whatever type they had when written.
 */
package com.android.studio.ml.bot.history

import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull

/** Turns tool-call argument values into their stored structured form (null, boolean, number, text, list, map) and back. */
object StructProtoUtil {
  /**
   * Map keys become strings through toString, and nested maps, iterables and arrays are converted
   * recursively. For example, mapOf(1 to listOf(true)) becomes {"1":[true]}.
   */
  fun toValue(value: Any?): JsonElement =
    when (value) {
      null -> JsonNull
      is Boolean -> JsonPrimitive(value)
      is Number -> JsonPrimitive(value)
      is String -> JsonPrimitive(value)
      is Enum<*> -> JsonPrimitive(value.name)
      is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toValue(v) })
      is Iterable<*> -> JsonArray(value.map { toValue(it) })
      is Array<*> -> JsonArray(value.map { toValue(it) })
      else -> JsonPrimitive(value.toString())
    }

  fun from(value: JsonElement): Any? =
    when (value) {
      JsonNull -> null
      is JsonPrimitive ->
        when {
          // isString is checked first, so a stored string such as "true" or "5" stays a String.
          value.isString -> value.content
          value.booleanOrNull != null -> value.booleanOrNull
          // A whole number in Int range comes back as Int, so 5 gives Int 5 and 3000000000 gives
          // Long. A double written as 2.0 does not parse as a long and stays a Double.
          value.longOrNull != null -> value.longOrNull?.let { if (it in Int.MIN_VALUE..Int.MAX_VALUE) it.toInt() else it }
          else -> value.doubleOrNull
        }
      is JsonObject -> value.mapValues { from(it.value) }
      is JsonArray -> value.map { from(it) }
    }
}
