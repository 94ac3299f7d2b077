// Stand-in for the code-assist server protocol's com.google.gca.aicode.Schema message with its builders: a plain
// message class with its JSON form (kotlinx-serialization).
package com.google.gca.aicode

import kotlinx.serialization.Serializable

@Serializable
class Schema {
  var type: Type = Type.TYPE_UNSPECIFIED
  var description: String = ""
  val properties: MutableMap<String, Schema> = linkedMapOf()
  val required: MutableList<String> = mutableListOf()
  var items: Schema? = null
  val `enum`: MutableList<String> = mutableListOf()

  fun toBuilder(): Builder = Builder(copy())

  private fun copy(): Schema =
    Schema().also {
      it.type = type
      it.description = description
      it.properties.putAll(properties)
      it.required += required
      it.items = items
      it.`enum` += `enum`
    }

  class Builder internal constructor(private val schema: Schema) {
    fun setType(type: Type) = apply { schema.type = type }

    fun setDescription(description: String) = apply { schema.description = description }

    fun putAllProperties(properties: Map<String, Schema>) = apply { schema.properties.putAll(properties) }

    fun addAllRequired(required: Iterable<String>) = apply { schema.required += required }

    /**
     * Returns the builder's own object, which later calls still change; protobuf's built message
     * is immutable.
     */
    fun build(): Schema = schema
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder(Schema())
  }
}

fun schema(block: Schema.() -> Unit): Schema = Schema().apply(block)
