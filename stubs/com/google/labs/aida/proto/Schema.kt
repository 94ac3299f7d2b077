// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.Schema: the type of a function parameter; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

@Serializable
class Schema : GeneratedMessageV3() {
  var type: Type = Type.TYPE_UNSPECIFIED
  var description: String = ""
  var format: String = ""
  var items: Schema? = null
  val properties: MutableMap<String, Schema> = linkedMapOf()
  val required: MutableList<String> = mutableListOf()
  val enums: MutableList<String> = mutableListOf()

  override fun toJson() = JSON.encodeToString(serializer(), this)

  enum class Type { TYPE_UNSPECIFIED, STRING, INTEGER, NUMBER, BOOLEAN, ARRAY, OBJECT }

  /**
   * build() hands back this builder's own Schema, so later builder calls change it too; protobuf's
   * build() returns a separate, immutable message.
   */
  class Builder internal constructor(internal val m: Schema = Schema()) {
    var type: Type by m::type
    var format: String by m::format
    @JvmName("withType") fun setType(value: Type) = apply { m.type = value }
    fun setDescription(value: String) = apply { m.description = value }
    fun setItems(value: Builder) = apply { m.items = value.build() }
    fun putAllProperties(values: Map<String, Schema>) = apply { m.properties.putAll(values) }
    fun addAllRequired(values: Iterable<String>) = apply { m.required += values }
    fun addAllEnums(values: Iterable<String>) = apply { m.enums += values }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
