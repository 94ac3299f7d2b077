// Stand-in for Protocol Buffers' com.google.protobuf.Descriptors: a message type's fields, found by
// number or name; each field reads its value from a message (null when it is not set). A field the
// type lacks is found as one that is never set (protobuf's Java API answers null, which callers check).
package com.google.protobuf

object Descriptors {
  class Descriptor(val fields: List<FieldDescriptor>) {
    fun findFieldByNumber(number: Int): FieldDescriptor = fields.firstOrNull { it.number == number } ?: FieldDescriptor("", number) { null }

    fun findFieldByName(name: String): FieldDescriptor = fields.firstOrNull { it.name == name } ?: FieldDescriptor(name, 0) { null }
  }

  class FieldDescriptor(val name: String, val number: Int, private val read: (Message) -> Any?) {
    internal fun valueIn(message: Message): Any? = read(message)
  }
}
