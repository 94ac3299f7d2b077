// Stand-in for Protocol Buffers' com.google.protobuf.MessageOrBuilder: a message (or its builder)
// whose JSON form can be printed.
package com.google.protobuf

import kotlinx.serialization.json.JsonElement

interface MessageOrBuilder {
  /** The message in protobuf's JSON form. */
  fun toJson(): JsonElement
}
