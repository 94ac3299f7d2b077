// Stand-in for Protocol Buffers' com.google.protobuf.Message: a message, and its builder that JSON
// can be merged into.
package com.google.protobuf

import kotlinx.serialization.json.JsonObject

interface Message : MessageOrBuilder {
  interface Builder : MessageOrBuilder {
    /** Sets the fields [json] has, as protobuf's JSON parser does. */
    fun mergeJson(json: JsonObject)
  }
}
