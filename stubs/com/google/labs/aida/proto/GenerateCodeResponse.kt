// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.GenerateCodeResponse: the
// generated samples of a code generation request; a plain message class with its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

@Serializable
class GenerateCodeResponse : GeneratedMessageV3() {
  val samples: MutableList<Sample> = mutableListOf()
  var metadata: DoConversationResponse.ResponseMetadata = DoConversationResponse.ResponseMetadata()

  override fun toJson() = JSON.encodeToString(serializer(), this)

  @Serializable
  class Sample(var generationString: String = "")
}
