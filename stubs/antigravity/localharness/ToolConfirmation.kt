// Stand-in for the local agent harness protocol's antigravity.localharness.ToolConfirmation message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

@Serializable
data class ToolConfirmation(
  val trajectoryId: String = "",
  val stepIndex: Int = 0,
  val accepted: Boolean = false,
) : HarnessMessage<ToolConfirmation>() {
  override val serializer get() = serializer()

  class Builder : HarnessBuilder<ToolConfirmation>(ToolConfirmation()) {
    fun setTrajectoryId(value: String) = apply { message = message.copy(trajectoryId = value) }
    fun setStepIndex(value: Int) = apply { message = message.copy(stepIndex = value) }
    fun setAccepted(value: Boolean) = apply { message = message.copy(accepted = value) }
  }

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
