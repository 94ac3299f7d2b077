// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.Fact: a grounding fact sent with a conversation; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

@Serializable
class Fact : GeneratedMessageV3() {
  var context: String = ""

  override fun toJson() = JSON.encodeToString(serializer(), this)
}
