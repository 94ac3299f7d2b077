// Stand-in for the local agent harness protocol's antigravity.localharness.HarnessConfig message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class HarnessConfig(
  val cascadeId: String = "",
  val systemInstructions: SystemInstructions? = null,
  val tools: List<Tool> = emptyList(),
  val appDataDir: String = "",
  val models: List<ModelConfig> = emptyList(),
) : HarnessMessage<HarnessConfig>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<HarnessConfig>(HarnessConfig()) {
    fun setCascadeId(value: String) = apply { message = message.copy(cascadeId = value) }
    fun setSystemInstructions(value: SystemInstructions) = apply { message = message.copy(systemInstructions = value) }
    fun addTools(value: Tool) = apply { message = message.copy(tools = message.tools + value) }
    fun addAllTools(values: Iterable<Tool>) = apply { message = message.copy(tools = message.tools + values) }
    val toolsCount: Int get() = message.tools.size
    fun setAppDataDir(value: String) = apply { message = message.copy(appDataDir = value) }
    // An overload a generated protobuf builder does not have; it stores the path's toString().
    fun setAppDataDir(value: java.nio.file.Path) = setAppDataDir(value.toString())
    fun addModels(value: ModelConfig) = apply { message = message.copy(models = message.models + value) }
    fun addAllModels(values: Iterable<ModelConfig>) = apply { message = message.copy(models = message.models + values) }
    val modelsCount: Int get() = message.models.size
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
