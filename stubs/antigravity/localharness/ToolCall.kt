// Stand-in for the local agent harness protocol's antigravity.localharness.ToolCall message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class ToolCall(
  val id: String = "",
  val name: String = "",
  val argumentsJson: String = "",
) : HarnessMessage<ToolCall>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<ToolCall>(ToolCall()) {
    fun setId(value: String) = apply { message = message.copy(id = value) }
    fun setName(value: String) = apply { message = message.copy(name = value) }
    fun setArgumentsJson(value: String) = apply { message = message.copy(argumentsJson = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
