// Stand-in for the local agent harness protocol's antigravity.localharness.InitializeConversationEvent message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class InitializeConversationEvent(
  val config: HarnessConfig? = null,
) : HarnessMessage<InitializeConversationEvent>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<InitializeConversationEvent>(InitializeConversationEvent()) {
    fun setConfig(value: HarnessConfig) = apply { message = message.copy(config = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
