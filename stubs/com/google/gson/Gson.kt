// Stand-in for Gson's com.google.gson.Gson: JSON text of plain values (maps, lists, strings,
// numbers, booleans, null) and of @Serializable classes, done by kotlinx-serialization.
package com.google.gson

import kotlinx.serialization.InternalSerializationApi
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.serializer

class Gson(private val prettyPrinting: Boolean = false) {
  private val json = Json { ignoreUnknownKeys = true; isLenient = true }
  private val pretty = Json(json) { prettyPrint = true }

  fun toJson(value: Any?): String = toElement(value).let { if (prettyPrinting) pretty.encodeToString(JsonElement.serializer(), it) else it.toString() }

  @OptIn(InternalSerializationApi::class)
  fun <T> fromJson(text: String, type: Class<T>): T {
    val element = json.parseToJsonElement(text)
    @Suppress("UNCHECKED_CAST")
    return when {
      type == Map::class.java || type == Any::class.java || type == List::class.java -> fromElement(element) as T
      else -> json.decodeFromJsonElement((type as Class<Any>).kotlin.serializer(), element) as T
    }
  }

  /** Reads [text] as the plain Kotlin value of a generic [type] (maps, lists, strings, numbers, booleans, null). */
  @Suppress("UNCHECKED_CAST")
  fun <T> fromJson(text: String, type: java.lang.reflect.Type): T = fromElement(json.parseToJsonElement(text)) as T

  @OptIn(InternalSerializationApi::class)
  private fun toElement(value: Any?): JsonElement =
    when (value) {
      null -> JsonNull
      is JsonElement -> value
      is String -> JsonPrimitive(value)
      is Number -> JsonPrimitive(value)
      is Boolean -> JsonPrimitive(value)
      is Char -> JsonPrimitive(value.toString())
      is Enum<*> -> JsonPrimitive(value.name)
      is Map<*, *> -> JsonObject(value.entries.associate { (k, v) -> k.toString() to toElement(v) })
      is Iterable<*> -> JsonArray(value.map { toElement(it) })
      is Array<*> -> JsonArray(value.map { toElement(it) })
      else ->
        runCatching { json.encodeToJsonElement(value::class.serializer() as kotlinx.serialization.KSerializer<Any>, value) }
          .getOrElse {
            // A class without a serializer is written field by field, as Gson does.
            JsonObject(
              value.javaClass.declaredFields
                .filter { !java.lang.reflect.Modifier.isStatic(it.modifiers) && !java.lang.reflect.Modifier.isTransient(it.modifiers) }
                .associate { field -> field.isAccessible = true; field.name to toElement(field.get(value)) }
            )
          }
    }

  companion object {
    /** The plain Kotlin value of [element]: maps, lists, strings, longs or doubles, booleans, null. */
    fun fromElement(element: JsonElement): Any? =
      when (element) {
        is JsonNull -> null
        is JsonObject -> element.mapValues { fromElement(it.value) }
        is JsonArray -> element.map { fromElement(it) }
        is JsonPrimitive ->
          if (element.isString) element.content
          else element.booleanOrNull ?: element.longOrNull ?: element.doubleOrNull ?: element.content
      }
  }
}
