// Stand-in for Gson's com.google.gson.JsonPrimitive: a string, number or boolean of the JSON tree.
package com.google.gson

import kotlinx.serialization.json.JsonPrimitive as KPrimitive
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.double
import kotlinx.serialization.json.int
import kotlinx.serialization.json.long

class JsonPrimitive internal constructor(private val primitive: KPrimitive) : JsonElement(primitive) {
  val asInt: Int
    get() = primitive.int

  val asLong: Long
    get() = primitive.long

  val asDouble: Double
    get() = primitive.double

  val asBoolean: Boolean
    get() = primitive.boolean
}
