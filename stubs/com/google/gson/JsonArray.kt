// Stand-in for Gson's com.google.gson.JsonArray.
package com.google.gson

import kotlinx.serialization.json.JsonArray as KArray

/**
 * Wraps a fixed kotlinx array; unlike Gson, primitive and null items come back as plain
 * JsonElement, not JsonPrimitive or JsonNull.
 */
class JsonArray internal constructor(private val array: KArray) : JsonElement(array), Iterable<JsonElement> {
  override fun iterator(): Iterator<JsonElement> = array.map { JsonElement.of(it) }.iterator()

  fun size(): Int = array.size

  fun get(index: Int): JsonElement = JsonElement.of(array[index])
}
