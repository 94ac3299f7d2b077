// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.DoConversationResponse: one streamed piece of a chat answer; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

@Serializable
class DoConversationResponse : GeneratedMessageV3() {
  var explanation: String = ""
  val functionCalls: MutableList<FunctionCall> = mutableListOf()
  var metadata: ResponseMetadata = ResponseMetadata()

  override fun toJson() = JSON.encodeToString(serializer(), this)

  @Serializable
  class ResponseMetadata(var rpcGlobalId: String = "")
}
