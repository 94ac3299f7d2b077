// Stand-in for the local agent harness protocol's antigravity.localharness.StepUpdate message: a
// plain message class with its builder and its JSON form.
package antigravity.localharness

import kotlinx.serialization.Serializable

/**
 * Holds one step update as an immutable data class: each Builder setter swaps the held message for
 * a copy with one field changed, and unset fields keep their defaults (empty text, index 0,
 * UNSPECIFIED enums, no confirmation request).
 */
@Serializable
data class StepUpdate(
  val trajectoryId: String = "",
  val stepIndex: Int = 0,
  val source: Source = Source.SOURCE_UNSPECIFIED,
  val target: Target = Target.TARGET_UNSPECIFIED,
  val state: State = State.STATE_UNSPECIFIED,
  val text: String = "",
  val thinking: String = "",
  val toolConfirmationRequest: ToolConfirmationRequest? = null,
) : HarnessMessage<StepUpdate>() {
  override val serializer get() = serializer()

  fun hasToolConfirmationRequest(): Boolean = toolConfirmationRequest != null

  class Builder : HarnessBuilder<StepUpdate>(StepUpdate()) {
    fun setTrajectoryId(value: String) = apply { message = message.copy(trajectoryId = value) }
    fun setStepIndex(value: Int) = apply { message = message.copy(stepIndex = value) }
    fun setSource(value: Source) = apply { message = message.copy(source = value) }
    fun setTarget(value: Target) = apply { message = message.copy(target = value) }
    fun setState(value: State) = apply { message = message.copy(state = value) }
    fun setText(value: String) = apply { message = message.copy(text = value) }
    fun setThinking(value: String) = apply { message = message.copy(thinking = value) }
    fun setToolConfirmationRequest(value: ToolConfirmationRequest) = apply { message = message.copy(toolConfirmationRequest = value) }
  }

  @Serializable
  enum class Source {
    SOURCE_UNSPECIFIED,
    SOURCE_USER,
    SOURCE_MODEL,
  }

  @Serializable
  enum class Target {
    TARGET_UNSPECIFIED,
    TARGET_USER,
    TARGET_ENVIRONMENT,
  }

  @Serializable
  enum class State {
    STATE_UNSPECIFIED,
    STATE_ACTIVE,
    STATE_DONE,
    STATE_WAITING_FOR_USER,
    STATE_ERROR,
  }

  /** The harness asks whether it may run a tool it holds itself. */
  @Serializable
  data class ToolConfirmationRequest(val toolName: String = "", val argumentsJson: String = "")

  companion object {
    @JvmStatic fun newBuilder(): Builder = Builder()
  }
}
