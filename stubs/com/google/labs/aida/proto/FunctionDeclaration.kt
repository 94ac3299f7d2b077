// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.FunctionDeclaration: a function the model may call; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

@Serializable
class FunctionDeclaration : GeneratedMessageV3() {
  var name: String = ""
  var description: String = ""
  var parameters: Schema? = null

  override fun toJson() = JSON.encodeToString(serializer(), this)

  class Builder internal constructor(internal val m: FunctionDeclaration = FunctionDeclaration()) {
    fun setName(value: String) = apply { m.name = value }
    fun setDescription(value: String) = apply { m.description = value }
    fun setParameters(value: Schema.Builder) = apply { m.parameters = value.build() }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
