// Stand-in for the language server protocol's com.google.jetski.language_server.CancelCascadeInvocationRequest
// message: stops a conversation's run, with its builder and JSON form.
package com.google.jetski.language_server

import antigravity.localharness.HarnessBuilder
import antigravity.localharness.HarnessMessage
import kotlinx.serialization.Serializable

@Serializable
data class CancelCascadeInvocationRequest(val cascadeId: String = "") : HarnessMessage<CancelCascadeInvocationRequest>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<CancelCascadeInvocationRequest>(CancelCascadeInvocationRequest()) {
    fun setCascadeId(value: String) = apply { message = message.copy(cascadeId = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
