// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.FunctionResponse: the result of a function call; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import aida.com.google.protobuf.Struct
import kotlinx.serialization.Serializable

@Serializable
class FunctionResponse : GeneratedMessageV3() {
  var name: String = ""
  var response: Struct = Struct()

  override fun toJson() = JSON.encodeToString(serializer(), this)

  class Builder internal constructor(internal val m: FunctionResponse = FunctionResponse()) {
    fun setName(value: String) = apply { m.name = value }
    fun setResponse(value: Struct) = apply { m.response = value }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
