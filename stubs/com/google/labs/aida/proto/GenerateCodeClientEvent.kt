// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.GenerateCodeClientEvent: an impression or acceptance of generated code; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

@Serializable
class GenerateCodeClientEvent : GeneratedMessageV3() {
  var userImpression: UserImpression? = null
  var userAcceptance: UserAcceptance? = null

  override fun toJson() = JSON.encodeToString(serializer(), this)

  @Serializable
  class UserImpression {
    class Builder internal constructor() { fun build() = UserImpression() }
    companion object { @JvmStatic fun newBuilder() = Builder() }
  }

  @Serializable
  class UserAcceptance {
    class Builder internal constructor() { fun build() = UserAcceptance() }
    companion object { @JvmStatic fun newBuilder() = Builder() }
  }

  class Builder internal constructor(internal val m: GenerateCodeClientEvent = GenerateCodeClientEvent()) {
    fun setUserImpression(value: UserImpression) = apply { m.userImpression = value }
    fun setUserAcceptance(value: UserAcceptance) = apply { m.userAcceptance = value }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
