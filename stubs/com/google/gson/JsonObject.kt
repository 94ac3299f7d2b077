// Stand-in for Gson's com.google.gson.JsonObject.
package com.google.gson

import kotlinx.serialization.json.JsonArray as KArray
import kotlinx.serialization.json.JsonObject as KObject

class JsonObject internal constructor(private val obj: KObject) : JsonElement(obj) {
  /** The member [name]; a JSON null element when there is none. */
  fun get(name: String): JsonElement = JsonElement.of(obj[name] ?: kotlinx.serialization.json.JsonNull)

  fun has(name: String): Boolean = obj.containsKey(name)

  fun getAsJsonArray(name: String): JsonArray = JsonArray(obj[name] as KArray)

  fun getAsJsonObject(name: String): JsonObject = JsonObject(obj[name] as KObject)
}
