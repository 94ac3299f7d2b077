// Stand-in for Gson's com.google.gson.JsonParser: reads JSON text into a tree.
package com.google.gson

import kotlinx.serialization.json.Json

object JsonParser {
  @JvmStatic fun parseString(json: String): JsonElement = JsonElement.of(Json.parseToJsonElement(json))
}
