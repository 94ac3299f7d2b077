// Stand-in for the local agent harness protocol's antigravity.localharness.ModelConfig message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class ModelConfig(
  val name: String = "",
  val types: List<ModelType> = emptyList(),
  val geminiApiEndpoint: GeminiAPIEndpoint? = null,
) : HarnessMessage<ModelConfig>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<ModelConfig>(ModelConfig()) {
    fun setName(value: String) = apply { message = message.copy(name = value) }
    fun addTypes(value: ModelType) = apply { message = message.copy(types = message.types + value) }
    fun addAllTypes(values: Iterable<ModelType>) = apply { message = message.copy(types = message.types + values) }
    val typesCount: Int get() = message.types.size
    fun setGeminiApiEndpoint(value: GeminiAPIEndpoint) = apply { message = message.copy(geminiApiEndpoint = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
