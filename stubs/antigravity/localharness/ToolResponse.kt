// Stand-in for the local agent harness protocol's antigravity.localharness.ToolResponse message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class ToolResponse(
  val id: String = "",
  val responseJson: String = "",
) : HarnessMessage<ToolResponse>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<ToolResponse>(ToolResponse()) {
    fun setId(value: String) = apply { message = message.copy(id = value) }
    fun setResponseJson(value: String) = apply { message = message.copy(responseJson = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
