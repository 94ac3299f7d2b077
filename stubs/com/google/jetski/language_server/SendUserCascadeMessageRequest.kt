// Stand-in for the language server protocol's com.google.jetski.language_server.SendUserCascadeMessageRequest
// message: a user message to a conversation (its items, configuration, and whether the call waits
// for the run), with its builder and JSON form.
package com.google.jetski.language_server

import antigravity.localharness.HarnessBuilder
import antigravity.localharness.HarnessMessage
import com.exafunction.codeium.TextOrScopeItem
import com.exafunction.codeium.cortex.CascadeConfig
import kotlinx.serialization.Serializable

@Serializable
data class SendUserCascadeMessageRequest(
  val cascadeId: String = "",
  val items: List<TextOrScopeItem> = emptyList(),
  val cascadeConfig: CascadeConfig = CascadeConfig(),
  val blocking: Boolean = false,
) : HarnessMessage<SendUserCascadeMessageRequest>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<SendUserCascadeMessageRequest>(SendUserCascadeMessageRequest()) {
    fun setCascadeId(value: String) = apply { message = message.copy(cascadeId = value) }
    fun addAllItems(values: Iterable<TextOrScopeItem>) = apply { message = message.copy(items = message.items + values) }
    fun setCascadeConfig(value: CascadeConfig) = apply { message = message.copy(cascadeConfig = value) }
    fun setBlocking(value: Boolean) = apply { message = message.copy(blocking = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
