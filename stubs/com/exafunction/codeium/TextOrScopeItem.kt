// Stand-in for the language server protocol's com.exafunction.codeium.TextOrScopeItem message: one
// item of a user message (its text), with its builder and its JSON form.
package com.exafunction.codeium

import antigravity.localharness.HarnessBuilder
import antigravity.localharness.HarnessMessage
import kotlinx.serialization.Serializable

@Serializable
data class TextOrScopeItem(val text: String = "") : HarnessMessage<TextOrScopeItem>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<TextOrScopeItem>(TextOrScopeItem()) {
    fun setText(value: String) = apply { message = message.copy(text = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
