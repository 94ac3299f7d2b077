// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.RegisterClientEventRequest: a client event tied to an earlier server call; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

import aida.com.google.protobuf.Timestamp

@Serializable
class RegisterClientEventRequest : GeneratedMessageV3() {
  var client: AIDAClient = AIDAClient.CLIENT_UNSPECIFIED
  var eventTime: Timestamp? = null
  var correspondingAidaRpcGlobalId: String? = null
  var doConversationClientEvent: DoConversationClientEvent? = null
  var generateCodeClientEvent: GenerateCodeClientEvent? = null

  override fun toJson() = JSON.encodeToString(serializer(), this)

  class Builder internal constructor(internal val m: RegisterClientEventRequest = RegisterClientEventRequest()) {
    fun setClient(value: AIDAClient) = apply { m.client = value }
    fun setEventTime(value: Timestamp.Builder) = apply { m.eventTime = value.build() }
    // Null is accepted and stored here, whereas protobuf's generated string setters throw
    // NullPointerException on null.
    fun setCorrespondingAidaRpcGlobalId(value: String?) = apply { m.correspondingAidaRpcGlobalId = value }
    fun setDoConversationClientEvent(value: DoConversationClientEvent) = apply { m.doConversationClientEvent = value }
    fun setDoConversationClientEvent(value: DoConversationClientEvent.Builder) = apply { m.doConversationClientEvent = value.build() }
    fun setGenerateCodeClientEvent(value: GenerateCodeClientEvent) = apply { m.generateCodeClientEvent = value }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
