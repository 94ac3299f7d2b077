// Stand-in for the local agent harness protocol's antigravity.localharness.SystemInstructions message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class SystemInstructions(
  val appended: AppendedSystemInstructions? = null,
) : HarnessMessage<SystemInstructions>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<SystemInstructions>(SystemInstructions()) {
    fun setAppended(value: AppendedSystemInstructions) = apply { message = message.copy(appended = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
