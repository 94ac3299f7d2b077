// Stand-in for Protocol Buffers' com.google.protobuf.Message: a message, its builder that JSON can be
// merged into, and the reflection over its fields that callers use (fields by number or name).
package com.google.protobuf

import kotlinx.serialization.json.JsonObject

interface Message : MessageOrBuilder {
  /** The message's fields; a message without reflected fields has none. */
  val descriptorForType: Descriptors.Descriptor
    get() = Descriptors.Descriptor(emptyList())

  fun getField(field: Descriptors.FieldDescriptor): Any? = field.valueIn(this)

  fun hasField(field: Descriptors.FieldDescriptor): Boolean = field.valueIn(this) != null

  interface Builder : MessageOrBuilder {
    /** Sets the fields [json] has, as protobuf's JSON parser does. */
    fun mergeJson(json: JsonObject)

    fun build(): Message
  }
}
