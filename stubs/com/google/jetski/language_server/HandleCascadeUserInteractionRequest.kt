// Stand-in for the language server protocol's com.google.jetski.language_server.HandleCascadeUserInteractionRequest
// message: the user's answer to a conversation's waiting step, with its builder and JSON form.
package com.google.jetski.language_server

import antigravity.localharness.HarnessBuilder
import antigravity.localharness.HarnessMessage
import com.exafunction.codeium.cortex.CascadeUserInteraction
import kotlinx.serialization.Serializable

@Serializable
data class HandleCascadeUserInteractionRequest(val cascadeId: String = "", val interaction: CascadeUserInteraction = CascadeUserInteraction()) :
  HarnessMessage<HandleCascadeUserInteractionRequest>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<HandleCascadeUserInteractionRequest>(HandleCascadeUserInteractionRequest()) {
    fun setCascadeId(value: String) = apply { message = message.copy(cascadeId = value) }
    fun setInteraction(value: CascadeUserInteraction) = apply { message = message.copy(interaction = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
