// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.FunctionCall: a call of a declared function by the model; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import aida.com.google.protobuf.Struct
import kotlinx.serialization.Serializable

@Serializable
class FunctionCall : GeneratedMessageV3() {
  var name: String = ""
  var args: Struct = Struct()

  override fun toJson() = JSON.encodeToString(serializer(), this)

  class Builder internal constructor(internal val m: FunctionCall = FunctionCall()) {
    fun setName(value: String) = apply { m.name = value }
    fun setArgs(value: Struct) = apply { m.args = value }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
