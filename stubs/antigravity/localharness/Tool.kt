// Stand-in for the local agent harness protocol's antigravity.localharness.Tool message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class Tool(
  val name: String = "",
  val description: String = "",
  val parametersJsonSchema: String = "",
) : HarnessMessage<Tool>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<Tool>(Tool()) {
    fun setName(value: String) = apply { message = message.copy(name = value) }
    fun setDescription(value: String) = apply { message = message.copy(description = value) }
    fun setParametersJsonSchema(value: String) = apply { message = message.copy(parametersJsonSchema = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
