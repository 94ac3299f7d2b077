// Stand-in for the first-party model server protocol's com.google.labs.aida.proto.RequestMetadata: session, tier and client version of a request; a plain message class with
// builders and its JSON form (kotlinx-serialization).
package com.google.labs.aida.proto

import aida.com.google.protobuf.GeneratedMessageV3
import kotlinx.serialization.Serializable

@Serializable
class RequestMetadata : GeneratedMessageV3() {
  var stringSessionId: String = ""
  var userTier: UserTier = UserTier.USER_TIER_UNSPECIFIED
  var clientVersion: String = ""

  override fun toJson() = JSON.encodeToString(serializer(), this)

  class Builder internal constructor(internal val m: RequestMetadata = RequestMetadata()) {
    fun setStringSessionId(value: String) = apply { m.stringSessionId = value }
    fun setUserTier(value: UserTier) = apply { m.userTier = value }
    fun setClientVersion(value: String) = apply { m.clientVersion = value }
    fun build() = m
  }

  companion object {
    @JvmStatic fun newBuilder() = Builder()
  }
}
