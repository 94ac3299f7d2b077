// Stand-in for the first-party model server protocol's com.google.x.pitchfork.aida.v1.Part message: text, inline
// data, a function call or a function response; a plain message class with its JSON form (kotlinx-serialization).
package com.google.x.pitchfork.aida.v1

import aida.com.google.protobuf.GeneratedMessageV3
import com.google.labs.aida.proto.FunctionCall
import com.google.labs.aida.proto.FunctionResponse
import kotlinx.serialization.Serializable

@Serializable
class Part : GeneratedMessageV3() {
  var text: String? = null
  var inlineData: Blob? = null
  var functionCall: FunctionCall? = null
  var functionResponse: FunctionResponse? = null

  override fun toJson() = JSON.encodeToString(serializer(), this)

  class Builder internal constructor(internal val m: Part = Part()) {
    fun setText(value: String) = apply { m.text = value }
    fun setInlineData(value: Blob) = apply { m.inlineData = value }
    fun setFunctionCall(value: FunctionCall) = apply { m.functionCall = value }
    fun setFunctionResponse(value: FunctionResponse) = apply { m.functionResponse = value }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
