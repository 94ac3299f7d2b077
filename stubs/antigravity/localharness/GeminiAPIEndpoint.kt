// Stand-in for the local agent harness protocol's antigravity.localharness.GeminiAPIEndpoint message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class GeminiAPIEndpoint(
  val apiKey: String = "",
) : HarnessMessage<GeminiAPIEndpoint>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<GeminiAPIEndpoint>(GeminiAPIEndpoint()) {
    fun setApiKey(value: String) = apply { message = message.copy(apiKey = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
